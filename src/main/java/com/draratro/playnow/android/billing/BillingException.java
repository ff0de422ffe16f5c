package com.draratro.playnow.android.billing;

/**
 * A failure of the order store on this device.
 */
final class BillingException extends ServerException {
    BillingException(int errorCode) {
        super(errorCode);
    }
}
