package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for PayTask of the Alipay mobile payment SDK, a billing service that is not rebuilt
 * here. Only the members the app calls. It takes no payment and always answers unpaid, in the
 * result format the app parses: resultStatus={...};memo={...};result={...}, with a status that is
 * not the success status.
 */
public class PayTask {

    static final String UNPAID_STATUS = "6001";

    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    public String pay(String orderInfo) {
        android.util.Log.d("PayTask", "not paid (payment service stand-in): " + orderInfo + " from "
                + mActivity.getClass().getName());
        return "resultStatus={" + UNPAID_STATUS + "};memo={not paid};result={" + orderInfo + "}";
    }
}
