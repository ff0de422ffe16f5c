package com.sonyericsson.playnowchina.android.common.back;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.common.entity.MusicNewsInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.util.Date;

/**
 * User configuration preference manager.
 *
 */
public class PlaynowPreferences {

    /** Preference instance. */
    private static volatile PlaynowPreferences mPlaynowPreferences = null;

    /** Preference file name. */
    private static final String PLAYNOW_PREF = "playnow_pref";

    // law accepted status
    private static final String LAW_ACCEPTED_KEY = "law_accepted" + DeviceConfig.getAppRevision();

    // privacy accepted status
    private static final String PRIVACY_ACCEPTED_KEY = "privacy_accepted"
            + DeviceConfig.getAppRevision();

    // turn key app install accepted status
    private static final String TURN_KEY_APP_INSTALL_ACCEPTED_KEY = "turn_key_install_accepted"
            + DeviceConfig.getAppRevision();

    // total album count at flag key
    private static final String KEY_TOTAL_COUNT = "total_count_";

    // zone count at flag key
    private static final String KEY_ZONE_TOTAL_COUNT = "zone_total_count_";

    // category total count at flag key
    private static final String KEY_CATEGORY_TOTAL_COUNT = "category_total_count_";

    // album category total count at flag key
    private static final String KEY_ALBUM_CATEGORY_TOTAL_COUNT = "album_category_total_count_";

    // cache album count key
    private static final String KEY_CACHE_COUNT = "cache_count_";

    // zone cache album count key
    private static final String KEY_ZONE_CACHE_COUNT = "zone_cache_count_";

    // category cache album count key
    private static final String KEY_CATEGORY_CACHE_COUNT = "category_cache_count_";

    // album category cache count key
    private static final String KEY_ALBUM_CATEGORY_CACHE_COUNT = "album_category_cache_count_";

    // update time at flag key
    private static final String KEY_UPDATE_TIME = "update_time_";

    // Last update time at flag key
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time_";

    // widget update time at flag key
    private static final String WIDGET_UPDATE_TIME = "widget_update_time_";

    /**
     * These strings are the keys in the stored file. Renaming one leaves existing values under the
     * old key, and its getter falls back to its default.
     */
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_MESSAGE_LAST_SUCCESS_TIME = "message_last_success_time";
    private static final String KEY_BASE_ACTIVITY_INIT_TIMES = "baseactivity_init_times";
    private static final String KEY_SMALL_WIDGET_UPDATE_TIMES = "small_widget_add_times";
    private static final String KEY_WIDGET_UPDATE_TIMES = "widget_add_times";

    // Optional version updata dialog panel, cancel time stamp
    private static final String KEY_CANCEL_OPTIONAL_VERSION_UPDATA_TIME = "optional_updata_time";

    // key sony music news url
    private static final String KEY_SONY_MUSIC_NEWS_URL = "optional_sony_music_news_url";
    // key sony music news version
    private static final String KEY_SONY_MUSIC_NEWS_VERSION = "optional_sony_music_news_version";

    // key law content
    private static final String KEY_LAW_CONTENT = "law_content";

    // key about
    private static final String KEY_ABOUT_CONTENT = "about_content";
    /**
     * This default law text is returned by getLawContent until setLawContent stores a value;
     * stored text always takes precedence over it.
     */
    private static final String DEFAULT_LAWCONTENT = "在使用索尼精选及其内容前，请您务必仔细阅读并透彻理解本法律条款。"
            + "您可以选择不使用，但如果使用，您的使用行为将被视为对本条款全部内容的认可。索尼精选及其内容系为您的便利而提供。Sony Mobile保留随时修改网页或限制、取消进入网页权限的权利。Sony Mobile不对网页形式或内容的合法性、安全性、正确性、及时性作出任何明示或默示的保证，其中包括但不限于对所有权的保证、非侵权的保证，或对适销性或对具体用途的适用性的默示保证。Sony Mobile不对任何直接的、间接的、附带的、特别的或后果性的损失，利润损失或因使用或无法使用索尼精选提供的服务而导致或引起的业务中断损失承担责任，即使Sony Mobile已被告知此类损失的可能性时，也是如此。由于某些管辖区不允许对特定保证或责任限制有任何排除，因此上述有关 限制或责任排除的规定可能不适用于您。在这种情况下，Sony Mobile的责任仅限于适用法律许可的最大范围。索尼精选所有内容及服务目前由第三方公司提供，并由第三方决定价格、收取费用。第三方公司将独立承担索尼精选相应内容、服务、定价和收费等产生的一切责任。Sony Mobile不对任何内容、服务、定价和收费作出任何保证，也不承担责任。索尼精选站外搜索引擎及其结果均由百度公司提供，Sony Mobile对此不做任何保证亦不承担任何责任。";

    /** Shared preferences. */
    private SharedPreferences mSharedPreferences = null;

    /**
     * Every instance opens the same private "playnow_pref" file, so instances built here and by
     * getInstance read and write the same stored values.
     */
    public PlaynowPreferences(Context mContext) {
        mSharedPreferences = mContext.getSharedPreferences(PLAYNOW_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Get instance of preference.
     *
     * @param context the context.
     * @return preference instance.
     */
    public static PlaynowPreferences getInstance(Context context) {
        // The instance is created on first use and returned on every later call, so the first
        // caller's context decides which application context is held.
        if (mPlaynowPreferences == null) {
            // Holding the application context rather than the caller's keeps the shared instance
            // from keeping an activity alive.
            mPlaynowPreferences = new PlaynowPreferences(context.getApplicationContext());
        }
        return mPlaynowPreferences;
    }

    /**
     * Get law content string.
     *
     * @return law content string.
     */
    public String getLawContent() {
        return mSharedPreferences.getString(KEY_LAW_CONTENT, DEFAULT_LAWCONTENT);
    }

    /**
     * Set law content.
     *
     * @param contentString the law content.
     */
    public void setLawContent(String contentString) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_LAW_CONTENT, contentString);
        editor.commit();
    }

    /**
     * Get about content string.
     *
     * @return about content string.
     */
    public String getAboutContent() {
        return mSharedPreferences.getString(KEY_ABOUT_CONTENT, null);
    }

    /**
     * Set about content.
     *
     * @param contentString the about content.
     */
    public void setAboutContent(String contentString) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_ABOUT_CONTENT, contentString);
        editor.commit();
    }

    /**
     * Get total album count at special channel id.
     *
     * @param channelId special channel id.
     * @return total album count.
     */
    public int getTotalCount(int channelId) {
        // Keys are the prefix followed by the channel id, e.g. channel 5 reads "total_count_5". A
        // channel with nothing stored reads 30.
        int total_count = mSharedPreferences.getInt(KEY_TOTAL_COUNT + channelId,
                30);
        return total_count;
    }

    /**
     * Set total album count at special channel id.
     *
     * @param channelId special channel id.
     * @param totalCount the total album count.
     */
    public void setTotalCount(int channelId, int totalCount) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_TOTAL_COUNT + channelId, totalCount);
        editor.commit();
    }

    /**
     * Get total album count at special zone id.
     *
     * @param zoneId special zone id.
     * @return total album count.
     */
    public int getZoneTotalCount(String zoneId) {
        // The zone id is appended as text, so a null id reads the key "zone_total_count_null". An
        // absent value reads 30.
        int total_count = mSharedPreferences.getInt(KEY_ZONE_TOTAL_COUNT + zoneId,
                30);
        return total_count;
    }

    /**
     * Set total album count at special zone id.
     *
     * @param zoneId special zone id.
     * @param totalCount the total album count.
     */
    public void setZoneTotalCount(String zoneId, int totalCount) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_ZONE_TOTAL_COUNT + zoneId, totalCount);
        editor.commit();
    }

    /**
     * Get total album count at special category id.
     *
     * @param categoryId special category id.
     * @return total album count.
     */
    public int getCategoryTotalCount(int categoryId) {
        int total_count = mSharedPreferences.getInt(KEY_CATEGORY_TOTAL_COUNT + categoryId,
                30);
        return total_count;
    }

    /**
     * Set total album count at special category id.
     *
     * @param categoryId special category id.
     * @param totalCount the total album count.
     */
    public void setCategoryTotalCount(int categoryId, int totalCount) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_CATEGORY_TOTAL_COUNT + categoryId, totalCount);
        editor.commit();
    }

    /**
     * Get total album count at special album category id.
     *
     * @param categoryId special album category id.
     * @return total album count.
     */
    public int getAlbumCategoryTotalCount(int categoryId) {
        int total_count = mSharedPreferences.getInt(KEY_ALBUM_CATEGORY_TOTAL_COUNT + categoryId,
                30);
        return total_count;
    }

    /**
     * Set total album count at special album category id.
     *
     * @param categoryId special album category id.
     * @param totalCount the total album count.
     */
    public void setAlbumCategoryTotalCount(int categoryId, int totalCount) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_ALBUM_CATEGORY_TOTAL_COUNT + categoryId, totalCount);
        editor.commit();
    }

    /**
     * Get cache album count at special channel id.
     *
     * @param channelId special channel id.
     * @return cache album count.
     */
    public int getCacheCount(int channelId) {
        // The cache count shares the default of 30 with the total count, so a channel with neither
        // stored reports equal totals.
        int total_count = mSharedPreferences.getInt(KEY_CACHE_COUNT + channelId,
                30);
        return total_count;
    }

    /**
     * Set cache album count at special channel id.
     *
     * @param channelId special channel id.
     * @param count cache count.
     */
    public void setCacheCount(int channelId, int count) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_CACHE_COUNT + channelId, count);
        editor.commit();
    }

    /**
     * Get cache album count at special zone id.
     *
     * @param zoneId special zone id.
     * @return cache album count.
     */
    public int getZoneCacheCount(String zoneId) {
        int total_count = mSharedPreferences.getInt(KEY_ZONE_CACHE_COUNT + zoneId,
                30);
        return total_count;
    }

    /**
     * Set cache album count at special zone id.
     *
     * @param zoneId special zone id.
     * @param count cache count.
     */
    public void setZoneCacheCount(String zoneId, int count) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_ZONE_CACHE_COUNT + zoneId, count);
        editor.commit();
    }

    /**
     * Get cache album count at special category id.
     *
     * @param categoryId special category id.
     * @return cache album count.
     */
    public int getCategoryCacheCount(int categoryId) {
        int total_count = mSharedPreferences.getInt(KEY_CATEGORY_CACHE_COUNT + categoryId,
                30);
        return total_count;
    }

    /**
     * Set cache album count at special category id.
     *
     * @param categoryId special category id.
     * @param count cache count.
     */
    public void setCategoryCacheCount(int categoryId, int count) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_CATEGORY_CACHE_COUNT + categoryId, count);
        editor.commit();
    }

    /**
     * Get cache album count at special album category id.
     *
     * @param categoryId special album category id.
     * @return cache album count.
     */
    public int getAlbumCategoryCacheCount(int categoryId) {
        int total_count = mSharedPreferences.getInt(KEY_ALBUM_CATEGORY_CACHE_COUNT + categoryId,
                30);
        return total_count;
    }

    /**
     * Set cache album count at special album category id.
     *
     * @param categoryId special album category id.
     * @param count cache count.
     */
    public void setAlbumCategoryCacheCount(int categoryId, int count) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_ALBUM_CATEGORY_CACHE_COUNT + categoryId, count);
        editor.commit();
    }

    /**
     * Returns the smaller of the stored total and cache counts for the channel. For example, total
     * 30 and cache 12 gives 12. With neither stored, both default to 30, giving 30.
     */
    public int getWidgetChannelCount(int channelId) {
        int listTotal = getTotalCount(channelId);
        int cacheTotal = getCacheCount(channelId);
        if (listTotal > cacheTotal) {
            listTotal = cacheTotal;
        }
        return listTotal;
    }

    /**
     * Set update time of special channel id and save it as last update time.
     *
     * @param channelId special channel id.
     * @param updateTimeString update time string.
     */
    public void setChannelUpdateTime(int channelId, String updateTimeString) {
        setChannelUpdateTime(channelId, updateTimeString, true);
    }

    /**
     * Set update time of special channel id.
     *
     * @param channelId special channel id.
     * @param updateTimeString update time string.
     * @param saveLastTime if save update time to last update time.
     */
    public void setChannelUpdateTime(int channelId, String updateTimeString, boolean saveLastTime) {
        // The stored value is whatever Utils.setDateLongFormat returns. Storing null through
        // putString removes the key.
        String dateString = Utils.setDateLongFormat(updateTimeString);
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_UPDATE_TIME + channelId, dateString);
        // commit writes synchronously, so the read-back below sees the value just stored.
        editor.commit();
        if (saveLastTime) {
            // The current update time is copied to the last-update key only when it is non-null.
            // If the formatted value was null, the key was removed and the previous last-update
            // time is kept.
            String time = getChannelUpdateTime(channelId);
            if (time != null) {
                setChannelLastUpdateTime(channelId, time);
            }
        }
    }

    /**
     * Get update time of special channel id.
     *
     * @param channelId special channel id.
     * @return update time string.
     */
    public String getChannelUpdateTime(int channelId) {
        String updateTimeKey = KEY_UPDATE_TIME + channelId;
        // Returns null for a channel that has never had an update time stored.
        return mSharedPreferences.getString(updateTimeKey, null);
    }

    public void setChannelLastUpdateTime(int channelId, String updateTimeString) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_LAST_UPDATE_TIME + channelId, updateTimeString);
        editor.commit();
    }

    public String getChannelLastUpdateTime(int channelId) {
        String updateTimeKey = KEY_LAST_UPDATE_TIME + channelId;
        // Returns null until setChannelLastUpdateTime has stored a value for this channel.
        return mSharedPreferences.getString(updateTimeKey, null);
    }

    /**
     * Save widget update time when refresh.
     */
    public void saveWidgetUpdateTime() {
        // toLocaleString formats with the device locale, so the stored text's layout depends on
        // the locale in effect when it was saved.
        Date date = new Date();
        String localTime = date.toLocaleString();
        log("upate widget requested time : " + localTime);
        Editor editor = mSharedPreferences.edit();
        // The value is stored under the bare prefix, with no widget id appended.
        editor.putString(WIDGET_UPDATE_TIME, localTime);
        editor.commit();
    }

    /**
     * Get widget update time.
     *
     * @param widgetId widget id.
     * @return widget update time.
     */
    public String getWidgetUpdateTime(int widgetId) {
        // The time is shared by all widgets and read from the bare prefix key that
        // saveWidgetUpdateTime writes. Returns null when nothing is stored under that key.
        return mSharedPreferences.getString(WIDGET_UPDATE_TIME, null);
    }

    /**
     * Save message id.
     *
     * @param id message id
     */
    public void savaMessageId(int id) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_MESSAGE_ID, id);
        editor.commit();
    }

    /**
     * Getmessage id.
     *
     * @return id message id
     */
    public int getMessageId() {
        // Returns 0 when no message id has been saved.
        return mSharedPreferences.getInt(KEY_MESSAGE_ID, 0);
    }

    /**
     * Save last get message successful time.
     *
     * @param lastTime last get message successful time
     */
    public void saveMessageLastSuccessTime(long lastTime) {
        Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_MESSAGE_LAST_SUCCESS_TIME, lastTime);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following get already sees the new time.
        editor.apply();
    }

    /**
     * Getmessage lastSuccessTime.
     *
     * @return lastTime last get message successful time
     */
    public long getMessageLastSuccessTime() {
        // Returns 0 when no successful fetch time has been saved.
        return mSharedPreferences.getLong(KEY_MESSAGE_LAST_SUCCESS_TIME, 0);
    }

    /**
     * Optional version updata dialog should save last updata time.
     *
     * @param time cancel updata time.
     */
    public void saveCancelOptionVersionUpdateTime(long time) {
        log("cancel version upate  time : " + time);
        Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_CANCEL_OPTIONAL_VERSION_UPDATA_TIME, time);
        editor.commit();
    }

    /**
     * Get last updata cancel time.
     *
     * @return time last updata cancel time.
     */
    public long getCancelOptionVersionUpdateTime() {
        // Returns 0 when the optional update dialog has never been cancelled.
        return mSharedPreferences.getLong(KEY_CANCEL_OPTIONAL_VERSION_UPDATA_TIME, 0);
    }

    /**
     * Get law accept status.
     *
     * @return true if law accepted.
     */
    public boolean getLawAcceptedFlag() {
        // The key ends with the app revision value, so a different revision reads a key that was
        // never written, and this returns false until setLawAccept runs again.
        return mSharedPreferences.getBoolean(LAW_ACCEPTED_KEY, false);
    }

    /**
     * Set law accepted.
     */
    public void setLawAccept() {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(LAW_ACCEPTED_KEY, true);
        editor.commit();
    }

    /**
     * Get privacy accept status.
     */
    public boolean getPrivacyAcceptedFlag() {
        // Like the law flag, this key carries the app revision, so the flag reads false under a
        // revision that never accepted it.
        return mSharedPreferences.getBoolean(PRIVACY_ACCEPTED_KEY, false);
    }

    /**
     * Get turn key app install accepted status.
     */
    public boolean getTurnKeyAppInstallAcceptedFlag() {
        // This key also carries the app revision and defaults to false under a revision that never
        // accepted it.
        return mSharedPreferences.getBoolean(TURN_KEY_APP_INSTALL_ACCEPTED_KEY, false);
    }

    /**
     * Set turn key app install accepted.
     */
    public void setTurnKeyAppInstallAccept() {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TURN_KEY_APP_INSTALL_ACCEPTED_KEY, true);
        editor.commit();
    }

    /**
     * Set privacy accepted.
     */
    public void setPrivacyAccept() {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(PRIVACY_ACCEPTED_KEY, true);
        editor.commit();
    }

    /**
     * Log.
     *
     * @param message log message.
     */
    public static void log(String message) {
        Logger.d("PlaynowPreferences", message);
    }

    private static final String KEY_ANALYSIS_NAME = "analysis_name";

    /**
     * Save analysis config name
     *
     * @param analysisName
     */
    public void saveAnalysisConfig(String analysisName) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_ANALYSIS_NAME, analysisName);
        editor.commit();
    }

    /**
     * Get analysis config name
     *
     * @return
     */
    public String getAnalysisConfig() {
        // Returns "NA" when no analysis config name has been saved.
        return mSharedPreferences.getString(KEY_ANALYSIS_NAME, "NA");
    }

    /**
     * Save BaseActivity onchange
     *
     * @param initTimes initial times
     */
    public void saveBaseActivityIniTimes(int initTimes) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_BASE_ACTIVITY_INIT_TIMES, initTimes);
        editor.commit();
    }

    /**
     * Get BaseActivity onchange
     *
     * @return initial times
     */
    public int getBaseActivityIniTimes() {
        // Returns 0 when no count has been saved.
        return mSharedPreferences.getInt(KEY_BASE_ACTIVITY_INIT_TIMES, 0);
    }

    /**
     * Save small widget update times.
     *
     * @param updateTimes small widget update times
     */
    public void saveSmallWidgetUpdateTimes(int updateTimes) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_SMALL_WIDGET_UPDATE_TIMES, updateTimes);
        editor.commit();

    }

    /**
     * Get small widget update times
     */
    public int getSmallWidgetUpdateTimes() {
        return mSharedPreferences.getInt(KEY_SMALL_WIDGET_UPDATE_TIMES, 0);
    }

    /**
     * Save big widget update times.
     *
     * @param updateTimes big widget update times
     */
    public void saveWidgetUpdateTimes(int updateTimes) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_WIDGET_UPDATE_TIMES, updateTimes);
        editor.commit();

    }

    /**
     * Get big widget update times
     */
    public int getWidgetUpdateTimes() {
        return mSharedPreferences.getInt(KEY_WIDGET_UPDATE_TIMES, 0);
    }

    // account info keys
    private static final String KEY_ACCOUNT_UID = "account_uid_key";
    /**
     * The key string is used exactly as spelled; changing it loses every stored nickname, and the
     * getter reads "NA".
     */
    private static final String KEY_ACCOUNT_NICK_NAME = "accoount_nick_name";
    private static final String KEY_ACCOUNT_IMAGE_URL = "account_image_url";
    private static final String KEY_ACCOUNT_TYPE_ID = "account_type_id";
    private static final String KEY_ACCOUNT_TYPE_NAME = "account_type_name";

    private static final String KEY_USER_SOMC_ID = "somc_id";
    private static final String KEY_USER_PROFILE_IMAGE_LOCAL_PATH = "user_profile_local_path";

    private static final String KEY_LOGIN_FLAG = "isLogin_opt";
    private static final String KEY_GET_USER_INFO_FLAG = "isGetUserInfoSuccess";

    private static final String KEY_SELECTED_SSO_PLATFORM_ID = "selected_sso_platform_id";

    /** Account expire time. */
    private static final String KEY_EXPIRE_TIME = "expire_time";

    /** key app update message last clicktime **/
    private static final String KEY_APP_UPDATE_MESSAGE_LAST_CLICKTIME = "key_app_update_message_last_clicktime";

    /** key app update count **/
    private static final String KEY_APP_UPDATE_COUNT = "key_app_update_count";

    /** key app update last check time **/
    private static final String KEY_APP_UPDATE_LAST_CHECK_TIME = "key_app_update_last_check_time";

    /** key app support platform info note **/
    private static final String KEY_SUPPORT_PLATFORM_NOTE = "key_support_platform_note";

    /** key app support platform info note short **/
    private static final String KEY_SUPPORT_PLATFORM_NOTE_SHORT = "key_support_platform_note_short";

    /** key app support platform info json **/
    private static final String KEY_SUPPORT_PLATFORM_JSON = "key_support_platform_json";

    /** key is first time download music **/
    private static final String KEY_FIRST_DOWNLOAD = "key_first_download";

    /** key is smart download enabled **/
    private static final String KEY_SMART_DOWNLOAD_ENABLED = "key_smart_download_enabled";

    /** key is first time **/
    private static final String KEY_FIRST_TIME = "key_first_time";

    /** key check release note of update **/
    private static final String KEY_UPDATE_VERSIONSTATUS_RELEASENOTE = "key_update_versionstatus_releasenote";

    /** key check version code of update **/
    private static final String KEY_UPDATE_VERSIONSTATUS_VERSIONCODE = "key_update_versionstatus_versioncode";

    /** key check link of update **/
    private static final String KEY_UPDATE_VERSIONSTATUS_LINK = "key_update_versionstatus_link";

    /** key check version status of update **/
    private static final String KEY_UPDATE_VERSIONSTATUS_STATUS = "key_update_versionstatus_status";

    /** key instance count **/
    private static final String KEY_INSTANCE_COUNT = "key_instance_count";

    /** key music download wlan forever **/
    private static final String KEY_MUSIC_DOWNLOAD_WLAN_FOREVER = "key_music_download_wlan_forever";

    // if need to request music order when login
    private static final String KEY_NEED_REQUEST_MUSIC_ORDER_LOGIN_FLAG = "need_to_request_music_order";

    /** key message filter enabled **/
    private static final String KEY_MESSAGE_FILTER_ENABLED = "key_message_filter_enabled";

    /**
     * get account info
     * @return account info.
     */
    public AccountInfo getAccountInfo() {
        // Missing fields take these defaults: UID and image URL null, nickname and type name "NA",
        // type id "-1". A missing expire time reads as the current time, so an account with no
        // stored expiry appears to expire now.
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setUID(mSharedPreferences.getString(KEY_ACCOUNT_UID, null));
        accountInfo.setNickName(mSharedPreferences.getString(KEY_ACCOUNT_NICK_NAME,
                "NA"));
        accountInfo.setProfileImageUrl(mSharedPreferences.getString(KEY_ACCOUNT_IMAGE_URL, null));
        accountInfo.setAccountType(mSharedPreferences.getString(KEY_ACCOUNT_TYPE_ID, "-1"));
        accountInfo.setAccountTypeName(mSharedPreferences.getString(KEY_ACCOUNT_TYPE_NAME,
                "NA"));
        accountInfo.setExpireTime(mSharedPreferences.getLong(KEY_EXPIRE_TIME,
                System.currentTimeMillis()));
        return accountInfo;
    }

    /**
     * set account info
     * @param accountInfo account info.
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        // All fields are written in one commit, so they are stored together.
        Editor editor = mSharedPreferences.edit();
        // A null field passed to putString removes its key, and the next getAccountInfo returns
        // that field's default.
        editor.putString(KEY_ACCOUNT_UID, accountInfo.getUID());
        editor.putString(KEY_ACCOUNT_NICK_NAME, accountInfo.getNickName());
        editor.putString(KEY_ACCOUNT_IMAGE_URL, accountInfo.getProfileImageUrl());
        editor.putString(KEY_ACCOUNT_TYPE_ID, accountInfo.getAccounTypeID());
        editor.putString(KEY_ACCOUNT_TYPE_NAME, accountInfo.getAccountTypeName());
        editor.putLong(KEY_EXPIRE_TIME, accountInfo.getExpireTime());
        editor.commit();
    }

    /**
     * get user profile image local path
     * @return user profile image local path.
     */
    public String getUserProfileImageLocalPath() {
        // Returns null when no local image path has been saved.
        return mSharedPreferences.getString(KEY_USER_PROFILE_IMAGE_LOCAL_PATH, null);
    }

    /**
     * get somc ID
     * @return somc ID.
     */
    public String getUserSomcID() {
        // Returns null when no id has been saved.
        return mSharedPreferences.getString(KEY_USER_SOMC_ID, null);
    }

    /**
     * set somc ID
     * @param somcID.
     */
    public void setUserSomcID(String somcID) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_USER_SOMC_ID, somcID);
        editor.commit();
    }

    /**
     * set user profile image local path
     * @param imageLocalPath.
     */
    public void setUserProfileImageLocalPath(String imageLocalPath) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_USER_PROFILE_IMAGE_LOCAL_PATH, imageLocalPath);
        editor.commit();
    }

    /**
     * get account login or logout status
     * @return true is login status
     * */
    public boolean getLoginFlag() {
        // Returns false when no login state has been saved.
        return mSharedPreferences.getBoolean(KEY_LOGIN_FLAG, false);
    }

    /**
     * set accoutn login or logout status
     * @param isLogin is login status.
     */
    public void setLoginFlag(boolean isLogin) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_LOGIN_FLAG, isLogin);
        editor.commit();
    }

    public boolean getGetUserInfoFlag() {
        // Returns false when no result has been saved.
        return mSharedPreferences.getBoolean(KEY_GET_USER_INFO_FLAG, false);
    }

    public void setGetUserInfoFlag(boolean isSuccess) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_GET_USER_INFO_FLAG, isSuccess);
        editor.commit();
    }

    public String getSelectedSSOPlatfrom() {
        // Returns null when no platform has been selected.
        return mSharedPreferences.getString(KEY_SELECTED_SSO_PLATFORM_ID, null);
    }

    public void setSelectedSSOPlatfrom(String platformID) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_SELECTED_SSO_PLATFORM_ID, platformID);
        editor.commit();
    }

    /**
     * get updatemessage last clicktime value
     *
     * @return last click time
     */
    public long getAppUpdateMessageLastClickTime() {
        // Returns 0 when no click time has been saved.
        return mSharedPreferences.getLong(KEY_APP_UPDATE_MESSAGE_LAST_CLICKTIME, 0);
    }

    /**
     * set updatemessage last clicktime value
     *
     * @param lastTime last click time
     */
    public void setAppUpdateMessageLastClickTime(long lastTime) {
        Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_APP_UPDATE_MESSAGE_LAST_CLICKTIME, lastTime);
        // apply updates the in-memory value immediately and writes to disk in the background.
        editor.apply();
    }

    /**
     * get update count
     *
     * @return count
     */
    public int getAppUpdateCount() {
        // Returns 0 when no update count has been saved.
        return mSharedPreferences.getInt(KEY_APP_UPDATE_COUNT, 0);
    }

    /**
     * set update count
     *
     * @param count
     */
    public void setAppUpdateCount(int count) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_APP_UPDATE_COUNT, count);
        editor.apply();
    }

    /**
     * get update last check time
     *
     * @return last check time
     */
    public long getAppUpdateLastCheckTime() {
        // Returns 0 when no check has been recorded.
        return mSharedPreferences.getLong(KEY_APP_UPDATE_LAST_CHECK_TIME, 0);
    }

    /**
     * set update last check time
     *
     * @param lastTime check time
     */
    public void setAppUpdateLastCheckTime(long lastTime) {
        Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_APP_UPDATE_LAST_CHECK_TIME, lastTime);
        editor.apply();
    }

    /**
     * get login support platform note
     *
     * @return support platfrom info
     */
    public String getLoginSupportPlatformNote() {
        // Returns an empty string rather than null when nothing is stored, so callers can use the
        // result without a null check.
        return mSharedPreferences.getString(KEY_SUPPORT_PLATFORM_NOTE, "");
    }

    /**
     * set login support platform note
     *
     * @param note support platfrom info
     */
    public void setLoginSupportPlatformNote(String note) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_SUPPORT_PLATFORM_NOTE, note);
        editor.apply();
    }

    /**
     * get login support platform note short
     *
     * @return support platfrom info
     */
    public String getLoginSupportPlatformNoteShort() {
        // Returns an empty string when nothing is stored.
        return mSharedPreferences.getString(KEY_SUPPORT_PLATFORM_NOTE_SHORT, "");
    }

    /**
     * set login support platform note short
     *
     * @param note support platfrom info
     */
    public void setLoginSupportPlatformNoteShort(String note) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_SUPPORT_PLATFORM_NOTE_SHORT, note);
        editor.apply();
    }

    /**
     * get supported platform info json
     *
     * @return support platfrom info json
     */
    public String getSupportedPlatformInfoJson() {
        // Returns an empty string when nothing is stored.
        return mSharedPreferences.getString(KEY_SUPPORT_PLATFORM_JSON, "");
    }

    /**
     * set supported platform info json
     *
     * @param platformInfoJson
     */
    public void setSupportedPlatformInfoJson(String platformInfoJson) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_SUPPORT_PLATFORM_JSON, platformInfoJson);
        editor.apply();
    }

    /**
     * 是否首次下载歌曲
     *
     * @return
     */
    public boolean getIsFirstDownload() {
        // Defaults to true, so a fresh install reports its first download until
        // setFirstDownload(false) is called.
        return mSharedPreferences.getBoolean(KEY_FIRST_DOWNLOAD, true);
    }

    /**
     * First time download music
     *
     * @param isFirstDownload
     */
    public void setFirstDownload(boolean isFirstDownload) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_FIRST_DOWNLOAD, isFirstDownload);
        editor.apply();
    }

    /**
     * Get smart download enabled
     *
     * @return is smart download enabled
     */
    public boolean getSmartDownloadEnabled() {
        // Smart download is off until it is explicitly enabled.
        return mSharedPreferences.getBoolean(KEY_SMART_DOWNLOAD_ENABLED, false);
    }

    /**
     * Set smart download enabled
     *
     * @param isSmartDownloadEnabled is smart download enabled
     */
    public void setSmartDownloadEnabled(boolean isSmartDownloadEnabled) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_SMART_DOWNLOAD_ENABLED, isSmartDownloadEnabled);
        editor.apply();
    }

    /**
     * First time
     *
     * @return
     */
    public boolean getFirstTime() {
        // Defaults to true until setFirstTime(false) is stored.
        return mSharedPreferences.getBoolean(KEY_FIRST_TIME, true);
    }

    /**
     * First time
     *
     * @param isFirstTime
     */
    public void setFirstTime(boolean isFirstTime) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_FIRST_TIME, isFirstTime);
        editor.apply();
    }

    /**
     * get version status release note
     *
     * @return
     */
    public String getVersionStatusReleaseNote() {
        // Returns an empty string when no release note has been saved.
        return mSharedPreferences.getString(KEY_UPDATE_VERSIONSTATUS_RELEASENOTE, "");
    }

    /**
     * set status release note
     *
     * @param releaseNote
     */
    public void setVersionStatusReleaseNote(String releaseNote) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_UPDATE_VERSIONSTATUS_RELEASENOTE, releaseNote);
        editor.apply();
    }

    /**
     * get version status version code
     *
     * @return
     */
    public String getVersionStatusVersionCode() {
        // The version code is stored as text, and an empty string is returned when none has been
        // saved.
        return mSharedPreferences.getString(KEY_UPDATE_VERSIONSTATUS_VERSIONCODE, "");
    }

    /**
     * set status version code
     *
     * @param versionCode
     */
    public void setVersionStatusVersionCode(String versionCode) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_UPDATE_VERSIONSTATUS_VERSIONCODE, versionCode);
        editor.apply();
    }

    /**
     * get version status link
     *
     * @return
     */
    public String getVersionStatusLink() {
        // Returns an empty string when no link has been saved.
        return mSharedPreferences.getString(KEY_UPDATE_VERSIONSTATUS_LINK, "");
    }

    /**
     * set status link
     *
     * @param link
     */
    public void setVersionStatusLink(String link) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_UPDATE_VERSIONSTATUS_LINK, link);
        editor.apply();
    }

    /**
     * get version status status
     *
     * @return
     */
    public String getVersionStatusStatus() {
        // Unlike the other version-status fields, the default here is "0", not an empty string.
        return mSharedPreferences.getString(KEY_UPDATE_VERSIONSTATUS_STATUS, "0");
    }

    /**
     * set status status
     *
     * @param status
     */
    public void setVersionStatusStatus(String status) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_UPDATE_VERSIONSTATUS_STATUS, status);
        editor.apply();
    }

    /**
     * get instance count
     *
     * @return
     */
    public int getInstanceCount() {
        // Returns 0 when no count has been saved.
        return mSharedPreferences.getInt(KEY_INSTANCE_COUNT, 0);
    }

    /**
     * set instance count
     *
     * @param count
     */
    public void setInstanceCount(int count) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_INSTANCE_COUNT, count);
        editor.commit();
    }

    /**
     * add instance count
     *
     * @param count
     */
    public void addInstanceCount(int count) {
        Editor editor = mSharedPreferences.edit();
        // The stored count is read and the sum written back. For example, stored 2 plus 3 stores
        // 5; with nothing stored, the result is the count passed in.
        editor.putInt(KEY_INSTANCE_COUNT, mSharedPreferences.getInt(KEY_INSTANCE_COUNT, 0) + count);
        // apply makes the new sum visible to the next read at once, before the disk write
        // finishes.
        editor.apply();
    }

    /**
     * get music download wlan forever
     *
     * @return
     */
    public boolean getIsMusicDownloadWlanForEver() {
        // Returns false when nothing has been saved.
        return mSharedPreferences.getBoolean(KEY_MUSIC_DOWNLOAD_WLAN_FOREVER, false);
    }

    /**
     * set music download wlan forever
     *
     * @param isDownloadWlanForever
     */
    public void setMusicDownloadWlanForEver(boolean isDownloadWlanForever) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_MUSIC_DOWNLOAD_WLAN_FOREVER, isDownloadWlanForever);
        editor.apply();
    }

    /**
     * get need to request music order when login
     *
     * @return
     */
    public boolean getNeedRequestMusicOnLoginFlag() {
        // Returns false when nothing has been saved.
        return mSharedPreferences.getBoolean(KEY_NEED_REQUEST_MUSIC_ORDER_LOGIN_FLAG, false);
    }

    /**
     * set need to request music order when login
     *
     * @param isLogin
     */
    public void setNeedRequestMusicOnLoginFlag(boolean isLogin) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_NEED_REQUEST_MUSIC_ORDER_LOGIN_FLAG, isLogin);
        editor.commit();
    }

    /**
     * is message fiter enabled
     *
     * @return if message fiter enabled
     */
    public boolean getMessageFilterEnabled() {
        // Filtering is off until it is explicitly enabled.
        return mSharedPreferences.getBoolean(KEY_MESSAGE_FILTER_ENABLED, false);
    }

    /**
     * set message fiter enabled
     *
     * @param isMessageFilterEnabled if message fiter enabled
     */
    public void setMessageFilterEnabled(boolean isMessageFilterEnabled) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_MESSAGE_FILTER_ENABLED, isMessageFilterEnabled);
        editor.apply();
    }

    /**
     * Save sony music news info.
     *
     * @param newInfo news info
     */
    public void saveSonyMusicNewsInfo(MusicNewsInfo newInfo) {
        // newInfo must be non-null; it is dereferenced here before anything is written.
        log("save news version : " + newInfo.getSonyMusicNewsVersion());
        // URL and version are written in one commit, so they are stored together.
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_SONY_MUSIC_NEWS_URL, newInfo.getNewsUrl());
        editor.putString(KEY_SONY_MUSIC_NEWS_VERSION, newInfo.getSonyMusicNewsVersion());
        editor.commit();
    }

    /**
     * Get sony music news info.
     *
     * @return news info
     */
    public MusicNewsInfo getSonyMusicNewsInfo() {
        MusicNewsInfo newInfo = new MusicNewsInfo();
        // Both fields are null in the returned object when no news info has been saved. The object
        // itself is never null.
        newInfo.setSonyMusicNewsVersion(mSharedPreferences.getString(KEY_SONY_MUSIC_NEWS_VERSION,
                null));
        newInfo.setNewsUrl(mSharedPreferences.getString(KEY_SONY_MUSIC_NEWS_URL, null));
        return newInfo;
    }
}
