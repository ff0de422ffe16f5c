package com.sonyericsson.playnowchina.android.common.back;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.download.DownloadNotification;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update of the app itself: the version status the server reports, the download of the new APK
 * and its hand-over to the platform installer.
 */
public class SelfUpgrade {

    private static final String TAG = "SelfUpgrade";

    /**
     * An optional update that was put off is offered again after a day.
     */
    private static final long OPTIONAL_UPDATE_SILENT_TIME = 24 * 60 * 60 * 1000;

    /**
     * The version status: "0" no update, "1" optional update, "2" compulsory update.
     */
    public static class VersionStatus {

        private String status;

        private String releaseNote;

        private String versionCode;

        private String link;

        public String getStatus() {
            return status;
        }

        public String getReleaseNote() {
            return releaseNote;
        }

        public String getVersionCode() {
            return versionCode;
        }

        /**
         * The URL of the new APK.
         */
        public String getLink() {
            return link;
        }
    }

    /**
     * Generate the version status from the JSON string of the update info response.
     * 
     * @return The status, null unless ResultCode is 1 and every field is there.
     */
    public static VersionStatus createWithJSON(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getInt("ResultCode") == 1) {
                VersionStatus versionStatus = new VersionStatus();
                versionStatus.status = jsonObject.getString("Status");
                versionStatus.releaseNote = jsonObject.getString("ReleaseNote");
                versionStatus.versionCode = jsonObject.getString("VersionCode");
                versionStatus.link = jsonObject.getString("Link");
                return versionStatus;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "createWithJSON", e);
        }
        return null;
    }

    /**
     * Asks the server for the version status.
     * 
     * @return The URL of the new APK when an update is offered, else null.
     */
    public static String checkState() {
        VersionStatus status = HttpRequestManager.getVersionStatus();
        if (status != null && ("1".equals(status.getStatus()) || "2".equals(status.getStatus()))) {
            return status.getLink();
        }
        return null;
    }

    /**
     * Whether an optional update is offered, given when it was last put off (0: never).
     */
    public static boolean isShowOptionVersionUpdata(long cancelTime) {
        return System.currentTimeMillis() - cancelTime >= OPTIONAL_UPDATE_SILENT_TIME;
    }

    public static String upgrade(String url) {
        return upgrade(url, null);
    }

    /**
     * Downloads the new APK into ServerConfig.APK_PATH, with a progress notification titled
     * appName when one is given.
     * 
     * @return The path of the APK, null when the download failed.
     */
    public static String upgrade(String url, String appName) {
        String path = ServerConfig.APK_PATH + "PlayNowChina" + DeviceConfig.getAppRevision() + ".apk";
        File file = new File(path);
        DownloadNotification notification = appName == null ? null : new DownloadNotification(appName);
        HttpURLConnection con = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            file.getParentFile().mkdirs();
            con = HttpRequestProxy.getFastWapConnection(BackManager.getContext(), url);
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(60 * 1000);
            if (con.getResponseCode() != 200) {
                Logger.e(TAG, "upgrade failed, code " + con.getResponseCode());
                return null;
            }
            int length = con.getContentLength();
            is = con.getInputStream();
            os = new FileOutputStream(file);
            byte[] buffer = new byte[8 * 1024];
            int completeSize = 0;
            int percent = -1;
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
                completeSize += count;
                // The notification is updated once per percent
                if (notification != null && length > 0 && completeSize * 100L / length != percent) {
                    percent = (int) (completeSize * 100L / length);
                    notification.update(completeSize, length, appName);
                }
            }
            return path;
        } catch (IOException e) {
            Logger.e(TAG, "upgrade", e);
            return null;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Logger.e(TAG, "upgrade close", e);
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Hands the APK to the platform installer.
     */
    public static void installUpgrade(Context context, String path) {
        if (path == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
