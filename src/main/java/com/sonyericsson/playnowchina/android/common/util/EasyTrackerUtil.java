/*
 * Wraps the Google Analytics EasyTracker behind a static on/off switch: each reporting method
 * checks EASY_TRACKER_ENABLED and does nothing when it is off. setContext must run before any
 * reporting, because getTracker builds the shared tracker from the stored context on first use.
 * When ifInitGA is true, setContext also sets the switch once from the stored analysis
 * configuration. The log helper is empty, so its messages are discarded.
 */
package com.sonyericsson.playnowchina.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;

public class EasyTrackerUtil {

	private static final String TAG = "EasyTrackerUtil";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	public final static long TIMEGAP_GA_CONFIG = 24 * 60 * 60 * 1000;
	private static boolean EASY_TRACKER_ENABLED = true;
	// GA 开关是否已根据配置初始化
	private static boolean IS_GA_INITED = false;
	private static Tracker mTracker;

	private static Context mContext;

	public static void setContext(Context context, boolean ifInitGA) {
		mContext = context;

		// IS_GA_INITED makes the configuration read happen once per process, so later calls skip
		// it even when ifInitGA is true; setGAEnable can still change the switch. Only the exact
		// value GoogleAnalytics turns tracking on.
		if (ifInitGA && !IS_GA_INITED) {
			if (PlaynowPreferences.getInstance(mContext)
					.getAnalysisConfig().toString()
					.equals("GoogleAnalytics"))
				setGAEnable(true);
			else
				setGAEnable(false);

			IS_GA_INITED = true;
		}

		// The app name becomes the ga_app_name string, a space, then the device model.
		if (EASY_TRACKER_ENABLED)

			// 定义当前设备型号+程序名称
			getTracker().setAppName(
					context.getResources().getString(R.string.ga_app_name)
							+ " " + Build.MODEL);

	}

	public static void trackActivityStart(Activity activity) {
		if (EASY_TRACKER_ENABLED) {
			log(TAG, "GA trackActivityStart");
			EasyTracker.getInstance().activityStart(activity);
		}
	}

	public static void trackActivityStop(Activity activity) {
		if (EASY_TRACKER_ENABLED) {
			log(TAG, "GA trackActivityStop");
			EasyTracker.getInstance().activityStop(activity);
		}
	}

	public static void dispatch() {
		if (EASY_TRACKER_ENABLED) {
			log(TAG, "GA dispatch");
			EasyTracker.getInstance().dispatch();
		}
	}

	public static void setCustomDimension(int dimensionIndex,
			String dimensionValue) {
		if (EASY_TRACKER_ENABLED) {
			log(TAG, "GA setCustomDimension index: " + dimensionIndex
					+ "  value: " + dimensionValue);
			getTracker().setCustomDimension(dimensionIndex, dimensionValue);
		}
	}

	/**
	 * sendView
	 * 
	 * @param appScreen
	 */
	public static void sendView(String appScreen) {
		if (EASY_TRACKER_ENABLED) {
			log(TAG, "GA sendView view: " + appScreen);
			getTracker().sendView(appScreen);
		}
	}

	/**
	 * sendEvent
	 * 
	 * @param category
	 * @param action
	 * @param label
	 */
	public static void sendEvent(String category, String action, String label) {
		if (EASY_TRACKER_ENABLED) {
			log(TAG, "GA sendEvent category: " + category + "  action: "
					+ action + "  label: " + label);
			// The event value is always 0.
			getTracker().sendEvent(category, action, label, 0L);
		}
	}

	/**
	 * sendException
	 * 
	 * @param description
	 * @param fatal
	 */
	public static void sendException(String description, boolean fatal) {
		if (EASY_TRACKER_ENABLED) {
			log(TAG, "GA sendException description: " + description
					+ "  fatal: " + fatal);
			getTracker().sendException(description, fatal);
		}
	}

	/**
	 * setCampaign
	 * 
	 * @param campaign
	 */
	public static void setCampaign(String campaign) {
		if (EASY_TRACKER_ENABLED) {
			log(TAG, "GA setCampaign: " + campaign);
			getTracker().setCampaign(campaign);
		}
	}

	/* ------- PlayNow ------- */
	/*
	 * category : 失败类型 action : “内容状态” label : 内容名称 value: 0
	 */
	public static void recordDownloadFail(String appId, String title,
			String url, int code) {
		// Code 9 changes the category to the initialization-failure text. Ids starting with bd are
		// reported as off-site with their url, others as on-site without it, and both as fatal
		// exceptions. For example, code 9, title X and id bd1 send the event 下载初始化失败 with label X,
		// then the exception 站外X下载初始化失败 followed by a comma, a space and the url.
		if (EASY_TRACKER_ENABLED) {

			String gaLogTag = "下载失败";
			if (code == 9) // 下载初始化失败
				gaLogTag = "下载初始化失败";

			sendEvent(gaLogTag, "内容状态", title);

			if (appId != null && appId.startsWith("bd"))
				sendException("站外" + title + gaLogTag + ", " + url, true);
			else
				sendException("站内" + title + gaLogTag, true);
		}
	}

	public static void log(String tag, String msg) {
	}

	public static void setGAEnable(boolean isAnalyticsEnable) {
		EASY_TRACKER_ENABLED = isAnalyticsEnable;
		log(TAG, "GA setGAEnable: " + isAnalyticsEnable);
	}

	public static void updateGAConfig(double sampleRate) {
		if (EASY_TRACKER_ENABLED) {
			log(TAG, "GA setSampleRate: " + sampleRate);
			getTracker().setSampleRate(sampleRate);
		}
	}

	/**
	 * Synchronized so that concurrent first calls create one tracker. The tracker is then cached
	 * for the process, so a later setContext does not change the context it was built with.
	 */
	private synchronized static Tracker getTracker() {
		if (mTracker == null) {
			EasyTracker.getInstance().setContext(mContext);
			mTracker = EasyTracker.getTracker();
		}

		return mTracker;
	}

}
