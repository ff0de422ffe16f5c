package com.draratro.playnow.android.billing;

/**
 * Deletes a paid or failed order once the server has taken it as notified.
 */
final class PayNotifyCallback extends QueryNotifyCallback {
    PayNotifyCallback(Specification specification) {
        super(specification);
    }
}
