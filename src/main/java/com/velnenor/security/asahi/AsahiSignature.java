package com.velnenor.security.asahi;

/**
 * Provides verification of a signature.
 */
public class AsahiSignature {
    public static final int VERIFICATION_PLAYNOW = 0;

    /**
     * Calling this method will verify that the signature provided is valid for the data received
     * for a given verification type. Once the verify method have been called the AsahiSignature
     * object should be reused with a call to reset.
     *
     * @param verificationType The type of verification to be used when verifying signature,
     * such as VERIFICATION_PLAYNOW.
     * @param signature The signature to verify.
     * @return Returns true if the signature was verified successfully,
     * false if it was not verified successfully or some other error occurred.
     */
    public final boolean verify(int verificationType, byte[] signature) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Calling this method will verify that the signature provided is valid for the data received.
     * Once the verify method have been called the AsahiSignature
     * object should be reused with a call to reset.
     *
     * @param signature The signature to verify.
     * @return Returns true if the signature was verified successfully,
     * false if it was not verified successfully or some other error occurred.
     */
    public final boolean verify(byte[] signature) {
        throw new RuntimeException("Not implemented");
    }

    public final void addData(byte[] buffer, int off, int len) {
        throw new RuntimeException("Not implemented");
    }

    public final void reset() {
        throw new RuntimeException("Not implemented");
    }

}
