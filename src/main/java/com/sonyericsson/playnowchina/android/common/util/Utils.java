/*
 * A grab-bag of static helpers used across the app: SHA-1 hex digests, external-storage checks and
 * recursive deletes, date string parsing and reformatting, byte-budgeted string truncation, JSON
 * parsing of app lists, and launching the background service with download extras. Several helpers
 * work as pairs, such as substring calling cutString after checking the byte length, and the
 * startService overloads funnelling into startCurrentAppService. The list-image helpers and the
 * map-based app helpers both rely on BackManager for install state and on CacheData for decorated
 * bitmaps keyed by image URL. The only mutable static state is the lazily filled format-to-MIME
 * map used by getMusicPlayIntent.
 */
package com.sonyericsson.playnowchina.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";

    public static final String PATTERN_LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Fallback pattern tried by parseDate with an English locale when the 24-hour pattern fails,
     * so system clocks that produce 12-hour text with an AM/PM marker still parse.
     */
    public static final String PATTERN_LONG_FORMAT2 = "MM/dd/yyyy hh:mm:ss a"; //考虑 一些特定的 系统时间格式，后续引起的时间解析错误。
    public static final String PATTERN_SHORT_FORMAT = "yyyy-MM-dd";

    /**
     * JSON key read by getJsonResultCode and getAppInfoListFromJson; the list parser only builds a
     * list when this key holds 1.
     */
    public static final String RESULT_CODE = "ResultCode";

    /**
     * The signature is simply the SHA-1 hex digest of the package name, so it yields 40 lowercase
     * hex characters, or "" if hashing fails.
     */
    public static String getSignature(String packageName) {
        return SHA(packageName);
    }

    /**
     * SHA加密
     *
     * @param inputStr
     * @return
     */
    public static String SHA(String inputStr) {
        // Stays null only if UTF-8 is unsupported, in which case the method skips hashing and
        // returns the empty string.
        byte[] inputData = null;
        try {
            inputData = inputStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String returnString = "";
        if (inputData != null) {
            MessageDigest sha;
            try {
                // "SHA" names SHA-1 in the Java security providers; any failure here is logged and
                // the empty string is returned instead of throwing.
                sha = MessageDigest.getInstance("SHA");
                sha.update(inputData);
                returnString = byte2hex(sha.digest()).toString();
            } catch (Exception e) {
                Logger.e(TAG, "SHA", e);
            }
        }
        return returnString;

    }

    /**
     * byte[]转换成16进制字符串.
     *
     * @param bts
     * @return String
     */
    private static String byte2hex(byte[] bts) {
        // Each byte becomes exactly two lowercase hex digits, so the output is twice the input
        // length.
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF turns signed bytes into 0..255, e.g. byte -1 becomes 255 and
            // prints "ff" instead of "ffffffff".
            String tmp = (Integer.toHexString(bts[i] & 0XFF));
            // Single-digit values are left-padded, e.g. byte 10 gives "a", which is written as
            // "0a".
            if (tmp.length() == 1) {
                buf.append("0");
            }
            buf.append(tmp);
        }
        String des = buf.toString();
        return des;
    }

    public static boolean isSDAvailable() {
        log(Environment.getExternalStorageState());
        // Only the fully mounted read-write state counts; read-only or shared states return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when at least 10% of the external storage blocks are still free.
     */
    public static boolean isSDSpaceAbundant() {
        String sd = Environment.getExternalStorageDirectory().getPath();
        StatFs statFs = new StatFs(sd);
        float availableBlocks = statFs.getAvailableBlocks();
        float totalBlocks = statFs.getBlockCount();
        // The ratio is truncated to a whole percent, e.g. 99 free of 1000 blocks gives 9.9,
        // truncated to 9, so false; 100 of 1000 gives exactly 10, so true.
        int per = (int) (100.0F * availableBlocks / totalBlocks);
        return per >= 10;
    }

    public static void deleteDir(String path) {
        File file = new File(path);
        deleteDir(file);
    }

    /**
     * Empties the directory recursively but never deletes the directory passed in; only its files
     * and subdirectories are removed. Failed deletes are logged and the walk continues.
     */
    public static void deleteDir(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            // listFiles returns null when the path is a plain file or cannot be read, so nothing
            // is deleted in that case.
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f.isFile()) {
                    if (!f.delete()) {
                        Logger.e(Utils.class.getSimpleName(),
                                "Delete file " + f + " failed.");
                    }
                } else {
                    // A subdirectory must be emptied first, because File.delete refuses to remove
                    // a directory that still has entries.
                    deleteDir(f);
                    if (!f.delete()) {
                        Logger.e(Utils.class.getSimpleName(),
                                "Delete file " + f + " failed.");
                    }
                }
            }
        }
    }

    /**
     * Missing files are silently ignored; a failed delete is only logged, never thrown.
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (!file.delete()) {
                Logger.e(Utils.class.getSimpleName(),
                        "Delete file " + filePath + " failed.");
            }
        }
    }

    /**
     * Returns a copy of the bitmap with rounded corners; the source bitmap is recycled.
     */
    public static Bitmap createRoundCorner(Bitmap bitmap, float roundPx) {
        // The output is always ARGB_8888 so the corners can be transparent, regardless of the
        // source bitmap's config.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent so only the rounded shape will end up opaque.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this colour matters: the rounded rectangle acts as a mask for the next
        // draw.
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the destination is already opaque, so the bitmap
        // is clipped to the rounded rectangle drawn just before.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // Recycle the old Bitmap
        bitmap.recycle();
        // The caller must not use the bitmap it passed in after this call, because it has been
        // recycled.
        return output;
    }

    /**
     * Normalises a date string to the 24-hour long pattern; unparsable input silently becomes the
     * current time rather than an error.
     */
    public static String setDateLongFormat(String dateString) {
        Date date = parseDate(dateString);
        if (date == null){
            date = new Date(System.currentTimeMillis());
        }

        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_LONG_FORMAT);
        String formatedDate = sdf.format(date);
        return formatedDate;

    }

    /**
     * Returns the parsed time shifted by offset milliseconds in the long pattern, or null when the
     * input cannot be parsed.
     */
    public static String addTime(String timeString, long offset){
        Date date = parseDate(timeString);
        String s = null;
        if (date != null){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The offset is narrowed to int, so it must lie within the int range (about plus or
            // minus 24.8 days) to be applied as given.
            calendar.add(Calendar.MILLISECOND, (int)offset);
            Logger.w("sony", "-------added time to : " + calendar.getTime().toLocaleString());
            s = new SimpleDateFormat(PATTERN_LONG_FORMAT).format(calendar.getTime());
        }

        return s;
    }

    /**
     * Returns false for null input or when either string fails to parse, so an unparsable time
     * never counts as later; equal times also give false.
     */
    public static boolean isTimeAfter(String newTime, String specifiedTime){
        if (newTime == null || specifiedTime == null)
            return false;
        Date newDate = parseDate(newTime);
        Date specifiedDate = parseDate(specifiedTime);
        if (newDate != null && specifiedDate != null){
            return newDate.after(specifiedDate);
        }

        return false;
    }

    /**
     * Tries the 24-hour pattern first and the 12-hour English pattern second; null means both
     * failed, and every caller checks for that.
     */
    private static Date parseDate(String dateString){
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_LONG_FORMAT);
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            log("setDateLongFormat " + e.toString());
            // Locale.ENGLISH keeps the AM/PM marker parseable on devices whose default locale
            // spells it differently.
            SimpleDateFormat sdf1 = new SimpleDateFormat(PATTERN_LONG_FORMAT2, Locale.ENGLISH);
            try {
                date = sdf1.parse(dateString);
            } catch (ParseException e1) {
                log("setDateLongFormat " + e1.toString());
            }
        }
        return date;
    }

    /**
     * Only the date part is read; SimpleDateFormat.parse stops after the pattern, so trailing text
     * such as a time does not make it fail.
     */
    private static Date parseDateShort(String dateString){
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_SHORT_FORMAT);
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            log("setDateShortFormat " + e.toString());
        }
        return date;
    }

    /**
     * Reduces a string to its date part in yyyy-MM-dd form, falling back to today when it cannot
     * be parsed.
     */
    public static String formatTimeShort(String t){
        Date date = parseDateShort(t);
        if (date == null){
            date = new Date();
        }

        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_SHORT_FORMAT);
        String formatedDate = sdf.format(date);
        return formatedDate;
    }

    public static String generateTime(){
        return new SimpleDateFormat(PATTERN_LONG_FORMAT).format(new Date());
    }

    /**
     * Same fallback rule as setDateLongFormat: unparsable input is replaced by the current time.
     */
    public static String formatTime(String t){
        Date date = parseDate(t);
        if (date == null){
            date = new Date();
        }

        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_LONG_FORMAT);
        String formatedDate = sdf.format(date);
        return formatedDate;
    }

    /**
     * Keeps leading characters while their combined UTF-8 size fits in count bytes. The caller
     * must pass a count below the string's byte length, otherwise charAt runs past the end;
     * substring guarantees this.
     */
    public static String cutString(String orignal, int count) throws UnsupportedEncodingException {
        StringBuffer buff = new StringBuffer();
        char c;
        // The loop ends once the byte budget reaches or drops below zero. For "ab" followed by two
        // CJK characters (3 bytes each) and count 5, a and b leave 3, the first CJK character
        // leaves 0 and is kept; with count 4 it would leave -1 and be dropped.
        for (int i = 0; count > 0; i++) {
            c = orignal.charAt(i);
            count -= String.valueOf(c).getBytes("UTF-8").length;
            if (count >= 0) {
                buff.append(c);
            }
        }
        return buff.toString();
    }

    /**
     * Truncates to at most count UTF-8 bytes and appends "..." only when something was cut, e.g.
     * "hello" with count 3 gives "hel..."; a count of zero or less, or one at least the byte
     * length, returns the text unchanged.
     */
    public static String substring(String orignal, int count) throws UnsupportedEncodingException {
        if (orignal == null || "".equals(orignal)) {
            return orignal;
        }

        orignal = new String(orignal.getBytes("UTF-8"), "UTF-8");
        // This check is what keeps cutString within bounds, since it only runs when the budget is
        // smaller than the encoded length.
        if (count > 0 && count < orignal.getBytes("UTF-8").length) {
            orignal = cutString(orignal, count) + "...";
        }
        return orignal;

    }

    /**
     * Returns -1 both for text that is not a JSON object and for a missing or non-integer
     * ResultCode, so callers cannot tell those cases apart.
     */
    public static int getJsonResultCode(String jsonString) {
        int resultCode = -1;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
            resultCode = jsonObject.getInt(RESULT_CODE);
        } catch (Exception e) {
            Utils.log("getJsonResultCode parse error, jsonString: " + jsonString);
        }

        return resultCode;
    }

    /**
     * All startService overloads except the Bundle one put the action under the same extra key;
     * the two-to-four argument overloads route here with nulls for the fields they omit. A null
     * context means nothing is started.
     */
    public static void startService(Context context, int action, String appId,
            String appName, String packageName) {
        if(context != null){
        	Intent it = new Intent("com.sonyericsson.playnowchina.android.backservice");
	        it.putExtra("extra_key_download_service_action", action);
	        it.putExtra("extra_key_download_service_appid", appId);
	        it.putExtra("extra_key_download_service_appname", appName);
	        it.putExtra("extra_key_download_service_packagename", packageName);
	        startCurrentAppService(context, it);
        }
    }

    public static void startService(Context context, int action) {
        startService(context, action, null, null, null);
    }

    public static void startService(Context context, int action, String appId) {
        startService(context, action, appId, null, null);
    }

    public static void startService(Context context, String packageName, int action) {
        startService(context, action, null, null, packageName);
    }

    public static void startService(Context context, int action, String appId, String packageName) {
        startService(context, action, appId, null, packageName);
    }

    /**
     * Unlike the other overloads, di must be non-null: its app id is copied to the app-id extra
     * and the object itself goes under the download-info extra.
     */
    public static void startService(Context context, int action, DownloadInfo di) {
    	if(context != null){
    		Intent it = new Intent("com.sonyericsson.playnowchina.android.backservice");
            it.putExtra("extra_key_download_service_action", action);
            it.putExtra("extra_key_download_service_appid", di.getAppId());
            it.putExtra("extra_key_download_service_downloadinfo", di);
            startCurrentAppService(context, it);
    	}
    }

    /**
     * Passes the caller's extras through unchanged, so the caller must supply the action and any
     * other keys the service reads.
     */
    public static void startService(Context context, Bundle extras) {
        if(context != null){
	        Intent it = new Intent("com.sonyericsson.playnowchina.android.backservice");
	        it.putExtras(extras);
	        startCurrentAppService(context, it);
        }
    }

    /**
     * Starts a service of this app: the app's package makes the intent explicit, which Android 5.0
     * and later require for starting services.
     */
    public static void startCurrentAppService(Context context, Intent intent) {
        // Setting the package restricts resolution to this app's own components, which is what
        // makes the implicit action intent explicit.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * A null or empty appId refreshes the install state of every entry; otherwise only the first
     * entry whose id equals appId is refreshed and the loop stops.
     */
    public static void updateAppState(String appId, List<AppInfo> data) {
        if (data != null) {
            boolean updateOneAppState = true;
            if (appId == null || appId.equals("")) {
                updateOneAppState = false;
            }
            for (AppInfo appInfo : data) {
                if (updateOneAppState) {
                    // getId is dereferenced here, so every entry compared needs a non-null id.
                    if (appInfo.getId().equals(appId)) {
                        updateAppState(appInfo);
                        break;
                    }
                } else {
                    updateAppState(appInfo);
                }
            }
        }
    }

    /**
     * Map-based variant of updateAppState. An entry matches when any of its values equals appId,
     * not only its "Id" value, and the first match ends the loop.
     */
    public static void updateAppStateOld(String appId, List<Map<String, String>> data) {
        if (data != null) {
            boolean updateOneAppState = true;
            if (appId == null || appId.equals("")) {
                updateOneAppState = false;
            }
            for (Map<String, String> appInfo : data) {
                if (updateOneAppState) {
                    if (appInfo.containsValue(appId)) {
                        updateAppState(appInfo);
                        break;
                    }
                } else {
                    updateAppState(appInfo);
                }
            }
        }
    }

    /**
     * Writes the state as a decimal string under "AppState". VersionCode must hold an integer
     * string, otherwise Integer.parseInt throws and the update stops there.
     */
    private static void updateAppState(Map<String, String> appInfo) {
        appInfo.put("AppState",
                String.valueOf(BackManager.getApplicationState(
                        appInfo.get("Id"),
                        appInfo.get("PackageName"),
                        Integer.parseInt(appInfo.get("VersionCode")))));
    }

    private static void updateAppState(AppInfo appInfo) {
        // The version code is kept as a string in AppInfo and parsed here, so a non-numeric value
        // throws NumberFormatException.
        int state = BackManager.getApplicationState(appInfo.getId(), appInfo.getPackageName(),
                Integer.valueOf(appInfo.getVersionCode()));
        appInfo.setState(state);
    }

    /**
     * Joins the names with "|", e.g. ["a", "b"] gives "a|b"; null or empty input gives "".
     */
    public static String getPackageNamesString(List<String> appInfos) {
        StringBuilder sb = new StringBuilder();
        if (appInfos != null && appInfos.size() > 0) {
            for (String app : appInfos) {
                sb.append(app);
                sb.append("|");
            }
            // Safe only because the list is non-empty here, so at least one separator was
            // appended.
            sb.deleteCharAt(sb.length() - 1); // delete the last "|"
        }
        return sb.toString();
    }

    /**
     * Same joining rule as getPackageNamesString, applied to each AppInfo's package name.
     */
    public static String getPackageNamesStringFromList(List<AppInfo> appInfos) {
        StringBuilder sb = new StringBuilder();
        if (appInfos != null && appInfos.size() > 0) {
            for (AppInfo appInfo : appInfos) {
                sb.append(appInfo.getPackageName());
                sb.append("|");
            }
            sb.deleteCharAt(sb.length() - 1); // delete the last "|"
        }
        return sb.toString();
    }

    /**
     * 打印日志
     * @param lstr
     */
    public static void log(String lstr){
        Logger.d(TAG, lstr);
    }

    /**
     * Maps the store item keys onto a DownloadInfo; a null map gives null, and keys that are
     * absent simply become null fields.
     */
    public static DownloadInfo createDownloadInfoFromAppData(Map<String, String> appItem){
        DownloadInfo info = null;
        if (appItem != null){
            String appId = appItem.get("ContentId");
            String iconUri = appItem.get("SmallIcon");
            String versionName = appItem.get("VersionName");
            String publisher = appItem.get("Publisher");
            String grade = appItem.get("Grade");

            info = new DownloadInfo(appId, appItem.get("ContentName"), 
                    null, iconUri, versionName, publisher, grade);
            String packageName = appItem.get("PackageName");

            // The name is passed to the constructor and set again here, and the package name is
            // only available through this setter.
            info.setAppName(appItem.get("ContentName"));
            info.setPackageName(packageName);
        }

        return info;
    }

    /**
     * 返回用户是否接受了法务声明。
     */
    public static boolean isLawClauseAccepted(Context context){
        return PlaynowPreferences.getInstance(context).getLawAcceptedFlag();
    }

    /**
     * Shows the cached rounded bitmap for this URL at once; on a miss it shows the default icon
     * and starts a download. The ImageView is not updated when the download completes; instead the
     * adapter is refreshed so the next bind finds the bitmap in the cache.
     */
    public static void setHttpImageWithRoundCorner(final BaseAdapter adapter, final Context context, final Handler handler, ImageView v, final String value, int defaultIcon) {

        Bitmap bmp = CacheData.getDecoratedBitmap(value);
        if (bmp != null){
            v.setImageBitmap(bmp);
        }else{
            v.setImageResource(defaultIcon);
            ImageLoader.getInstance(context).getImage(value, new ImageLoaderInterface.DownloadCallback() {

                @Override
                public void onSuccess(final String filePath) {
                    if (filePath != null){
                        // Decoding and rounding run on a fresh thread so the callback's thread is
                        // not blocked by bitmap work.
                        new Thread(){
                            public void run() {
                                Bitmap bitmap = ImageLoader.getInstance(context).getLocalImage(filePath);
                                if (bitmap != null) {
                                    // createRoundCorner recycles the decoded bitmap, so only the
                                    // rounded copy is cached.
                                    Bitmap _bitmap = Utils.createRoundCorner(bitmap, 10);
                                    CacheData.putDecoratedBitmap(value, _bitmap);
                                    // notifyDataSetChanged must run on the thread that owns the
                                    // list views, so the handler has to be bound to the UI looper.
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if(adapter != null){
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                              };
                        }.start();
                    }
                }

                @Override
                public void onFailed(int responseCode, String errorMessage) {
                    Logger.e(TAG, "image load fail : code: " + responseCode + "  " + errorMessage);
                }
            });
        }
    }

    /**
     * Same flow as setHttpImageWithRoundCorner but caches the decoded bitmap as is. Both helpers
     * share the CacheData key space, so a URL already cached by one is shown in that form by the
     * other.
     */
    public static void setHttpImageWithoutCorner(final BaseAdapter adapter, final Context context, final Handler handler, ImageView v, final String value, int defaultIcon) {

        Bitmap bmp = CacheData.getDecoratedBitmap(value);
        if (bmp != null){
            v.setImageBitmap(bmp);
        }else{
            v.setImageResource(defaultIcon);
            ImageLoader.getInstance(context).getImage(value, new ImageLoaderInterface.DownloadCallback() {

                @Override
                public void onSuccess(final String filePath) {
                    if (filePath != null){
                        new Thread(){
                            public void run() {
                                Bitmap bitmap = ImageLoader.getInstance(context).getLocalImage(filePath);
                                if (bitmap != null) {
                                    CacheData.putDecoratedBitmap(value, bitmap);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if(adapter != null){
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                              };
                        }.start();
                    }
                }

                @Override
                public void onFailed(int responseCode, String errorMessage) {
                    Logger.e(TAG, "image load fail : code: " + responseCode + "  " + errorMessage);
                }
            });
        }
    }

    /**
     * True only when the active network is connected and is Wi-Fi; with no active network the
     * result is false.
     */
    public static boolean isWifiConnected(Context context){
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI){
            result = true;
        }

        return result;
    }

    /**
     * Returns the parsed list only when ResultCode is 1. Any other code, or a JSON error such as a
     * missing required field in one item, gives null, discarding items already parsed.
     */
    public static List<AppInfo> getAppInfoListFromJson(String json, String appListRootNodeName) {

        final String PARA_ID = "Id";
        final String PARA_NAME = "Name";
        final String PARA_PACKAGE_NAME = "PackageName";
        final String PARA_SIZE = "Size";
        final String PARA_GRADE = "Grade";
        final String PARA_SMALL_ICON = "SmallIcon";
        final String PARA_IS_FREE = "IsFree";
        final String PARA_PRICE = "Price";
        final String PARA_VERSION_NAME = "VersionName";
        final String PARA_VERSION_CODE = "VersionCode";
        final String PARA_PUBLISHER = "Publisher";

        List<AppInfo> appList = new ArrayList<AppInfo>();
        try {
            JSONObject root = new JSONObject(json);
            int code = root.getInt(RESULT_CODE);
            if (code == 1) {
               JSONArray jsonArray = root.getJSONArray(appListRootNodeName);
               // Returning null here keeps the contract that only a ResultCode of 1 with a
               // readable list yields a list.
               if (jsonArray == null) {
                   return null;
               }
               int count = jsonArray.length();
               for (int i = 0; i < count; i++) {
                   JSONObject appInfoJson = jsonArray.getJSONObject(i);

                   String appId = appInfoJson.getString(PARA_ID);
                   String appName = appInfoJson.getString(PARA_NAME);
                   String packageName = appInfoJson.getString(PARA_PACKAGE_NAME);
                   float appSize = (float)appInfoJson.getDouble(PARA_SIZE);
                   double rawGrade = appInfoJson.getDouble(PARA_GRADE);
                   // round the grade to the nearest half
                   float grade = Math.round(rawGrade * 2.0) / 2.0f;

                   String smallIconUrl = appInfoJson.getString(PARA_SMALL_ICON);

                   // IsFree and Price are optional: items without them are treated as free with
                   // price 0, while every other field is required.
                   boolean isFree = true;
                   if (appInfoJson.has(PARA_IS_FREE)) {
                       isFree = appInfoJson.getBoolean(PARA_IS_FREE);
                   }

                   float price = 0;
                   if (appInfoJson.has(PARA_PRICE)){
                       price = (float)appInfoJson.getDouble(PARA_PRICE);
                   }

                   String versionName = appInfoJson.getString(PARA_VERSION_NAME);
                   int versionCode = appInfoJson.getInt(PARA_VERSION_CODE);

                   String publisher = appInfoJson.getString(PARA_PUBLISHER);

                   AppInfo appInfo = new AppInfo(appId, appName, packageName, appSize,
                           grade, smallIconUrl, isFree, price, versionName, versionCode, publisher);
                   appList.add(appInfo);
               }
               return appList;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getAppInfoListFromJson", e);
        }
        return null;
    }

    /**
     * The fetched app data of home fragment calling this method, the item is Map, not entity
     * @param item
     * @return
     */
    public static int getWidgetItemState(Map<String, String> item){
        // An absent or non-numeric VersionCode falls back to -1 instead of throwing, since
        // Integer.parseInt also raises NumberFormatException for null.
        String appId = item.get("ContentId");
        String packageName = item.get("PackageName");
        String versionCodeInString = item.get("VersionCode");
        int versionCode = -1;
        try{
            versionCode = Integer.parseInt(versionCodeInString);
        }catch(NumberFormatException e){
            //do nothing
        }
        int state = BackManager.getApplicationState(appId, packageName, versionCode);
        return state;
    }

    // Builds a download id from the music and album ids, prefixed so it differs from app ids
    public static String generateMusicDownloadInfoId(String musicId, String albumId){
        // For musicId "12" and albumId "7" the id is "m12a7".
        return "m" + musicId + "a" + albumId;
    }

    /**
     * Types 1 and 2 (apps, see isApp) resolve under the APK directory and type 3 (music) under the
     * music root; any other type or an empty file name yields "".
     */
    public static String getRealFilePath(int type, String fileName){
        String path = "";
        if (!TextUtils.isEmpty(fileName)){
            if (type == 1 || type == 2){
                path = ServerConfig.APK_PATH + fileName;
            }else if (type == 3){
                path = ServerConfig.MUSIC_ROOT_PATH + fileName;
            }
        }
        return path;
    }

    public static boolean isApp(int type){
        return type == 1 || type == 2;
    }

    public static boolean isMusic(int type){
        return type == 3;
    }

    public static void showMusicDownloadInWifiDialog(final Activity activity, final String musicId,
            final String albumId, final String musicName, final String iconUrl, final String artist
            , final String format , final int pageNameId){

        // A null activity means nothing happens, neither a dialog nor a download.
        if (activity != null){
            final PlaynowPreferences preferences = PlaynowPreferences.getInstance(activity);
            boolean needShowWlanDialog;
            // The dialog is skipped when the current network is reported as WLAN or when the user
            // has chosen not to be reminded again; otherwise it is shown before downloading.
            if(BackManager.getNetworkState() == "WLAN"){
                needShowWlanDialog = false;
            }else if(!preferences.getIsMusicDownloadWlanForEver()){
                needShowWlanDialog = true;
            }else{
                needShowWlanDialog = false;
            }

            if (needShowWlanDialog){
                View dialogView = View.inflate(activity, R.layout.ssp_app_music_only_download_wlan_dialog_layout, null);
                final CheckBox checkboxNotReminde = (CheckBox)dialogView.findViewById(R.id.music_only_download_wlan_dont_remind);
                AlertDialog mMusicDownloadWlanDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.ssp_str_music_download_only_wlan_title)
                .setView(dialogView)
                .setPositiveButton(R.string.ssp_str_comments_dialog_ok_btn_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        preferences.setSmartDownloadEnabled(true);
                        // Both buttons store the checkbox as the don't-remind flag and both start
                        // the download; they differ only in whether smart download is switched on
                        // or off.
                        preferences.setMusicDownloadWlanForEver(checkboxNotReminde.isChecked());
                        startMusicDownload(activity, musicId, albumId, musicName, iconUrl, artist, format, pageNameId);
                    }
                })
                .setNegativeButton(R.string.ssp_str_music_download_only_wlan_cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        preferences.setSmartDownloadEnabled(false);
                        preferences.setMusicDownloadWlanForEver(checkboxNotReminde.isChecked());
                        startMusicDownload(activity, musicId, albumId, musicName, iconUrl, artist, format, pageNameId);
                    }
                })
                .create();
                mMusicDownloadWlanDialog.show();
            }else{
                startMusicDownload(activity, musicId, albumId, musicName, iconUrl, artist, format, pageNameId);
            }
        }
    }

    /**
     * Queues the track through the background service with action 0; the leading 3 is the type
     * that isMusic and getRealFilePath treat as music, and pageNameId is resolved to its string
     * here.
     */
    private static void startMusicDownload(final Activity activity, final String musicId,
            final String albumId, final String musicName, final String iconUrl, final String artist
            , final String format , final int pageNameId){
        DownloadInfo downloadInfo = new DownloadInfo(3, musicId, albumId,
                musicName, activity.getString(pageNameId), iconUrl, artist, format,
                2);
        startService(activity, 0, downloadInfo);
    }

    /**
     *
     * @param uiStrings used to generate display string array
     * @param preAddOns prefixes added to the display string
     * @param postAddOns suffixes added to the display string
     * @return display string
     */
    public static String formatUIStrings(String[] uiStrings, String[] preAddOns, String[] postAddOns){
        // Joins the non-empty strings with "  |  ", wrapping each in the prefix and suffix at the
        // same index. For {"A", null, "B"} with suffixes {"x", "y", "z"} the result is "Ax  |
        // Bz". Either add-on array may be null, but a non-null one must be at least as long as
        // uiStrings.
        String displayString = "";
        for (int i = 0; i < uiStrings.length; i++){
            String uiString = uiStrings[i];
            if (uiString != null && uiString.length() > 0){
                // The separator goes only between kept items, so skipped entries never leave
                // doubled or trailing separators.
                if (!displayString.equals("")){
                    displayString += "  |  ";
                }
                if (preAddOns != null){
                    uiString = preAddOns[i] + uiString;
                }
                if (postAddOns != null){
                    uiString = uiString + postAddOns[i]; 
                }
                displayString += uiString;
            }
        }

        return displayString;
    }

    /**
     * float to double, to avoid the accuracy loss
     * @param f
     * @return
     */
    public static double floatToDouble(float f){
        // Going through the shortest decimal text keeps the value the float prints as: 0.1f
        // widened directly is 0.10000000149011612, while this returns 0.1.
        return new BigDecimal(String.valueOf(f)).doubleValue();
    }

    /**
     * Lazily filled lookup from lowercase file extension to MIME type; the formats it lists are
     * the only ones getMusicPlayIntent can hand to the external player.
     */
    private static Map<String, String> mWWalkmanSupportedType = new HashMap<String, String>();

    private static String getSupportedMimeType(String format){
        // Filled on the first call only; later calls reuse the same entries.
        if (mWWalkmanSupportedType.size() <= 0){
            mWWalkmanSupportedType.put("wav", "audio/x-wav");
            mWWalkmanSupportedType.put("mp3", "audio/mpeg");
            mWWalkmanSupportedType.put("m4a", "audio/mp4");
            mWWalkmanSupportedType.put("m4b", "audio/mp4");
            mWWalkmanSupportedType.put("mp4", "audio/mp4");
            mWWalkmanSupportedType.put("flac", "audio/flac");
            mWWalkmanSupportedType.put("asf", "audio/x-ms-wma");
            mWWalkmanSupportedType.put("wma", "audio/x-ms-wma");
        }

        // Lookup is case-insensitive on the caller's side, e.g. "MP3" finds "audio/mpeg"; an
        // unlisted format returns null.
        String supportedMimeType = mWWalkmanSupportedType.get(format.toLowerCase());

        return supportedMimeType;
    }

    /**
     * May return null: below API 18 an intent is built only when the external player package is
     * installed and the format has a MIME mapping, while API 18 and later always gets a view
     * intent bound to a fixed music package. Callers must check for null before starting it.
     */
    public static Intent getMusicPlayIntent(String fileName, String format, Context context){
        String filePath = Utils.getRealFilePath(3, fileName);
        File musicFile = new File(filePath);
        Uri musicUri = Uri.fromFile(musicFile);
        Intent it = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            if (context != null){// use W.Walkman if it is installed
                PackageManager packageManager = context.getPackageManager();
                try {
                    // getPackageInfo is used purely as an existence check; NameNotFoundException
                    // means the player is absent and no intent is returned.
                    packageManager.getPackageInfo("com.draratro.walkman.mediaplayers.wm2", 0);
                    String supportedMimeType = getSupportedMimeType(format);
                    if (!TextUtils.isEmpty(supportedMimeType)){
                        it = new Intent("com.draratro.walkman.mediaapp.music.ACTION_PLAY_CONTENT");
                        // The URI is rebuilt from the raw path instead of using Uri.fromFile, so
                        // characters in the name are not percent-encoded.
                        musicUri = Uri.parse("file://" + filePath);
                        it.setDataAndType(musicUri, supportedMimeType);
                    }else{
                        Logger.e(TAG, "Music play error: format " + format + " not supported!!");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.e(TAG, "Music play error: W.Walkman not found!!");
                    e.printStackTrace();
                }
            }
        }else{
            it = new Intent(Intent.ACTION_VIEW);
            it.setPackage("com.sonyericsson.music");
            // The MIME type is formed directly from the format text, e.g. "mp3" gives "audio/mp3",
            // without the mapping used on older versions.
            it.setDataAndType(musicUri, "audio/" + format);
        }

        return it;
    }

}
