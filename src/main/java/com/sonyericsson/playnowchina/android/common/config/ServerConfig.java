package com.sonyericsson.playnowchina.android.common.config;

import android.os.Environment;

/**
 * Folders of the app on external storage. Every path ends with "/", so a file name is appended
 * directly.
 */
public class ServerConfig {

    /**
     * The app's root folder: the debug log files and the list caches.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath()
            + "/.playnow/";

    /**
     * Downloaded images (icons, banners, screenshots).
     */
    public static final String IMAGE_PATH = ROOT_PATH + "images/";

    /**
     * Downloaded APKs and the self-upgrade APK; the ad page's downloads land here too
     * (".playnow/downloads" of the external public folder).
     */
    public static final String APK_PATH = ROOT_PATH + "downloads/";

    /**
     * Downloaded music and its index files.
     */
    public static final String MUSIC_ROOT_PATH = ROOT_PATH + "music/";
}
