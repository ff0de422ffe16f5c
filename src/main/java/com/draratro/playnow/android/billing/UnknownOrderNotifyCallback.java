package com.draratro.playnow.android.billing;

/**
 * Deletes the server's orders that blocked a new order once the server has taken them as notified.
 */
final class UnknownOrderNotifyCallback extends QueryNotifyCallback {
    UnknownOrderNotifyCallback(Specification specification) {
        super(specification);
    }
}
