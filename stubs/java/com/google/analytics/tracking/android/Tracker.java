package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the tracker of the Google Analytics for Android v2 library (EasyTracker API), which
 * no package registry serves. Only the members the app calls. Nothing is sent anywhere: each hit
 * is written to the Android log with the tracker's fields (tracking id, app name, campaign, custom
 * dimensions, sample rate).
 */
public class Tracker {

    private final String mTrackingId;

    private String mAppName;

    private String mCampaign;

    private double mSampleRate = 100;

    private final Map<Integer, String> mCustomDimensions = new TreeMap<Integer, String>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setCustomDimension(int index, String value) {
        mCustomDimensions.put(index, value);
    }

    public void setCampaign(String campaign) {
        mCampaign = campaign;
    }

    public void setSampleRate(double sampleRate) {
        mSampleRate = sampleRate;
    }

    public void sendView(String appScreen) {
        hit("appview", "screen=" + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        hit("event", "category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    public void sendException(String description, boolean fatal) {
        hit("exception", "description=" + description + " fatal=" + fatal);
    }

    private void hit(String type, String fields) {
        Log.d("hit " + type + " " + fields + " tid=" + mTrackingId + " an=" + mAppName + " campaign=" + mCampaign
                + " cd=" + mCustomDimensions + " sampleRate=" + mSampleRate);
    }
}
