/*
 * Holds one download record, either an app or a music track: its identity, download progress
 * counters, state and display data, and it is Serializable so the whole record can be stored or
 * passed along. Each constructor derives a notificationId from the record's ids, falling back to
 * the current time when they do not parse. Callers advance completeSize with setCompleteSize or
 * increaseCompleteSize, and calculatePercentage turns it into a 0–100 figure against length.
 * Equality and hashing depend on appId alone, so two records with the same appId are the same
 * download in sets and maps.
 */
package com.sonyericsson.playnowchina.android.common.download;

import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.Serializable;

public class DownloadInfo implements Serializable {
    /**
     * Java serialization checks this value, so changing it makes previously serialized records
     * unreadable.
     */
    private static final long serialVersionUID = -2943020409135348331L;
    private String appId;
    private String appName;
    private int length;
    private int completeSize;
    private String fileName;
    private String url;
    private String orderId;
    private String packageName;
    private String versionName;
    private String publisher;
    private String grade;
    private int state;// 下载状态
    private int versionCode;
    private String pageName;// 页面来源
    private String iconUri;// 图标地址
    private String musicName;
    private String musicId;
    private String artist;
    private String albumId;
    /**
     * Set only in the constructors, since the class has no setter, so one record keeps a single
     * notification id for its lifetime.
     */
    private int notificationId;
    /**
     * Stays 2 unless a constructor taking form or setIntentFormId replaces it.
     */
    private int intentFormId = 2;
    private int type;
    private String format;

    public DownloadInfo() {
    }

    public DownloadInfo(int type, String musicId, String albumId,
            String musicName, String pageName, String iconUri, String artist,
            String format, int form) {
        this.appId = Utils.generateMusicDownloadInfoId(musicId, albumId);
        this.type = type;
        this.musicId = musicId;
        this.albumId = albumId;
        this.musicName = musicName;
        this.pageName = pageName;
        this.iconUri = iconUri;
        this.artist = artist;
        this.format = format;
        this.intentFormId = form;
        try {
            // This is string concatenation, not addition: musicId "12" and albumId "34" give
            // parseInt("1234") = 1234, plus 1000000000 = 1000001234. A null id (which concatenates
            // as "null"), non-digits, or a joined value above the int range throws and falls
            // through to the catch.
            notificationId = Integer.parseInt(this.musicId + this.albumId)
                    + 1000000000;
        } catch (Exception e) {
            // The fallback is the low 32 bits of the clock, so the id is not reproducible for the
            // same track created at another time.
            notificationId = (int) System.currentTimeMillis();
        }
    }

    public DownloadInfo(String appId, String appName, String pageName,
            String iconUri, String versionName, String publisher, String grade) {
        type = 1;
        this.appId = appId;
        this.appName = appName;
        // Placeholders: versionCode -1, orderId "0", empty url, file and package, and zero sizes,
        // until setters supply real values.
        this.versionCode = -1;
        this.completeSize = 0;
        this.length = 0;
        this.orderId = "0";
        this.url = "";
        this.fileName = "";
        this.packageName = "";
        this.pageName = pageName;
        this.iconUri = iconUri;
        this.versionName = versionName;
        this.publisher = publisher;
        this.grade = grade;

        this.state = 1;
        try {
            // A "bd"-prefixed id drops the prefix, so "bd57" gives 57, while a plain id is offset,
            // so "57" gives 10057. A null appId throws here and is caught, falling back to the
            // clock.
            if (this.appId.startsWith("bd"))
                notificationId = Integer.parseInt(this.appId.substring(2));
            else
                notificationId = Integer.parseInt(this.appId) + 10000;
        } catch (Exception e) {
            notificationId = (int) System.currentTimeMillis();
        }
    }

    public DownloadInfo(String appId, String appName, String pageName,
            String iconUri, String versionName, String publisher,
            String grade, int form) {
        // Delegates first so every default and the notificationId are set, then replaces only the
        // intent form; type is already 1 from the delegate.
        this(appId, appName, pageName, iconUri, versionName, publisher, grade);
        this.intentFormId = form;
        this.type = 1;
    }

    public int getType() {
        return type;
    }

    public int getIntentFormId() {
        return intentFormId;
    }

    public void setIntentFormId(int intentFormId) {
        this.intentFormId = intentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getCompleteSize() {
        return completeSize;
    }

    public int calculatePercentage() {
        // A finished, non-empty download reports exactly 100; otherwise float division is
        // truncated, so 250 of 1000 gives 25. With both sizes 0, 0/0 is NaN, which casts to 0.
        return completeSize == length && completeSize > 0 ? 100
                : (int) (completeSize * 100.0f / length);
    }

    public void setCompleteSize(int completeSize) {
        this.completeSize = completeSize;
    }

    public void increaseCompleteSize(int increaseSize) {
        // Adds to the running total with no clamp, so completeSize can pass length if callers
        // over-count.
        this.completeSize += increaseSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    public String getIconUri() {
        return iconUri;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPublisher() {
        return publisher;
    }

    public boolean isFromPlayNow() {
        boolean isFromPlayNow = true;
        // Only ids starting with "bd" report false; a null appId throws NullPointerException.
        if (appId.startsWith("bd"))
            isFromPlayNow = false;
        return isFromPlayNow;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumId() {
        return albumId;
    }

    @Override
    public boolean equals(Object o) {
        // Compares appId only; if this record's appId is null the call throws
        // NullPointerException.
        return o instanceof DownloadInfo
                && appId.equals(((DownloadInfo) o).appId);
    }

    @Override
    public int hashCode() {
        // A numeric appId hashes to its own value, and any other appId uses String.hashCode, so
        // equal appIds always give equal hashes, as equals requires.
        try {
            return Integer.parseInt(appId);
        } catch (NumberFormatException e) {
            // non-numeric ids such as "bd..." ones
            return appId != null ? appId.hashCode() : 0;
        }
    }

    public String getFormat() {
        return this.format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
