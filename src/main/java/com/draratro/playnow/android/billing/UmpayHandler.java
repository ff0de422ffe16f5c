package com.draratro.playnow.android.billing;

import android.content.Context;

/**
 * The UMPay channel (method id "1"). The library knows no UMPay service to bind, so the result of
 * its payments stays unknown (448) and a later query settles the order.
 */
final class UmpayHandler extends BasePaymentHandler {

    UmpayHandler(PostPayCallback callback, Context context) {
        super(callback, context);
    }

    @Override
    protected final ResponseStatus doPay(OrderInfo order) {
        ResponseStatus ret = new ResponseStatus();
        ret.setCode(448);
        ret.setMessage(order.getTradeNo());
        return ret;
    }

    @Override
    protected final void bindService2() {
    }
}
