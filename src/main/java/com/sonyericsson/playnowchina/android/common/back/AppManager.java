/*
 * Answers questions about app and download state: it reads download-state codes and cached lists
 * from DownloadCacheManager, asks the PackageManager about installed packages and downloaded
 * archives, and turns the results into filtered and ordered lists. One shared instance holds the
 * application Context and a per-file cache of archive version codes. getInstance must run once
 * with a non-null Context before any other method, because every method reads that stored Context.
 * BackManager builds its state codes on the isXxx and version methods here, and the list methods
 * call back into BackManager to compute and cache those codes for each item.
 */
package com.sonyericsson.playnowchina.android.common.back;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.download.MusicFileManager;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.MyMusic;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppManager {

    private static final String TAG = "AppManager";
    /**
     * Created lazily. The first caller's Context sets context, which is never replaced afterwards,
     * and only the application Context is kept, not the caller's own.
     */
    private static AppManager appManager;
    private static Context context;
    
    /**
     * Caches archive version codes keyed by download file name. Each downloaded apk is parsed at
     * most once, until clearCache runs or a failed lookup removes its entry.
     */
    private Map<String, Integer> mApkVersionMap = new HashMap<String, Integer>();

    
    private AppManager() {
    }
    
    public static AppManager getInstance(Context ctx) {
    	if (context == null){
            context = ctx.getApplicationContext();	
    	}
    	
    	if (appManager == null) {
            appManager = new AppManager();
        }
		
	return appManager;
    }
    
    /**
     * Returns the installed package's versionCode, or -1 when the PackageManager reports no such
     * package. Callers treat -1 as not installed.
     */
    public int getAppVersionCode(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo pi;
        int versionNum = -1;
        try {
            pi = packageManager.getPackageInfo(packageName, 0);
            log("packageName="+packageName+" pi="+pi.versionCode);
            versionNum = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionNum;
    }
    
    /** 检测指定id的应用程序当前是否处于下载中状态。
     * @param appId
     * @return true 当前状态是下载中；false 当前状态是其他（暂停、排队、下载失败、安装或已安装）。
     */
    public boolean isDownloading(String appId) {
        // Any code outside these nine values counts as downloading, so an unexpected value from
        // getDownloadInfoState makes this return true.
        int info = DownloadCacheManager.getDownloadInfoState(appId);
        return !(info == 7 || info == 1
                || info == 6 || info == 8 
                || info == 10 || info == 9
                || info == 11 || info == 12
                || info == 13);
    }

    /** 检测指定id的应用程序当前是否处于安装中状态。
     * @param appId
     * @return true 当前状态是安装中；false 当前状态不是安装中。
     */
    public boolean isInstalling(String appId) {
        boolean installing = false;
        int info = DownloadCacheManager.getDownloadInfoState(appId);
        if (info == 11 ) {
            installing = true;
        }
        return installing;
    }
    
    /** 检测指定id的应用程序当前是否处于等待Wlan状态。
     * @param appId
     * @return true 当前状态是等待Wlan；false 当前状态不是等待Wlan。
     */
    public boolean isWaittingWlan(String appId) {
        boolean waittingWlan = false;
        int info = DownloadCacheManager.getDownloadInfoState(appId);
        if (info == 12 || info == 13) {
            waittingWlan = true;
        }
        return waittingWlan;
    }
    
    /** 检测指定id的应用程序当前是否处于下载失败状态。
     * @param appId
     * @return true 当前状态是下载失败；false 当前状态不是下载失败状态。
     */
    public boolean isDownloadFailed(String appId) {
        int info = DownloadCacheManager.getDownloadInfoState(appId);
        return info == 6 || info == 9;
    }
    
    /**
     * 获取指定id的应用程序已下载apk文件的版本代码。
     * @param appId
     * @return -1：无效值，或当前应用没有已下载的apk；正整数，已下载apk的版本代码。
     */
    public int getApkVersionCode(String appId) {
        // -1 stands for three cases: no download info, a name ending in .tmp, or an archive that
        // cannot be read.
        int versionCode = -1;

        DownloadInfo di = DownloadCacheManager.getDownloadInfo(appId);
        if (di != null) {
            String filename = di.getFileName();
            log("file name ="+ filename);
            // A name ending in .tmp gets no lookup and drops any cached entry for that name. A
            // null name also reaches the else branch and removes the null key.
            if (filename != null && !filename.endsWith(".tmp")) {//filename.endsWith用于判断是否apk文件
                Integer vc = mApkVersionMap.get(filename);
                // Example: the first call for "x.apk" parses the archive and stores its code, say
                // 12. Later calls return 12 without reading the file until clearCache runs, even
                // if another file is written under the same name.
                if (vc != null) {
                    versionCode = vc;
                }else {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageArchiveInfo(Utils.getRealFilePath(1, filename), 0);//获取apk信息
                    if (pi != null) {
                        log("apk info ="+ pi);
                        mApkVersionMap.put(filename, pi.versionCode);
                        versionCode = pi.versionCode;
                    } else {
                        // An unreadable archive is not cached, so the next call parses it again.
                        mApkVersionMap.remove(filename);
                    }
                }
            } else {
                mApkVersionMap.remove(filename);
            }
        }
        return versionCode;
    }
    
    public void clearCache(){
        mApkVersionMap.clear();
    }
    
    /**
     * Returns the package name declared inside the archive at this path. It returns "" when the
     * path is null or the archive cannot be parsed, so callers must test for "" rather than null.
     */
    public String getApkPackageName(String fileString){        
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        if (fileString != null){
            pi = pm.getPackageArchiveInfo(fileString, 0);
            if(pi != null){
                 log("apk info ="+ pi);
                 return pi.packageName;
            }
        }
        log("apk package name ="+ fileString);

        return "";
    }

    /** 获取经过过滤后的（屏蔽用户忽略的、屏蔽未安装的、隐藏版本不高于已安装版本的）等待更新的应用程序列表。
     * @return 当前过滤后获取的应用程序列表。
     */
    public List<AppInfo> getFilteredAppUpdateList() {
        List<AppInfo> appUpdateList = DownloadCacheManager.getAppUpdateListCopyCache();
        Map<String, String> appUpdateIgnoreMap = DownloadCacheManager.getAppUpdateIgnoreCache();
        // Matches are collected here and removed after the loop, because removing from
        // appUpdateList inside the for-each would throw ConcurrentModificationException.
        List<AppInfo> removeList = new ArrayList<AppInfo>();
        for (AppInfo subAppUpdate : appUpdateList) {
            if (appUpdateIgnoreMap.containsKey(subAppUpdate.getPackageName())) {
                removeList.add(subAppUpdate);
            }
            else {
                int oldVersion = AppManager.getInstance(context).getAppVersionCode(subAppUpdate.getPackageName());
                // Example: with 5 installed, an offered 6 is kept, while an offered 5 or 4 is
                // dropped. Any update for a package that is not installed (-1) is dropped too.
                if (oldVersion == -1 || subAppUpdate.getVersionCode() <= oldVersion) {
                    removeList.add(subAppUpdate);
                }
            }
        }
        appUpdateList.removeAll(removeList);//要删除的集合

        return appUpdateList;
    }
    
    /** 获取合并新增项、过滤掉已删除项并按状态排序后的我的应用列表。
     * @return 当前过滤后获取的应用程序列表。
     */
    public List<AppInfo> getFilteredMyAppList() {
        List<AppInfo> myAppList = DownloadCacheManager.getMyAppListCopyCache();
        List<AppInfo> myAppAddList = DownloadCacheManager.getMyAppAddCache();
        List<String> myAppRemoveList = DownloadCacheManager.getMyAppRemoveCache();
        // Added entries are merged before the removal pass, so a package named in the remove cache
        // is dropped whether it came from the cached list or from the add cache.
        myAppList.addAll(myAppAddList);
        List<AppInfo> removeList = new ArrayList<AppInfo>();
        for (AppInfo appInfo : myAppList) {
            // 计算并缓存状态，供sortListByState使用
            BackManager.getAppState(appInfo);
            // A name in the remove cache matches every AppInfo with that package name, so
            // duplicates are all removed.
            for (String packageName : myAppRemoveList) {
                if (packageName.equals(appInfo.getPackageName())) {
                    removeList.add(appInfo);
                    break;
                }
            }
        }
        myAppList.removeAll(removeList);
        sortListByState(myAppList);
        return myAppList;
    }
    
    /**
     * Reorders the list in place: states 0–4 first, then 5–6, each group keeping its original
     * order. Items with any other state, such as -1 after a failed version parse, are dropped
     * entirely. Example: states [5, 0, -1, 3] become [0, 3, 5].
     */
    private void sortListByState(List<AppInfo> list) {
        if (list != null) {
            List<AppInfo> downloadingList = new ArrayList<AppInfo>();
            List<AppInfo> failedList = new ArrayList<AppInfo>();

            for (AppInfo info : list) {
                int appState = Integer.valueOf(info.getState());
                switch (appState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        downloadingList.add(info);
                        break;
                    case 5:
                    case 6:
                        failedList.add(info);
                        break;
                    default:
                        break;
                }
            }
            list.clear();
            list.addAll(downloadingList);
            list.addAll(failedList);
        }
    }

    
    /**
     * Recomputes each item's state with owned set to true and stores it on the item. The list is
     * then rebuilt with 103/104 first, then 101/102, then 105. A null or empty list is returned
     * unchanged.
     */
    public List<MyMusic> updateMyMusicListStateAndSort(List<MyMusic> list) {
        if (list != null && list.size() > 0) {
            List<MyMusic> notDownloadMusics = new ArrayList<MyMusic>();
            List<MyMusic> downloadedMusics = new ArrayList<MyMusic>();
            List<MyMusic> downloadingMusics = new ArrayList<MyMusic>();

            for (MyMusic item : list) {
                if (MusicFileManager.getInstanse(context).isMusicFileExist(item.getMusicId(),
                        item.getAlbumId()) != null) {
                    item.setState(105);
                }
                int state = BackManager.getMusicState(item.getMusicId(), item.getAlbumId(), true);
                switch (state) {
                    case 101:
                    case 102:
                        downloadedMusics.add(item);
                        break;
                    case 103:
                    case 104:
                        downloadingMusics.add(item);
                        break;
                    case 105:
                        notDownloadMusics.add(item);
                        break;
                    default:
                        break;
                }
                item.setState(state);
            }

            list.clear();
            list.addAll(downloadingMusics);
            list.addAll(downloadedMusics);
            list.addAll(notDownloadMusics);
        }
        return list;
    }
    
    /**
     * Builds one App for each package the PackageManager reports, loading each label, and logs
     * every entry through print.
     */
    public List<App> getInstalledAppList(){
        PackageManager pm = context.getPackageManager();
        List<App> list = new ArrayList<App>();
        List<PackageInfo>  packinfos = pm.getInstalledPackages(0);
        for (PackageInfo packinfo : packinfos){
            App app = new App();
            app.appName = packinfo.applicationInfo.loadLabel(pm).toString();
            app.packageName = packinfo.packageName;
            app.versionName = packinfo.versionName;
            app.versionCode = packinfo.versionCode;
            app.print();
            list.add(app);
        }
        return list;
    }
    
    /**
     * Holds one installed package's details. Fields stay as empty strings and 0 until
     * getInstalledAppList fills them.
     */
    public static class App{
        public String appName="";
        public String packageName="";
        public String versionName="";
        public int versionCode=0;
        
        public void print(){
            AppManager.log("app Name:"+appName + " Package:" + packageName);
            AppManager.log("app Name:"+appName + " versionName:" + versionName);
            AppManager.log("app Name:"+appName + " versionCode:" + versionCode);
        }
    }
    
    public static void log(String msg) {
        Logger.d(TAG, msg);
    }
}
