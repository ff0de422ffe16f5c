package com.draratro.playnow.android.billing;

/**
 * A failed step of the billing flow, carrying its result code (the codes of SdkUtils).
 */
class ServerException extends Exception {
    private final int errorCode;

    ServerException(int errorCode) {
        this(errorCode, SdkUtils.getLocalizedError(errorCode));
    }

    ServerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    final int getErrorCode() {
        return errorCode;
    }
}
