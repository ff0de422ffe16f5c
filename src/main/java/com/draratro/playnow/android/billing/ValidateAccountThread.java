/*
 * Reports first use to the server in the background. It sends the billing and product ids, the
 * device and subscriber ids from SdkUtils, and the device model. It records first use locally only
 * when the server confirms it and a holder was given.
 */
package com.draratro.playnow.android.billing;

import android.os.Build;

/**
 * A thread class that wraps the logic to notify the server for first used
 * purpose.
 * 
 */
final class ValidateAccountThread extends Thread {
    private  final String billingId;
    private  final String productId;
    private  final SdkUtils deviceInfo;
    private  final SpecificationHolder callback;
    private OrderManager owner;

    ValidateAccountThread(OrderManager owner, SpecificationHolder callback,
            String billingId, String productId, SdkUtils d) {
        this.owner = owner;
        this.callback = callback;
        this.billingId = billingId;
        this.productId = productId;
        this.deviceInfo = d;
    }

    public final void run() {
        boolean success;
        try {
            success = this.owner.serverProxy.notifyFirstUse(this.billingId, this.productId, this.deviceInfo
                    .getDeviceId2(), this.deviceInfo.getSubscriberId2(), Build.MODEL);
        } catch (ServerException err) {
            // A server error ends the thread silently and leaves the local first-use mark
            // untouched.
            return;
        }
        if (this.callback != null && success) {
            this.callback.specification.orderStore.markFirstUsed();
        }
    }
}
