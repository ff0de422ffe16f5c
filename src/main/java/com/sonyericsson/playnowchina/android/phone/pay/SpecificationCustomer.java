/*
 * Runs an Alipay payment for a music order and reports the outcome to a listener. The constructor
 * binds an Activity and creates the PayTask. pay delegates to alipay, which posts messages to a
 * main-looper Handler that opens and closes a non-cancelable progress dialog, passes the order's
 * pay parameters to PayTask.pay, and parses the returned string with a regex. The dialog texts are
 * loaded once from PropertyLoader in a static initializer. The dialog is held in the progress
 * field and cleared by closeProgress and by finalize.
 */
package com.sonyericsson.playnowchina.android.phone.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.sonyericsson.playnowchina.android.common.entity.MusicOrder;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpecificationCustomer {

	/* ****************************************************************************************************** */
	/*                                                                                                        */
	/*                                                                                                        */
	/*                                  message should define here                                            */
	/*                                                                                                        */
	/*                                                                                                        */
	/* ****************************************************************************************************** */

	private static final String TAG = "SpecificationCustomer";

	/**
	 * Keys passed to PropertyLoader.getValue; the matching lowercase fields below hold the loaded
	 * texts.
	 */
	private static String PAY_NOTICE_PROMPT_MSG = "pay_notice_prompt_msg";
	private static String PAY_NOTICE_PROMPT_TITLE = "pay_notice_prompt_title";
	private static String MSG_PAYING = "msg_paying";
	private static String MSG_PROCESSING = "msg_processing";

	private static String pay_notice_prompt_msg;
	private static String pay_notice_prompt_title;
	private static String msg_paying;
	private static String msg_processing;

	/**
	 * ALIPAY is success
	 */
	private static final String ALIPAY_SUCCESS = "9000";

	/*****************************
	 * handle Progress Dialog
	 *****************************/
	private static final int SHOW_PROGRESS = 2561;
	/**
	 * Message codes handled by mHandler; any other code falls to the default branch and is
	 * ignored.
	 */
	private static final int CLOSE_PROGRESS = 2562;

	private ProgressDialog progress;

	private boolean mCalledQuery = false;

	/**
	 * Activity
	 */
	private Activity mActivity;

	/**
	 * ALIPAY obj
	 */
	private PayTask mAlixPay = null;

	/**
	 * Bound to the main looper, so dialog calls run on the UI thread whichever thread posts the
	 * message.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SHOW_PROGRESS :
					showProgress((String) msg.obj);
					break;
				case CLOSE_PROGRESS :
					closeProgress();
					break;
				default :
					break;
			}
		}

	};

	/**
	 * init need define value
	 */
	static {
		// Runs once when the class is loaded, so the texts are read before any instance can post
		// them.
		init();
	}

	public SpecificationCustomer(Activity activity) {

		mActivity = activity;

		if (mAlixPay == null) {
			mAlixPay = new PayTask(mActivity);
		}
	}

	/**
	 * load need message
	 */
	private static void init() {
		pay_notice_prompt_msg = PropertyLoader.getValue(PAY_NOTICE_PROMPT_MSG);
		pay_notice_prompt_title = PropertyLoader.getValue(PAY_NOTICE_PROMPT_TITLE);
		msg_processing = PropertyLoader.getValue(MSG_PROCESSING);
		msg_paying = PropertyLoader.getValue(MSG_PAYING);
	}

	/**
	 * Dismisses any dialog still referenced before showing a new non-cancelable one with the given
	 * text. While the Activity is finishing, no dialog is shown and progress keeps its old
	 * reference.
	 */
	private void showProgress(String semg) {
		if (progress != null) {
			try {
				progress.dismiss();
			} catch (Exception e) {

			}
		}
		if (!mActivity.isFinishing()) {
			progress = ProgressDialog.show(mActivity, null, semg);
			progress.setCancelable(false);
			progress.show();
		}
	}

	/**
	 * Clears progress in every case, even when the Activity is finishing and the dialog is left
	 * undismissed.
	 */
	private void closeProgress() {
		if (progress != null && !mActivity.isFinishing()) {
			if (progress.isShowing()) {
				try {
					progress.dismiss();
				} catch (Exception e) {

				}
			}
		}
		progress = null;
	}

	/**
	 * Same steps as closeProgress, but it also tolerates a null Activity; finalize calls it.
	 */
	private void destory() {
		if (progress != null) {
			if (mActivity != null && !mActivity.isFinishing()) {
				if (progress.isShowing()) {
					try {
						progress.dismiss();
					} catch (Exception e) {

					}
				}
			}
		}
		progress = null;
	}

	@Override
	protected void finalize() {
		destory();
		try {
			super.finalize();
		} catch (Throwable e) {

		}
	}

	public void pay(MusicOrder musicOrder,
					MusicOrderResultListener listener) {

		alipay(musicOrder, listener);
	}

	/**
	 * Pays the order through Alipay and reports the result to the listener.
	 */
	public void alipay(MusicOrder musicOrder,
					   MusicOrderResultListener listener) {

		// With a null listener, nothing runs at all, not even the payment.
		if (null != listener) {
			Logger.d(TAG, "calling alipay param =  " + musicOrder.getPayParams());

			Message
				.obtain(mHandler, SHOW_PROGRESS, msg_paying)
				.sendToTarget();

			mHandler.sendEmptyMessage(CLOSE_PROGRESS);
			// If getPayParams or pay throws, this empty string fails the regex match below and the
			// order is reported as failed.
			String payResultStr = "";
			try {
				/**
				 * 获取订单信息
				 */
				String bill = musicOrder.getPayParams();
				payResultStr = mAlixPay.pay(bill);

			} catch (Exception e) {

			}
			Logger.d(TAG, "calling alipay payResultStr =  " + payResultStr);
			// Group 1 (status) must be non-empty, while memo and result may be empty. For example,
			// resultStatus={X};memo={};result={} yields status X, which is then compared with
			// ALIPAY_SUCCESS.
			Pattern p = Pattern.compile("resultStatus=\\{(.+?)\\};memo=\\{(.*?)\\};result=\\{(.*?)\\}");
			Matcher m = p.matcher(payResultStr);
			if (m.find()) {
				Logger.d(TAG, "calling alipay begin find");
				String status = m.group(1);
				String memo = m.group(2);

				Logger.d(TAG, "calling alipay (ALIPAY_SUCCESS.equals(status)) =  " + (ALIPAY_SUCCESS.equals(status)));

				if (ALIPAY_SUCCESS.equals(status)) {

					// Status 1 marks success. A different status, or no match at all, sets 2 and
					// reports client message 494. The listener receives code 200 in all three
					// cases.
					musicOrder.setPayStatus(1);
					listener.handleResult(200, "Success!!!", musicOrder);
				} else {

					musicOrder.setPayStatus(2);
					listener.handleResult(200, ServerResponse.getClientMsg(494), musicOrder);
				}

			} else {
				musicOrder.setPayStatus(2);
				listener.handleResult(200, ServerResponse.getClientMsg(494), musicOrder);
			}

			// Posted after the listener has returned, so the dialog close follows the result
			// callback.
			mHandler.sendEmptyMessage(CLOSE_PROGRESS);
		}
	}
}
