package com.sonyericsson.r2r.intent;

public final class Ready2RunIntent {

   /**
    * Broadcast action used to trigger R2R. Send this broadcast to Service Application and you will
    * receive the Intent
    * {@link com.sonyericsson.r2r.intent.Ready2RunIntent#ACTION_R2R_START}.
    */
    public static final String ACTION_START_R2R = "com.sonyericsson.r2r.client.intent.action.START_R2R";

   /**
    * Broadcast action sent when R2R has started.
    */
    public static final String ACTION_R2R_START = "com.sonyericsson.r2r.client.intent.action.ACTION_R2R_START";

   /**
    * Broadcast action sent when R2R has successfully finished. You probably want to unregister a
    * BroadcastReceiver once you receive this intent.
    * <p/>
    * {@link android.content.BroadcastReceiver}.
    */
    public static final String ACTION_R2R_DONE = "com.sonyericsson.r2r.client.intent.action.ACTION_R2R_DONE";

    /**
    * Extra value for the intent that starts R2R.<br>
    * Used to determine whether to show user interaction or not.
    */
    public static final String EXTRA_USER_INTERACTION = "com.sonyericsson.r2r.client.intent.extra.EXTRA_USER_INTERACTION";

   /**
    * Broadcast extra key used send the result of R2R. The value is the previously sent result code.
    *
    * @see com.sonyericsson.r2r.intent.Ready2RunIntent#ACTION_R2R_DONE
    */
    public static final String EXTRA_R2R_DONE = "com.sonyericsson.r2r.client.intent.extra.R2R_RESULT_CODE";

   /**
    * Sent in the extra
    * {@link com.sonyericsson.r2r.intent.Ready2RunIntent#EXTRA_R2R_DONE} if the R2R process
    * terminated abnormally, an error occurred
    */
    public static final String EXTRA_R2R_DONE_VALUE_ERROR = "r2r-error";

   /**
    * Sent in the extra
    * {@link com.sonyericsson.r2r.intent.Ready2RunIntent#EXTRA_R2R_DONE} if the R2R process
    * terminated normally, no error occurred.
    */
    public static final String EXTRA_R2R_DONE_VALUE_SUCCESS = "r2r-success";

   /**
    * Signature permission. Grant if you want to start a R2R process for an APK you have signed.
    */
    public static final String PERMISSION_START_R2R = "com.sonyericsson.r2r.client.permission.START_R2R";

    /**
     * Signature permission. Internal use for start R2R.
     */
    public static final String PERMISSION_R2R_START = "com.sonyericsson.r2r.permission.PERMISSION_START_R2R";

    /**
     * Signature permission to receive R2R result.
     */
    public static final String PERMISSION_R2R_RECEIVE_RESULT = "com.sonyericsson.r2r.permission.PERMISSION_R2R_RECEIVE_RESULT";

}
