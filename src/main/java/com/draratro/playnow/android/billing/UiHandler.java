package com.draratro.playnow.android.billing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A android Handler class used by main UI thread to show and dismiss the progress dialog.
 * 
 */
final class UiHandler extends Handler {
    private Specification owner;

    UiHandler(Specification owner, Looper looper) {
        super(looper);

        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 2561:
            Specification.showProgressDialog(owner, (String) msg.obj);
            break;
        case 2562:
            Specification.dismissProgressDialog(owner);
            break;
        }
    }
}
