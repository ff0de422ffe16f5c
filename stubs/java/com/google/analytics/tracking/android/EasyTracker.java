package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for EasyTracker of the Google Analytics for Android v2 library, which no package
 * registry serves. Only the members the app calls. One tracker per process, whose tracking id is
 * the app's string resource "ga_trackingId" when a context with it was set; activity starts are
 * recorded as view hits, and every hit goes to the Android log (see Tracker).
 */
public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();

    private static Tracker sTracker;

    private Context mContext;

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public static synchronized Tracker getTracker() {
        if (sTracker == null) {
            sTracker = new Tracker(sInstance.getTrackingId());
        }
        return sTracker;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void activityStart(Activity activity) {
        getTracker().sendView(activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d("activity stop " + activity.getClass().getName());
    }

    public void dispatch() {
        Log.d("dispatch");
    }

    private String getTrackingId() {
        if (mContext == null) {
            return null;
        }
        int id = mContext.getResources().getIdentifier("ga_trackingId", "string", mContext.getPackageName());
        return id == 0 ? null : mContext.getString(id);
    }
}
