/*
 * Runs a plugin payment off the calling thread. The constructor captures the purchase values and
 * the chosen method id, and run hands them to the request's specification.
 */
package com.draratro.playnow.android.billing;

import java.util.Map;

/**
 * A thread class that pays through the payment method the user selected.
 * 
 */
final class PayThread extends Thread {
    private final PaymentRequest request;
    private final String methodId;
    private final String subject;
    private final String body;
    private final String cpId;
    private final String productId;
    private final String itemId;
    private final double amount;
    private final Map extras;
    private final ResultListener resultListener;

    PayThread(PaymentRequest request, String methodId, String subject, String body, String cpId, String productId, String itemId,
            double amount, Map extras, ResultListener resultListener) {
        this.request = request;
        this.methodId = methodId;
        this.subject = subject;
        this.body = body;
        this.cpId = cpId;
        this.productId = productId;
        this.itemId = itemId;
        this.amount = amount;
        this.extras = extras;
        this.resultListener = resultListener;
    }

    /**
     * The values go on in the order PaymentRequest got them.
     */
    @SuppressWarnings("unchecked")
    public final void run() {
        // methodId is wrapped in a one-element array, so payByPlugin gets a channel list holding
        // only the chosen method; extras is a raw Map, which is why run suppresses unchecked
        // warnings.
        request.specification.payByPlugin(subject, body, cpId, productId, itemId, amount, extras, resultListener, new String[] { methodId });
    }
}
