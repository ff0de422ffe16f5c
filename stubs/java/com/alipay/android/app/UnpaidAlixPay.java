package com.alipay.android.app;

/**
 * Stand-in for the pay service of the Alipay payment app (the binder its service returns to the
 * billing library). It holds no account and moves no money: every payment answers unpaid, in the
 * result format the library parses (resultStatus 6001, a failure code).
 */
public class UnpaidAlixPay extends IAlixPay.Stub {
    private IRemoteServiceCallback callback;

    public String Pay(String payInfo) {
        return "resultStatus={6001};memo={not paid: no payment account};result={" + payInfo + "}";
    }

    public void registerCallback(IRemoteServiceCallback callback) {
        this.callback = callback;
    }

    public void unregisterCallback(IRemoteServiceCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }
}
