/*
 * Downloads one image on a new background thread and reports the result through the callback on
 * that thread. A successful read gives status 200 with the raw body bytes. A non-image content
 * type, an I/O failure or any other exception gives status 0 with a short UTF-8 message. The
 * connection comes from HttpRequestProxy using the stored context. The finally block closes
 * whichever streams were opened and disconnects the connection, whatever the outcome.
 */
package com.sonyericsson.playnowchina.android.common.back;

import android.content.Context;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class SonyHttpDownloader implements ImageLoader.HttpDownloader {

    private static final String TAG = "SonyHttpDownloader";

    /**
     * Passed to HttpRequestProxy on every download to obtain the connection.
     */
    private Context applicationContext;

    public SonyHttpDownloader(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void downLoad(final String url, final ImageLoader.HttpDownloadCallback callback) {
        // Each call starts its own thread, so concurrent downloads run in parallel and the caller
        // returns immediately.
        new Thread() {
            @Override
            public void run() {
                InputStream is = null;
                ByteArrayOutputStream baos = null;
                HttpURLConnection con = null;
                BufferedReader br = null;
                // These flags become true only after the matching object is assigned, so the
                // finally block closes only what was actually created.
                boolean isStreamOpend = false;
                boolean isReaderOpend = false;
                boolean isBaosOpend = false;
                try {
                    con = HttpRequestProxy.getFastWapConnection(applicationContext, url);
                    // Timeouts are in milliseconds and must be set here, because reading the
                    // content type below makes the connection connect.
                    con.setConnectTimeout(30000);
                    con.setReadTimeout(60000);
                    con.setDoInput(true);
                    String contentType = con.getContentType();

                    Logger.d(TAG, "ContentType:" + contentType);
                    // A missing content type is not rejected; the body is downloaded as if it were
                    // an image.
                    if (contentType != null && !contentType.contains("image")) {
                        callback.onResponse(0, "image data erro".getBytes("UTF-8"));
                        Logger.e(TAG, "图片数据格式错误");
                    } else {
                        // The buffer size caps each read at 1024 bytes; the body is still read in
                        // full.
                        byte[] b = new byte[1024];
                        is = con.getInputStream();
                        isStreamOpend = true;
                        br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        isReaderOpend = true;
                        baos = new ByteArrayOutputStream();
                        isBaosOpend = true;
                        int index = 0;
                        // Copies until end of stream; for example, a 2500-byte body arrives in
                        // reads of at most 1024 bytes that are appended in order.
                        while ((index = is.read(b)) != -1) {
                            baos.write(b, 0, index);
                        }
                        callback.onResponse(200, baos.toByteArray());

                    }
                } catch (IOException e) {

                    Logger.e(TAG, "image download erro :" + e.toString());
                    try {
                        callback.onResponse(0, "NetworkException".getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } catch (Exception e) {
                    try {
                        callback.onResponse(0, "download failed.".getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } finally {
                    if (null != is && isStreamOpend) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            Logger.e(TAG, "io close exception", e);
                        }
                    }
                    if (null != baos && isBaosOpend) {
                        try {
                            baos.close();
                        } catch (Exception e) {
                            Logger.e(TAG, "io close exception", e);
                        }
                    }

                    if (null != br && isReaderOpend) {
                        try {
                            br.close();
                        } catch (Exception e) {
                            Logger.e(TAG, "BufferedReader close expetion", e);
                        }
                    }
                    // Disconnecting last releases the connection after its streams have been
                    // closed.
                    if (con != null) {
                        try {
                            con.disconnect();
                        } catch (Exception e) {
                            Logger.e(TAG, "HttpURLConnection disconnect exception", e);
                        }
                    }
                }

            };
        }.start();

    }
}
