/*
 * Contract for loading images by URL: success hands back a local file path through
 * DownloadCallback, though the parameter is named url; failure gives a response code and message.
 */
package com.sonyericsson.playnowchina.android.common.back;

public interface ImageLoaderInterface {

    public void getImage(String url, DownloadCallback callback);

    public String getLocalPath(String url);

    public static interface DownloadCallback {
        public void onSuccess(String url);

        public void onFailed(int responseCode, String msg);
    }

    public void deleteImage(String url);
}
