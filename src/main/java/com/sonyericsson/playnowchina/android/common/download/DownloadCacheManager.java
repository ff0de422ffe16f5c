/*
 * Keeps process-wide, static in-memory caches for a store client: download records keyed by id,
 * pending app updates and ignored versions, the installed-app list with its pending additions and
 * removals, purchased music, widget content pages, and a bounded list of recent app details.
 * Nothing is instantiated; every caller shares the same static fields. Most reset methods build a
 * fresh collection and assign it rather than clearing in place, so a reference obtained earlier
 * from a getter keeps the old contents. The add and remove lists for installed apps cancel each
 * other out, so the filtered count is the base list adjusted by both.
 */
package com.sonyericsson.playnowchina.android.common.download;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.playnowchina.android.common.entity.AppDetail;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.MusicOrder;
import com.sonyericsson.playnowchina.android.common.entity.MyMusic;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadCacheManager {
    /** 
     * key   --   appId
     * value --   DownloadInfo
     */
    private static Map<String, DownloadInfo> mDownloadInfoTotalCache = new ConcurrentHashMap<String, DownloadInfo>();

    private static List<AppInfo> mAppUpdateListCache = new ArrayList<AppInfo>();
    private static Map<String, String> mAppUpdateIgnoreMapCache = 
            new ConcurrentHashMap<String, String>();

    private static List<AppInfo> mMyAppAddListCache = new ArrayList<AppInfo>();
    private static List<String> mMyAppRemoveListCache = new ArrayList<String>();
    private static List<AppInfo> mMyAppListCache = new ArrayList<AppInfo>();
    
    private static List<AppInfo> mMyMusicAddListCache = new ArrayList<AppInfo>();
    private static List<MyMusic> mMyMusicListCache = new ArrayList<MyMusic>();

    private static List<Map<String, String>> mWidgetAppListCache = new ArrayList<Map<String, String>>();
    private static List<Map<String, String>> mWidgetGameListCache = new ArrayList<Map<String, String>>();
    private static List<Map<String, String>> mWidgetADListCache = new ArrayList<Map<String, String>>();

    private static List<MusicOrder> mMusicOrderListCache = new ArrayList<MusicOrder>();
    
    private static List<AppDetail> mAppDetailCache = new ArrayList<AppDetail>();
    private static final int APP_DETAIL_COUNT = 20;
    /**
     * Rotating position in the widget advertising list; it is advanced before each read, so it
     * always points at the entry last shown.
     */
    private static int mADIndex = 0;
    
    /**
     * Created lazily by recordInstallationWithoutDownload; stays null until then, which the
     * readers check for.
     */
    private static Map<String, Boolean> mDownloadAndInstallStatusMap;
    
    /**
     * Starts true and changes only through resetIsAddMusicPurchase.
     */
    private static boolean isAddedMusicPurchase = true;
    
    public static boolean getIsAddMusicPurchase(){
        return isAddedMusicPurchase;
    }

    public static void resetIsAddMusicPurchase(boolean isPurchaseAdded){
        isAddedMusicPurchase = isPurchaseAdded;
    }
    /**
     * downloadinfo totalcache
     */
    public static DownloadInfo getDownloadInfo(String id) {
        // Null or empty ids return null without touching the map.
        DownloadInfo downloadInfo = null;
        
        if (id != null && !id.equals("")) {
            downloadInfo = mDownloadInfoTotalCache.get(id);
        }
        
        return downloadInfo;
    }
    
    public static int getDownloadInfoState(String appId){
        // 1 is returned when no record exists for the id, so callers cannot tell that case from a
        // record whose state is 1.
        int state = 1;
        DownloadInfo di = getDownloadInfo(appId);
        if(di!=null){
            state = di.getState();
        }
        return state;

    }
    
    public static int getMusicDownloadInfoState(String musicId, String albumId){
        int state = 1;
        // The key is built by the same helper that removeMusicDownloadInfo uses, so both address
        // the same entry.
        DownloadInfo di = getDownloadInfo(Utils.generateMusicDownloadInfoId(musicId, albumId));
        if(di!=null){
            state = di.getState();
        }
        return state;

    }
    
    
    
    public static Map<String, DownloadInfo> getDownloadInfoTotalCache() {
        return mDownloadInfoTotalCache;
    }

    /**
     * Linear scan over all records; if several share a package name, whichever the map iterates
     * first is returned. Empty or null names give null.
     */
    public static DownloadInfo getDownloadInfoWithPackageName(String packageName){
        DownloadInfo downloadInfo = null;
        if(!TextUtils.isEmpty(packageName)){
            for(Map.Entry<String, DownloadInfo> entry : mDownloadInfoTotalCache.entrySet()){
                downloadInfo = entry.getValue();
                if(packageName.equals(downloadInfo.getPackageName())){
                    return downloadInfo;
                }
            }
        }
        return null;
    }
    
    public static void insertDownloadInfo(DownloadInfo data) {
        // Keyed by the record's own app id, so inserting again for that id replaces the earlier
        // record.
        mDownloadInfoTotalCache.put(data.getAppId(), data);
    }
    
    public static void removeDownloadInfo(String id) {
        if (id != null && !id.equals("")) {
            mDownloadInfoTotalCache.remove(id);
        }
    }

    public static void removeMusicDownloadInfo(String musicId, String albumId) {
        if(!TextUtils.isEmpty(musicId)&&!TextUtils.isEmpty(albumId)){
            mDownloadInfoTotalCache.remove(Utils.generateMusicDownloadInfoId(musicId, albumId));
        }
    }
    
    /**
     * app update cache
     */
    public static List<AppInfo> getAppUpdateListCache() {
        return mAppUpdateListCache;
    }
    
    public static boolean includeInAppUpdateListCache(String appId) {
        boolean ret = false;
        
        // Matching is by exact id; entries with a null id never match.
        for (AppInfo ai : mAppUpdateListCache) {
            String id = ai.getId();
            if (id != null && id.equals(appId)) {
                ret = true;
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Returns a snapshot built under the list's lock, so callers can iterate it while the cache is
     * reset or changed.
     */
    public static  List<AppInfo> getAppUpdateListCopyCache(){
        List<AppInfo> updateListCopy = new ArrayList<AppInfo>();
        synchronized(mAppUpdateListCache){
            for(AppInfo tmpInfo : mAppUpdateListCache){
                updateListCopy.add(tmpInfo);
            }
            return updateListCopy;
        }       
    }
    
    public static Map<String, String> getAppUpdateIgnoreCache() {
        return mAppUpdateIgnoreMapCache;
    }

    /**
     * One ignored version per package; a later call for the same package overwrites the stored
     * version.
     */
    public static void insertAppUpdateIgnore(String packageName, String versionCode) {
        mAppUpdateIgnoreMapCache.put(packageName, versionCode);
    }

    public static void resetDownloadInfoTotalCache(Map<String, DownloadInfo> data) {
        // The old map object is replaced, not cleared, so holders of a previously returned map
        // keep the old records.
        mDownloadInfoTotalCache = new ConcurrentHashMap<String, DownloadInfo>();
        mDownloadInfoTotalCache.putAll(data);
    }

    public static void resetAppUpdateListCache(List<AppInfo> data) { 
        synchronized(mAppUpdateListCache){
            // Assigning a new list leaves lists already handed out by getAppUpdateListCache
            // unchanged; null data yields an empty cache.
            mAppUpdateListCache = new ArrayList<AppInfo>();
            if (data != null) {
                mAppUpdateListCache.addAll(data);
            }
        }       
    }

    public static void resetAppUpdateIgnoreCache(Map<String, String> data) {
        mAppUpdateIgnoreMapCache = new ConcurrentHashMap<String, String>();
        if (data != null) {
            mAppUpdateIgnoreMapCache.putAll(data);
        }
    }
    
    /**
     * MyApp Remove cache
     * @param packageName
     */
    private static void doInsertMyAppRemoveCache(String packageName) {
        synchronized (mMyAppRemoveListCache) {
            // Duplicates are skipped, so each package name appears at most once.
            for (String pn : mMyAppRemoveListCache) {
                if (pn.equals(packageName)) {
                    return;
                }
            }
            mMyAppRemoveListCache.add(packageName);
        }
    }
    
    private static boolean doDeleteMyAppRemoveCache(String packageName) {  
        boolean found = false;

        synchronized (mMyAppRemoveListCache) {
            int i = 0;
            for (String pn : mMyAppRemoveListCache) {
                if (pn.equals(packageName)) {
                    // Removal by position inside the loop is followed at once by break, so
                    // iteration never resumes over the modified list.
                    mMyAppRemoveListCache.remove(i);
                    found = true;
                    break;
                }
                i++;
            }
        }       
        return found;
    }
    
    //whether it is necessary to insert MyAppRemoveCache
    public static boolean insertMyAppRemoveCache(String packageName) {
        boolean bAddCache = false;
        //removing it from mMyAppAddlist cache, and doesn't add it to mMyAppRemoveList cache. 
        boolean ret = doDeleteMyAppAddCache(packageName);
        
        //it is really a uninstalled app, then add it to Remove cache
        if(!ret){
            doInsertMyAppRemoveCache(packageName);
            bAddCache = true;
        }
        return bAddCache;        
    }
    
    public static void deleteMyAppRemoveCache(String packageName) {
         doDeleteMyAppRemoveCache(packageName);
    }
    
    public static void resetMyAppRemoveCache(List<String> appInfo) {
        synchronized (mMyAppRemoveListCache) {
            mMyAppRemoveListCache = new ArrayList<String>();
            if (appInfo != null) {
                mMyAppRemoveListCache.addAll(appInfo);
            }
        }
    }
    
    /**
     * Returns the live list; resetMyAppRemoveCache later swaps in a new one.
     */
    public static List<String> getMyAppRemoveCache() {
        return mMyAppRemoveListCache;
    }
    
    /**
     * MyApp Add cache
     * @param appInfo
     */
    private static void doInsertMyAppAddCache(AppInfo appInfo) {
        synchronized (mMyAppAddListCache) {
            // Skips packages already in the base list or the add list, because
            // includeInMyAppListCache checks both.
            if(!includeInMyAppListCache(appInfo.getPackageName())){
                mMyAppAddListCache.add(appInfo);
            }
        }
    }
    
    private static boolean doDeleteMyAppAddCache(String packageName) {    
        boolean found = false;
        synchronized (mMyAppAddListCache) {
            int i = 0;
            for (AppInfo pn : mMyAppAddListCache) {
                if (pn.getPackageName().equals(packageName)) {
                    mMyAppAddListCache.remove(i);
                    found = true;
                    break;
                }
                i++;
            }
        }
        
        return found;
    }
    
    //whether it is necessary to insert MyAppAddCache
    public static boolean insertMyAppAddCache(AppInfo appInfo) {
        boolean bAddCache = false;

        //removing it from mMyAppRemoveList cache, and doesn't add it to mMyAppAddList cache. 
        boolean ret = doDeleteMyAppRemoveCache(appInfo.getPackageName());

        //it is really a newly installed app, then add it to add cache
        if(!ret){
            doInsertMyAppAddCache(appInfo);
            bAddCache = true;
        }        
        return bAddCache;
    }
    
    public static void deleteMyAppAddCache(String packageName) {
        doDeleteMyAppAddCache(packageName);
   }
    
    public static void resetMyAppAddCache(List<AppInfo> appInfo) {
        synchronized (mMyAppAddListCache) {
            mMyAppAddListCache = new ArrayList<AppInfo>();
            if (appInfo != null) {
                mMyAppAddListCache.addAll(appInfo);
            }
        }
    }
    
    public static List<AppInfo> getMyAppAddCache() {
        return mMyAppAddListCache;
    }
    
    /**
     * MyApp list cache
     */
    public static void resetMyAppListCache(List<AppInfo> appInfo) {
        synchronized(mMyAppListCache){
            mMyAppListCache = new ArrayList<AppInfo>();
            if (appInfo != null) {
                mMyAppListCache.addAll(appInfo);
            }
        }
    }
    
    /**
     * Unlike the overload above, this clears the existing list object in place.
     */
    public static void resetMyAppListCache() {
        synchronized(mMyAppListCache){
            mMyAppListCache.clear();
        }
    }
    
    /**
     * A package counts as present if it is in the base list or the pending add list; the remove
     * list is not consulted.
     */
    public static boolean includeInMyAppListCache(String packageName) {
        boolean ret = false;
        // whether app is existing in installedpackage list
        for (AppInfo app : mMyAppListCache) {
            String pn = app.getPackageName();
            if (pn != null && pn.equals(packageName)) {
                ret = true;
                break;
            }
        }
        // whether newly installed package is existing in mMyAppAddList cache
        if(!ret){
            for (AppInfo app : mMyAppAddListCache) {
                String pn = app.getPackageName();
                if (pn != null && pn.equals(packageName)) {
                    ret = true;
                    break;
                }
            }
        }       
        return ret;
    }
    
    /**
     * Example: 30 base apps, 2 added, 1 removed gives 31.
     */
    public static int getFilteredMyAppListCount() {
        return mMyAppListCache.size() + mMyAppAddListCache.size()
                - mMyAppRemoveListCache.size();
    }
    
    /**
     * Only the base list is copied; pending additions and removals are not applied.
     */
    public static  List<AppInfo> getMyAppListCopyCache(){
        List<AppInfo> updateListCopy = new ArrayList<AppInfo>();      
        updateListCopy.addAll(mMyAppListCache);
        return updateListCopy;
    }    
    /**
     * widget list cache 
     */
    public static  List<Map<String, String>> getWigetAppContent(int pageIndex, int count, int channelId){

        if((mWidgetAppListCache.size()>0 || channelId != 1) 
                && (mWidgetGameListCache.size()>0 || channelId != 2)){                
            List<Map<String, String>> source = mWidgetGameListCache;
            if(channelId == 1){
                source = mWidgetAppListCache;
            }
            int total = source.size();
            if(pageIndex < 0){
                pageIndex = 0;
            }           
            int index = (pageIndex * count) % total;
            if(count < 0){
                count = 3;
            }
    
            // odd pages reserve one slot for an advertising entry
            if(pageIndex % 2 != 0 && mWidgetADListCache.size()>0){
                count --;
            }
            
            List<Map<String, String>> result = null;
            
            result = new ArrayList<Map<String, String>>();
            filterList(result, source, index, count);
    
            if(pageIndex % 2 != 0 && mWidgetADListCache.size()>0){
                synchronized(mWidgetADListCache ){
                    int adTotal = mWidgetADListCache.size();
                    // Example: with 3 ads and mADIndex at 2, it becomes 3 and wraps to 0, so the
                    // first ad is shown.
                    mADIndex ++;
                    if(mADIndex < 0){
                        mADIndex = 0;
                    }else if(mADIndex >= adTotal){
                        mADIndex = mADIndex % adTotal;
                    }
                    Map<String, String> advertisingEntry = mWidgetADListCache.get(mADIndex);
                    if (result.size() > 0) {
                        // The index falls in 0 to size-1, so the ad is placed before the last item
                        // and never appended after it. With 2 items it lands at position 0 or 1.
                        int randomIndex = (int)Math.round(Math.random()*(result.size()-1));
                        result.add(randomIndex, advertisingEntry);
                    }
                }
            }
    
            return result;
        }
        return null;
    }

    /**
     * Copies length items from startIndex, wrapping to the start of the list and recursing for the
     * rest. Example: 5 items, start 3, length 3 adds items 3 and 4, then recurses with start 0 and
     * length 1 to add item 0.
     */
    private static void filterList(List<Map<String, String>> result, List<Map<String, String>> source, int startIndex, int length){
        if(length > 0){
            int total = source.size();
            if(startIndex >= (total -1)){
                startIndex = 0;
            }

            if(startIndex + length < total){
                result.addAll(source.subList(startIndex, startIndex + length));
            }else{
                result.addAll(source.subList(startIndex, total));
                filterList(result, source, 0, length - (total - startIndex));
            }
        }
    }
    
    public static List<Map<String, String>> getWidgetAppListCache() {
        return mWidgetAppListCache;
    }
    
    public static List<Map<String, String>> getWidgetGameListCache() {
        return mWidgetGameListCache;
    }
    
    public static List<Map<String, String>> getWidgetADListCache() {
        return mWidgetADListCache;
    }
    
    /**
     * Builds a download record from the cached widget item whose ContentId matches. A null record
     * from the helper is returned as is; otherwise it is tagged with intent form id 1 and the
     * given page name.
     */
    public static DownloadInfo getDownloadInfoFromWidgetById(String appId, int channelId, String pageName) {
        DownloadInfo downloadingTask = null;
        Map<String, String> appData = getAppDataFromWidget(appId, channelId);
            
        downloadingTask  = Utils.createDownloadInfoFromAppData(appData);
        if(downloadingTask!=null){
            downloadingTask.setIntentFormId(1);
            downloadingTask.setPageName(pageName);
        }
        
        return downloadingTask;
    }
    
    public static Map<String, String> getAppDataFromWidget(String appId, int channelId) {
        Map<String, String> appData = null;
        
        // Only channels 1 and 2 are searched; any other channel returns null.
        if (channelId == 2) {
            for (Map<String, String> item : mWidgetGameListCache) {
                if (TextUtils.equals(item.get("ContentId"), appId)) {
                    appData = item;
                    break;
                }
            }
        } else if (channelId == 1) {
            for (Map<String, String> item : mWidgetAppListCache) {
                if (TextUtils.equals(item.get("ContentId"), appId)) {
                    appData = item;
                    break;
                }
            }
        }
        
        return appData;
    }
    
    /**
     * True only when both the app and the game lists hold content; advertisements are not
     * considered.
     */
    public static boolean isWidgetContentCacheExist() {
        if(mWidgetAppListCache.size() > 0 && mWidgetGameListCache.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * This check uses 10, 11 and 12 for the app, game and advertising lists; any other value gives
     * false.
     */
    public static boolean isWidgetCacheExist(int channelId){
        boolean ret = false;
        switch(channelId){
            case 10:
                ret = mWidgetAppListCache.size() > 0 ? true:false;
                break;
            case 11:
                ret = mWidgetGameListCache.size() > 0 ? true:false;
                break;
            case 12:
                ret = mWidgetADListCache.size() > 0 ? true:false;
                break;
        }
        
        return ret;               
    }
    
    public static void clearWidgetContentCache(){
        synchronized(mWidgetAppListCache){
             mWidgetAppListCache.clear();
        }
        
        synchronized(mWidgetGameListCache){
            mWidgetGameListCache.clear();
        }
        
        synchronized(mWidgetADListCache){
            mWidgetADListCache.clear();
        }     
    }
    
    
    public static void resetWidgetADListCache(List<Map<String, String>> data) { 
        synchronized(mWidgetADListCache){
            mWidgetADListCache = new ArrayList<Map<String, String>>();
            if (data != null) {
                mWidgetADListCache.addAll(data);
            }
        }
    }
    
    /**
     * Channel 1 replaces the app list and channel 2 the game list; other values leave both
     * untouched.
     */
    public static void resetWidgetAppOrGameListCache(List<Map<String, String>> data, int channel) {
        switch (channel) {
        case 1:
            synchronized (mWidgetAppListCache) {
                mWidgetAppListCache = new ArrayList<Map<String, String>>();
                if (data != null) {
                    mWidgetAppListCache.addAll(data);
                }
            }
            break;
        case 2:
            synchronized (mWidgetGameListCache) {
                mWidgetGameListCache = new ArrayList<Map<String, String>>();
                if (data != null) {
                    mWidgetGameListCache.addAll(data);
                }
            }
            break;
        }
    }
    
    /**
     * AppDetail list cache, appDetailCache size is 20
     */
    public static boolean insertAppDetailCache(AppDetail appInfo){
        boolean unchanged = false;
        synchronized (mAppDetailCache) {
            AppDetail app;  
            //whether appinfo is exist is cache, if exist, then deleting it from cache, then adding it to last element of list              
            for(int i = 0; i < mAppDetailCache.size(); i++){
                app = mAppDetailCache.get(i);
                if(app.getId().equals(appInfo.getId())){
                    if(app.equals(appInfo)){
                        unchanged = true;
                    }
                    mAppDetailCache.remove(app);
                    break;
                }
            }               
            //drop the oldest entry when the cache is full
            if(mAppDetailCache.size() >= APP_DETAIL_COUNT){
                mAppDetailCache.remove(0);         
            }
            mAppDetailCache.add(appInfo);
        }

        return unchanged;
    }

    public static AppDetail getAppDetailFromCache(String appId) {
        synchronized (mAppDetailCache) {
            for (AppDetail app : mAppDetailCache) {
                if (app.getId().equals(appId)) {
                    return app;
                }
            }
        }

        return null;
    }
    
    /***
     * Installation without download cache
     */
    
    public static boolean isInstallationWithoutDownload(String contentId){
        // Only presence of the key matters; the stored value is not read.
        return (mDownloadAndInstallStatusMap!=null&&mDownloadAndInstallStatusMap.containsKey(contentId));
    }
    
    public static void removeInstallationWithoutDownloadCache(String contentId){
        // Does nothing if recordInstallationWithoutDownload has never been called.
        if(mDownloadAndInstallStatusMap != null){
            mDownloadAndInstallStatusMap.remove(contentId);
        }
    }
    
    public static void recordInstallationWithoutDownload(String contentId){
        // The map is created on first record.
        if(mDownloadAndInstallStatusMap == null){
            mDownloadAndInstallStatusMap = new HashMap<String, Boolean>();
        }
        if(mDownloadAndInstallStatusMap.containsKey(contentId)){
            mDownloadAndInstallStatusMap.remove(contentId);
        }
        // The value stored is always true.
        mDownloadAndInstallStatusMap.put(contentId, true);
    }

    /**
     * MusicOrder cache
     */
    public static void resetMusicOrderListCache(List<MusicOrder> orderList) { 
        synchronized(mMusicOrderListCache){
            mMusicOrderListCache = new ArrayList<MusicOrder>();
            if (orderList != null) {
                mMusicOrderListCache.addAll(orderList);
            }
        }
    }
    
    public static void resetMyMusicListCache(List<MyMusic> data) { 
        synchronized(mMyMusicListCache){
            mMyMusicListCache = new ArrayList<MyMusic>();
            if (data != null) {
                mMyMusicListCache.addAll(data);
            }
        }
    }
    
    public static List<MyMusic> getMyMusicListCache(){
        return mMyMusicListCache;
    }
    
    /**
     * Null orders are ignored; duplicates are not checked, so the same order can be added twice.
     */
    public static void insertMusicOrderListCache(MusicOrder order) {
        synchronized(mMusicOrderListCache){
            if (order != null) {
                mMusicOrderListCache.add(order);
            }
        }
    }
    
    /**
     * Orders without an album id are skipped; a match needs both the album id and the music id to
     * be equal.
     */
    public static boolean isMusicPayed(String musicId, String albumId) {
        Iterator<MusicOrder> it = mMusicOrderListCache.iterator();
        while(it.hasNext()) {
            MusicOrder musicOrder = it.next();
            if (musicOrder.getAlbumId() != null) {
                if (musicOrder.getAlbumId() != null && 
                        musicOrder.getAlbumId().equals(albumId)
                        && musicOrder.getMusicId().equals(musicId)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    @SuppressWarnings("unused")
    public static int getMySuccessPaidMusicOrderAmount(Context context) {
        int amount = -1;
        
        if (mMusicOrderListCache != null && mMusicOrderListCache.size() > 0) {
            amount = mMusicOrderListCache.size();
        }
        
        return amount;
    }
}
