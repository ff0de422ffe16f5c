package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class get total data count and result code.
 */
public class TotalCount {
    private static final String TAG = "TotalCount";

    public static final String RESULT_CODE = "ResultCode";

    public static final String TOTAL_COUNT = "TotalCount";

    /**
     * Get total data count. If ResultCode is value except 1, return default total value.
     * 
     * @param jstr The JSON string to parse.
     * @param count Default total data count.
     * @return The total data count.
     */
    public static int getTotalCount(String jstr, int count) {
        // The caller's default is returned unchanged on a non-1 ResultCode or on any parse
        // failure.
        int num = count;
        try {
            JSONObject json = new JSONObject(jstr);
            if (1 == json.getInt(RESULT_CODE)) {
                // A ResultCode of 1 with no TotalCount throws, so the default is returned for that
                // case too.
                num = json.getInt(TOTAL_COUNT);
            }
        } catch (JSONException e) {
            Logger.e("TotalCount", "getTotalCount", e);
        }
        return num;
    }

    /**
     * Print log message.
     * 
     * @param lstr The String to print.
     */
    public static void log(String lstr) {
        Logger.d(TAG, lstr);
    }
}
