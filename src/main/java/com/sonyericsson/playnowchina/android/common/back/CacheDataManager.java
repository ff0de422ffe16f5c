package com.sonyericsson.playnowchina.android.common.back;

import android.content.Context;

import com.sonyericsson.playnowchina.android.common.config.ServerConfig;
import com.sonyericsson.playnowchina.android.common.entity.Album;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.Banner;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.entity.ZoneDetail;
import com.sonyericsson.playnowchina.android.common.entity.ZoneItem;
import com.sonyericsson.playnowchina.android.common.util.Object2File;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.common.widget.model.Channel;
import com.sonyericsson.playnowchina.android.common.widget.model.ItemInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The caches kept in files on external storage: the list of each channel (the pages fetched for
 * it), the lists of each category, zone and album category, named caches, the widget caches, the
 * widget channel list, the image URL map and the update time of each channel. A missing or
 * unreadable file reads as null.
 */
public class CacheDataManager {

    private static final String CACHE_PATH = ServerConfig.ROOT_PATH + "cache/";

    /**
     * Places a fetched page into the cached list at the page's position (page index times page
     * size): items already cached there are replaced, the rest is appended. The cached list is
     * changed in place (adapters hold it) and returned; a null one is created.
     */
    public static <T> List<T> restructCacheData(PageInfo pageInfo, List<T> cacheList, List<T> pageList) {
        if (cacheList == null) {
            cacheList = new ArrayList<T>();
        }
        if (pageList != null) {
            int index = pageInfo.getPageIndex() * pageInfo.getReturnNum();
            for (T item : pageList) {
                if (index < cacheList.size()) {
                    cacheList.set(index, item);
                } else {
                    cacheList.add(item);
                }
                index++;
            }
        }
        return cacheList;
    }

    public static <T> List<T> getListCache(int channelId) {
        return Object2File.file2Object(CACHE_PATH + "list_" + channelId);
    }

    public static List<AppInfo> getAppInfoListCache(int channelId) {
        return getListCache(channelId);
    }

    /**
     * Saves the list fetched for pageInfo's channel; when nothing was fetched, the origin list
     * stays.
     */
    public static <T> void saveListData(PageInfo pageInfo, List<T> originList, List<T> list) {
        if (list != null && list.size() > 0) {
            save(CACHE_PATH + "list_" + pageInfo.getChannelId(), list);
        }
    }

    /**
     * Saves the pages fetched for pageInfo's channel, up to pageInfo's page index. The list ends
     * where the last fetched page ends, so items the server no longer lists are dropped.
     */
    public static void saveListDataForMultiplePageCache(PageInfo pageInfo, List<AppInfo> list,
            List<AppInfo> lastPage) {
        int end = (pageInfo.getPageIndex() - 1) * pageInfo.getReturnNum();
        if (lastPage != null && end >= 0 && end + lastPage.size() < list.size()) {
            list = list.subList(0, end + lastPage.size());
        }
        save(CACHE_PATH + "list_" + pageInfo.getChannelId(), list);
    }

    public static List<AppInfo> getSpecificListCache(int channelId, int categoryId) {
        return Object2File.file2Object(CACHE_PATH + "list_" + channelId + "_" + categoryId);
    }

    public static void saveSpecificListData(PageInfo pageInfo, int categoryId, List<AppInfo> list) {
        save(CACHE_PATH + "list_" + pageInfo.getChannelId() + "_" + categoryId, list);
    }

    public static List<Album> getSpecificAlbumListCache(int channelId, int albumCategoryId) {
        return Object2File.file2Object(CACHE_PATH + "list_" + channelId + "_" + albumCategoryId);
    }

    public static void saveSpecificAlbumListData(PageInfo pageInfo, int albumCategoryId, List<Album> list) {
        save(CACHE_PATH + "list_" + pageInfo.getChannelId() + "_" + albumCategoryId, list);
    }

    public static ZoneDetail getZoneCache(int channelId, String zoneId) {
        return Object2File.file2Object(CACHE_PATH + "zone_" + channelId + "_" + zoneId);
    }

    /**
     * Saves the zone detail with the fetched page placed into the cached app list.
     */
    public static void saveZoneDetailData(PageInfo pageInfo, String zoneId, ZoneDetail zoneDetail,
            List<AppInfo> cacheList, List<AppInfo> pageList) {
        zoneDetail.setAppInfoList(restructCacheData(pageInfo, cacheList, pageList));
        Object2File.syncObject2File((CACHE_PATH + "zone_" + pageInfo.getChannelId() + "_" + zoneId).intern(),
                zoneDetail);
    }

    public static Object getCache(int channelId, String name) {
        return Object2File.file2Object(CACHE_PATH + name + "_" + channelId);
    }

    public static void saveCache(int channelId, String name, List<?> list) {
        save(CACHE_PATH + name + "_" + channelId, list);
    }

    public static List<Channel> getChannelInfoList() {
        return Object2File.file2Object(CACHE_PATH + "channel_list");
    }

    public static void saveChannelInfoList(List<Channel> list) {
        save(CACHE_PATH + "channel_list", list);
    }

    /**
     * The items the widget shows for a channel, from the channel's list: apps, zones or banners.
     */
    public static List<ItemInfo> getWidgetChannelCache(int channelId) {
        List<Object> list = getListCache(channelId);
        if (list == null) {
            return null;
        }
        List<ItemInfo> itemList = new ArrayList<ItemInfo>();
        for (Object item : list) {
            if (item instanceof AppInfo) {
                AppInfo app = (AppInfo) item;
                itemList.add(new ItemInfo(app.getId(), app.getName(), app.getSmallIcon()));
            } else if (item instanceof ZoneItem) {
                ZoneItem zone = (ZoneItem) item;
                itemList.add(new ItemInfo(zone.getId(), zone.getName(), zone.getIcon()));
            } else if (item instanceof Banner) {
                Banner banner = (Banner) item;
                ItemInfo itemInfo = new ItemInfo(banner.getId(), banner.getName(), banner.getIcon());
                itemInfo.setBannerIcon(banner.getBannerIcon());
                itemInfo.setType(banner.getType());
                itemList.add(itemInfo);
            }
        }
        return itemList;
    }

    /**
     * @param type CommonConstants.WIDGET_CONTENT_CACHE_TYPE_APP, _GAME or _AD.
     */
    public static List<Map<String, String>> getWidgetContentCache(int type) {
        return Object2File.file2Object(CACHE_PATH + "widget_content_" + type);
    }

    public static void saveWidgetContentCache2File(int type, List<Map<String, String>> list) {
        save(CACHE_PATH + "widget_content_" + type, list);
    }

    public static Map<String, String> getImageCacheMap() {
        return Object2File.file2Object(CACHE_PATH + "image_cache_map");
    }

    public static void saveImageCacheMap(Map<String, String> map) {
        Object2File.syncObject2File((CACHE_PATH + "image_cache_map").intern(),
                new HashMap<String, String>(map));
    }

    /**
     * The server update time of the channel's cached data, kept beside the caches so that it
     * outlives the app's preferences.
     */
    public static String getSdUpdateTime(int channelId) {
        return Object2File.file2Object(CACHE_PATH + "update_time_" + channelId);
    }

    public static void saveSdUpdateTime(int channelId, String updateTime) {
        Object2File.syncObject2File((CACHE_PATH + "update_time_" + channelId).intern(), updateTime);
    }

    /**
     * Deletes the cache files and the downloaded images in the background, then reports success.
     */
    public static void clearCache(final Context context, final RequestCallback<Boolean> callback) {
        new Thread(new Runnable() {
            public void run() {
                ImageLoader imageLoader = ImageLoader.getInstance(context);
                imageLoader.getCacheManager().clear();
                Utils.deleteDir(CACHE_PATH);
                Utils.deleteDir(imageLoader.cacheDir);
                callback.onSuccess(true, null);
            }
        }).start();
    }

    /**
     * Writes a copy of the list, locking on the path so that writers of one file take turns.
     */
    private static <T> void save(String path, List<T> list) {
        Object2File.syncObject2File(path.intern(), (Serializable) new ArrayList<T>(list));
    }
}
