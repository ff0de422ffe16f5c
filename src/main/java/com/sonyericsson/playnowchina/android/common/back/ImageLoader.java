/*
 * Downloads images by URL into a local cache directory and returns the saved file path through
 * callbacks. An in-memory URL-to-path map lets a cached file be reused instead of fetched again.
 * getImage works on its own thread: if getLocalPath finds a path it is returned at once; otherwise
 * checkSync either marks the URL in flight in requestList and starts doRequest, or parks the
 * callback in syncList when the same URL is already downloading. When the downloader answers, the
 * first caller's callback is called directly, then onSuccess or onFailed releases the parked
 * callbacks for that URL and clears its in-flight mark. The cache manager and downloader can be
 * replaced; getLocalImage decodes a cached file down-sampled, and synGetImage fetches one image
 * while the caller waits.
 */
package com.sonyericsson.playnowchina.android.common.back;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 图片异步加载器
 * 
 * <li>内部维护相同URL请求的同步器，因此，同一URL的请求可返回同一图片资源文件的本地路径，保证文件只下载一次。</li>
 * <li>内部创建独立的图片下载器。</li>
 * <li>支持外界连接不同的下载器</li>
 * 
 */
public class ImageLoader implements ImageLoaderInterface {

    private static final String TAG = "ImageLoader";

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static ImageLoader imageLoader;

    /**
     * Callbacks of later requests waiting on a download already in flight for the same URL; the
     * first requester's callback is never stored here.
     */
    private List<RequestEntry> syncList = new ArrayList<RequestEntry>();

    /**
     * URLs currently being downloaded, at most one entry per URL because checkSync adds a URL only
     * when it is absent.
     */
    private List<String> requestList = new ArrayList<String>();

    /**
     * Prefix for new file names, which are appended with no separator added, so it should end with
     * one; the private-storage fallback below ends with "/".
     */
    public String cacheDir;

    private CacheManagerInterface cacheManager;

    private HttpDownloader httpDownloader;

    /**
     * Used only as a monitor, guarding syncList and requestList together.
     */
    private byte[] listLock = new byte[0];

    /**
     * The context is used only to find the app's private files directory when external storage is
     * not mounted; the directory is created on the first write by ResourceStorage.saveResource.
     */
    private ImageLoader(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = ServerConfig.IMAGE_PATH;
        } else {
            cacheDir = context.getFilesDir() + "/playnow/images/";
        }

        cacheManager = new DefaultCacheManager();

        httpDownloader = new DefaultHttpLoader();
    }

    /**
     * Keeps only the application context, so passing an Activity does not tie it to the static
     * field; after the first call the context argument is ignored.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context.getApplicationContext());
        }

        return imageLoader;
    }

    /**
     * Callbacks never run on the caller's thread: a cache hit is reported on the thread started
     * here, a download result on the downloader's thread. A null callback drops the request
     * silently, while a null or empty URL fails at once with code 0 on the calling thread.
     */
    public void getImage(final String url, final DownloadCallback callback) {
        if (callback == null) {
            return;
        }

        if (url == null || "".equals(url)) {
            callback.onFailed(0, "图片url为空！");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String filePath = getLocalPath(url);

                try {
                    if (filePath != null) {
                        callback.onSuccess(filePath);
                    } else {
                        // true means the URL is already downloading and this callback has been
                        // queued, so only the first caller for a URL starts a request.
                        if (!checkSync(url, callback)) {
                            doRequest(callback, url);
                        }
                    }
                } catch (Throwable t) {
                    // Exceptions thrown by the callbacks themselves or while starting the download
                    // end here and are only logged.
                    Logger.e(TAG, "getImage excption", t);
                }

            }
        }.start();
    }

    /**
     * Returns the mapped path only while the file still exists; a stale mapping is removed so the
     * next getImage downloads the image again. Unknown URLs give null.
     */
    public String getLocalPath(String url) {
        String filePath = null;
        filePath = cacheManager.getPath(url);

        if (filePath != null) {
            File file = new File(filePath);

            if (!file.exists()) {
                Logger.w(TAG, "file not exists filePath = " + filePath + " url = " + url);
                cacheManager.delete(url);

                filePath = null;
            }
        }

        return filePath;
    }

    /**
     * Decodes in two passes, bounds first and then pixels with a sample size. A missing file gives
     * null; a zero height or any decoding error deletes the file and gives null, while its cache
     * mapping stays until getLocalPath finds the file gone.
     */
    public Bitmap getLocalImage(String filePath) {
        Bitmap bitmap = null;
        final File file = new File(filePath);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fileInputStream = null;
            try {
                BitmapFactory.decodeFile(filePath, options);
                if (options.outHeight == 0) {
                    Logger.e(ImageLoader.class.getSimpleName(), "图片高度为0!");
                    throw new RuntimeException("图片高度为0!");
                }
                // Both ratios get 1 added before truncation, so a 100x100 image gives 1, a 640x960
                // image gives 2, and a 1280x1920 image gives max(3.0, 3.0) = 3.
                int sampleSize = (int) Math.max((options.outWidth / (640f)) + 1, (options.outHeight / (960f)) + 1);
                if (sampleSize <= 0) {
                    sampleSize = 1;
                }
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                fileInputStream = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
            } catch (Throwable e) {
                if (file.exists() && !file.delete()) {
                    Logger.e(ImageLoader.class.getSimpleName(), "Delete bad file " + filePath + " failed.");
                }
                Logger.i(ImageLoader.class.getSimpleName(), "删除坏文件及纪录。");
                bitmap = null;
            } finally {
                if (null != fileInputStream) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
            }

        }
        return bitmap;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public CacheManagerInterface getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManagerInterface cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setHttpDownloader(HttpDownloader httpDownloader) {
        this.httpDownloader = httpDownloader;
    }

    /**
     * Checking and registering in one locked step keeps two threads from both starting a request
     * for the same URL. Returns true after queuing the callback behind an in-flight download,
     * false after marking the URL in flight so the caller starts it.
     */
    private boolean checkSync(String url, DownloadCallback callback) {
        synchronized (listLock) {
            boolean needRequest = true;

            // 相同url则不进行重复下载，将回调方法存起，等待统一调用
            for (String str : requestList) {
                if (str.equals(url)) {
                    syncList.add(new RequestEntry(url, callback));

                    needRequest = true;

                    return needRequest;
                }
            }

            requestList.add(url);
            needRequest = false;
            return needRequest;
        }

    }

    /**
     * Every callback parked for this URL gets the same code and message, and the in-flight mark is
     * cleared so a later getImage tries again. Callbacks are collected under the lock but called
     * after it is released, so slow callbacks do not hold listLock.
     */
    private void onFailed(int responseCode, byte[] responseBody, String url, String msg) {
        List<DownloadCallback> callbackList = new ArrayList<DownloadCallback>();
        synchronized (listLock) {
            Iterator<RequestEntry> itr = syncList.iterator();

            while (itr.hasNext()) {
                RequestEntry reqEntry = itr.next();
                if (url.equals(reqEntry.url)) {
                    callbackList.add(reqEntry.callback);
                    itr.remove();
                }
            }

            requestList.remove(url);
        }

        for (DownloadCallback callbackInLoop : callbackList) {
            callbackInLoop.onFailed(responseCode, msg);
        }
    }

    /**
     * Persists the cache map first, then drops the URL from the in-flight state. The waiting
     * callbacks are removed from syncList here and invoked after the lock is released.
     */
    private void onSuccess(String url, String filePath) {
        cacheManager.save();
        List<DownloadCallback> callbackList = new ArrayList<DownloadCallback>();
        synchronized (listLock) {
            Iterator<RequestEntry> itr = syncList.iterator();

            while (itr.hasNext()) {
                RequestEntry reqEntry = itr.next();
                if (url.equals(reqEntry.url)) {
                    callbackList.add(reqEntry.callback);

                    itr.remove();
                }
            }

            requestList.remove(url);
        }

        for (DownloadCallback callbackInLoop : callbackList) {
            callbackInLoop.onSuccess(filePath);
        }
    }

    /**
     * The first caller's callback is notified directly here, since only later callers sit in
     * syncList; onSuccess or onFailed then notifies those waiters.
     */
    private void doRequest(final DownloadCallback callback, final String url) {
        log("request url: " + url);
        httpDownloader.downLoad(url, new HttpDownloadCallback() {

            @Override
            public void onResponse(int responseCode, byte[] body) {

                // Codes 200 through 300 inclusive count as a response to decode;
                // DefaultHttpLoader's code 0 for a network error goes to the else branch.
                if (responseCode >= 200 && responseCode <= 300) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A bounds-only decode checks that the bytes form an image before anything
                        // is written; a null body also fails here, since body.length throws inside
                        // the try.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(body, 0, body.length, options);
                        if (options.outWidth <= 0 || options.outHeight <= 0) {
                            throw new IllegalArgumentException("图片解析出错");
                        }
                    } catch (Exception e) {
                        callback.onFailed(responseCode, "图片解析出错");
                        onFailed(responseCode, body, url, "图片解析出错");
                        return;
                    }

                    // A non-null path means the mapping is already in the cache map, which
                    // onSuccess then persists.
                    String filePath = savaBitmap2Local(url, body);
                    if (filePath != null) {
                        callback.onSuccess(filePath);
                        onSuccess(url, filePath);
                    } else {

                        callback.onFailed(responseCode, "图片保存失败");
                        onFailed(responseCode, body, url, "图片保存失败");
                        Logger.w(TAG, "savaBitmap2Local erro ");
                    }
                } else {
                    callback.onFailed(responseCode, "图片请求失败");
                    onFailed(responseCode, body, url, "图片请求失败");
                }
            }
        });

    }

    /**
     * Writes the bytes under a fresh random name and records url to path; on any failure both the
     * partial file and the mapping are removed and null is returned.
     */
    private String savaBitmap2Local(String url, byte[] body) {
        String filePath = getFileName();

        try {
            ResourceStorage.saveResource(filePath, body);

            cacheManager.update(url, filePath);
        } catch (Exception e) {
            e.printStackTrace();
            File file = new File(filePath);
            if (file.exists() && !file.delete()) {
                Logger.e(ImageLoader.class.getSimpleName(), "Delete file " + filePath + " failed.");
            }
            cacheManager.delete(url);
            Logger.e(ImageLoader.class.getSimpleName(), "保存图片失败！filePath = " + filePath + "url = " + url, e);
            filePath = null;
        }

        return filePath;
    }

    /**
     * Uses the decimal digits of a random long: splitting on "-" drops a leading minus sign, so
     * -4521 becomes "4521" and 4521 stays "4521".
     */
    private String getFileName() {
        long randoom = UUID.randomUUID().getLeastSignificantBits();

        String strSec = String.valueOf(randoom);

        String timeCode;
        String[] tmp = strSec.split("-");
        if (tmp.length > 1) {
            timeCode = tmp[1];
        } else {
            timeCode = tmp[0];
        }

        return cacheDir + timeCode;
    }

    /**
     * Blocks the calling thread, with a 30 s connect and 60 s read timeout, and bypasses the cache
     * map and in-flight lists. The bytes go to the fixed name message.png in cacheDir, so each
     * call overwrites the previous file; any exception gives null.
     */
    public String synGetImage(String urlStr, Context context) {
        try {
            HttpURLConnection conn = HttpRequestProxy.getFastWapConnection(context.getApplicationContext(), urlStr);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.setDoInput(true);

            InputStream inStream = null;
            BufferedReader in = null;
            ByteArrayOutputStream outStream1 = null;
            int len = 0;

            try {
            connected: {
                byte[] data = new byte[1024];

                inStream = conn.getInputStream();
                in = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                outStream1 = new ByteArrayOutputStream();
                // 将输入流转移到内存输出流中
                while (true) {
                    // Copies raw bytes up to 1024 at a time until read returns -1, which leaves
                    // the labeled block.
                    len = inStream.read(data);
                    if (len == -1) {
                        break connected;
                    }
                    outStream1.write(data, 0, len);
                }

            }
            } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream1 != null) {
                outStream1.close();
            }
            if (in != null) {
                in.close();
            }

            // The streams are closed and the connection dropped whether or not reading succeeded;
            // an exception then skips the save and returns null.
            conn.disconnect();
            }

            String localPath = cacheDir + "message.png";
            // 保存图片
            ResourceStorage.saveResource(localPath, outStream1.toByteArray());
            return localPath;
        } catch (IOException e) {
            Logger.e(TAG, "synGetImage" + e.toString());
        } catch (Exception e) {
            Logger.e(TAG, "synGetImage" + e.toString());
        }
        return null;
    }

    /**
     * A null URL is ignored and a failed file delete is only logged. A download of the same URL
     * still in flight is not affected and will record its mapping again when it finishes.
     */
    public void deleteImage(String url) {

        if (url != null) {
            String filePath = cacheManager.getPath(url);
            cacheManager.delete(url);
            if (filePath != null) {
                File file = new File(filePath);
                if (!file.delete()) {
                    Logger.e(ImageLoader.class.getSimpleName(), "Delete file " + filePath + " failed.");
                }
            }
        }
    }

    /**
     * Each download gets its own thread and a new DefaultHttpClient. A response reports its status
     * code and body; an IOException or RuntimeException reports code 0 with the bytes of
     * "NetworkException", which ImageLoader treats as a failed request.
     */
    private static class DefaultHttpLoader implements HttpDownloader {

        @Override
        public void downLoad(final String url, final HttpDownloadCallback downloadCallback) {
            new Thread() {

                @Override
                public void run() {

                    HttpClient httpclient = new DefaultHttpClient();
                    try {
                        HttpGet httpRequest = new HttpGet(url);
                        HttpResponse response = httpclient.execute(httpRequest);
                        downloadCallback.onResponse(response.getStatusLine().getStatusCode(), EntityUtils.toByteArray(response.getEntity()));
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        try {
                            downloadCallback.onResponse(0, "NetworkException".getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                        try {
                            downloadCallback.onResponse(0, "NetworkException".getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

            }.start();
        }

    }

    /**
     * In-memory URL-to-path map; lookups, update, delete and save are synchronized, but clear
     * is not.
     */
    private static class DefaultCacheManager implements CacheManagerInterface {

        Map<String, String> cacheMap = new HashMap<String, String>();

        @Override
        public synchronized String getPath(String url) {
            return cacheMap.get(url);
        }

        @Override
        public synchronized void update(String url, String path) {
            cacheMap.put(url, path);
        }

        @Override
        public synchronized void delete(String url) {
            cacheMap.remove(url);
        }

        @Override
        public synchronized void save() {
            CacheDataManager.saveImageCacheMap(cacheMap);
        }

        @Override
        public void clear() {
            cacheMap.clear();
        }

    }

    /**
     * 
     * 图片加载器，有不同加载效果方案，可自行扩展加载策略
     * 
     */
    public interface HttpDownloader {
        /**
         * ImageLoader keeps a URL marked in flight until onResponse is called, so an
         * implementation that never calls it leaves later getImage calls for that URL waiting.
         */
        void downLoad(String url, HttpDownloadCallback downloadCallback);
    }

    /**
     * Pairs a waiting callback with the URL it waits for, so onSuccess and onFailed can pick out
     * the entries for one URL.
     */
    private static class RequestEntry {
        String url;
        DownloadCallback callback;

        RequestEntry(String url, DownloadCallback cb) {
            this.url = url;
            this.callback = cb;
        }
    }

    public interface HttpDownloadCallback {
        void onResponse(int responseCode, byte[] bytes);
    }

    /**
     * 
     * 缓存管理器 缓存判断
     * 
     */
    public interface CacheManagerInterface {
        /**
         * ImageLoader treats a null result as not cached.
         */
        public String getPath(String url);

        public void update(String url, String path);

        public void delete(String url);

        public void clear();

        /**
         * Called by onSuccess after each successful download, before waiting callbacks are
         * notified.
         */
        public void save();
    }

    public void log(String log) {
        Logger.d(TAG, log);
    }

}
