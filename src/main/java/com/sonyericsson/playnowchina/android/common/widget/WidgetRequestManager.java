/*
 * Fetches the store's channel list and page data for the widgets, and hands widget services
 * rotating slices of each channel's cached items. requestChannelList runs on its own thread: it
 * retries the channel request, keeps channels flagged usable, starts their icon downloads and
 * calls requestChannelData for each one before saving the usable list. requestChannelData pages
 * through one channel through HttpRequestManager, prefetches item icons and merges the pages into
 * the cache. getItemInfoList keeps a separate cursor for each channel and widget type, so each
 * widget size rotates through a channel's cached items on its own. init must set the context
 * before the static request methods run, and requestChannelData uses the image loader that
 * requestChannelList sets.
 */
package com.sonyericsson.playnowchina.android.common.widget;

import android.content.Context;

import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.Banner;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.entity.ZoneItem;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.widget.model.Channel;
import com.sonyericsson.playnowchina.android.common.widget.model.ItemInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class WidgetRequestManager {
    private static final String TAG = "WidgetRequestManager";
    /**
     * Position of the first item served for a channel the first time it is asked for.
     */
    private static final int ITEM_INDEX_START = 0;
    /**
     * Number of items served per call: 3 for BIG, 5 for BIGGER and 1 for SMALL widgets.
     */
    private static final int BIG_ITEM_RETURN_NUM = 3;
    private static final int BIGGER_ITEM_RETURN_NUM = 5;
    private static final int SMALL_ITEM_RETURN_NUM = 1;
    /**
     * Position maps per channel id: one each for the BIG, SMALL and BIGGER types.
     */
    private ConcurrentHashMap<Integer, Index> mWidgetItemBigMap;
    private ConcurrentHashMap<Integer, Index> mWidgetItemSmallMap;
    private ConcurrentHashMap<Integer, Index> mWidgetItemBiggerMap;
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static WidgetRequestManager mWidgetDataManager = null;
    /**
     * Set by init and used for preferences and the image loader, so init has to run before
     * requestChannelList or requestChannelData.
     */
    private static Context mContext;
    /**
     * Assigned in requestChannelList before any requestChannelData call made there;
     * requestChannelData uses it for icon prefetching.
     */
    private static ImageLoader mImageLoader;


    public WidgetRequestManager() {
        mWidgetItemBigMap = new ConcurrentHashMap<Integer, Index>();
        mWidgetItemSmallMap = new ConcurrentHashMap<Integer, Index>();
        mWidgetItemBiggerMap = new ConcurrentHashMap<Integer, Index>();
    }
    
    public static void init(Context ctx){
        mContext = ctx;
    }

    public static WidgetRequestManager getInstance() {
        if (mWidgetDataManager == null) {
            mWidgetDataManager = new WidgetRequestManager();
        }
        return mWidgetDataManager;
    }

    /**
     * Starts a background thread and returns at once; the fetching, icon requests and saving all
     * happen on that thread.
     */
    public static void requestChannelList() {
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Channel> channelList = null;
                log("will request channel list");
                int failedTimes = 0;
                // Makes at most 5 attempts and waits 120000 ms (two minutes) after each failure,
                // including the last. If every attempt fails, nothing is saved.
                while (channelList == null && failedTimes < 5) {
                    channelList = HttpRequestManager.getChannelList(null);
                    if (channelList == null) {
                        failedTimes++;
                        log("request channel list Failed!!  sleep 2 sec");
                        try {
                            Thread.sleep(120000L);
                        } catch (InterruptedException e) {
                            Logger.e(TAG, "sleep erro", e);
                        }
                    }
                }
                // Only channels whose usable flag equals 1 are kept, and their data is fetched.
                if (channelList != null) {
                    Iterator<Channel> it = channelList.iterator();
                    List<Channel> widgetChannelList = new ArrayList<Channel>();
                    mImageLoader = ImageLoader.getInstance(mContext);
                    while (it.hasNext()) {
                        Channel channel = it.next();
                        if (1 == channel.getIsUsable()) {
                            log("will updata channel : " + channel.getChannelId());
                            widgetChannelList.add(channel);
                            // The icon download only logs failures; this call just warms the image
                            // cache for the widget services.
                            mImageLoader.getImage(channel.getChannelIcon(), new ImageLoaderInterface.DownloadCallback() {
                                
                                @Override
                                public void onSuccess(String filePath) {
                                    
                                }
                                
                                @Override
                                public void onFailed(int responseCode, String errorMessage) {
                                    Logger.e(TAG, "---download image failed: " + errorMessage );
                                }
                            });
                            
                            // The channel's pages are requested on this same thread, one channel
                            // at a time, before the list is saved.
                            PageInfo pageInfo = new PageInfo(channel.getChannelId(), 0, 0,
                                    10, 30, channel.getTotalCount());
                            log("will requestChannelData :" + channel.getChannelId());
                            requestChannelData(pageInfo);
                        }
                    }
                    log("will save channelist to file");
                    // The saved list holds only the usable channels, written after
                    // requestChannelData has returned for each of them.
                    CacheDataManager.saveChannelInfoList(widgetChannelList);
                    log("done save channelist to file");
                    log("done request channel list");
                }
            }
        });
        loadThread.start();
    }

    /**
     * Requests a channel's pages in order and merges them into its cached list. Pages are skipped
     * when the cache needs no update and the merged list already reaches the cache total or total
     * count. The item total saved in preferences overrides the total in pageInfo.
     */
    @SuppressWarnings({
        "rawtypes", "unchecked"
    })
    public static <T> void requestChannelData(PageInfo pageInfo) {
        boolean needupdata = HttpRequestManager.needUpdateCache(pageInfo, null);
        log("widget channel=" + pageInfo.getChannelId() + " needUpdata= " + needupdata);
        // Earlier cached data for this channel, or an empty list; saveListData gets it together
        // with the new list at the end.
        List<T> originList = CacheDataManager.getListCache(pageInfo.getChannelId());
        
        List list = new ArrayList<T>();
        boolean bCacheExist = false;
        List subList = null;
        
        if (originList == null) {
            originList = new ArrayList<T>();
        }
        // The preference value wins, so the loop bound uses the total saved for this channel
        // rather than the one passed in.
        int savedTotalCount = PlaynowPreferences.getInstance(mContext).getTotalCount(pageInfo.getChannelId());
        if (savedTotalCount != pageInfo.getTotalCount()) {
            pageInfo.setTotalCount(savedTotalCount);
        }
        // Pages continue while the item index stays below both the cache total and the total
        // count. For example, starting at item index 0 with a return number of 10 and a cache
        // total of 30, the index goes 10, 20, 30 and the loop ends after three pages.
        while (pageInfo.getItemIndex() < pageInfo.getCacheTotal()
                && pageInfo.getItemIndex() < pageInfo.getTotalCount()) {
            if (list != null) {
                log("widget channel= " + pageInfo.getChannelId() + " cache list size= " + list.size());
                // 返回的实际数据的下标加上之前cache中的列表的size如果等于总的数据量，标记为当前已经做过缓存
                if ((list.size() + originList.size() == pageInfo.getCacheTotal()) || list.size() + originList.size() == pageInfo.getTotalCount()) {
                    bCacheExist = true;
                }
            }
            log("widget channel= " + pageInfo.getChannelId() + " bCacheExist= " + bCacheExist);
            // Fetches a page when the server says the cache needs an update, or when the merged
            // data does not yet reach either total.
            if (needupdata || !bCacheExist) {
                log("Update widget channel=" + pageInfo.getChannelId()
                        + " pageIndex=" + pageInfo.getPageIndex() + " start");
                
                // Each request's result comes from its return value; the callbacks are empty.
                // subList is set only for channel ids 1, 2, 3, 4 and 7, so for any other id it
                // stays null and nothing is fetched or merged.
                if (1 == pageInfo.getChannelId()) {
                    subList = HttpRequestManager.getRecommendationData(
                            100, pageInfo, new RequestCallback<List<AppInfo>>() {

                                @Override
                                public void onSuccess(
                                        List<AppInfo> recommendationDataList,
                                        PageInfo pageinfo) {
                                }

                                @Override
                                public void onFindCache(
                                        List<AppInfo> recommendationDataList,
                                        PageInfo pageinfo) {
                                }

                                @Override
                                public void onFailed(int responseCode, String message) {
                                    
                                }
                            });
                } else if (2 == pageInfo.getChannelId()) {
                    subList = HttpRequestManager.getZoneListData(pageInfo, new RequestCallback<List<ZoneItem>>() {
                        @Override
                        public void onFindCache(List<ZoneItem> appInfoList,
                                PageInfo pageInfo) {
                        }

                        @Override
                        public void onSuccess(List<ZoneItem> appInfoList,
                                PageInfo pageInfo) {
                        }

                        @Override
                        public void onFailed(int responseCode, String message) {
                            
                        }
                    });
                }  else if (3 == pageInfo.getChannelId()) {
                    // Channels 3 and 4 use the same free-app request and differ only in the first
                    // argument, 1 or 2.
                    subList =
                            HttpRequestManager.getFreeAppData(
                                    1, "desc", pageInfo,
                                    new RequestCallback<List<AppInfo>>() {

                                        @Override
                                        public void onSuccess(
                                                List<AppInfo> appInfoList,
                                                PageInfo pageInfo) {
                                        }

                                        @Override
                                        public void onFindCache(
                                                List<AppInfo> appInfoList,
                                                PageInfo pageInfo) {
                                        }

                                        @Override
                                        public void onFailed(int responseCode, String message) {
                                            
                                        }
                                    });
                } else if (4 == pageInfo.getChannelId()) {
                    subList =
                            HttpRequestManager.getFreeAppData(
                                    2, "desc", pageInfo,
                                    new RequestCallback<List<AppInfo>>() {

                                        @Override
                                        public void onSuccess(
                                                List<AppInfo> appInfoList,
                                                PageInfo pageInfo) {
                                        }

                                        @Override
                                        public void onFindCache(
                                                List<AppInfo> appInfoList,
                                                PageInfo pageInfo) {
                                        }

                                        @Override
                                        public void onFailed(int responseCode, String message) {
                                            
                                        }
                                    });
                } else if (7 == pageInfo.getChannelId()) {
                    // Channel 7 takes no PageInfo; one call returns all banners.
                    subList =
                            HttpRequestManager.getBannerData(new RequestCallback<List<Banner>>() {

                                @Override
                                public void onSuccess(List<Banner> appInfoList, PageInfo pageInfo) {
                                }

                                @Override
                                public void onFindCache(List<Banner> appInfoList, PageInfo pageInfo) {
                                }

                                @Override
                                public void onFailed(int responseCode, String message) {
                                    
                                }
                            });
                    // CACHE SUB LIST
                    if (subList != null && subList.size() > 0) {
                        // Non-empty banners are stored in the banner cache at once. The total
                        // count becomes the banner count, so the page loop stops once the item
                        // index reaches it.
                        list.clear();
                        CacheDataManager.saveCache(7, "banner", subList);
                        pageInfo.setTotalCount(subList.size());
                    }
                }
                
                // Each item's icon URL is read with the type that matches its channel and handed
                // to the image loader ahead of display.
                if (subList != null) {
                    String iconUrl = null;
                    for (int i=0; i < subList.size(); i++) {
                        if (1 == pageInfo.getChannelId()) {
                            iconUrl = ((AppInfo)subList.get(i)).getSmallIcon();
                        } else if (2 == pageInfo.getChannelId()) {
                            iconUrl = ((ZoneItem)subList.get(i)).getIcon();
                        } else if (3 == pageInfo.getChannelId()) {
                            iconUrl = ((AppInfo)subList.get(i)).getSmallIcon();
                        } else if (4 == pageInfo.getChannelId()) {
                            iconUrl = ((AppInfo)subList.get(i)).getSmallIcon();
                        } else if (7 == pageInfo.getChannelId()) {
                            iconUrl = ((Banner)subList.get(i)).getIcon();
                        }
                        mImageLoader.getImage(iconUrl, new ImageLoaderInterface.DownloadCallback() {
                            
                            @Override
                            public void onSuccess(String filePath) {
                                
                            }
                            
                            @Override
                            public void onFailed(int responseCode, String errorMessage) {
                                Logger.e("WidgetRequest", "get image failed  " + errorMessage);
                            }
                        });
                    }
                    
                    // The merged result replaces list and feeds the coverage check on the next
                    // pass.
                    list = CacheDataManager.restructCacheData(pageInfo, list, subList);
                    log("Update widget channel= " + pageInfo.getChannelId()
                            + " pageIndex= " + pageInfo.getPageIndex() + " end");
                }
            }
            // The page index advances even when no fetch happened. The next item index is the new
            // page index times the return number.
            pageInfo.setPageIndex(pageInfo.getPageIndex() + 1);
            pageInfo.setItemIndex(pageInfo.getPageIndex() * pageInfo.getReturnNum());
        }
        
        // Writes the earlier cache together with the merged pages for this channel.
        if (list != null) {
            CacheDataManager.saveListData(pageInfo, originList, list);
        }

    }
    /*********************************************************************************
     * 
     * Below is for the app service data management.
     * 
     *********************************************************************************/

    public List<ItemInfo> getItemInfoList(PageInfo pageInfo, ShowService.WidgetType type){
        // BIG and BIGGER have their own maps; every other type, SMALL included, uses the small
        // map.
        ConcurrentHashMap<Integer, Index>  _indexMap = type == ShowService.WidgetType.BIG ? mWidgetItemBigMap
                : type == ShowService.WidgetType.BIGGER ? mWidgetItemBiggerMap : mWidgetItemSmallMap;

        List<ItemInfo> cacheList = null;
        Index index;
        // A channel seen before continues from its saved cursor. A new channel gets a cursor at
        // item 0 with the per-call count of its widget type.
        if (_indexMap.keySet().contains(pageInfo.getChannelId())) {
            index = _indexMap.get(pageInfo.getChannelId());
            cacheList = getOnceItemInfoList(pageInfo, index);
        } else {
            int itemStartIndex = ITEM_INDEX_START;
            if(type == ShowService.WidgetType.BIG){
                index = new Index(itemStartIndex, BIG_ITEM_RETURN_NUM);
            }else if(type == ShowService.WidgetType.BIGGER){
                index = new Index(itemStartIndex, BIGGER_ITEM_RETURN_NUM);
            }else{
                index = new Index(itemStartIndex, SMALL_ITEM_RETURN_NUM);
            }
            _indexMap.put(pageInfo.getChannelId(), index);
            cacheList = getOnceItemInfoList(pageInfo, index);
        }
        return cacheList;
    }

    /**
     * Returns the next window of mItemReturnNum items from the channel's widget cache and moves
     * the cursor forward, wrapping to the start. It returns null if the channel has no cache, or
     * if the cursor is past the end of the list.
     */
    private static List<ItemInfo> getOnceItemInfoList(PageInfo pageInfo, Index index){
        List<ItemInfo> tempList = new ArrayList<ItemInfo>();
        List<ItemInfo> widgetCacheList = CacheDataManager.getWidgetChannelCache(pageInfo.getChannelId());
        if (widgetCacheList != null) {
            log("Showing widget " + pageInfo.getChannelId()  + " cache size: " + widgetCacheList.size());
            //get the return item list
            if(index.mItemIndex <= widgetCacheList.size() - index.mItemReturnNum){
                // The whole window fits before the end, so a subList view of the cache list is
                // returned.
                tempList =  widgetCacheList.subList(index.mItemIndex, index.mItemIndex+index.mItemReturnNum);
            }else{
                // The window runs past the end, so it is built from the tail plus the head. With
                // 10 items, a cursor at 9 and a count of 3, it takes item 9 and then items 0 and
                // 1.
                if(index.mItemIndex < widgetCacheList.size()){
                    List<ItemInfo> suffixList = widgetCacheList.subList(index.mItemIndex, widgetCacheList.size());
                    List<ItemInfo> prefixList = widgetCacheList.subList(0, (index.mItemIndex+index.mItemReturnNum)%widgetCacheList.size());
                    tempList.addAll(suffixList);
                    tempList.addAll(prefixList);
                }else{
                    // The cursor is at or past the list size, which includes an empty list. It is
                    // reset to 0 so the next call starts over, and null is returned before the
                    // modulo below can divide by zero.
                    index.mItemIndex = 0;
                    Logger.w("sony", "---item index is 0 ");
                    return null;
                }
            }
            // Moves the cursor on by the count, wrapping with the cache size; in the example
            // above, 9 + 3 gives 12 % 10 = 2.
            index.mItemIndex = (index.mItemIndex + index.mItemReturnNum) % widgetCacheList.size();
           return tempList;
        } else {
            Logger.w("sony", "widget haven't got channel: " + pageInfo.getChannelId() + " whole data!");
            return null;
        }
    }

    public static void log(String lstr) {
        Logger.d(TAG, lstr);
    }

    /**
     * Mutable cursor kept in the maps and changed in place by getOnceItemInfoList.
     */
    private static class Index{
        /**
         * Position of the first item in the next window.
         */
        public int mItemIndex;
        public int mItemReturnNum;
        
        public Index(int mItemIndex, int mItemReturnNum) {
            super();
            this.mItemIndex = mItemIndex;
            this.mItemReturnNum = mItemReturnNum;
        }
    }
}
