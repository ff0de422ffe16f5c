/*
 * Holds the program's shared compile-time constants: database file names, Intent actions,
 * categories and extra keys, JSON field names, and small int codes for states, actions, types and
 * log kinds. The class has no methods and no mutable state. Its values act as a contract between
 * the pieces that use them: whoever sends a broadcast or service Intent and whoever receives it
 * must use the same action and extra-key constants. An int code means something only when compared
 * with codes from its own group. Every field is a static final primitive or String set from a
 * literal, so the compiler inlines each value into the classes that use it, and changing a value
 * here needs those classes rebuilt.
 */
package com.sonyericsson.playnowchina.android.common.util;

/**
 * Global Constants
 */
public class CommonConstants {

    /**
     * The value 20 falls in the gap of the DOWNLOAD_ACTION_ codes below, which jump from 19 to 21,
     * so it equals none of them.
     */
    public static final int ACTION_REQUEST_ANALYTICS_CONFIG = 20; // 网络请求

    /**
     * The database file name for added apps.
     * 
     */
    public static final String MYAPP_ADD_DATABAS_FILENAME = "myapp_add_%s_opt.db";

    /**
     * The database file name for removed apps.
     * 
     */
    public static final String MYAPP_REMOVE_DATABAS_FILENAME = "myapp_remove_%s_opt.db";

    /**
     * The database file name for downloads.
     * 
     */
    public static final String DOWNLOAD_DATABASE_FILENAME = "downloads_opt.db";

    /**
     * The database file name for music download info.
     * 
     * */
    public static final String MUSIC_DOWNLOAD_FILE_INFO = "music_download_files.db";

    /**
     * The database file name for app updates.
     * 
     */
    public static final String APP_UPDATE_DATABASE_FILENAME = "appupdate_opt.db";

    /**
     * The database file name for ignored app updates.
     * 
     */
    public static final String APP_UPDATE_IGNORE_DATABASE_FILENAME = "appupdateignore_opt.db";

    /**
     * intent action APP List Update Broadcast
     */
    public static final String INTENT_ACTION_MYAPP_LIST_BROADCAST = "com.sonyericsson.playnowchina.android.myapp_list_broadcast";

    /**
     * intent action Music List Update Broadcast
     */
    public static final String INTENT_ACTION_MYMUSIC_LIST_BROADCAST = "com.sonyericsson.playnowchina.android.mymusic_list_broadcast";

    /**
     * intent logout action
     */
    public static final String INTENT_ACTION_LOGOUT_BROADCAST = "com.sonyericsson.playnowchina.android.logout_broadcast";

    /**
     * intent action myapp broadcast type
     */
    public static final String EXTRA_KEY_MYAPP_BROADCAST_TYPE = "extra_key_myapp_broadcast_type";

    /**
     * intent action mymusic broadcast type
     */
    public static final String EXTRA_KEY_MYMUSIC_BROADCAST_TYPE = "extra_key_mymusic_broadcast_type";

    /**
     * intent from update list
     */
    public static final String EXTRA_KEY_INTENT_FROM_UPDATE = "extra_key_intent_from_update";

    /**
     * APP_UPDATE_TYPE
     */
    public static final int APP_UPDATE_TYPE_APPLIST = 0;
    /**
     * With APP_UPDATE_TYPE_APPLIST (0) and APP_UPDATE_TYPE_APPLIST_AND_COUNT (2), this gives a
     * three-way choice: list only, count only, or both.
     */
    public static final int APP_UPDATE_TYPE_COUNT = 1;
    /**
     * The value 2 is not a bitwise OR of the other two (0 | 1 is 1), so compare these codes with
     * equality, not as flags.
     */
    public static final int APP_UPDATE_TYPE_APPLIST_AND_COUNT = 2;

    /**
     * MY_APP_TYPE
     */
    public static final int MY_APP_TYPE_APPLIST = 0;
    /**
     * MY_APP_TYPE_ repeats the 0, 1, 2 numbering of APP_UPDATE_TYPE_ but is a separate set of
     * fields, so read each broadcast's type with its own group's constants.
     */
    public static final int MY_APP_TYPE_COUNT = 1;
    /**
     * The value 2 also appears as MY_MUSIC_TYPE_MUSICLIST_AND_COUNT below, which has no list-only
     * or count-only companion.
     */
    public static final int MY_APP_TYPE_APPLIST_AND_COUNT = 2;

    /**
     * MY_MUSIC_TYPE
     */
    public static final int MY_MUSIC_TYPE_MUSICLIST_AND_COUNT = 2;

    /**
     * intent action APP List Update Broadcast
     */
    public static final String INTENT_ACTION_APPUPDATE_APPLIST_UPDATE_BROADCAST = "com.sonyericsson.playnowchina.android.appupdate_applist_update_broadcast";

    /**
     * intent action DOWLOAD List Update Broadcast
     */
    public static final String INTENT_ACTION_DOWLOAD_APPLIST_UPDATE_BROADCAST = "com.sonyericsson.playnowchina.android.dowload_applist_update_broadcast";
    /**
     * This is a separate action string from the app-list one above, so a receiver registered for
     * one does not get the other; intent matching compares the whole string exactly.
     */
    public static final String INTENT_ACTION_DOWLOAD_MUSICLIST_UPDATE_BROADCAST = "com.sonyericsson.playnowchina.android.dowload_musiclist_update_broadcast";

    /**
     * intent action appupdate broadcast type
     */
    public static final String EXTRA_KEY_APPUPDATE_BROADCAST_TYPE = "extra_key_appupdate_broadcast_type";

    /**
     * intent action download list broadcast type
     */
    public static final String EXTRA_KEY_DOWNLOAD_BROADCAST_CLEARCACHE = "extra_key_download_broadcast_clearcache";
    /**
     * The clear-cache and state keys are different strings, so one Intent can carry both extras at
     * once.
     */
    public static final String EXTRA_KEY_DOWNLOAD_BROADCAST_STATE = "extra_key_download_broadcast_state";

    /**
     * response code, request status
     */
    public static final int REQUEST_NOT_STARTED = 1;
    /**
     * REQUEST_ codes start at 1, so an int left at its default of 0 matches none of them rather
     * than reading as not started.
     */
    public static final int REQUEST_SUCCESS = 2;
    public static final int REQUEST_FAIL = 3;

    /**
     * open result
     */
    public static final int OPEN_FAILURE = 0;
    /**
     * OPEN_FAILURE is 0, so an int field that was never assigned reads as a failure.
     */
    public static final int OPEN_SUCCESS = 1;

    /**
     * App Item
     */
    public static final String APP_NAME = "Name";
    /**
     * These item keys compare as exact, case-sensitive strings, so "Name" and "name" are different
     * keys; NAME_FOR_GA further down is "name" and does not alias this one.
     */
    public static final String APP_PACKAGE_NAME = "PackageName";
    public static final String APP_GRADE = "Grade";
    public static final String APP_DESCRIPTION = "Description";
    public static final String APP_VERSION_CODE = "VersionCode";
    public static final String APP_SIZE = "Size";
    public static final String APP_DOWNLOAD_URL = "DownloadUrl";
    public static final String APP_SMALL_ICON = "SmallIcon";
    public static final String APP_LARGE_ICON = "LargeIcon";
    public static final String APP_SCREENSHOTS = "ScreenShots";
    public static final String APP_UPDATE_TIME = "UpdateTime";
    public static final String APP_PUBLISHER = "Publisher";
    /**
     * APP_TYPE is "Type", while WIDGET_CONTENT_APP_TYPE further down is "AppType"; the two keys
     * are not interchangeable.
     */
    public static final String APP_TYPE = "Type";
    public static final String APP_ID = "Id";
    public static final String APP_VERSION_NAME = "VersionName";
    public static final String APP_TAG = "Tag";
    public static final String APP_PRICE = "Price";
    public static final String APP_IS_FREE = "IsFree";
    public static final String APP_MACHINETYPES = "MachineTypes";

    /**
     * App Detail Body
     */
    public static final String APP_STATE = "AppState";
    public static final String APP_DOWNLOAD_TIME = "DownloadTime";
    /**
     * Unlike the other item keys, this one separates words with underscores; its exact spelling is
     * the key.
     */
    public static final String APP_SCREENSHOTS_SELECTED_POSITION = "ScreenShots_Selected_Position";

    // intent action
    public static final String INTENT_ACTION_PLAYNOW = "android.intent.action.sonymobile.playnow";
    /**
     * Intent actions are matched by exact string against intent filters. These use the
     * com.velnenor prefix while most other actions here use com.sonyericsson, so keep each value
     * exactly as it is.
     */
    public static final String INTENT_ACTION_PLAYNOW_HOME = "com.velnenor.playnowchina.android.action.HOME_PAGE";
    /**
     * Each page action differs from the others only in its last segment; keeping those segments
     * distinct is what lets an intent filter tell the pages apart.
     */
    public static final String INTENT_ACTION_PLAYNOW_ONE_CATEGORY = "com.velnenor.playnowchina.android.action.ONE_CATEGORY_PAGE";
    public static final String INTENT_ACTION_PLAYNOW_RANK = "com.velnenor.playnowchina.android.action.RANK_PAGE";
    public static final String INTENT_ACTION_PLAYNOW_CATEGORY = "com.velnenor.playnowchina.android.action.CATEGORY_PAGE";
    public static final String INTENT_ACTION_PLAYNOW_APP_DETAIL = "com.velnenor.playnowchina.android.action.APP_DETAIL_PAGE";
    public static final String INTENT_ACTION_PLAYNOW_MUSIC = "com.velnenor.playnowchina.android.action.MUSIC_PAGE";
    public static final String INTENT_ACTION_PLAYNOW_SUBJECTION = "com.velnenor.playnowchina.android.action.SUBJECTION_PAGE";
    public static final String INTENT_ACTION_PLAYNOW_SUBJECTION_DETAIL = "com.velnenor.playnowchina.android.action.SUBJECTION_DETAIL_PAGE";
    public static final String INTENT_ACTION_PLAYNOW_MUSIC_ALBUM = "com.velnenor.playnowchina.android.action.MUSIC_ALBUM_PAGE";
    public static final String INTENT_ACTION_PLAYNOW_AD = "com.velnenor.playnowchina.android.action.AD_PAGE";
    /**
     * This notification action is a different string from INTENT_ACTION_PLAYNOW_APP_DETAIL, so a
     * filter declaring only the detail-page action does not receive it.
     */
    public static final String INTENT_ACTION_PLAYNOW_NOTIFICATION_APP_DETAIL = "com.velnenor.playnowchina.android.action.NOTIFICATION_APP_DETAIL_PAGE";
    /**
     * These two values lack the ".android.action." part that the page actions carry; because
     * matching uses the whole string, they are not interchangeable with those actions.
     */
    public static final String INTENT_ACTION_PLAYNOW_FROM_BAIDU_HOME = "com.velnenor.playnowchina.homepage";
    public static final String INTENT_ACTION_PLAYNOW_FROM_BAIDU_SEARCH = "com.velnenor.playnowchina.searchpage";
    /**
     * The value lies outside this app's own namespace, so it must match what the receiving app's
     * filter declares.
     */
    public static final String INTENT_ACTION_PLAYNOW_PLAY_MUSIC_BY_WMUSIC = "com.draratro.walkman.mediaapp.music.ACTION_PLAY_CONTENT";
    /**
     * Unlike its neighbour, this value has the form of a package name rather than of an action.
     */
    public static final String INTENT_ACTION_PLAYNOW_PLAY_MUSIC_BY_WALKMAN = "com.sonyericsson.music";

    // intent category
    public static final String INTENT_CATEGORY_PHONE = "intent.category.com.sonyericsson.playnowchina.android.phone";
    /**
     * The phone and tablet categories are two separate strings; an Intent carrying one matches
     * only filters that declare that same category.
     */
    public static final String INTENT_CATEGORY_TABLE = "intent.category.com.sonyericsson.playnowchina.android.tablet";

    // intent key
    public static final String EXTRA_KEY_APP_DETAIL_BODY = "extra_key_app_detail_body";
    public static final String EXTRA_KEY_MUSIC_ORDER_ID = "extra_key_music_order_id";
    /**
     * EXTRA_KEY_MUSIC_ALBUM_ID and EXTRA_KEY_ALBUM_ID are different strings, so a value put under
     * one cannot be read back under the other.
     */
    public static final String EXTRA_KEY_MUSIC_ALBUM_ID = "extra_key_music_album_id";
    public static final String EXTRA_KEY_SONGS_COUNT = "extra_key_songs_count";
    public static final String EXTRA_KEY_ALBUM_ID = "extra_key_album_id";
    public static final String EXTRA_KEY_MUSIC_ID = "extra_key_music_id";

    public static final String EXTRA_KEY_START_WELCOME = "extra_key_start_welcome";
    /**
     * When an extra is absent, Android's Intent getters such as getBooleanExtra return the default
     * the caller passes in.
     */
    public static final String EXTRA_KEY_SMARTDOWNLOAD_ENABLED = "extra_key_smartdownload_enabled";
    public static final String EXTRA_KEY_INTENT_FROM_BR = "extra_key_intent_from_br";
    public static final String EXTRA_KEY_INTENT_FROM_MY_MUSIC = "extra_key_intent_from_my_music";

    // log types
    public static final int LOG_TYPE_PV = 1;
    /**
     * LOG_TYPE_ values are 1, 23 and 24 with nothing named in between.
     */
    public static final int LOG_TYPE_AD = 23;
    public static final int LOG_TYPE_MUSIC = 24;

    /**
     * 
     * Music operation types and values with int type.
     * 
     */
    public static final int LOG_TYPE_MUSIC_OPERATION_PRESS_MUSIC_CHANNEL = 1;
    /**
     * The music-operation codes 1 to 4 overlap LOG_TYPE_PV (1), so a log type and an operation
     * code must be kept in separate fields.
     */
    public static final int LOG_TYPE_MUSIC_OPERATION_PRESS_RECOMMAND_MUSIC_LINK = 2;
    public static final int LOG_TYPE_MUSIC_OPERATION_PRESS_MY_MUSIC_ON_SLIDDING_MENU = 3;
    public static final int LOG_TYPE_MUSIC_OPERATION_OTHERS = 4;

    // account id keys
    public static final String PLATFORM_ID_KEY = "OAuthPlatformID";
    /**
     * Renaming these constants leaves the keys untouched, but changing a string changes which
     * entry is read or written.
     */
    public static final String SEMC_ID_KEY = "SonySelectID";

    // JSON
    public static final String JSON_APP_LIST_ROOT_NODE_NAME = "AppInfoList";
    /**
     * A lookup under the wrong root name finds no such node, so each response must be parsed with
     * the root name it actually uses.
     */
    public static final String JSON_MY_APP_LIST_ROOT_NODE_NAME = "MyAppsList";

    // app_state
    public static final int APP_STATE_DOWNLOADING = 0;
    /**
     * APP_STATE_ runs from 0 to 6 without gaps, and 0 is downloading, so an unset int reads as
     * downloading.
     */
    public static final int APP_STATE_INSTALLING = 1;
    public static final int APP_STATE_WAITTING_WLAN = 2;
    public static final int APP_STATE_DOWNLOAD = 3;
    public static final int APP_STATE_INSTALL = 4;
    public static final int APP_STATE_UPDATE = 5;
    public static final int APP_STATE_RUN = 6;
    /**
     * DownLoad Type and Value
     */
    public static final int DOWNLOAD_TYPE_APP = 1;
    /**
     * DOWNLOAD_TYPE_DEFAULT further down is also 1, the same value as DOWNLOAD_TYPE_APP.
     */
    public static final int DOWNLOAD_TYPE_GAME = 2;
    public static final int DOWNLOAD_TYPE_MUSIC = 3;

    /**
     * Both suffixes include the leading dot, so appending one to a base name gives a full file
     * name, for example "game" becomes "game.tmp" or "game.apk".
     */
    public static final String DOWNLOAD_TMP_SUFFIX = ".tmp";
    public static final String DOWNLOAD_APK_SUFFIX = ".apk";

    /**
     * These URI paths have no leading or trailing slash; URI_ZONE_CAMERA is URI_ZONE followed by
     * "/camera".
     */
    public static final String URI_ZONE = "zone";
    public static final String URI_ZONE_CAMERA = "zone/camera";
    public static final String URI_CHANNEL_HOMEPAGE = "channel/homepage";
    public static final String URI_FUNCTION_DOWNLOAD = "function/download";

    /**
     * DownLoad Action Status
     */
    public static final int DOWNLOAD_ACTION_NEW = 0;
    /**
     * The DOWNLOAD_ACTION_ codes run from 0 to 23, with 14 and 20 left unassigned.
     */
    public static final int DOWNLOAD_ACTION_INIT = 1;
    public static final int DOWNLOAD_ACTION_DELETE = 2;
    public static final int DOWNLOAD_ACTION_START = 3;
    public static final int DOWNLOAD_ACTION_RESTART = 4;
    public static final int DOWNLOAD_ACTION_PAUSE = 5;
    public static final int DOWNLOAD_ACTION_RESUME = 6;
    public static final int DOWNLOAD_ACTION_INSTALL = 7;
    public static final int DOWNLOAD_ACTION_RUN = 8;
    public static final int DOWNLOAD_ACTION_SAVE = 9;
    public static final int DOWNLOAD_ACTION_UPDATE = 10;
    public static final int DOWNLOAD_ACTION_CHECK_UPDATE = 11;
    public static final int DOWNLOAD_ACTION_UPDATE_IGNORE = 12;
    public static final int DOWNLOAD_ACTION_CHECK_BACKUP_RESTORE = 13;
    public static final int DOWNLOAD_ACTION_BR_REQUEST = 15;
    public static final int DOWNLOAD_ACTION_BR_REMOVE = 16;
    public static final int DOWNLOAD_ACTION_BR_ADD = 17;
    public static final int DOWNLOAD_ACTION_START_NEW_DOWNLOAD_TASK = 18;

    public static final int DOWNLOAD_ACTION_BROADCAST_PERCENTAGE_UPDATE = 19;

    /**
     * The music action codes continue at 21 after 19, leaving 20 out of this series.
     */
    public static final int DOWNLOAD_ACTION_MUSIC_BR_REQUEST = 21;
    public static final int DOWNLOAD_ACTION_MUSIC_BACKUP_ORDER = 22;
    public static final int DOWNLOAD_ACTION_MUSIC_ORDERS_REQUEST = 23;

    /**
     * DOWNLOAD_STATE_ codes start at 1, so 0 is not a state. Their range overlaps the
     * DOWNLOAD_ACTION_ codes: for example, 5 is both DOWNLOAD_STATE_PAUSE and
     * DOWNLOAD_ACTION_PAUSE. An action and a state must therefore not share one variable.
     */
    public static final int DOWNLOAD_STATE_UNINIT = 1;
    public static final int DOWNLOAD_STATE_INITING = 2;
    public static final int DOWNLOAD_STATE_INITED = 3;
    public static final int DOWNLOAD_STATE_DOWNLOADING = 4;
    public static final int DOWNLOAD_STATE_PAUSE = 5;
    public static final int DOWNLOAD_STATE_FAILED = 6;
    public static final int DOWNLOAD_STATE_FINISH = 7;
    public static final int DOWNLOAD_STATE_DELETED = 8;
    public static final int DOWNLOAD_STATE_INIT_FAILED = 9;
    public static final int DOWNLOAD_STATE_INSTALLED = 10;
    public static final int DOWNLOAD_STATE_INSTALLING = 11;
    public static final int DOWNLOAD_STATE_WAITTING_WLAN = 12;
    /**
     * Waiting for WLAN has two states: 12 alone, and 13 for waiting combined with initialising.
     */
    public static final int DOWNLOAD_STATE_WAITTING_WLAN_INITING = 13;

    // SSO types
    public static final int BAIDU_SSO_TYPE = 3;
    /**
     * The SSO ids count down in declaration order, and each id pairs with the display name that
     * has the same prefix: 3, 2 and 1 with the three names below.
     */
    public static final int SINA_SSO_TYPE = 2;
    public static final int QQ_SSO_TYPE = 1;
    /**
     * These display names are literal Chinese text, so the compiler must read this source in the
     * encoding it was saved in, or the literals change.
     */
    public static final String BAIDU_SSO_TYPE_NAME = "百度账号";
    public static final String SINA_SSO_TYPE_NAME = "新浪微博";
    public static final String QQ_SSO_TYPE_NAME = "腾讯QQ";

    /**
     * Download Service
     */
    public static final String INTENT_ACTION_DOWNLOAD_SERVICE = "com.sonyericsson.playnowchina.android.backservice";

    /**
     * An extra is read back only under the identical string, so the code that builds a
     * download-service Intent and the code that reads it must use these same constants.
     */
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_ACTION = "extra_key_download_service_action";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_DOWNLOADINFO = "extra_key_download_service_downloadinfo";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_APPID = "extra_key_download_service_appid";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_PACKAGENAME = "extra_key_download_service_packagename";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_APPNAME = "extra_key_download_service_appname";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_ALBUMID = "extra_key_download_service_albumid";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_MUSICID = "extra_key_download_service_musicid";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_STATE = "extra_key_download_service_state";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_PROCESS = "extra_key_download_service_process";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_TYPE = "extra_key_download_service_type";
    public static final String EXTRA_KEY_DOWNLOAD_SERVICE_VERSIONCODE = "extra_key_download_service_versioncode";

    /**
     * DownLoad Service Broadcast
     */
    public static final String INTENT_ACTION_DOWNLOAD_PERCENTAGE_UPDATE_BROADCAST = "com.sonyericsson.playnowchina.android.download_percentage_update_broadcast";
    /**
     * Music progress has its own action, so a receiver registered only for the app percentage
     * broadcast does not see music updates.
     */
    public static final String INTENT_ACTION_MUSIC_DOWNLOAD_PERCENTAGE_UPDATE_BROADCAST = "com.sonyericsson.playnowchina.android.music_download_percentage_update_broadcast";

    /**
     * The broadcast keys differ from the EXTRA_KEY_DOWNLOAD_SERVICE_ keys even where the meaning
     * is alike, for example "..._broadcast_appid" versus "..._service_appid", so a value copied
     * from a service Intent to a broadcast must be put under the broadcast key.
     */
    public static final String EXTRA_KEY_DOWNLOAD_BROADCAST_LENGTH = "extra_key_download_broadcast_length";
    public static final String EXTRA_KEY_DOWNLOAD_BROADCAST_COMPLETE_SIZE = "extra_key_download_broadcast_complete_size";
    public static final String EXTRA_KEY_DOWNLOAD_BROADCAST_PERCENTAGE = "extra_key_download_broadcast_percentage";
    public static final String EXTRA_KEY_DOWNLOAD_BROADCAST_MUSICID = "extra_key_download_broadcast_musicid";
    public static final String EXTRA_KEY_DOWNLOAD_BROADCAST_ALBUMID = "extra_key_download_broadcast_albumid";
    public static final String EXTRA_KEY_DOWNLOAD_BROADCAST_APPID = "extra_key_download_broadcast_appid";
    public static final String EXTRA_KEY_DOWNLOAD_BROADCAST_APPNAME = "extra_key_download_broadcast_appname";

    public static final String NAME_FOR_GA = "name";
    public static final String THIRD_PARTY_URI = "third_party_uri";
    public static final String FREE_RANK_APP = "free_rank_app";

    /**
     * music states
     */
    public static final int MUSIC_STATE_UNPAY = 100;
    /**
     * Music states 100 to 105 lie outside the APP_STATE_ range (0 to 6) and the DOWNLOAD_STATE_
     * range (1 to 13), so a music state never equals either kind.
     */
    public static final int MUSIC_STATE_PAYED = 101;
    public static final int MUSIC_STATE_DOWNLOAD = 102;
    public static final int MUSIC_STATE_DOWNLOADING = 103;
    public static final int MUSIC_STATE_WAITTING_WLAN = 104;
    public static final int MUSIC_STATE_PLAY = 105;

    /**
     * This value equals MUSIC_STATE_UNPAY (100); the two belong to different groups and can be
     * told apart only by where the value comes from.
     */
    public static final int ERROR_NO_BANNER_INFO = 100;

    /**
     * Every Java platform must support UTF-8, yet String.getBytes(String) still declares
     * UnsupportedEncodingException, which callers passing this name must catch.
     */
    public static final String DEFAULT_CHARACTER_SET = "UTF-8";

    // UI Callback broadCast key
    public static final String WEB_VIEW_REQUEST_STATUS = "web_view_request_status";
    public static final String INTENT_ACTION_WEB_VIEW_CALLBACK_BROADCAST = "com.sonyericsson.playnowchina.android.web_view_callback_broadcast";
    /**
     * The widget page-index constants near the end are 1 and 2, with -1 as the invalid marker.
     */
    public static final String EXTRA_KEY_WIDGET_PAGE_INDEX = "extra_key_widget_page_index";

    /**
     * ADAPTER_FROM_ and AD_INTENT_FROM_ both use 1 and 2, so each code must be compared only
     * within its own pair.
     */
    public static final int ADAPTER_FROM_UPDATE = 1;
    public static final int ADAPTER_FROM_BACKUP_RESTORE = 2;

    public static final int AD_INTENT_FROM_WIDGET = 1;
    public static final int AD_INTENT_FROM_BANNER = 2;

    public static final String INTENT_ACTION_SMARTDOWNLOAD_SETTING_BROADCAST = "com.sonyericsson.playnowchina.android.intent_action_smartdownload_setting_broadcast";

    /**
     * 下载Type
     */
    public static final int DOWNLOAD_TYPE_DEFAULT = 1;

    /**
     * The two dialog ids differ (17 and 18), which lets a single switch tell the optional and
     * compulsory upgrade dialogs apart.
     */
    public static final int OPTIONAL_UPGRADE_DIALOG_ID = 17;
    public static final int COMPULSORY_UPGRADE_DIALOG_ID = 18;
    
    /**
     * Widget相关
     */
 // Widget Intent
    public static final String INTENT_ACTION_WIDGET_SERVICE = "com.sonyericsson.playnowchina.android.action.WIDGET_SERVICE";
    /**
     * This action ends in an upper-case segment while INTENT_ACTION_WIDGET_SERVICE uses
     * ".action."; each matches only its own exact string.
     */
    public static final String INTENT_ACTION_WIDGET_CONTENT_CHANGED_BROADCAST = "com.sonyericsson.playnowchina.android.WIDGET_CONTENT_CHANGED_BROADCAST";
    
    // Widget Action
    public static final int WIDGET_ACTION_REFRESH = 1;
    /**
     * Widget action codes 1 to 7 are contiguous and start at 1, so 0 is not an action.
     */
    public static final int WIDGET_ACTION_AUTO_CANCEL = 2;
    public static final int WIDGET_ACTION_REQUEST_CONTENT_ALL = 3;
    public static final int WIDGET_ACTION_REQUEST_CONTENT_APP = 4;
    public static final int WIDGET_ACTION_REQUEST_CONTENT_GAME = 5;
    public static final int WIDGET_ACTION_REQUEST_CONTENT_AD = 6;
    public static final int WIDGET_ACTION_LOAD_ICON = 7;
    
    // Widget Intent Extra
    public static final String EXTRA_KEY_WIDGET_SERVICE_ACTION = "extra_key_widget_service_action";
    public static final String EXTRA_KEY_WIDGET_SERVICE_ICONURL = "extra_key_widget_service_iconurl";
   
    // Widget Content APP Type
    public static final int WIDGET_CONTENT_TYPE_APP = 1;
    /**
     * Content types 1 and 2 sit apart from the cache types 11 to 13 below, so a content type and a
     * cache type never compare equal.
     */
    public static final int WIDGET_CONTENT_TYPE_AD = 2;
    
    // Widget Content Parse Keys
    public static final String WIDGET_CONTENT_ID = "ContentId";
    public static final String WIDGET_CONTENT_NAME = "ContentName";
    /**
     * The JSON field is the full "ContentDescription" even though the constant's name is
     * shortened; parsing looks the field up by this exact, case-sensitive string.
     */
    public static final String WIDGET_CONTENT_DESC = "ContentDescription";
    public static final String WIDGET_CONTENT_TYPE = "ContentType";
    public static final String WIDGET_CONTENT_ICON = "ContentIcon";
    public static final String WIDGET_CONTENT_APP_TYPE = "AppType";
    
    public static final String JSON_RESULT_RETVALUE = "RetValue";
    /**
     * "RetValue" and "ResultCode" are separate JSON fields; looking one up gives nothing of the
     * other.
     */
    public static final String JSON_RESULT_CODE = "ResultCode";
    /**
     * A lookup under any other root name finds no list node.
     */
    public static final String JSON_WIDGET_CONTENT_ROOT_LIST = "WidgetContentList";
    
    // Widget Content intent key
    public static final String EXTRA_KEY_WIDGET_POSITION = "extra_key_widget_position";
    public static final String EXTRA_KEY_WIDGET_VIEW_ID = "extra_key_widget_view_id";
    public static final String EXTRA_KEY_WIDGET_CONTENT_APPID = "extra_key_widget_content_appid";
    public static final String EXTRA_KEY_WIDGET_CONTENT_APP_TYPE = "extra_key_widget_content_app_type";
    public static final String EXTRA_KEY_WIDGET_CONTENT_LOAD_SUCCESS = "extra_key_widget_content_load_success";
    
    /**
     * -1 is never a valid list or array index, so it can mark no position without colliding with
     * any real position counted from 0.
     */
    public static final int WIDGET_INVALID_POISITION = -1;
    /**
     * The cache types 11 to 13 follow the app, game, ad order of
     * WIDGET_ACTION_REQUEST_CONTENT_APP/GAME/AD (4 to 6) but use different numbers, so the two
     * groups do not mix.
     */
    public static final int WIDGET_CONTENT_CACHE_TYPE_APP = 11;
    public static final int WIDGET_CONTENT_CACHE_TYPE_GAME = 12;
    public static final int WIDGET_CONTENT_CACHE_TYPE_AD = 13;
    
    // Widget Page Index
    public static final int WIDGET_INVALID_PAGEINDEX = -1;
    /**
     * The valid page indexes are 1 and 2, so 0 is neither a page nor the invalid marker.
     */
    public static final int WIDGET_FRONT_PAGE_INDEX = 1;
    public static final int WIDGET_END_PAGE_INDEX = 2;
    
    /**
     * This key is camel case, "isChannel", unlike the extra_key_ style of most keys here; lookups
     * must use it exactly.
     */
    public static final String IS_CHANNEL_SELECTED = "isChannel";
   
    public static final String FROM_BANNER = "widget_channel_banner";
    /**
     * Splitting URI_ZONE_CAMERA ("zone/camera") on "/" gives ["zone", "camera"], where index 1 is
     * the "camera" segment.
     */
    public static final int CAMERA_SEGMENT_INDEX = 1;
    
    /**
     * This key has the same string as EXTRA_KEY_DOWNLOAD_BROADCAST_ALBUMID, so an Intent holding
     * both extras keeps only the value put last.
     */
    public static final String EXTRA_KEY_MUSIC_LOG_OPERATION = "extra_key_download_broadcast_albumid";
    
    }
