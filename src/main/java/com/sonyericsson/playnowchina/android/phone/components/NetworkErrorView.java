/*
 * A LinearLayout with no behaviour beyond the three standard view constructors, so any content it
 * shows comes from its layout.
 */
package com.sonyericsson.playnowchina.android.phone.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * empty view
 *
 */
public class NetworkErrorView extends LinearLayout {

    public NetworkErrorView(Context context) {
        super(context);
    }

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
