/*
 * A TextView whose touch handling catches any exception from the standard handler, logs it and
 * shows a short toast with the email_disabled_tips text instead of letting it crash. After such an
 * exception the touch is reported as not consumed.
 */
package com.sonyericsson.playnowchina.android.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.playnowchina.android.R;

public class StrongTextView extends TextView {
    private final static String TAG = "StrongTextView";
    private Context mContext;
    public StrongTextView(Context context) {
        super(context);
        // The application context is kept so the toast in onTouchEvent does not depend on the
        // context the view was created with.
        mContext = context.getApplicationContext();
    }

    public StrongTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context.getApplicationContext();
    }

    public StrongTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        try {
            result =  super.onTouchEvent(event);
        } catch (Exception e) {
            Logger.e(TAG, "onTouchEvent", e);
            Toast.makeText(mContext,
                    mContext.getString(R.string.email_disabled_tips),
                    Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}
