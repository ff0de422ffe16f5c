package com.draratro.playnow.android.billing;

/**
 * Deletes the orders the server has taken as notified from the store.
 */
class QueryNotifyCallback implements StringArrayCallback {
    private Specification specification;

    QueryNotifyCallback(Specification specification) {
        this.specification = specification;
    }

    public final void onResult(String[] tradeNos) {
        try {
            specification.orderStore.batchDelete(tradeNos);
        } catch (ServerException aEx) {
            BillingLog.debugWithError("Delete Notified Orders happened Error,ErrorCode[" + aEx.getErrorCode() + "]", aEx);
        }
    }
}
