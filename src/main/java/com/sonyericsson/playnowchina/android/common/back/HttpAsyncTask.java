package com.sonyericsson.playnowchina.android.common.back;

import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * Posts the params (the second string) to the URL (the first string) in the background and hands
 * the raw reply to the listener, which may be null.
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {

    private HttpRequestManager.DownloadListener mListener;

    public HttpAsyncTask(HttpRequestManager.DownloadListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        return HttpRequestProxy.requestJson(params[0], params[1], null);
    }

    @Override
    protected void onPostExecute(String result) {
        if (mListener == null) {
            return;
        }
        // requestJson gives "" for every failure; the listeners' onCompleted takes it as a reply
        // that does not parse (a failure dialog, a failed download)
        if (TextUtils.isEmpty(result)) {
            mListener.onFailure();
        }
        mListener.onCompleted(result);
    }
}
