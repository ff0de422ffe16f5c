/*
 * Runs one payment through a bound remote pay service and turns its reply into a ResponseStatus
 * code. bindService2 starts the bind, and doPay blocks on lock until payService is set. It then
 * sends the order body to Pay and parses the returned string with a regex. At the end it always
 * unregisters, unbinds and clears payService, so each payment needs a new bind before doPay can
 * proceed.
 */
package com.draratro.playnow.android.billing;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>AlipayChannel deals with all the API provided by Alipay</p>
 * 
 */
final class AlipayChannel extends BasePaymentHandler {
	/**
	 * Monitor that doPay waits on while payService is null; doPay only continues once something
	 * notifies on this same object.
	 */
	Integer lock = 0;
	IAlixPay payService = null;
	private ServiceConnection serviceConnection;
	private IRemoteServiceCallback remoteCallback;

	/**
	 * Result statuses mapped to code 256 in doPay; they are checked only after 9000 and 6000 have
	 * been ruled out.
	 */
	private static List failureCodes;

	static {

		BillingLog.debug("calling Alipay.init()");

		failureCodes = new ArrayList();
		failureCodes.add("4001");
		failureCodes.add("4003");
		failureCodes.add("4004");
		failureCodes.add("4005");
		failureCodes.add("4006");

		failureCodes.add("6001");

		BillingLog.debug("called Alipay.init()");
	}

	public AlipayChannel(PostPayCallback callback, Context context) {
		super(callback, context);

		this.serviceConnection = new AlipayServiceConnection(this);
		this.remoteCallback = new AlipayRemoteCallback(this);
	}

	@Override
	protected final ResponseStatus doPay(final OrderInfo order) {
		BillingLog.debug("1.4 wait for alipay bound result");

		ResponseStatus ret;

		try {
			// check alipay internal service binding result
			// wait for it until final result
			synchronized (lock) {
				if (payService == null) {
					// Waits with no timeout, so the paying thread stays here until a notify
					// arrives on lock.
					lock.wait();
				}
			}

			BillingLog.debug("1.4.2 got alipay");
			BillingLog.debug("1.5 registerCallback to alipay");

			try {
				payService.registerCallback(null);
			} catch (RemoteException e) {
				BillingLog.infoWithError("set Alipay callback Error", e);
				BillingLog.info("Error:From mAlixPay.registerCallback");
				throw new ServerException(494);
			}

			String sRet;
			String payBody = order.getBody();

			if (BillingLog.isDebugging()) {
				BillingLog.debug("1.6 paying: " + payBody);
			}

			// Remote call that returns the result string parsed below; a RemoteException here goes
			// to the catch that yields 448.
			sRet = payService.Pay(payBody);

			BillingLog.writeEncrypted("1.6.1 Paid result: " + sRet);

			BillingLog.debug("calling Alipay.PayResult() ");

			// set pay result
			ret = new ResponseStatus();
			ret.setMessage(order.getTradeNo());

			BillingLog.writeEncrypted(sRet);

			// For example, "resultStatus={9000};memo={};result={x}" gives group(1)="9000" and
			// group(2)="", which maps to code 0; a reply without this layout falls to the else
			// branch with 448.
			Pattern pattern = Pattern.compile("resultStatus=\\{(.+?)\\};memo=\\{(.*?)\\};result=\\{(.*?)\\}");
			Matcher matcher = pattern.matcher(sRet);

			// update order status
			if (matcher.find()) {
				String resultStatus = matcher.group(1);
				String memo = matcher.group(2);
				BillingLog.writeEncrypted("order paid result is:" + resultStatus + "," + memo);
				// Mapping: 9000 gives 0, 6000 gives 1792, any listed failure code gives 256, and
				// any other status gives 448.
				if ("9000".equals(resultStatus)) {

					if (BillingLog.isDebugging()) {
						BillingLog.writeEncrypted("succeeded order: ".concat(ret.getMessage()));
					}

					if (BillingLog.isDebugging()) {
						BillingLog.writeEncrypted("called listener for order:".concat(ret.getMessage()));
						BillingLog.writeEncrypted("will update order's status to NOTIFIED_CP for:".concat(ret.getMessage()));
					}

					ret.setCode(0);
				} else if ("6000".equals(resultStatus)) {

					BillingLog.writeEncrypted("alipay is updating,please waiting!");

					BillingLog.writeEncrypted("ingored 6000");

					ret.setCode(1792);
				} else if (AlipayChannel.failureCodes.contains(resultStatus)) {

					BillingLog.writeEncrypted("ApiPay failed Code:" + resultStatus);

					BillingLog.debug("ApiPay failed!!!");

					ret.setCode(256);
				} else {

					BillingLog.debug("Pay From Alipay return result Unkown!!!");

					BillingLog.writeEncrypted("order=" + ret.getMessage() + ",alipayStatus=" + resultStatus + ",memo=" + memo);

					BillingLog.writeEncrypted("order=" + ret.getMessage() + " status unknown");

					ret.setCode(448);
				}

			} else {
				ret.setCode(448);
			}

			BillingLog.debug("called Alipay.parserResult() ");
		} catch (InterruptedException e) {
			BillingLog.infoWithError("get InterruptedException in doPay function ", e);
			// An interrupted wait is reported as 256, the same code as unexpected exceptions,
			// while remote errors give 448; every path keeps the trade number as the message.
			ret = new ResponseStatus();
			ret.setCode(256);
			ret.setMessage(order.getTradeNo());
		} catch (RemoteException e) {
			BillingLog.infoWithError("get RemoteException in doPay function", e);
			Log.e("Sony", "Pay for Alipay Error", e);
			ret = new ResponseStatus();
			ret.setCode(448);
			ret.setMessage(order.getTradeNo());
		} catch (Exception e) {
			BillingLog.infoWithError("get Other Unkown directly Exception in doPay function", e);
			Log.e("Sony", "Pay for Alipay Error", e);

			ret = new ResponseStatus();
			ret.setCode(256);
			ret.setMessage(order.getTradeNo());
		} finally {
			// unregister callback from alipay
			try {
				// Each cleanup step has its own try, so a failed unregister or unbind still lets
				// payService be cleared below.
				payService.unregisterCallback(remoteCallback);
			} catch (Throwable ignored) {
				BillingLog.infoWithError("mAlixPay.unregisterCallback Throw Exception", ignored);
			}

			// clean service connection
			try {
				context.unbindService(serviceConnection);
			} catch (Throwable ignored) {
				BillingLog.infoWithError("mContext.unbindService ", ignored);
			}

			// release resource
			payService = null;
		}

		return ret;
	}

	@Override
	protected final void bindService2() {
		// Binds only while no service is held; the final argument makes Android create the service
		// if it is not already running.
		if (payService == null) {
			// The flag value 1 is Context.BIND_AUTO_CREATE. Android 5 and later bind only an explicit
			// intent, so the intent names the plugin's package.
			context.getApplicationContext().bindService(new Intent(IAlixPay.class.getName()).setPackage(ServiceFinder.findPlugin("0").packageName), serviceConnection, 1);
		}
	}
}
