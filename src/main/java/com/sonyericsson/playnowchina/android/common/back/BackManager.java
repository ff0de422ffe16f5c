/*
 * Turns download, install and purchase information into integer state codes for apps and music,
 * and reports the current network type. All methods are static and share one Context, which
 * setContext must supply before any other call. That Context is passed to AppManager.getInstance
 * and MusicFileManager and is used to look up system services. App states come from
 * getApplicationState, which first checks AppManager's download tests in a fixed priority order
 * and then compares installed, downloaded and server version codes. The getAppState overloads
 * cache the result on the item, so later reads skip this work.
 */
package com.sonyericsson.playnowchina.android.common.back;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.MusicFileManager;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.Music;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.util.Map;

public class BackManager {
	public final static String NETWORK_DISABLE = "NOT CONNECTED";
	public final static String NETWORK_CMNET = "CMNET";
	public final static String NETWORK_CMWAP = "CMWAP";
	public final static String NETWORK_3GNET = "3GNET";
	public final static String NETWORK_3GWAP = "3GWAP";
	public final static String NETWORK_UNINET = "UNINET";
	public final static String NETWORK_UNIWAP = "UNIWAP";
	public final static String NETWORK_CTWAP = "CTWAP";
	public final static String NETWORK_CTNET = "CTNET";
	public final static String NETWORK_WIFI = "WLAN";
	public final static String NETWORK_UNKNOWN = "UNKNOWN";
	
	private static final String TAG = "BackManager";
	     
	/**
	 * Shared by every static method and null until setContext runs. Passing it while still null to
	 * AppManager.getInstance, before AppManager holds a Context, throws NullPointerException.
	 */
	private static Context context;
	
	public interface DeleteFileListener {
		void onCompleted();
	}
	
	public static void setContext(Context context) {
		BackManager.context = context;
	}
	
	public static Context getContext() {
		return BackManager.context;
	}
	
	/**
	 * Download tests take priority in this order: isDownloading gives 0, isInstalling 1,
	 * isWaittingWlan 2, isDownloadFailed 3. Version codes are compared only when none of these
	 * holds, and 3 is also the fallback.
	 */
	public static int getApplicationState(String appId, String packageName, int serverVersionCode) {
		int state = 3;
		AppManager appManager = AppManager.getInstance(context);
		if (appManager.isDownloading(appId)) {
			state = 0;
		} else if (appManager.isInstalling(appId)) {
			state = 1;
		} else if (appManager.isWaittingWlan(appId)) {
			state = 2;
		} else if (appManager.isDownloadFailed(appId)) {
			state = 3;
		} else {
			int installedAppVersionCode = appManager.getAppVersionCode(packageName);
			int apkVersionCode = appManager.getApkVersionCode(appId);
			log("getApplicationState, appId: " + appId + " packageName: " + packageName + " serverVersion=" + serverVersionCode + " installedVersion=" + installedAppVersionCode + " apkVersion=" + apkVersionCode);
			// Examples with server version 7: installed 5 with apk 7 gives 4. Installed 5 with no
			// apk (-1) gives 5, or 6 if the package is ignored. Installed 5 with apk 8 stays 3.
			// Installed 7 or higher gives 6. Not installed gives 4 with any apk and 3 without one.
			if (installedAppVersionCode != -1) {
				if (installedAppVersionCode < serverVersionCode) {
					if (apkVersionCode < serverVersionCode) {
						if (DownloadCacheManager.getAppUpdateIgnoreCache().containsKey(packageName)) {
							state = 6;//忽略的必定不存在只能按已安装处理
						} else {
							state = 5;
						}
					} else if (apkVersionCode == serverVersionCode) {
						state = 4;
					}
				} else if (installedAppVersionCode >= serverVersionCode) {
					state = 6;
				}
			} else {
				if (apkVersionCode != -1) {
					state = 4;
				}
			}
		}
		return state;
	}
	
	/**
	 * Reads the state cached on the Music, where -1 means not computed yet, and computes and
	 * stores it only once. A null music or empty albumId returns -1 without caching.
	 */
	public static int getMusicState(Music music, String albumId, boolean owned) {
		int state = -1;
		if (music != null && !TextUtils.isEmpty(albumId)) {
			state = music.getState();
			if (state == -1) {
				state = BackManager.getMusicState(music.getId(), albumId, owned);
				music.setState(state);
			}
		}
		
		return state;
	}
	
	/**
	 * Starts at 101 for owned music and 100 otherwise. An existing local file overrides everything
	 * with 105. Otherwise the download tests run in priority order on the id built from musicId
	 * and albumId, and unowned music that DownloadCacheManager records as paid becomes 101.
	 */
	public static int getMusicState(String musicId, String albumId, boolean owned) {
		
		
		int state = owned ? 101 : 100;
		
		if (MusicFileManager.getInstanse(context).isMusicFileExist(musicId,
				albumId) != null) {
			state = 105;
		} else {
			AppManager appManager = AppManager.getInstance(context);
			String downloadId = Utils.generateMusicDownloadInfoId(musicId, albumId);
			if (appManager.isDownloading(downloadId)) {
				state = 103;
			} else if (appManager.isWaittingWlan(downloadId)) {
				state = 104;
			} else if (appManager.isDownloadFailed(downloadId)) {
				state = 102;
			} else if (!owned && DownloadCacheManager.isMusicPayed(musicId, albumId)) {
				state = 101;
			}
		}
		
		return state;
	}
	
	/**
	 * A parseable "AppState" value is returned as it is. Otherwise the state is computed from
	 * "Id", "PackageName" and "VersionCode" and written back as a string. A missing or non-numeric
	 * VersionCode throws NumberFormatException, which is logged and leaves -1 uncached.
	 */
	public static int getAppState(Map<String, String> itemData) {
		int state = -1;
		if (itemData != null) {
			String sAppState = itemData.get("AppState");
			if (sAppState != null) {
				try {
					state = Integer.parseInt(sAppState);
				} catch (Exception e) {
				}
			}
			
			if (state == -1) {
				String id = itemData.get("Id");
				String packageName = itemData.get("PackageName");
				String sVersionCode = itemData.get("VersionCode");
				try {
					int vCode = Integer.parseInt(sVersionCode);
					state = BackManager.getApplicationState(id, packageName, vCode);
					itemData.put("AppState", String.valueOf(state));
				} catch (NumberFormatException e) {
					Logger.e(TAG, "BackManager: getAppState parse version code failed!");
				}
			}
		}
		return state;
	}
	
	/**
	 * Caches the same way as the map overload, using the AppInfo's own state field, where -1 means
	 * not computed.
	 */
	public static int getAppState(AppInfo itemData) {
		int state = -1;
		if (itemData != null) {
			state = itemData.getState();
			
			if (state == -1) {
				String id = itemData.getId();
				String packageName = itemData.getPackageName();
				try {
					int vCode = Integer.valueOf(itemData.getVersionCode());
					state = BackManager.getApplicationState(id, packageName, vCode);
					itemData.setState(state);
				} catch (NumberFormatException e) {
					Logger.e(TAG, "BackManager: getAppState parse version code failed!");
				}
			}
		}
		return state;
	}
	
	/**
	 * Reads the id from "ContentId", ignores any stored "AppState" and never writes the result
	 * back, so every call recomputes.
	 */
	public static int getAppStateForWidget(Map<String, String> itemData) {
		int state = -1;
		if (itemData != null) {
			if (state == -1) {
				String id = itemData.get("ContentId");
				String packageName = itemData.get("PackageName");
				String sVersionCode = itemData.get("VersionCode");
				try {
					int vCode = Integer.parseInt(sVersionCode);
					state = BackManager.getApplicationState(id, packageName, vCode);
				} catch (NumberFormatException e) {
					Logger.e(TAG, "BackManager: getAppStateForWidget parse version code failed!");
				}
			}
		}
		return state;
	}
	
	
    /** 
     * @return
     * NOT CONNECTED,CMNET,CMWAP,UNINET,UNIWAP,3GNET,3GWAP,CTWAP,CTNET,UNKNOWN
     * WLAN (when the network type is WIFI)
     */
    public static String getNetworkState(){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            );
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not available, gives NOT CONNECTED. A type name of
        // exactly "WIFI" gives WLAN before the extra info is read.
        if(info != null && info.isAvailable()){

            String netType = info.getTypeName();
            log("current net type ="+ netType);
            if("WIFI".equals(netType)){
                return NETWORK_WIFI;
            }
            
            String netExtra = info.getExtraInfo();
            log("net work extra="+netExtra);
            if (netExtra == null || netExtra.equals("")) {
                return NETWORK_UNKNOWN;
            } else {
                // Extra info must match one of these lowercase names exactly. Any other value,
                // including the same name in upper case, yields UNKNOWN.
                if (netExtra.equals("cmwap")) {
                    return NETWORK_CMWAP;
                } else if (netExtra.equals("cmnet")) {
                    return NETWORK_CMNET;
                } else if (netExtra.equals("uninet")) {
                    return NETWORK_UNINET;
                } else if (netExtra.equals("uniwap")) {
                    return NETWORK_UNIWAP;
                } else if (netExtra.equals("3gnet")) {
                    return NETWORK_3GNET;
                } else if (netExtra.equals("3gwap")) {
                    return NETWORK_3GWAP;
                } else if (netExtra.equals("ctwap")) {
                    return NETWORK_CTWAP;
                } else if (netExtra.equals("ctnet")) {
                    return NETWORK_CTNET;
                }
            }
            return NETWORK_UNKNOWN;
        }
        return NETWORK_DISABLE;
    }
    
    /**
     * Looks up the system WifiManager through the shared Context, so setContext must have run
     * first.
     */
    public static WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
    
    public static void log(String msg) {
        Logger.d(TAG, msg);
    }
}
