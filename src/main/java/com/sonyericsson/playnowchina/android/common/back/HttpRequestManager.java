/*
 * Static client for the store's server API. Each request method fills a TreeMap of parameters, and
 * getParams turns it into a query string signed by getSigString. The query is posted to the shared
 * ServerApi endpoint through HttpRequestProxy, and the JSON reply is parsed into entity objects.
 * Most features come in pairs: an asynchronous wrapper that starts a new Thread and answers
 * through RequestCallback (onFindCache, onSuccess, onFailed), and a blocking data method that
 * makes the request and may call onFailed itself. The paged list loaders share one cache scheme:
 * counts in PlaynowPreferences, lists in CacheDataManager, and freshness decided by
 * needUpdateCache from the server's channel update time. setContext has to run before any method
 * that reads mContext or mImageLoader; these are plain static fields that every worker thread
 * reads without locking.
 */
package com.sonyericsson.playnowchina.android.common.back;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.sonyericsson.playnowchina.android.common.Message;
import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.common.entity.Album;
import com.sonyericsson.playnowchina.android.common.entity.AlbumCategory;
import com.sonyericsson.playnowchina.android.common.entity.AlbumDetail;
import com.sonyericsson.playnowchina.android.common.entity.AppComment;
import com.sonyericsson.playnowchina.android.common.entity.AppDetail;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.Banner;
import com.sonyericsson.playnowchina.android.common.entity.Category;
import com.sonyericsson.playnowchina.android.common.entity.CategoryDetail;
import com.sonyericsson.playnowchina.android.common.entity.Keywords;
import com.sonyericsson.playnowchina.android.common.entity.MusicNewsInfo;
import com.sonyericsson.playnowchina.android.common.entity.MusicOrder;
import com.sonyericsson.playnowchina.android.common.entity.MyMusic;
import com.sonyericsson.playnowchina.android.common.entity.OAuthPlatformInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.entity.ReturnValue;
import com.sonyericsson.playnowchina.android.common.entity.SubCategoryAlbum;
import com.sonyericsson.playnowchina.android.common.entity.TotalCount;
import com.sonyericsson.playnowchina.android.common.entity.WidgetContent;
import com.sonyericsson.playnowchina.android.common.entity.ZoneDetail;
import com.sonyericsson.playnowchina.android.common.entity.ZoneItem;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.common.widget.model.Channel;
import com.sonyericsson.playnowchina.android.common.widget.model.UpdateInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestManager {
	/**
	 * Listener for requests sent through HttpAsyncTask. Subclasses have to implement onCompleted,
	 * which takes one String. onFailure is an empty default, so overriding it is optional.
	 */
	public abstract static class DownloadListener{
		public abstract void onCompleted(String downloadParams);
		
		public void onFailure() {
			
		}
	}
	
	private static final String TAG = "HttpRequestManager";
	
	/**
	 * Labels returned by getNetworkState. Wi-Fi is matched by type name, and the carrier labels by
	 * the lower-case extra info of the active mobile network. Any other name gives
	 * NETWORK_UNKNOWN, and no usable network gives NETWORK_DISABLE.
	 */
	private static final String NETWORK_DISABLE = "NOT CONNECTED";
	private static final String NETWORK_WIFI    = "WLAN";
	private static final String NETWORK_CMNET   = "CMNET";
	private static final String NETWORK_CMWAP   = "CMWAP";
	private static final String NETWORK_UNKNOWN = "UNKNOWN"; 
	private static final String NETWORK_UNINET = "UNINET";
	private static final String NETWORK_UNIWAP = "UNIWAP";
	private static final String NETWORK_3GNET = "3GNET";
	private static final String NETWORK_3GWAP = "3GWAP";

	/**
	 * Application context shared by every worker thread and null until setContext runs.
	 * PlaynowPreferences lookups, getNetworkState, getAnalyzerName and the log builders all read
	 * it.
	 */
	private static Context mContext;

	/**
	 * Icon prefetcher used by the paged loaders to warm the image cache. It is created only in
	 * setContext, so a loader that prefetches icons needs setContext to have run first.
	 */
	private static ImageLoader mImageLoader;

	/**
	 * Call once before any request. It stores the context and fetches the ImageLoader for that
	 * same context, so both fields always come from one setContext call.
	 */
	public static void setContext(Context ctx) {
		mContext = ctx;
		mImageLoader = ImageLoader.getInstance(mContext);
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Serves banners cache-first on a worker thread. A list cached under key "banner" for the
	 * channel goes to onFindCache at once. The server is asked only when there is no cache or
	 * needUpdateCache reports that the channel changed.
	 */
	public static void getBannerList(final int channelId, final RequestCallback<List<Banner>> callback) {
		new Thread(new Runnable() {
			public void run() {
				// Arguments in PageInfo order: channel, page 0, item 0, 10 per page, total 30,
				// cache total 30. The total count is then overwritten with the size of whichever
				// list is delivered.
				PageInfo pageInfo = new PageInfo(channelId, 0, 0, 10, 30, 30);
				List<Banner> list = (List<Banner>) CacheDataManager.getCache(channelId, "banner");
				if (list != null) {
					pageInfo.setTotalCount(list.size());
					callback.onFindCache(list, pageInfo);
				}

				// needUpdateCache runs even without a cache, because it also stores the channel's
				// cache count and update time in the preferences as a side effect.
				boolean needupdata = needUpdateCache(pageInfo, null);
				if (list == null || needupdata) {
					List<Banner> newData = getBannerData(callback);
					// Only a non-empty list replaces the cache and reaches onSuccess. A null or
					// empty result keeps the old cache, and getBannerData has already reported any
					// parse failure.
					if (newData != null && newData.size() > 0) {
						list = newData;
						CacheDataManager.saveCache(channelId, "banner", list);
						CacheDataManager.saveListData(pageInfo, null, list);

						pageInfo.setTotalCount(list.size());
						callback.onSuccess(list, pageInfo);
					}
				}
			}
		}).start();
	}

	// get banner data from net
	public static List<Banner> getBannerData(RequestCallback<List<Banner>> callback) {
		// A TreeMap keeps the keys sorted, which getParams and getSigString both depend on. The
		// same map yields the query and the signature that covers it.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getBannerList");
		map.put("Version", "2");
		map.put("PlatformType", "default");

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<Banner> list = null;
		// This method reports nothing for a null or empty reply. Only a reply that arrives but
		// does not parse into banners leads to onFailed here.
		if (jsonString != null && !jsonString.equals("")) {
			log("----get banner: " + jsonString);

			list = Banner.getBannerList(jsonString);
			if (list == null) {
				// getResultCode falls back to 100 when ResultCode is missing or the JSON does not
				// parse. An unreadable reply is therefore reported with code 100, the same as an
				// explicit 100 from the server.
				int resultCode = getResultCode(jsonString);
				if (resultCode == 100) {
					callback.onFailed(resultCode, "No Banner Info");
				} else {
					callback.onFailed(-1,  "Get banner data failed!");
				}
			}
		}

		return list;
	}

	// get recommendation data, from cache first then from net
	public static void getRecommendationList(final int appRecommendationId, final PageInfo pageInfo,
			final RequestCallback<List<AppInfo>> callback) {
		// Pages recommendations in three cases. An item index at or past the cache total goes
		// straight to the server. Otherwise the cached list is sliced for the page and sent to
		// onFindCache. Page 0 then refills the whole cache page by page when it is incomplete or
		// stale, while later pages ask the server only when the cache is incomplete.
		new Thread(new Runnable() {
			public void run() {
				HttpRequestManager.log("getRecommendationList--- page: " + pageInfo.getPageIndex() + " item index: "
						+ pageInfo.getItemIndex());
				// Works on a copy, so the caller's PageInfo stays as passed. The caller's page
				// index is later compared with the copy's to decide which refetched page to
				// announce.
				PageInfo _pageInfo = new PageInfo(pageInfo.getChannelId(), pageInfo.getPageIndex(),
						pageInfo.getItemIndex(), pageInfo.getReturnNum(), pageInfo.getTotalCount(),
						pageInfo.getCacheTotal());
				List<AppInfo> subList = null;
				if (_pageInfo.getItemIndex() >= _pageInfo.getCacheTotal()) {
					// beyond all cache data item, request new data only
					subList = getRecommendationData(appRecommendationId, _pageInfo, callback);
					if (subList != null) {
						callback.onSuccess(subList, _pageInfo);
					}
				} else {
					// check cache
					boolean isCacheExist = false;

					// Saved counts from PlaynowPreferences replace the caller's values, because
					// getRecommendationData and needUpdateCache store the newest totals there per
					// channel id.
					int savedTotalCount = PlaynowPreferences.getInstance(mContext).getTotalCount(
							pageInfo.getChannelId());
					if (savedTotalCount != _pageInfo.getTotalCount()) {
						_pageInfo.setTotalCount(savedTotalCount);
					}

					int savedCacheCount = PlaynowPreferences.getInstance(mContext).getCacheCount(
							pageInfo.getChannelId());
					_pageInfo.setCacheTotal(savedCacheCount);

					List<AppInfo> list = CacheDataManager.getAppInfoListCache(_pageInfo.getChannelId());
					if (list != null) {
						// The cache counts as complete when its size equals either the saved cache
						// total or the saved server total. A partial list still feeds onFindCache,
						// but it leaves isCacheExist false, which triggers a refetch below.
						if (list.size() == _pageInfo.getCacheTotal() || list.size() == _pageInfo.getTotalCount()) {
							isCacheExist = true;
						}

						// Cuts one page out of the cache. Example: page 1, 10 per page, item index
						// 10. With 15 cached items, 15 < 20, so the slice is items 10 to 15 (five
						// entries); with 25 cached items it is items 10 to 20. A start past the
						// end is clamped, which gives an empty slice.
						if (list.size() < (_pageInfo.getPageIndex() + 1) * _pageInfo.getReturnNum()) {
							int start = _pageInfo.getItemIndex();
							if (start > list.size()) {
								start = list.size();
							}
							subList = list.subList(start, list.size());
						} else {
							subList = list.subList(_pageInfo.getItemIndex(), (_pageInfo.getPageIndex() + 1)
									* _pageInfo.getReturnNum());
						}

						// subList is a view backed by the cached list, so a copy is handed out.
						// The PageInfo is copied too, so later loop changes to _pageInfo do not
						// reach the callback.
						List<AppInfo> temp = null;
						if (subList != null) {
							temp = new ArrayList<AppInfo>(subList);
						}
						callback.onFindCache(temp, new PageInfo(_pageInfo));
					}

					// first page
					if (_pageInfo.getPageIndex() == 0) {
						// Because of the short-circuit, needUpdateCache is only consulted when the
						// cache looks complete. It may also raise the cache total that bounds the
						// loop below.
						if (!isCacheExist || needUpdateCache(_pageInfo, null)) {
							_pageInfo.setPageIndex(0);
							_pageInfo.setItemIndex(0);
							if (list == null) {
								list = new ArrayList<AppInfo>();
							}
							// Fetches consecutive pages until the cache total or the server total
							// is reached. Example: cache total 30, total 25, 10 per page. Item
							// indexes 0, 10 and 20 are fetched, then the index becomes 30 and the
							// loop ends after three requests.
							while (_pageInfo.getItemIndex() < _pageInfo.getCacheTotal()
									&& _pageInfo.getItemIndex() < _pageInfo.getTotalCount()) {
								// get data from server
								subList = getRecommendationData(appRecommendationId, _pageInfo, null);
								if (subList != null) {
									for (int i = 0; i < subList.size(); i++) {
										String iconUrl = subList.get(i).getSmallIcon();
										// Icons are requested only to warm the image cache.
										// Success needs no action, and a failure is just logged.
										mImageLoader.getImage(iconUrl, new ImageLoaderInterface.DownloadCallback() {

											@Override
											public void onSuccess(String filePath) {

											}

											@Override
											public void onFailed(int responseCode, String errorMessage) {
												Logger.e("HttpRequest", "get image failed  " + errorMessage);
											}
										});
									}

									// restruct data by pageinfo
									list = CacheDataManager.restructCacheData(_pageInfo, list, subList);

									// Only the refetched page that matches the caller's original
									// page is delivered, and only when no complete cache was
									// shown. With a complete but stale cache the refill is silent
									// and only updates storage.
									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										List<AppInfo> temp = new ArrayList<AppInfo>(subList);
										callback.onSuccess(temp, new PageInfo(_pageInfo));
									}

								} else {
									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										callback.onFailed(-1, "----Request recommand data failed!");
									}
								}

								// Advances to the next page. The item index is recomputed as page
								// times page size, not from the number of items actually returned,
								// so a short page does not shift later offsets.
								_pageInfo.setPageIndex(_pageInfo.getPageIndex() + 1);
								_pageInfo.setItemIndex(_pageInfo.getPageIndex() * _pageInfo.getReturnNum());
							}

							// One save after the loop hands CacheDataManager the rebuilt list
							// together with the last page fetched.
							if (list != null) {
								// save all cached data
								CacheDataManager.saveListDataForMultiplePageCache(_pageInfo, list, subList);
							}

						}
					} else {
						// Pages after 0 never refill the cache. When the cache is complete, the
						// slice already sent through onFindCache is the only answer.
						if (!isCacheExist) {
							// beyond all cached page info, request new data
							// only!!!!
							subList = getRecommendationData(appRecommendationId, _pageInfo, callback);
							if (subList != null) {
								callback.onSuccess(subList, _pageInfo);
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Blocking fetch of one page. startIndex is computed as page index times page size, not read
	 * from the item index as the other list fetchers do. The page index therefore has to be set
	 * correctly.
	 */
	public static List<AppInfo> getRecommendationData(int appRecommendationId, PageInfo pageInfo,
			RequestCallback<List<AppInfo>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appRecommendationId", "" + appRecommendationId);
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getList");
		map.put("returnNum", "" + pageInfo.getReturnNum());
		map.put("startIndex", "" + (pageInfo.getPageIndex() * pageInfo.getReturnNum()));

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<AppInfo> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get recommandation: " + jsonString);

			// The reply's total, with the current total as the fallback argument, updates both the
			// passed PageInfo and the per-channel preference that later paged calls read back.
			int totalCount = TotalCount.getTotalCount(jsonString, pageInfo.getTotalCount());
			if (totalCount != pageInfo.getTotalCount()) {
				pageInfo.setTotalCount(totalCount);
				PlaynowPreferences.getInstance(mContext).setTotalCount(pageInfo.getChannelId(),totalCount);
			}

			// Returns null when the reply is empty or does not parse. Nothing is reported here, so
			// each caller decides whether and how to call onFailed.
			list = Utils.getAppInfoListFromJson(jsonString, "AppInfoList");

			if (list == null) {
				log("Cannot get Recommendation data!");
			}
		}

		return list;
	}

	// the turn-key apps are the recommendation list of the given id
	public static void getTurnKeyAppList(final int appRecommendationId, final PageInfo pageInfo,
			final RequestCallback<List<AppInfo>> callback) {
		// Single uncached fetch on a worker thread. The caller's own PageInfo is passed, so
		// getRecommendationData may update its total count before onSuccess receives it.
		new Thread(new Runnable() {
			public void run() {
				List<AppInfo> list = getRecommendationData(appRecommendationId, pageInfo, callback);
				if (list != null) {
					callback.onSuccess(list, pageInfo);
				}
			}
		}).start();
	}

	public static void getFreeAppList(final int type, final String order, final PageInfo pageInfo,
			final RequestCallback<List<AppInfo>> callback) {
		// Same cache-first paging and page-0 refill as getRecommendationList, applied to the free
		// app list for a type and order. Counts and the cached list are keyed by the channel id in
		// pageInfo, so that id picks the cache.
		new Thread(new Runnable() {
			public void run() {
				log("-- request paihang page index : " + pageInfo.getPageIndex());
				// The copy keeps the caller's PageInfo intact, and its original page index marks
				// which refetched page gets announced.
				PageInfo _pageInfo = new PageInfo(pageInfo.getChannelId(), pageInfo.getPageIndex(),
						pageInfo.getItemIndex(), pageInfo.getReturnNum(), pageInfo.getTotalCount(),
						pageInfo.getCacheTotal());

				List<AppInfo> subList = null;
				if (_pageInfo.getItemIndex() >= _pageInfo.getCacheTotal()) {
					// beyond all cache data item, request new data only
					subList = getFreeAppData(type, order, _pageInfo, callback);
					if (subList != null) {
						callback.onSuccess(subList, _pageInfo);
					}
				} else {
					// check cache
					boolean isCacheExist = false;

					int savedTotalCount = PlaynowPreferences.getInstance(mContext).getTotalCount(
							pageInfo.getChannelId());
					if (savedTotalCount != _pageInfo.getTotalCount()) {
						_pageInfo.setTotalCount(savedTotalCount);
					}

					int savedCacheCount = PlaynowPreferences.getInstance(mContext).getCacheCount(
							pageInfo.getChannelId());
					_pageInfo.setCacheTotal(savedCacheCount);

					List<AppInfo> list = CacheDataManager.getAppInfoListCache(_pageInfo.getChannelId());
					if (list != null) {
						if (list.size() == _pageInfo.getCacheTotal() || list.size() == _pageInfo.getTotalCount()) {
							isCacheExist = true;
						}

						// Same page slicing as the recommendation loader. When the requested page
						// runs past the cached size, the slice ends at the cached size.
						if (list.size() < (_pageInfo.getPageIndex() + 1) * _pageInfo.getReturnNum()) {
							int start = _pageInfo.getItemIndex();
							if (start > list.size()) {
								start = list.size();
							}
							subList = list.subList(start, list.size());
						} else {
							subList = list.subList(_pageInfo.getItemIndex(), (_pageInfo.getPageIndex() + 1)
									* _pageInfo.getReturnNum());
						}

						List<AppInfo> temp = null;
						if (subList != null) {
							temp = new ArrayList<AppInfo>(subList);
						}
						callback.onFindCache(temp, new PageInfo(_pageInfo));
					}

					// paihang first page
					if (_pageInfo.getPageIndex() == 0) {
						if (!isCacheExist || needUpdateCache(_pageInfo, null)) {
							_pageInfo.setPageIndex(0);
							_pageInfo.setItemIndex(0);
							if (list == null) {
								list = new ArrayList<AppInfo>();
							}

							// Refill loop. Each pass asks getFreeAppData for the page at the
							// current item index, so the item index has to stay equal to page
							// times page size, which the two setters at the end of each pass
							// maintain.
							while (_pageInfo.getItemIndex() < _pageInfo.getCacheTotal()
									&& _pageInfo.getItemIndex() < _pageInfo.getTotalCount()) {
								// get data from server
								subList = getFreeAppData(type, order, _pageInfo, null);
								if (subList != null) {
									for (int i = 0; i < subList.size(); i++) {
										String iconUrl = subList.get(i).getSmallIcon();
										mImageLoader.getImage(iconUrl, new ImageLoaderInterface.DownloadCallback() {

											@Override
											public void onSuccess(String filePath) {

											}

											@Override
											public void onFailed(int responseCode, String errorMessage) {
												Logger.e("HttpRequest", "get image failed  " + errorMessage);
											}
										});
									}

									// restruct data by pageinfo
									list = CacheDataManager.restructCacheData(_pageInfo, list, subList);

									// Announces only the refetched page the caller asked for, and
									// only when there was no complete cache to show.
									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										List<AppInfo> temp = new ArrayList<AppInfo>(subList);
										callback.onSuccess(temp, new PageInfo(_pageInfo));
									}

								} else {
									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										callback.onFailed(-1, "Failed to request server data!");
									}
								}

								_pageInfo.setPageIndex(_pageInfo.getPageIndex() + 1);
								_pageInfo.setItemIndex(_pageInfo.getPageIndex() * _pageInfo.getReturnNum());
							}

							if (list != null) {
								// save all cached data
								CacheDataManager.saveListDataForMultiplePageCache(_pageInfo, list, subList);
							}

						}
					} else {
						// Later pages go to the server only when the cache is not complete.
						if (!isCacheExist) {
							// beyond all cached page info, request new data
							// only!!!!
							subList = getFreeAppData(type, order, _pageInfo, callback);
							if (subList != null) {
								callback.onSuccess(subList, _pageInfo);
							}
						}
					}
				}
			}
		}).start();

	}

	/**
	 * Unlike getRecommendationData, startIndex comes from the item index, so a caller has to keep
	 * the item index consistent with the page it wants.
	 */
	public static List<AppInfo> getFreeAppData(int type, String order, PageInfo pageInfo,
			RequestCallback<List<AppInfo>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("apptype", "" + type);
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getFreeAppList");
		map.put("order", order);
		map.put("returnNum", "" + pageInfo.getReturnNum());
		map.put("startIndex", "" + pageInfo.getItemIndex());

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<AppInfo> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get free app data: " + jsonString);

			// The reply's total is compared with the current one, and a change is stored per
			// channel, so the next paged call starts from it.
			int totalCount = TotalCount.getTotalCount(jsonString, pageInfo.getTotalCount());
			if (totalCount != pageInfo.getTotalCount()) {
				pageInfo.setTotalCount(totalCount);
				PlaynowPreferences.getInstance(mContext).setTotalCount(pageInfo.getChannelId(),totalCount);
			}

			list = Utils.getAppInfoListFromJson(jsonString, "AppInfoList");

			if (list == null) {
				log("get free app list failed!");
			}
		}

		return list;
	}

	// get zone banner data, from cache first then from net
	public static void getZoneBannerList(final int channelId, final RequestCallback<List<ZoneItem>> callback) {

		// Delivers any cached zone banners, then always asks the server without consulting
		// needUpdateCache. The cache is rewritten only after onSuccess, and only a null result is
		// rejected, so an empty list also replaces it.
		new Thread(new Runnable() {
			public void run() {
				// Fixed page info: page 0, item 0, 10 per page, total and cache total 30. The
				// total is replaced by the list size before each delivery.
				PageInfo pageInfo = new PageInfo(channelId, 0, 0, 10, 30, 30);
				// Reads and writes the same "banner" cache key as getBannerList, kept apart only
				// by the channel id.
				List<ZoneItem> list = (List<ZoneItem>) CacheDataManager.getCache(channelId, "banner");
				if (list != null) {
					pageInfo.setTotalCount(list.size());
					callback.onFindCache(list, pageInfo);
				}

				List<ZoneItem> newData = getZoneBannerData(callback);
				if (newData != null) {
					list = newData;
					pageInfo.setTotalCount(list.size());
					callback.onSuccess(list, pageInfo);
					CacheDataManager.saveCache(channelId, "banner", list);
				}
			}
		}).start();
	}

	// get zone banner data from net
	public static List<ZoneItem> getZoneBannerData(RequestCallback<List<ZoneItem>> callback) {
		// Parses the reply with ZoneItem.getZoneBannerList. A parse failure is reported as -1, and
		// an empty reply is not reported here.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "zone.getBannerList");

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<ZoneItem> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get zone banner: " + jsonString);

			list = ZoneItem.getZoneBannerList(jsonString);
			if (list == null) {
				callback.onFailed(-1,  "Get zone banner data failed!");
			}
		}

		return list;
	}

	/**
	 * Blocking fetch of one page of zones. The total is stored per channel like the app list
	 * fetchers, and both failure paths only log, which leaves reporting to the caller.
	 */
	public static List<ZoneItem> getZoneListData(PageInfo pageInfo, RequestCallback<List<ZoneItem>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "zone.getList");
		map.put("returnNum", "" + pageInfo.getReturnNum());
		map.put("startIndex", "" + pageInfo.getItemIndex());

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<ZoneItem> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get zone data: " + jsonString);

			int totalCount = TotalCount.getTotalCount(jsonString, pageInfo.getTotalCount());
			if (totalCount != pageInfo.getTotalCount()) {
				pageInfo.setTotalCount(totalCount);
				PlaynowPreferences.getInstance(mContext).setTotalCount(pageInfo.getChannelId(),totalCount);
			}

			list = ZoneItem.getZoneList(jsonString);

			if (list == null) {
				log("get Zone list map failed!");
			}
		} else {
			log("Request Zone list info failed!");
		}

		return list;
	}

	public static void getZoneDetailList(final String id, final PageInfo pageInfo,
			final RequestCallback<ZoneDetail> callback) {
		// Defaults the intent-from id to 2, which makes getZoneDetailData look the zone up by id
		// rather than by alias.
		getZoneDetailList(id, pageInfo, 2, callback);
	}

	public static void getZoneDetailList(final String id, final PageInfo pageInfo, final int intentFromId,
			final RequestCallback<ZoneDetail> callback) {
		// Zone paging keeps its counts per zone id rather than per channel. When the cached zone
		// is incomplete, page 0 refetches once rather than page by page. A complete cache is never
		// checked against a server update time.
		new Thread(new Runnable() {
			public void run() {
				HttpRequestManager.log("-- request zone page index : " + pageInfo.getPageIndex());
				PageInfo _pageInfo = new PageInfo(pageInfo.getChannelId(), pageInfo.getPageIndex(),
						pageInfo.getItemIndex(), pageInfo.getReturnNum(), pageInfo.getTotalCount(),
						pageInfo.getCacheTotal());

				List<AppInfo> list = null;
				List<AppInfo> subList = null;
				ZoneDetail zoneDetail = null;
				if (_pageInfo.getItemIndex() >= _pageInfo.getCacheTotal()) {
					// beyond all cache data item, request new data only
					zoneDetail = getZoneDetailData(id, _pageInfo, intentFromId, callback);
					if (zoneDetail != null) {
						callback.onSuccess(zoneDetail, _pageInfo);
					}
				} else {
					// check cache
					boolean isCacheExist = false;

					int savedTotalCount = PlaynowPreferences.getInstance(mContext).getZoneTotalCount(id);
					if (savedTotalCount != _pageInfo.getTotalCount()) {
						_pageInfo.setTotalCount(savedTotalCount);
					}

					int savedCacheCount = PlaynowPreferences.getInstance(mContext).getZoneCacheCount(id);
					_pageInfo.setCacheTotal(savedCacheCount);

					// The cached ZoneDetail carries its app list. That list is replaced with a
					// copy of the page slice before the detail goes to onFindCache.
					zoneDetail = CacheDataManager.getZoneCache(_pageInfo.getChannelId(), id);
					if (zoneDetail != null) {
						list = zoneDetail.getAppInfoList();
						if (list != null) {
							if (list.size() == _pageInfo.getCacheTotal() || list.size() == _pageInfo.getTotalCount()) {
								isCacheExist = true;
							}

							if (list.size() < (_pageInfo.getPageIndex() + 1) * _pageInfo.getReturnNum()) {
								int start = _pageInfo.getItemIndex();
								if (start > list.size()) {
									start = list.size();
								}
								subList = list.subList(start, list.size());
							} else {
								subList = list.subList(_pageInfo.getItemIndex(), (_pageInfo.getPageIndex() + 1)
										* _pageInfo.getReturnNum());
							}

							List<AppInfo> temp = null;
							if (subList != null) {
								temp = new ArrayList<AppInfo>();
								temp.addAll(subList);
							}
							zoneDetail.setAppInfoList(temp);

							log("getZoneDetailList, callback.onFindCache, isCacheExist: " + isCacheExist);
							callback.onFindCache(zoneDetail, new PageInfo(_pageInfo));
						}
					}

					// first page
					if (_pageInfo.getPageIndex() == 0) {
						if (!isCacheExist) {
							_pageInfo.setPageIndex(0);
							_pageInfo.setItemIndex(0);
							if (list == null) {
								list = new ArrayList<AppInfo>();
							}

							// get data from server
							zoneDetail = getZoneDetailData(id, _pageInfo, intentFromId, callback);
							// Page 0 is fetched with the caller's callback, so getZoneDetailData
							// can report its own failures in addition to the onFailed below.
							if (zoneDetail != null) {
								subList = zoneDetail.getAppInfoList();
								if (subList != null) {
									for (int i = 0; i < subList.size(); i++) {
										String iconUrl = subList.get(i).getSmallIcon();
										mImageLoader.getImage(iconUrl, new ImageLoaderInterface.DownloadCallback() {

											@Override
											public void onSuccess(String filePath) {

											}

											@Override
											public void onFailed(int responseCode, String errorMessage) {
												Logger.e("HttpRequest", "get image failed  " + errorMessage);
											}
										});
									}

									// save the zone detail into the cache
									CacheDataManager.saveZoneDetailData(_pageInfo, id, zoneDetail, list, subList);

									// This runs after saveZoneDetailData has received the
									// previously cached list (possibly a new empty one) and the
									// fresh page.
									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										List<AppInfo> temp = new ArrayList<AppInfo>();
										temp.addAll(subList);
										// The detail's list is swapped for a copy before delivery,
										// so the caller never holds the same list object that was
										// saved.
										zoneDetail.setAppInfoList(temp);
										callback.onSuccess(zoneDetail, new PageInfo(_pageInfo));
									}
								}
							} else {
								if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
									callback.onFailed(-1, "Failed to request server data!");
								}
							}
						}
					} else {
						if (!isCacheExist) {
							// beyond all cached page info, request new data
							// only!!!!
							zoneDetail = getZoneDetailData(id, _pageInfo, intentFromId, callback);
							if (zoneDetail != null) {
								callback.onSuccess(zoneDetail, _pageInfo);
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Builds the request by zone id, or by zone alias for intent-from id 5. The proxy gets a null
	 * callback, so failures are reported here. A result code other than 1 is passed through; an
	 * unparsed detail gives 100 for alias lookups and -1 otherwise; an empty reply gives -1.
	 */
	public static ZoneDetail getZoneDetailData(String id, PageInfo pageInfo, int intentFromId,
			RequestCallback<ZoneDetail> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		if (intentFromId == 5) {
			map.put("method", "zone.getAppListByAlias");
			map.put("zoneAlias", id);
		} else {
			map.put("method", "zone.getAppList");
			map.put("zoneId", id);
		}
		map.put("startIndex", "" + pageInfo.getItemIndex());
		map.put("returnNum", "" + pageInfo.getReturnNum());

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, null);
		ZoneDetail zoneDetail = null;

		final String message = "Request Zone detail list failed!";
		if (jsonString != null && !jsonString.equals("")) {
			log("----get zone detail data: " + jsonString);

			// Only result code 1 is parsed. Any other code skips parsing and goes straight to
			// onFailed with that code.
			int resultCode = Utils.getJsonResultCode(jsonString);
			if (resultCode == 1) {
				int totalCount = TotalCount.getTotalCount(jsonString, pageInfo.getTotalCount());
				if (totalCount != pageInfo.getTotalCount()) {
					pageInfo.setTotalCount(totalCount);
					PlaynowPreferences.getInstance(mContext).setZoneTotalCount(id, totalCount);
				}

				zoneDetail = ZoneDetail.getZoneDetail(jsonString, intentFromId);
				if (zoneDetail == null) {
					log(message);
					if (intentFromId == 5) {
						callback.onFailed(100, message);
					} else {
						callback.onFailed(-1, message);
					}
				}

				// On page 0 the number of apps returned becomes the zone's cache total, stored per
				// zone. Example: the first reply holds 20 apps, so the cache total is 20, and a
				// later call with item index 20 skips the cache.
				if (pageInfo.getPageIndex() == 0 && zoneDetail != null) {
					int cachedZize = zoneDetail.getAppInfoList().size();
					pageInfo.setCacheTotal(cachedZize);
					PlaynowPreferences.getInstance(mContext).setZoneCacheCount(id, cachedZize);
				}

			} else {
				callback.onFailed(resultCode, message);
			}
		} else {
			log(message);
			callback.onFailed(-1, message);
		}

		return zoneDetail;
	}

	public static void getCategoryList(final int type, final PageInfo pageInfo,
			final RequestCallback<List<Category>> callback) {
		// Single uncached fetch. getCategoryListData stores the total under the channel id and
		// reports parse failures itself.
		new Thread(new Runnable() {
			public void run() {
				List<Category> list = getCategoryListData(type, pageInfo, callback);
				if (list != null) {
					callback.onSuccess(list, pageInfo);
				}
			}
		}).start();
	}

	/**
	 * One page of categories of a type. A reply that does not parse is reported as -1, while an
	 * empty reply is only logged.
	 */
	public static List<Category> getCategoryListData(int type, PageInfo pageInfo,
			RequestCallback<List<Category>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getCategoryList");
		map.put("type", "" + type);
		map.put("startIndex", "" + pageInfo.getItemIndex());
		map.put("returnNum", "" + pageInfo.getReturnNum());

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<Category> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get category data: " + jsonString);

			int totalCount = TotalCount.getTotalCount(jsonString, pageInfo.getTotalCount());
			if (totalCount != pageInfo.getTotalCount()) {
				pageInfo.setTotalCount(totalCount);
				PlaynowPreferences.getInstance(mContext).setTotalCount(pageInfo.getChannelId(),totalCount);
			}

			list = Category.getCategoryList(jsonString);
			if (list == null) {
				log("get category list failed!");
				callback.onFailed(-1,  "Get category data failed!");
			}
		} else {
			log("Request Zone list info failed!");
		}

		return list;
	}

	public static void getCategoryDetailList(final int categoryId, final PageInfo pageInfo, final RequestCallback<List<AppInfo>> callback) {
		// Cache-first paging like the recommendation loader, but counts and the cached list are
		// kept per category id. Page 0 refills only when the cache is incomplete, never because of
		// a server update time.
		new Thread(new Runnable() {
			public void run() {
				HttpRequestManager.log("-- request zone page index : " + pageInfo.getPageIndex());
				PageInfo _pageInfo = new PageInfo(pageInfo.getChannelId(), pageInfo.getPageIndex(),
						pageInfo.getItemIndex(), pageInfo.getReturnNum(), pageInfo.getTotalCount(),
						pageInfo.getCacheTotal());

				List<AppInfo> list = null;
				List<AppInfo> subList = null;
				if (_pageInfo.getItemIndex() >= _pageInfo.getCacheTotal()) {
					// beyond all cache data item, request new data only
					subList = getCategoryDetailData(categoryId, _pageInfo, callback);
					if (subList != null) {
						callback.onSuccess(subList, _pageInfo);
					}
				} else {
					// check cache
					boolean isCacheExist = false;

					// The saved total and cache count for this category replace the caller's
					// values, since getCategoryDetailData and the refill below keep them current.
					int savedTotalCount = PlaynowPreferences.getInstance(mContext).getCategoryTotalCount(categoryId);
					if (savedTotalCount != _pageInfo.getTotalCount()) {
						_pageInfo.setTotalCount(savedTotalCount);
					}

					int savedCacheCount = PlaynowPreferences.getInstance(mContext).getCategoryCacheCount(categoryId);
					_pageInfo.setCacheTotal(savedCacheCount);

					// The cached list for the category, looked up by channel and category id. Its
					// size decides whether the cache is complete.
					list = CacheDataManager.getSpecificListCache(_pageInfo.getChannelId(), categoryId);
					if (list != null) {
						if (list.size() == _pageInfo.getCacheTotal() || list.size() == _pageInfo.getTotalCount()) {
							isCacheExist = true;
						}

						if (list.size() < (_pageInfo.getPageIndex() + 1) * _pageInfo.getReturnNum()) {
							int start = _pageInfo.getItemIndex();
							if (start > list.size()) {
								start = list.size();
							}
							subList = list.subList(start, list.size());
						} else {
							subList = list.subList(_pageInfo.getItemIndex(), (_pageInfo.getPageIndex() + 1)
									* _pageInfo.getReturnNum());
						}

						List<AppInfo> temp = null;
						if (subList != null) {
							temp = new ArrayList<AppInfo>(subList);
						}
						callback.onFindCache(temp, new PageInfo(_pageInfo));
					}

					// Category first page
					if (_pageInfo.getPageIndex() == 0) {
						if (!isCacheExist) {
							_pageInfo.setPageIndex(0);
							_pageInfo.setItemIndex(0);
							if (list == null) {
								list = new ArrayList<AppInfo>();
							}

							while (_pageInfo.getItemIndex() < _pageInfo.getCacheTotal()
									&& _pageInfo.getItemIndex() < _pageInfo.getTotalCount()) {
								// get data from server
								subList = getCategoryDetailData(categoryId, _pageInfo, callback);
								// The caller's callback is passed into each page fetch, so
								// getCategoryDetailData also reports a failing page itself.
								if (subList != null) {
									// prefetch the small icons
									for (int i = 0; i < subList.size(); i++) {
										String iconUrl = subList.get(i).getSmallIcon();
										mImageLoader.getImage(iconUrl, new ImageLoaderInterface.DownloadCallback() {
											@Override
											public void onSuccess(String filePath) {
											}

											@Override
											public void onFailed(int responseCode, String errorMessage) {
												Logger.e("HttpRequest", "get image failed  " + errorMessage);
											}
										});
									}

									// restruct data by pageinfo
									list = CacheDataManager.restructCacheData(_pageInfo, list, subList);

									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										List<AppInfo> temp = new ArrayList<AppInfo>();
										temp.addAll(subList);
										callback.onSuccess(temp, new PageInfo(_pageInfo));
									}

								} else {
									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										callback.onFailed(-1, "Failed to request server data!");
									}
								}

								_pageInfo.setPageIndex(_pageInfo.getPageIndex() + 1);
								_pageInfo.setItemIndex(_pageInfo.getPageIndex() * _pageInfo.getReturnNum());
							}

							if (list != null) {
								// save all cached data
								CacheDataManager.saveSpecificListData(_pageInfo, categoryId, list);
								// After the refill, the category's cache count is set to the
								// list's actual size, so the next call can treat this list as
								// complete.
								PlaynowPreferences.getInstance(mContext).setCategoryCacheCount(categoryId, list.size());
							}

						}
					} else {
						if (!isCacheExist) {
							// beyond all cached page info, request new data
							// only!!!!
							subList = getCategoryDetailData(categoryId, _pageInfo, callback);
							if (subList != null) {
								callback.onSuccess(subList, _pageInfo);
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Blocking fetch of one page of a category. The total is read with 0 as the fallback argument
	 * and stored per category. If it comes back 0, the refill loop in getCategoryDetailList stops
	 * after its current page.
	 */
	public static List<AppInfo> getCategoryDetailData(int categoryId, PageInfo pageInfo, RequestCallback<List<AppInfo>> callback){
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("categoryId", "" + categoryId);
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getCategoryDetailList");
		map.put("startIndex", "" + pageInfo.getItemIndex());
		map.put("returnNum", "" + pageInfo.getReturnNum());

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<AppInfo> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get category data: " + jsonString);

			int totalCount = TotalCount.getTotalCount(jsonString, 0);
			if (pageInfo.getTotalCount() != totalCount) {
				pageInfo.setTotalCount(totalCount);
				PlaynowPreferences.getInstance(mContext).setCategoryTotalCount(categoryId, totalCount);
			}

			CategoryDetail categoryDetail = CategoryDetail.getCategoryDetail(jsonString);
			if (categoryDetail != null) {
				list = categoryDetail.getAppInfoList();
			}

			if (list == null) {
				log("get Zone list map failed!");
				callback.onFailed(-1,  "Get banner data failed!");
			}
		}

		return list;
	}
	
	
	public static void getDownloadParamsForPlaynow3nd(final Context context, final String user, final String appId,
			final String pageName, int intentFromId, final int type, final DownloadListener _listener) {
		// Builds the download-address request from device details, the user and the page name. The
		// endpoint and signed parameters are handed to an HttpAsyncTask that carries the listener,
		// and this method itself does not block or start a thread.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("appId", "" + appId);
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getNewDownUrl");
		map.put("userName", user);
		map.put("pageName", pageName);
		map.put("imsi", DeviceConfig.getImsi());
		map.put("imei", DeviceConfig.getImei());
		map.put("androidver", DeviceConfig.getAndroidVersion());
		map.put("edreamver", DeviceConfig.getPlatform());
		map.put("clientver", DeviceConfig.getAndroidVersionName());
		// ContentType is added only for types that Utils.isMusic accepts.
		if (Utils.isMusic(type)) {
			map.put("ContentType", String.valueOf(type));
		}

		// Baidu apps are always reported with intent-from id 3
		if (appId.startsWith("bd")) {
			// The override replaces the caller's value before the IntentFromId key and the
			// ContentId choice below are computed.
			intentFromId = 3;
		}
		map.put("IntentFromId", String.valueOf(intentFromId));

		// Intent-from id 4 sends the stored message id as ContentId, and every other id sends 0.
		// Because the override above runs first, an app id starting with "bd" never takes the
		// message-id path.
		if (intentFromId == 4) {
			map.put("ContentId", String.valueOf(PlaynowPreferences.getInstance(context).getMessageId()));
		} else {
			int contentId = 0;
			map.put("ContentId", String.valueOf(contentId));
		}
		String params = getParams(map);

		Logger.d("BackManager", "getDownloadParamsForPlaynow3nd:" + params);
		// HttpAsyncTask gets the endpoint and the params as a two-element array, in that order.
		HttpAsyncTask task = new HttpAsyncTask(_listener);
		task.execute(new String[] {"http://m.store.example/ServerApi.ashx", params});
	}

	public static void sendDownloadCompleted(String orderId, int intentFromId, final DownloadListener _listener) {
		// Reports a completed download for an order id, with the intent-from id as given. The
		// signed request and the listener go to an HttpAsyncTask.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("orderId", orderId);
		map.put("IntentFromId", String.valueOf(intentFromId));
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.downCompleted");

		String params = getParams(map);

		HttpAsyncTask task = new HttpAsyncTask(_listener);
		task.execute(new String[] {"http://m.store.example/ServerApi.ashx", params});
	}
	

	public static void getAppDetail(final String appId, final RequestCallback<AppDetail> callback) {
		// The cache lookup and onFindCache run on the caller's thread before the worker starts, so
		// cached details arrive synchronously.
		final AppDetail appInfo = DownloadCacheManager.getAppDetailFromCache(appId);
		if (appInfo != null) {
			callback.onFindCache(appInfo, null);
		}

		new Thread(new Runnable() {
			public void run() {
				// The callback is passed for failure reporting only when nothing was cached, so a
				// failed refresh stays silent while cached details are shown.
				AppDetail list = getAppDetailData(appId, appInfo == null ? callback : null);
				if (list != null) {
					// onSuccess fires only when the fresh detail differs from the cached one
					// according to equals. The cache is rewritten either way.
					if (!list.equals(appInfo)) {
						callback.onSuccess(list, null);
					}
					// save cache
					DownloadCacheManager.insertAppDetailCache(list);
				}
			}
		}).start();

	}

	/**
	 * The proxy gets a null callback, and failures are reported here only when a callback is
	 * given, which is how getAppDetail suppresses them.
	 */
	public static AppDetail getAppDetailData(String appId, RequestCallback<AppDetail> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appId", appId);
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getDetail");

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, null);
		AppDetail list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get app detail: " + jsonString);

			list = AppDetail.getAppDetail(jsonString);
			if (list == null) {
				if (callback != null) {
					final String message = "get app detail list failed!";
					log(message);
					callback.onFailed(-1, message);
				}
			}
		} else {
			if (callback != null) {
				final String message = "Request app detail list failed!";
				callback.onFailed(-1, message);
			}
		}

		return list;
	}

	public static void getRelativeAppList(final String tag, final PageInfo pageInfo,
			final RequestCallback<List<AppInfo>> callback) {
		// Uses the caller's PageInfo directly, so getRelativeAppData can update its total count
		// before onSuccess receives it.
		new Thread(new Runnable() {
			public void run() {
				PageInfo _pageInfo = pageInfo;
				List<AppInfo> list = getRelativeAppData(tag, _pageInfo, callback);
				if (list != null) {
					callback.onSuccess(list, _pageInfo);
				}
			}
		}).start();

	}

	public static List<AppInfo> getRelativeAppData(String tag, PageInfo pageInfo, RequestCallback<List<AppInfo>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("tag", tag);
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getRelativeAppList");
		map.put("startIndex", "" + pageInfo.getItemIndex());
		map.put("returnNum", "" + pageInfo.getReturnNum());

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<AppInfo> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get relative app: " + jsonString);

			// A total of 0 is ignored, so the page info keeps its previous count. The total is not
			// stored in the preferences, since these lists are not cached.
			int totalCount = TotalCount.getTotalCount(jsonString, 0);
			if (totalCount != 0 && pageInfo.getTotalCount() != totalCount) {
				pageInfo.setTotalCount(totalCount);
			}

			list = Utils.getAppInfoListFromJson(jsonString, "AppInfoList");
		}

		return list;
	}

	public static void getAppComment(final String appId, final PageInfo pageInfo,
			final RequestCallback<List<AppComment>> callback) {
		// Single uncached fetch of one page of comments, answered on a worker thread.
		new Thread(new Runnable() {
			public void run() {
				PageInfo _pageInfo = pageInfo;
				List<AppComment> list = getAppCommentData(appId, _pageInfo, callback);
				if (list != null) {
					callback.onSuccess(list, _pageInfo);
				}
			}
		}).start();
	}

	public static List<AppComment> getAppCommentData(String appId, PageInfo pageInfo,
			RequestCallback<List<AppComment>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appId", appId);
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getComment");
		map.put("startIndex", "" + pageInfo.getItemIndex());
		map.put("returnNum", "" + pageInfo.getReturnNum());

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<AppComment> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get relative app: " + jsonString);

			// A reply that does not parse is reported as -3. An empty reply reports nothing here.
			list = AppComment.getCommentList(jsonString);
			if (list == null) {
				final String message = "get app comment list failed!";
				log(message);
				callback.onFailed(-3, message);
			} else {
				// The total count becomes the size of this page, not a server total. For example,
				// a page of 7 comments sets it to 7.
				int totalCount = list.size();
				pageInfo.setTotalCount(totalCount);
			}
		}

		return list;
	}

	public static void submitAppComment(final String appId, final String username, final String comment,
			final int grade, final RequestCallback<Boolean> callback) {
		// onSuccess carries no data. A false result has already been reported by
		// submitAppCommentData.
		new Thread(new Runnable() {
			public void run() {
				boolean result = submitAppCommentData(appId, username, comment, grade, callback);
				if (result) {
					callback.onSuccess(null, null);
				}
			}
		}).start();

	}

	public static boolean submitAppCommentData(String appId, String username, String comment, int grade,
			RequestCallback<Boolean> callback) {
		// The comment and user name are among the keys getParams URL-encodes. The proxy gets no
		// callback, so both failures here go to onFailed with -1.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.addComment");
		map.put("appId", appId);
		map.put("grade", "" + grade);
		map.put("userName", username);
		map.put("comment", comment);

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, null);
		boolean result = false;
		if (jsonString != null && !jsonString.equals("")) {
			log("----submit app comment: " + jsonString);

			// ReturnValue.getDownloadParam turns the reply into the success flag this method
			// returns.
			result = ReturnValue.getDownloadParam(jsonString);
			if (!result) {
				final String message = "submit app comment failed!";
				log(message);
				callback.onFailed(-1,  message);
			}
		} else {
			final String message = "Request to submit app comment failed!";
			log(message);
			callback.onFailed(-1,  message);
		}

		return result;
	}
	
	public static void getSearchKeyword(final RequestCallback<List<String>> callback) {
		// Single fetch of the search keyword list, answered on a worker thread.
		new Thread(new Runnable() {
			public void run() {
				List<String> list = getSearchKeywordData(callback);
				if (list != null) {
					callback.onSuccess(list, null);
				}
			}
		}).start();

	}

	public static List<String> getSearchKeywordData(RequestCallback<List<String>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getSearchKeywords");

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<String> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get search keyword data: " + jsonString);

			// -3 marks a reply that arrived but did not parse into keywords.
			list = Keywords.getList(jsonString);
			if (list == null) {
				final String message = "get search keyword list failed!";
				log(message);
				callback.onFailed(-3,  message);
			}
		}

		return list;
	}

	public static void getSearchList(final String keyword, final PageInfo pageInfo,
			final RequestCallback<List<AppInfo>> callback) {
		// Uses the caller's PageInfo directly, so the paging fields set by getSearchListData are
		// visible to the caller.
		new Thread(new Runnable() {
			public void run() {
				PageInfo _pageInfo = pageInfo;
				List<AppInfo> list = getSearchListData(keyword, _pageInfo, callback);

				// An empty result list is dropped, so the callback then gets neither onSuccess
				// nor, from this wrapper, onFailed.
				if (list != null && list.size() != 0) {
					callback.onSuccess(list, _pageInfo);
				}
			}
		}).start();

	}

	public static List<AppInfo> getSearchListData(String keyword, PageInfo pageInfo,
			RequestCallback<List<AppInfo>> callback) {
		// Besides device details and the keyword, the request sends back the cache index that the
		// previous reply stored in pageInfo. Successive pages therefore depend on reusing the same
		// PageInfo.
		List<AppInfo> list = null;
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getNewSearchContent");
		map.put("startIndex", "" + pageInfo.getItemIndex());
		map.put("returnNum", "" + pageInfo.getReturnNum());
		map.put("keyword", keyword);
		map.put("IMSI", DeviceConfig.getImsi());
		map.put("IMEI", DeviceConfig.getImei());
		map.put("AndroidVer", DeviceConfig.getAndroidVersion());
		map.put("EdreamVer", Build.ID);
		map.put("ClientVer", DeviceConfig.getAndroidVersionName());
		map.put("BaiduCacheIndex", "" + pageInfo.getBaiduCacheIndex());

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		if (jsonString != null && !jsonString.equals("")) {
			log("----get search app data: " + jsonString);

			int totalCount = TotalCount.getTotalCount(jsonString, 0);
			// Result code 1 reads extra paging fields, and 100 is reported as -4. Any other code
			// with a total of 0 gives -2. Any other code with a nonzero total still falls through
			// to list parsing.
			int resultCode = getResultCode(jsonString);
			if (resultCode == 1) {
				JSONObject root;
				try {
					root = new JSONObject(jsonString);
				} catch (JSONException e) {
					return list;
				}
				// Only the first page sets the total, the description text (with a fixed fallback)
				// and the start index, which defaults to Integer.MAX_VALUE when absent.
				if (pageInfo.getPageIndex() == 0) {
					pageInfo.setTotalCount(totalCount);
					pageInfo.setBaiduDescription(root.optString("BaiduDesc", "以下内容来自百度搜索"));
					pageInfo.setBaiduStartIndex(root.optInt("BaiduStartIndex", Integer.MAX_VALUE));
				}
				// Every page stores the returned cache index, which the next request sends back. A
				// missing key stores 0.
				pageInfo.setBaiduCacheIndex(root.optInt("BaiduCacheIndex"));
			} else if (resultCode == 100) {
				callback.onFailed(-4, "no more.");
				return list;
			} else if (totalCount == 0) {
				callback.onFailed(-2, "search app total is 0!");
				return list;
			}
			list = Utils.getAppInfoListFromJson(jsonString, "AppInfoList");

			if (list == null) {
				final String message = "get search app list map failed!";
				log(message);
				callback.onFailed(-3,  message);
			}
		}

		return list;
	}

	/**
	 * Returns ResultCode from the reply. It defaults to 100 both when the key is absent and when
	 * the JSON cannot be parsed, so callers treat a broken reply like a 100 code.
	 */
	private static int getResultCode(String jsonString) {
		int code = 100;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			code = jsonObject.optInt("ResultCode", 100);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return code;
	}

	/**
	 * Both overloads forward to addPageInfoForPlaywnow3nd, which sends the log on its own thread
	 * with a null callback.
	 */
	public static void addPageViewInfo(final String pageName, final String contentName, final int intentFromId,
			final RequestCallback<List> callback) {
		addPageInfoForPlaywnow3nd(pageName, contentName, intentFromId, null, null);
	}

	public static void addPageViewInfo(final String pageName, final String contentName, final int intentFromId,
			final String uri, final String intentFromName, final RequestCallback<List> callback) {
		addPageInfoForPlaywnow3nd(pageName, contentName, intentFromId, uri, intentFromName);
	}

	/**
	 * Builds a page-view log as one string of key=value fields with a fixed anonymous user name.
	 * The parameters are built on the calling thread, so this also needs setContext when the
	 * message id is read.
	 */
	private static void addPageInfoForPlaywnow3nd(final String pageName, final String contentName,
			final int intentFromId, String uri, String intentFromName) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("imsi", DeviceConfig.getImsi());
		map.put("imei", DeviceConfig.getImei());
		map.put("androidver", DeviceConfig.getAndroidVersion());
		map.put("edreamver", DeviceConfig.getPlatform());
		map.put("clientver", DeviceConfig.getAndroidVersionName());
		map.put("PageName", pageName);
		map.put("UserName", "匿名用户");
		map.put("ContentName", contentName);
		map.put("IntentFromId", String.valueOf(intentFromId));
		// ContentId is the stored message id only for intent-from id 4, and "0" otherwise.
		if (intentFromId == 4) {
			map.put("ContentId", String.valueOf(PlaynowPreferences.getInstance(mContext).getMessageId()));
		} else {
			String contentId = "0";
			map.put("ContentId", contentId);
		}
		// URI and IntentFromName are added only for intent-from id 5, and only when they are
		// non-null.
		if (intentFromId == 5 && uri != null) {
			map.put("URI", uri);
		}
		if (intentFromId == 5 && intentFromName != null) {
			map.put("IntentFromName", intentFromName);
		}

		// spliceMessage flattens the fields into one string, which becomes the Message parameter.
		// getParams then URL-encodes it as a whole.
		String message = spliceMessage(map);

		addPageInfo(1, message, null);
	}

	/**
	 * Wraps a log message in a log.addInfo request of the given type and sends it on a new thread.
	 * The callers here pass type 1, 23 or 24.
	 */
	private static <T> void addPageInfo(final int type, final String message, final RequestCallback<List<T>> callback) {
		// An empty message is dropped before any signing or thread start.
		if (TextUtils.isEmpty(message)) {
			return;
		}

		TreeMap<String, String> superMap = new TreeMap<String, String>();
		superMap.put("Type", String.valueOf(type));
		superMap.put("machineType", DeviceConfig.getModel());
		superMap.put("appkey", "APP_KEY_PLACEHOLDER");
		superMap.put("method", "log.addInfo");
		superMap.put("Message", message);

		final String params = getParams(superMap);
		log("addPageInfo params = " + params);

		new Thread(new Runnable() {
			public void run() {
				// The reply is not read. The callback, null from every caller in this class, goes
				// only to the proxy.
				HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
			}
		}).start();

	}

	public static void addDownloadSuccessLog(final String pageName, final int intentFromId, final String appId,
			RequestCallback<List> callback) {
		// Runs the blocking install-completed report on a worker thread.
		new Thread(new Runnable() {
			public void run() {
				addPageInfoForDownloadSuccess(pageName, intentFromId, appId);
			}
		}).start();
	}

	/**
	 * Blocking report of a completed install that takes its user name from getUserName. The reply
	 * is discarded.
	 */
	public static void addPageInfoForDownloadSuccess(final String pageName, int intentFromId, final String appId) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("appId", "" + appId);
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.installCompleted");
		// getUserName falls back to the fixed anonymous name when no context is set or the user is
		// not logged in.
		map.put("userName", getUserName());
		map.put("pageName", pageName);
		map.put("imsi", DeviceConfig.getImsi());
		map.put("imei", DeviceConfig.getImei());
		map.put("androidver", DeviceConfig.getAndroidVersion());
		map.put("edreamver", DeviceConfig.getPlatform());
		map.put("clientver", DeviceConfig.getAndroidVersionName());

		// Baidu apps are always reported with intent-from id 3
		if (appId.startsWith("bd")) {
			intentFromId = 3;
		}
		map.put("IntentFromId", String.valueOf(intentFromId));

		// As in getDownloadParamsForPlaynow3nd, the message id is used only for id 4, and the "bd"
		// override has already run.
		if (intentFromId == 4) {
			map.put("ContentId", String.valueOf(PlaynowPreferences.getInstance(mContext).getMessageId()));
		} else {
			int contentId = 0;
			map.put("ContentId", String.valueOf(contentId));
		}
		String params = getParams(map);

		Logger.d("BackManager", "addPageInfoForDownloadSuccess:" + params);
		HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, null);

	}
	
	public static void getNewProductsAppList(final int type, final PageInfo pageInfo,
			final RequestCallback<List<AppInfo>> callback) {
		// Same cache-first paging and page-0 refill as getFreeAppList, here fetching the new-app
		// list for a type. The counts and cached list again belong to the channel id in pageInfo.
		new Thread(new Runnable() {
			public void run() {
				log("-- request paihang page index : " + pageInfo.getPageIndex());
				PageInfo _pageInfo = new PageInfo(pageInfo.getChannelId(), pageInfo.getPageIndex(),
						pageInfo.getItemIndex(), pageInfo.getReturnNum(), pageInfo.getTotalCount(),
						pageInfo.getCacheTotal());

				List<AppInfo> subList = null;
				if (_pageInfo.getItemIndex() >= _pageInfo.getCacheTotal()) {
					// beyond all cache data item, request new data only
					subList = getNewProductsAppData(type, _pageInfo, callback);
					if (subList != null) {
						callback.onSuccess(subList, _pageInfo);
					}
				} else {
					// check cache
					boolean isCacheExist = false;

					int savedTotalCount = PlaynowPreferences.getInstance(mContext).getTotalCount(
							pageInfo.getChannelId());
					if (savedTotalCount != _pageInfo.getTotalCount()) {
						_pageInfo.setTotalCount(savedTotalCount);
					}

					int savedCacheCount = PlaynowPreferences.getInstance(mContext).getCacheCount(
							pageInfo.getChannelId());
					_pageInfo.setCacheTotal(savedCacheCount);

					// The cached list for the channel, if any. Its size decides completeness and
					// supplies the onFindCache slice.
					List<AppInfo> list = CacheDataManager.getAppInfoListCache(_pageInfo.getChannelId());
					if (list != null) {
						if (list.size() == _pageInfo.getCacheTotal() || list.size() == _pageInfo.getTotalCount()) {
							isCacheExist = true;
						}

						if (list.size() < (_pageInfo.getPageIndex() + 1) * _pageInfo.getReturnNum()) {
							int start = _pageInfo.getItemIndex();
							if (start > list.size()) {
								start = list.size();
							}
							subList = list.subList(start, list.size());
						} else {
							subList = list.subList(_pageInfo.getItemIndex(), (_pageInfo.getPageIndex() + 1)
									* _pageInfo.getReturnNum());
						}

						List<AppInfo> temp = null;
						if (subList != null) {
							temp = new ArrayList<AppInfo>(subList);
						}
						callback.onFindCache(temp, new PageInfo(_pageInfo));
					}

					// new products first page
					if (_pageInfo.getPageIndex() == 0) {
						// Page 0 refills when the cache is incomplete or, if it looks complete,
						// when needUpdateCache reports a newer server time.
						if (!isCacheExist || needUpdateCache(_pageInfo, null)) {
							_pageInfo.setPageIndex(0);
							_pageInfo.setItemIndex(0);
							if (list == null) {
								list = new ArrayList<AppInfo>();
							}

							// Same bounds as the other loops: stop at the cache total or the
							// server total, whichever comes first.
							while (_pageInfo.getItemIndex() < _pageInfo.getCacheTotal()
									&& _pageInfo.getItemIndex() < _pageInfo.getTotalCount()) {
								// get data from server
								subList = getNewProductsAppData(type, _pageInfo, null);
								if (subList != null) {
									for (int i = 0; i < subList.size(); i++) {
										String iconUrl = subList.get(i).getSmallIcon();
										mImageLoader.getImage(iconUrl, new ImageLoaderInterface.DownloadCallback() {

											@Override
											public void onSuccess(String filePath) {

											}

											@Override
											public void onFailed(int responseCode, String errorMessage) {
												Logger.e("HttpRequestManager", "get image failed  " + errorMessage);
											}
										});
									}

									// restruct data by pageinfo
									list = CacheDataManager.restructCacheData(_pageInfo, list, subList);

									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										List<AppInfo> temp = new ArrayList<AppInfo>(subList);
										callback.onSuccess(temp, new PageInfo(_pageInfo));
									}

								} else {
									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										callback.onFailed(-1, "Failed to request server data!");
									}
								}

								_pageInfo.setPageIndex(_pageInfo.getPageIndex() + 1);
								// The item index follows the page index, so each pass requests the
								// next block of returnNum items.
								_pageInfo.setItemIndex(_pageInfo.getPageIndex() * _pageInfo.getReturnNum());
							}

							if (list != null) {
								// save all cached data
								CacheDataManager.saveListDataForMultiplePageCache(_pageInfo, list, subList);
							}

						}
					} else {
						if (!isCacheExist) {
							// beyond all cached page info, request new data
							// only!!!!
							subList = getNewProductsAppData(type, _pageInfo, callback);
							if (subList != null) {
								callback.onSuccess(subList, _pageInfo);
							}
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * startIndex comes from the item index, and the total is stored per channel. Null is returned,
	 * with nothing reported, when the reply is empty or does not parse.
	 */
	public static List<AppInfo> getNewProductsAppData(int type, PageInfo pageInfo,
			RequestCallback<List<AppInfo>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("apptype", "" + type);
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "app.getNewAppList");
		map.put("returnNum", "" + pageInfo.getReturnNum());
		map.put("startIndex", "" + pageInfo.getItemIndex());

		String params = getParams(map);

		log("getNewProductsAppData params = " + params);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<AppInfo> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get new products app data: " + jsonString);

			int totalCount = TotalCount.getTotalCount(jsonString, pageInfo.getTotalCount());
			if (totalCount != pageInfo.getTotalCount()) {
				pageInfo.setTotalCount(totalCount);
				PlaynowPreferences.getInstance(mContext).setTotalCount(pageInfo.getChannelId(),totalCount);
			}

			list = Utils.getAppInfoListFromJson(jsonString, "AppInfoList");
		}

		return list;
	}
	
	public static void getSupportedPlatformType(
			final RequestCallback<List<Map<String, String>>> callback) {
		// onSuccess is sent only for a non-empty list. An empty or null result reports nothing
		// from this wrapper.
		new Thread(new Runnable() {
			public void run() {
				List<Map<String, String>> list = getSupportedPlatformTypeData(callback);
				if (list != null && list.size() > 0) {
					callback.onSuccess(list, null);
				}
			}
		}).start();
	}
	
	public static List<Map<String, String>> getSupportedPlatformTypeData(
			RequestCallback<List<Map<String, String>>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "account.getSupportOauthPlatform");

		String params = getParams(map);

		log("getSupportedPlatformType params = " + params);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<Map<String, String>> list = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("getSupportedPlatformType jason result = " + jsonString);
			// The raw reply is stored in the preferences before parsing, so even a reply that
			// fails to parse overwrites the saved copy.
			PlaynowPreferences.getInstance(mContext).setSupportedPlatformInfoJson(jsonString);
			list = OAuthPlatformInfo.getOAuthPlatformInfoListMap(jsonString);
		}
		return list;
	}
	
	public static void getAppUpdateList(
			final List<AppManager.App> appInfos, final RequestCallback<List<AppInfo>> callback) {
		// Sends the installed package names, joined by getPackageInfosString, and delivers the
		// latest-version app list. The callback may be null, and then nothing is reported.
		new Thread(new Runnable() {
			public void run() {
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put("method", "app.getLatestVersions");
				map.put("appkey", "APP_KEY_PLACEHOLDER");
				map.put("machineType", DeviceConfig.getModel());
				map.put("clientver", DeviceConfig.getAndroidVersionName());
				map.put("imsi", DeviceConfig.getImsi());
				map.put("imei", DeviceConfig.getImei());
				map.put("androidver", DeviceConfig.getAndroidVersion());
				map.put("edreamver", DeviceConfig.getPlatform());
				// An empty or null app list sends an empty PackageInfos value.
				map.put("PackageInfos",getPackageInfosString(appInfos));

				String params = getParams(map);

				log("getAppUpdateList params = " + params);
				
				String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
				List<AppInfo> list = null;
				if (jsonString != null && !jsonString.equals("")) {
					log("----getAppUpdateList data: " + jsonString);
					list = Utils.getAppInfoListFromJson(jsonString, "AppInfoList");
					// Returns right after onSuccess, so the failure check below runs only for an
					// empty reply or an unparsed list.
					if (list != null && null != callback) {
						callback.onSuccess(list, null);
						return;
					}
				} 
				
				// Failure here uses code 0, not -1.
				if (null == list && null != callback) {
					callback.onFailed(0, "getAppUpdateList failed");
				}
			}
		}).start();
	}
	
	/**
	 * Joins package names with '|' and removes the trailing separator. Example: packages a and b
	 * give "a|b". A null or empty list gives an empty string.
	 */
	private static String getPackageInfosString(List<AppManager.App> appInfos) {
		String result = "";
		StringBuilder sb = new StringBuilder();
		if(appInfos != null && appInfos.size() > 0){
			for (AppManager.App app : appInfos) {
				sb.append(app.packageName).append("|");
			}
			// Removes the separator appended after the last name. The size check above guarantees
			// there is at least one character to delete.
			sb.deleteCharAt(sb.length()-1);
			result = sb.toString();
		}
		return result;
	}
	
	public static void bindAccountWithSomcID(final AccountInfo info,
			final RequestCallback<List<String>> callback) {
		// Two steps on one worker thread: sendBindRequest, then parseBindResult, which reports
		// every outcome, including an empty reply.
		new Thread(new Runnable() {
			public void run() {
				// send bind request
				String requestString = sendBindRequest(info, callback);

				// parse bind result json
				parseBindResult(requestString, callback);
			}
		}).start();
	}

	private static String sendBindRequest(AccountInfo info,
			RequestCallback<List<String>> callback) {
		String params = getBindRequestParams(info);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx",
				params, callback);

		return jsonString;
	}

	/**
	 * OAuthPlatform carries the account type id. NickName is among the keys getParams URL-encodes,
	 * while UserID is sent raw.
	 */
	private static String getBindRequestParams(AccountInfo info) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "account.bindUserInfo");
		map.put("OAuthPlatform", String.valueOf(info.getAccounTypeID()));
		map.put("UserID", info.getUID());
		map.put("NickName", info.getNickName());
		String params = getParams(map);
		return params;
	}

	/**
	 * An empty reply gives -3, a result code other than 1 gives -1, and a JSON error while reading
	 * the account id gives -5. On success the id arrives as a one-element list.
	 */
	private static void parseBindResult(String jsonString,
			RequestCallback<List<String>> callback) {
		if (TextUtils.isEmpty(jsonString)) {
			callback.onFailed(-3, "bindAccountWithSomcID: Get Null JSON String!");
			return;
		}

		log("bindAccountWithSomcID jason result = " + jsonString);

		try {
			// getResultCode never throws, so the JSONException below can only come from the second
			// parse or from a missing id key.
			int resultCode = getResultCode(jsonString);

			if (resultCode == 1) {
				JSONObject jsonObj = new JSONObject(jsonString);
				String somcID = jsonObj.getString("SonySelectID");

				List<String> result = new ArrayList<String>();
				result.add(somcID);
				callback.onSuccess(result, null);
			} else {
				callback.onFailed(-1,"bindAccountWithSomcID: Server ResultCode Is Not 1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onFailed(-5,"bindAccountWithSomcID: Parese JSON failed: " + e.getMessage());
		}
	}

	public static void log(String message) {
		Logger.d(TAG, message);
	}

	public static void getUserInfo(final String sonyID, final String platformID,
			final RequestCallback<List<AccountInfo>> callback) {
		// Any null or empty result, including a failed request, ends in onFailed -1 with a fixed
		// user-facing message.
		new Thread(new Runnable() {
			public void run() {
				List<AccountInfo> list = getUserInfoData(sonyID, platformID, callback);
				if(list != null && list.size() > 0){
					callback.onSuccess(list, null);
				} else {
					callback.onFailed(-1, "获取用户信息失败，请重试"); 
				}
			}
		}).start();
	}

	public static List<AccountInfo> getUserInfoData(String sonyID, String platformID,
			RequestCallback<List<AccountInfo>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "account.getUserInfo");
		map.put("SonySelectID", sonyID);
		map.put("OAuthPlatformID", platformID);

		String params = getParams(map);

		log("getUserInfoData params = " + params);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<AccountInfo> accountInfo = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("getUserInfoData jason result = " + jsonString);
			accountInfo = AccountInfo.getAccountInfoList(jsonString, platformID);
		}
		return accountInfo;
	}
	
	/**
	 * Blocking check of an account. It is valid only when ResultCode is 1 and State is exactly the
	 * string "True". In that case the account type name, nick name and profile image from the
	 * reply overwrite those in the stored account info.
	 */
	public static <T> boolean authenticateAndUpdateAccountState(String sonyID, String platformID,
			RequestCallback<List<T>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "account.authenticate");
		map.put("SonySelectID", sonyID);
		map.put("OAuthPlatformID", platformID);

		String params = getParams(map);

		log("authenticateAndUpdateAccountState params = " + params);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		boolean isAccountValid = false;
		if (jsonString != null && !jsonString.equals("")) {
			log("authenticateAndUpdateAccountState jason result = " + jsonString);
			try {
				JSONObject authenticate = new JSONObject(jsonString);
				int resultCode = authenticate.getInt("ResultCode");
				if (resultCode == 1) {
					String state = authenticate.getString("State");
					// The string comparison is case-sensitive, so "true" in lower case counts as
					// invalid.
					if ("True".equals(state)) {
						isAccountValid = true;
						
						AccountInfo accountInfo = AccountInfo.getAccountInfo(jsonString);
						AccountInfo originalInfo = PlaynowPreferences.getInstance(mContext).getAccountInfo();
						originalInfo.setAccountTypeName(accountInfo.getAccountTypeName());
						originalInfo.setNickName(accountInfo.getNickName());
						originalInfo.setProfileImageUrl(accountInfo.getProfileImageUrl());
						PlaynowPreferences.getInstance(mContext).setAccountInfo(originalInfo);
					}
				}
			} catch (JSONException e) {
				Logger.e("HttpRequestManager", "authenticateAndUpdateAccountState JSONException "+e.getMessage());
			}
			
		}
		
		// The login flag is written after every check, so an empty, failed or unparsed reply
		// clears it.
		PlaynowPreferences.getInstance(mContext).setLoginFlag(isAccountValid);
		return isAccountValid;
	}
	
	public static void getMyAppsList(final String somcId,
			final RequestCallback<List<AppInfo>> callback) {
		// Fetches the account's app list, read from the MyAppsList key of the reply, on a worker
		// thread.
		new Thread(new Runnable() {
			public void run() {
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put("method", "account.getMyAppsList");
				map.put("appkey", "APP_KEY_PLACEHOLDER");
				map.put("machineType", DeviceConfig.getModel());
				map.put("clientver", DeviceConfig.getAndroidVersionName());
				map.put("imsi", DeviceConfig.getImsi());
				map.put("imei", DeviceConfig.getImei());
				map.put("androidver", DeviceConfig.getAndroidVersion());
				map.put("edreamver", DeviceConfig.getPlatform());
				map.put("SonySelectID",somcId);

				String params = getParams(map);

				log("getMyAppsList params = " + params);
				
				String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);

				if (jsonString != null && !jsonString.equals("")) {
					log("----getMyAppsList data: " + jsonString);
					List<AppInfo> list = Utils.getAppInfoListFromJson(jsonString, "MyAppsList");
					if (null != callback) {
						if (list != null) {
							callback.onSuccess(list, null);
						} else {
							// When no list is parsed, the server's ResultCode is passed to
							// onFailed. A reply without that key reports nothing.
							try {
								JSONObject root = new JSONObject(jsonString);
								int resultCode = root.getInt("ResultCode");
								callback.onFailed(resultCode,"getMyAppsList failed");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// An empty reply is reported with code 0.
					callback.onFailed(0, "getMyAppsList failed");
				}
			}
		}).start();
		
	}
	
	/**
	 * Parameters are built on the calling thread and only the request runs on a worker. isSuccess
	 * decides the outcome, and failure uses code 0.
	 */
	public static void sendRemoveMyAppRequest(String somcId, String packages, final RequestCallback<List<AppInfo>> callback) {
		Logger.d(TAG, "sendRemoveMyAppRequest packages="+packages);
		
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "account.removeFromMyAppsList");
		map.put("SonySelectID", somcId);
		map.put("PackageInfos", packages);

		final String params = getParams(map);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
				if (null != callback) {
					if (isSuccess(jsonString)) {
						callback.onSuccess(null, null);
					} else {
						callback.onFailed(0, "sendRemoveMyAppRequest failed");
					}
				}
			}
		}).start();
	}

	/**
	 * Joins the package names with Utils.getPackageNamesString and forwards to the String
	 * overload.
	 */
	public static void sendRemoveMyAppRequest(String somcId, List<String> appInfos, final RequestCallback<List<AppInfo>> callback) {
		sendRemoveMyAppRequest(somcId, Utils.getPackageNamesString(appInfos), callback);
	}

	/**
	 * Mirror of sendRemoveMyAppRequest for adding packages to the account's list, with the same
	 * success rule and failure code 0.
	 */
	public static void sendAddMyAppRequest(String somcId, String packages, final RequestCallback<List<AppInfo>> callback) {
		Logger.d(TAG, "sendAddMyAppRequest packages="+packages);
		
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "account.addIntoMyAppsList");
		map.put("SonySelectID", somcId);
		map.put("PackageInfos", packages);

		final String params = getParams(map);
		
		log("sendAddMyAppRequest params: "+params);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
				if (null != callback) {
					if (isSuccess(jsonString)) {
						callback.onSuccess(null, null);
					} else {
						callback.onFailed(0, "sendAddMyAppRequest failed");
					}
				}
			}
		}).start();
	}
	
	/**
	 * Takes AppInfo objects and joins their package names with
	 * Utils.getPackageNamesStringFromList.
	 */
	public static void sendAddMyAppRequest(String somcId, List<AppInfo> appInfos, final RequestCallback<List<AppInfo>> callback) {
		sendAddMyAppRequest(somcId, Utils.getPackageNamesStringFromList(appInfos), callback);
	}

	/**
	 * True only when the reply parses, ResultCode is 1 and RetValue is true. An empty reply,
	 * another code or a JSON error all give false.
	 */
	private static boolean isSuccess(String jsonString) {
		boolean result = false;
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject root = new JSONObject(jsonString);
				int resultCode = root.getInt("ResultCode");
				if (resultCode == 1) {
					result = root.getBoolean("RetValue");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static void getWidgetContentList(final int contentType,
			final int appType,
			final int startIndex,
			final int returnNum,
			final RequestCallback<List<Map<String,String>>> callback) {
		new Thread(new Runnable() {
			public void run() {
				// Maps the content and app types to a widget channel: content type 2 gives 12,
				// type 1 with app type 1 gives 10, and type 1 with app type 2 gives 11. Any other
				// pair fails with code 0 before any request.
				int channelId = -1;
				if(contentType == 2){
					channelId = 12;
				} else if (contentType == 1 && appType == 1) { 
					channelId = 10; 
				} else if (contentType == 1 && appType == 2){
					channelId = 11;
				} 
				if(channelId == -1){
					callback.onFailed(0, "channelId is wrong");
				} else {
					boolean needUpdate = false;
					String serverUpdateTime = null;
					// Freshness compares the server's channel update time with the time saved on
					// the SD card.
					String localSDUpdateTime = CacheDataManager.getSdUpdateTime(channelId);
					UpdateInfo updateInfo = getChannelUpdateInfoById(channelId, null);
					if (updateInfo != null) {
						serverUpdateTime = updateInfo.getUpdateTime();
					}
					
					// A missing widget cache, a missing saved time or a newer server time forces a
					// download.
					if(!DownloadCacheManager.isWidgetCacheExist(channelId) || 
							TextUtils.isEmpty(localSDUpdateTime) ||
							Utils.isTimeAfter(serverUpdateTime,localSDUpdateTime)){
						needUpdate = true;
					} 
					if(needUpdate){
						TreeMap<String, String> map = new TreeMap<String, String>();
						map.put("method", "widget.getContentList");
						map.put("appkey", "APP_KEY_PLACEHOLDER");
						map.put("machineType", DeviceConfig.getModel());
						map.put("clientver", DeviceConfig.getAndroidVersionName());
						map.put("imsi", DeviceConfig.getImsi());
						map.put("imei", DeviceConfig.getImei());
						map.put("androidver", DeviceConfig.getAndroidVersion());
						map.put("edreamver", DeviceConfig.getPlatform());
						map.put("startIndex",String.valueOf(startIndex));
						map.put("returnNum",String.valueOf(returnNum));
						map.put("ContentType",String.valueOf(contentType));
						// AppType is sent only for content type 1, the only type whose channel
						// depends on it.
						if(contentType == 1){
							map.put("AppType",String.valueOf(appType));
						}
		
						String params = getParams(map);
		
						log("getWidgetContentList params = " + params);
						
						String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		
						List<Map<String, String>> list = null;
						if (jsonString != null && !jsonString.equals("")) {
							log("----getWidgetContentList data: " + jsonString);
							list = WidgetContent.getWidgetContentListMap(jsonString);
							
							if (list != null && null != callback) {
								callback.onSuccess(list, null);
								// The server time is saved only after a successful delivery, so a
								// failed download leaves the old time and is tried again on the
								// next call.
								if(!TextUtils.isEmpty(serverUpdateTime)){
									CacheDataManager.saveSdUpdateTime(channelId,serverUpdateTime);
								}
								return;
							} 
						} 
						
						if (null == list && null != callback) {
							callback.onFailed(0, "getWidgetContentList failed");
						}
					} else {
						// onFindCache with null data and null page info signals that nothing was
						// downloaded because the widget cache is current.
						if(null != callback){
							callback.onFindCache(null, null);
						}
					}
					
				}
				
			}
		}).start();
		
	}
	
	public static void getMusicOrder(final String musicId,final String albumId,final String SonySelectId,
			final RequestCallback<List<String>> callback) {
		// Requests an order id for a track. The account id is sent only when non-empty. Success
		// needs ResultCode 1 and a non-empty OrderId.
		new Thread(new Runnable() {
			public void run() {
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put("appkey", "APP_KEY_PLACEHOLDER");
				map.put("machineType", DeviceConfig.getModel());
				map.put("method", "music.getOrderId");
				map.put("AlbumId", albumId);
				map.put("MusicId", musicId);
				map.put("IMEI", DeviceConfig.getImei());
				if(!TextUtils.isEmpty(SonySelectId)){
					map.put("SonySelectID", SonySelectId);
				}
				String params = getParams(map);
				String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
				log("getMusicOrder: "+jsonString);
				// An empty reply or a JSON error reports nothing to the callback.
				if (!TextUtils.isEmpty(jsonString)) {
					try {
						JSONObject root = new JSONObject(jsonString);
						int resultCode = root.getInt("ResultCode");
						if (resultCode == 1) {
							String orderId = root.getString("OrderId");
							if(!TextUtils.isEmpty(orderId)){
								List<String> result = new ArrayList<String>();
								result.add(orderId);
								callback.onSuccess(result, null);
							} else {
								callback.onFailed(-1, "order is null");
							}
						} else {
							callback.onFailed(-1, "server return error");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	public static void getPayMusicOrder(final String musicId, final String albumId, final String SonySelectId,
			final RequestCallback<MusicOrder> callback) {
		// Builds the same parameters as getMusicOrder but for the pay-order method, and sends them
		// with requestOrderInfoJsonFromServer instead of requestJson.
		new Thread(new Runnable() {
			public void run() {
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put("appkey", "APP_KEY_PLACEHOLDER");
				map.put("machineType", DeviceConfig.getModel());
				map.put("method", "music.getPayOrder");
				map.put("AlbumId", albumId);
				map.put("MusicId", musicId);
				map.put("IMEI", DeviceConfig.getImei());
				if(!TextUtils.isEmpty(SonySelectId)){
					map.put("SonySelectID", SonySelectId);
				}
				// MusicOrder.generateMusicOrder receives the reply as is, null included. Only a
				// null order is reported, as -1.
				String jsonString = HttpRequestProxy.requestOrderInfoJsonFromServer("http://m.store.example/ServerApi.ashx", getParams(map));
				log("getPayMusicOrder: "+jsonString);
				MusicOrder order = MusicOrder.generateMusicOrder(jsonString);
				if (order != null) {
					callback.onSuccess(order, null);
				} else {
					callback.onFailed(-1, "get pay music order failed");
				}
			}
		}).start();
	}
	
	public static void getSonyMusicNewsVersion(final RequestCallback<MusicNewsInfo> callback) {
		// Requests a separate version file outside the signed API. ResultCode 1 yields a
		// MusicNewsInfo with version and link. Another code or a JSON error gives -1, and an empty
		// reply reports nothing.
		new Thread(new Runnable() {
			public void run() {
				String jsonString = HttpRequestProxy.requestSonyMusicNewsVersion("http://m.musicstore.example/news/version.json", callback);
				if (!TextUtils.isEmpty(jsonString)) {
					try {
						JSONObject root = new JSONObject(jsonString);
						if (root.getInt("ResultCode") == 1) {
							MusicNewsInfo info = new MusicNewsInfo();
							info.setSonyMusicNewsVersion(root.getString("NewsVersion"));
							info.setNewsUrl(root.getString("NewsUrl"));
							callback.onSuccess(info, null);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callback.onFailed(-1, "server return error");
				}
			}
		}).start();
	}
	
	// SonySelectId can be null
	public static void backupMusicOrder(final String orderId,final String SonySelectId,final String time,
			final RequestCallback<List<Boolean>> callback) {
		// Records an order with its acquisition time. Success needs ResultCode 1 and RetValue
		// true, and anything else parsed gives -1. JSON errors and empty replies report nothing.
		new Thread(new Runnable() {
			public void run() {
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put("appkey", "APP_KEY_PLACEHOLDER");
				map.put("machineType", DeviceConfig.getModel());
				map.put("method", "music.addMusicOrder");
				map.put("OrderId", orderId);
				map.put("AcquisitionTime", time);
				if(!TextUtils.isEmpty(SonySelectId)){
					map.put("SonySelectID", SonySelectId);
				}
				String params = getParams(map);
				String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
				if (!TextUtils.isEmpty(jsonString)) {
					try {
						JSONObject root = new JSONObject(jsonString);
						int resultCode = root.getInt("ResultCode");
						if (resultCode == 1) {
							boolean result = root.getBoolean("RetValue");
							if(result){
								callback.onSuccess(null, null);
							} else {
								callback.onFailed(-1, "server return result: false");
							}
						} else {
							callback.onFailed(-1, "server return error");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	public static void getPayedOrderList(final String SonySelectId,final RequestCallback<List<MusicOrder>> callback) {
		// The account id is optional for the request and is also passed to the list parser with
		// the reply. An empty reply reports nothing.
		new Thread(new Runnable() {
			public void run() {
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put("appkey", "APP_KEY_PLACEHOLDER");
				map.put("machineType", DeviceConfig.getModel());
				map.put("method", "music.getMyMusicOrderList");
				if(!TextUtils.isEmpty(SonySelectId)){
					map.put("SonySelectID", SonySelectId);
				}
				map.put("IMEI", DeviceConfig.getImei());
				String params = getParams(map);
				String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
				log("----getPayedOrderList data: " + jsonString);
				if (!TextUtils.isEmpty(jsonString)) {
					List<MusicOrder> list = MusicOrder.generateMusicOrderList(jsonString,SonySelectId);
					if (list != null) {
						callback.onSuccess(list, null);
					} else {
						callback.onFailed(-1, "server return error");
					}
				}
			}
		}).start();
	}
	
	public static void getAlbumCategoryList(final RequestCallback<List<AlbumCategory>> callback) {
		new Thread(new Runnable() {
			// The result code is checked before parsing. A code of 100 is passed on as the failure
			// code, a JSON error gives -1, and any other code goes on to AlbumCategory parsing.
			public void run() {
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put("appkey", "APP_KEY_PLACEHOLDER");
				map.put("machineType", DeviceConfig.getModel());
				map.put("method", "music.getAlbumCategoryList");
				String params = getParams(map);
				log("----get album category list param: " + params);
				String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
				log("----get album category list data: " + jsonString);
				if (!TextUtils.isEmpty(jsonString)) {
					try{
						JSONObject jsonObject = new JSONObject(jsonString);
						int code = jsonObject.getInt("ResultCode");
						if (code == 100) {
							callback.onFailed(code, "No ablum category data!");
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onFailed(-1, "Get ablum category data failed!");
						return;
					}
					
					List<AlbumCategory> list = AlbumCategory.getAlbumCategoryList(jsonString);
					if (list == null) {
						callback.onFailed(-1, "Get ablum category data failed!");
					} else {
						callback.onSuccess(list, null);
					}
				}
			}
		}).start();
	}

	public static void getSubCategoryAlbum(final int albumCategoryId, final PageInfo pageInfo, final boolean clearCache,
			final RequestCallback<List<SubCategoryAlbum>> callback) {
		// Album paging per category, with the same cache slicing as the app loaders. Page 0 always
		// refetches every page within the totals, whatever isCacheExist says. clearCache skips
		// reading the cached list. Each delivery wraps the albums in a one-element
		// SubCategoryAlbum list.
		new Thread(new Runnable() {
			public void run() {
				HttpRequestManager.log("-- request music album page index : " + pageInfo.getPageIndex());
				PageInfo _pageInfo = new PageInfo(pageInfo.getChannelId(), pageInfo.getPageIndex(),
						pageInfo.getItemIndex(), pageInfo.getReturnNum(), pageInfo.getTotalCount(),
						pageInfo.getCacheTotal());

				List<Album> list = null;
				List<Album> subList = null;
				List<SubCategoryAlbum> subCategoryAlbumList;
				SubCategoryAlbum subCategoryAlbum;
				if (_pageInfo.getItemIndex() >= _pageInfo.getCacheTotal()) {
					// beyond all cache data item, request new data only
					subCategoryAlbum = getAlbumCategoryDetailData(albumCategoryId, _pageInfo, callback);
					if (subCategoryAlbum != null) {
						subCategoryAlbumList = new ArrayList<SubCategoryAlbum>();
						subCategoryAlbumList.add(subCategoryAlbum);
						callback.onSuccess(subCategoryAlbumList, _pageInfo);
					}
				} else {
					// check cache
					boolean isCacheExist = false;

					int savedTotalCount = PlaynowPreferences.getInstance(mContext).getAlbumCategoryTotalCount(albumCategoryId);
					if (savedTotalCount != _pageInfo.getTotalCount()) {
						_pageInfo.setTotalCount(savedTotalCount);
					}

					int savedCacheCount = PlaynowPreferences.getInstance(mContext).getAlbumCategoryCacheCount(albumCategoryId);
					_pageInfo.setCacheTotal(savedCacheCount);

					// An empty cached list is treated like no cache, so onFindCache only ever sees
					// non-empty data.
					list = clearCache ? null : CacheDataManager.getSpecificAlbumListCache(_pageInfo.getChannelId(), albumCategoryId);
					if (list != null && list.size() > 0) {
						if (list.size() == _pageInfo.getCacheTotal() || list.size() == _pageInfo.getTotalCount()) {
							isCacheExist = true;
						}

						if (list.size() < (_pageInfo.getPageIndex() + 1) * _pageInfo.getReturnNum()) {
							int start = _pageInfo.getItemIndex();
							if (start > list.size()) {
								start = list.size();
							}
							subList = list.subList(start, list.size());
						} else {
							subList = list.subList(_pageInfo.getItemIndex(), (_pageInfo.getPageIndex() + 1)
									* _pageInfo.getReturnNum());
						}

						List<Album> temp = null;
						if (subList != null) {
							temp = new ArrayList<Album>(subList);
						}
						// The cache path wraps the page slice together with the saved total count.
						subCategoryAlbumList = new ArrayList<SubCategoryAlbum>();
						subCategoryAlbumList.add(new SubCategoryAlbum(savedTotalCount, temp));
						callback.onFindCache(subCategoryAlbumList, new PageInfo(_pageInfo));
					}

					// first page
					if (_pageInfo.getPageIndex() == 0) {
						// A cached-but-complete category still refetches here. Announcing is still
						// limited to the case where no complete cache was shown.
						_pageInfo.setPageIndex(0);
						_pageInfo.setItemIndex(0);
						if (list == null) {
							list = new ArrayList<Album>();
						}

						while (_pageInfo.getItemIndex() < _pageInfo.getCacheTotal()
								&& _pageInfo.getItemIndex() < _pageInfo.getTotalCount()) {
							// get data from server
							subCategoryAlbum = getAlbumCategoryDetailData(albumCategoryId, _pageInfo, callback);
							// The loop passes the caller's callback, so getAlbumCategoryDetailData
							// may also report failures for pages other than the one requested.
							if (subCategoryAlbum != null) {

								subList = subCategoryAlbum.getAlbumList();

								if (subList != null) {

									for (int i = 0; i < subList.size(); i++) {
										String iconUrl = subList.get(i).getSmallIcon();
										mImageLoader.getImage(iconUrl, new ImageLoaderInterface.DownloadCallback() {

											@Override
											public void onSuccess(String filePath) {

											}

											@Override
											public void onFailed(int responseCode, String errorMessage) {
												Logger.e("HttpRequest", "get image failed  " + errorMessage);
											}
										});
									}

									// restruct data by pageinfo
									list = CacheDataManager.restructCacheData(_pageInfo, list, subList);

									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										subCategoryAlbumList = new ArrayList<SubCategoryAlbum>();
										subCategoryAlbumList.add(subCategoryAlbum);
										callback.onSuccess(subCategoryAlbumList, new PageInfo(_pageInfo));
									}

								} else {
									if (pageInfo.getPageIndex() == _pageInfo.getPageIndex() && !isCacheExist) {
										callback.onFailed(-1, "Failed to request server data!");
									}
								}

							}
							// The page advances even when the whole fetch returned null, so one
							// failed page does not end the loop early.
							_pageInfo.setPageIndex(_pageInfo.getPageIndex() + 1);
							_pageInfo.setItemIndex(_pageInfo.getPageIndex() * _pageInfo.getReturnNum());
						}

						// Only a non-empty rebuilt list is saved, and its size becomes the
						// category's cache count.
						if (list != null && list.size() > 0) {
							// save all cached data
							CacheDataManager.saveSpecificAlbumListData(_pageInfo, albumCategoryId, list);
							PlaynowPreferences.getInstance(mContext).setAlbumCategoryCacheCount(albumCategoryId, list.size());
						}
					} else {
						if (!isCacheExist) {
							// beyond all cached page info, request new data
							// only!!!!
							subCategoryAlbum = getAlbumCategoryDetailData(albumCategoryId, _pageInfo, callback);
							if (subCategoryAlbum != null) {
								subCategoryAlbumList = new ArrayList<SubCategoryAlbum>();
								subCategoryAlbumList.add(subCategoryAlbum);
								callback.onSuccess(subCategoryAlbumList, _pageInfo);
							}
						}
					}

				}
			}
		}).start();
	}

	/**
	 * Blocking fetch of one page of albums. It updates the category's stored total only on result
	 * code 1.
	 */
	private static SubCategoryAlbum getAlbumCategoryDetailData(int albumCategoryId, PageInfo pageInfo, RequestCallback<List<SubCategoryAlbum>> callback) {
		SubCategoryAlbum subCategoryDetail = null;
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		// Category id 0 sends no AlbumCategoryId key.
		if (albumCategoryId != 0) {
			map.put("AlbumCategoryId", "" + albumCategoryId);
		}
		
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "music.getAlbumList");
		map.put("startIndex", "" + pageInfo.getItemIndex());
		map.put("returnNum", "" + pageInfo.getReturnNum());

		String params = getParams(map);
		Logger.d(TAG, "getAlbumCategoryDetailData, request param is " + params);
		
		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		boolean hasResultInfo = true;
		log("----getAlbumCategoryDetailData data: " + jsonString);
		if (!TextUtils.isEmpty(jsonString)) {
			try{
				JSONObject jsonObject = new JSONObject(jsonString);
				int code = jsonObject.getInt("ResultCode");
				if (code == 1) {
					int totalCount = TotalCount.getTotalCount(jsonString, 0);

					if (pageInfo.getTotalCount() != totalCount) {
						pageInfo.setTotalCount(totalCount);
						PlaynowPreferences.getInstance(mContext).setAlbumCategoryTotalCount(albumCategoryId, totalCount);
					}
					subCategoryDetail = SubCategoryAlbum.generateSubCategoryAlbum(jsonString);
					Logger.d(TAG, "subCategoryDetail "+subCategoryDetail);
				} else {
					hasResultInfo = false;
					// Code 100 for category 0 is passed on as 100 and returns at once.
					if (code == 100 && albumCategoryId == 0) {
						callback.onFailed(code, "no album info for selected album!!");
						return subCategoryDetail;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// onFailed -1 is reached only when the reply parsed with a code other than 1 and was not
		// the case above. A JSON error, or a code-1 reply that yields no album, returns null
		// without a report.
		if (subCategoryDetail == null && !hasResultInfo) {
			callback.onFailed(-1, "Get AlbumCategoryDetailData failed!");
		}
		return subCategoryDetail;
	}
	
	public static void getAlbumDetail(final String albumId,final int startIndex, 
			final int returnNum,
			final RequestCallback<List<AlbumDetail>> callback) {
		// getAlbumDetailData reports through the callback itself, so the wrapper ignores its
		// return value.
		new Thread(new Runnable() {
			public void run() {
				getAlbumDetailData(albumId, startIndex, returnNum, callback);
			}
		}).start();
	}
	
	/**
	 * Delivers the detail wrapped in a one-element list. Code 100 is passed through as 100, and
	 * other codes give -1. Any exception while parsing is printed and otherwise ignored.
	 */
	public static AlbumDetail getAlbumDetailData(String albumId,int startIndex, 
			int returnNum, RequestCallback<List<AlbumDetail>> callback){
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "music.getMusicContentList");
		map.put("AlbumId", String.valueOf(albumId));
		map.put("startIndex", String.valueOf(startIndex));
		map.put("returnNum", String.valueOf(returnNum));

		String params = getParams(map);
		
		log("----get album detail param:" + params);
		
		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		AlbumDetail albumDetail = null;
		if(!TextUtils.isEmpty(jsonString)){
			log("----get album detail data: " + jsonString);
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				int code = jsonObject.getInt("ResultCode");
				if(code == 1){
					albumDetail = AlbumDetail.generateAlbumDetail(jsonString);
                    if (callback != null) {
                        if (albumDetail != null) {
                            List<AlbumDetail> albumDetailList = new ArrayList<AlbumDetail>();
                            albumDetailList.add(albumDetail);
                            callback.onSuccess(albumDetailList, null);
                        } else {
                            callback.onFailed(-1, "Get album detail data failed!");
                        }
                    }
				} else if(code == 100){
					// Unlike the code-1 branch, this branch and the next call the callback without
					// a null check.
					callback.onFailed(100, "no album data");
				} else {
					callback.onFailed(-1, "Get album detail data failed!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return albumDetail;
	}
	
	public static void backupSuccessPaidOrder(final String orderId,
			final String acquisitionTime,final String SonySelectId,
			final RequestCallback<List<Boolean>> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Tries addSuccessPaidOrderToServer up to three times and stops at the first
				// success. Example: fail, fail, succeed gives onSuccess after three calls; three
				// failures give onFailed -1.
				int tryTime = 0;
				boolean result = false;
				while(!result && tryTime < 3){
					result = addSuccessPaidOrderToServer(orderId, acquisitionTime, SonySelectId, callback);
					tryTime++;
				}
				if(result){
					callback.onSuccess(null, null);
				} else {
					callback.onFailed(-1,"add success paid order to Server failed!"); 
				}
			}
		}).start();
	}
	
	public static void getMyMusicList(final int startIndex,final int returnNum,
			final RequestCallback<List<MyMusic>> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TreeMap<String, String> map = new TreeMap<String, String>();
				map.put("appkey", "APP_KEY_PLACEHOLDER");
				map.put("machineType", DeviceConfig.getModel());
				map.put("method", "music.getMyMusicList");
				// The account id is added only while the login flag is set. The device IMEI is
				// always sent.
				if(PlaynowPreferences.getInstance(mContext).getLoginFlag()){
					map.put("SonySelectID", PlaynowPreferences.getInstance(mContext).getUserSomcID());
				}
				map.put("IMEI", DeviceConfig.getImei());
				map.put("startIndex", "" + startIndex);
				map.put("returnNum", "" + returnNum);
				String params = getParams(map);
				String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
				if (!TextUtils.isEmpty(jsonString)) {
					try {
						JSONObject root = new JSONObject(jsonString);
						int resultCode = root.getInt("ResultCode");
						if(resultCode == 1){
							// A non-negative TotalCount means success even when the parsed list is
							// empty. A missing TotalCount throws, which reports nothing.
							int totalCount = root.getInt("TotalCount");
							if(totalCount >= 0){
								List<MyMusic> list = MyMusic.getMyMusicList(jsonString);
								callback.onSuccess(list, null);
							} else {
								callback.onFailed(-1, "server return result: false");
							}
						} else if(resultCode == 100){
							callback.onFailed(-4, "no data info");
						} else {
							callback.onFailed(-1, "server return error");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					callback.onFailed(-1, "server return error");
				}
			}
		}).start();
	}
	
	public static void bindMyMusicOrder(final RequestCallback<Boolean> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only success is reported here, because bindMyMusicOrderToLoginAccount reports
				// every failure itself.
				boolean returnVal = bindMyMusicOrderToLoginAccount(callback);
				if(returnVal){
					callback.onSuccess(null, null);
				}
			}
		}).start();
	}
	
	/**
	 * Binds this device's orders to the stored account id. A code other than 1, a JSON error (with
	 * its message) or an empty reply each give onFailed -1.
	 */
	private static boolean bindMyMusicOrderToLoginAccount(RequestCallback<Boolean> callback){
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "music.bindMyMusicOrder");
		map.put("SonySelectId", PlaynowPreferences.getInstance(mContext).getUserSomcID());
		map.put("IMEI", ""+DeviceConfig.getImei());
		
		final String params = getParams(map);
		
		
		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, null);
		boolean result = false;
		if (jsonString != null && !jsonString.equals("")) {
			log("----bind my music order to login account: " + jsonString);
			
			try {
				JSONObject obj = new JSONObject(jsonString);
				int resultCode = obj.getInt("ResultCode");
				if(resultCode == 1){
					result = true;
				}
				if (!result) {
					final String message = "bind my music order to login account failed!";
					log(message);
					callback.onFailed(-1, message);
				}
			} catch (JSONException e) {
				final String message = e.getMessage();
				log(message);
				callback.onFailed(-1,  message);
			}
		} else {
			final String message = "bind my music order to login account failed!";
			log(message);
			callback.onFailed(-1,  message);
		}

		return result;
	}
	
	/**
	 * Add success paid order to Server
	 */
	public static boolean addSuccessPaidOrderToServer(String orderId, String acquisitionTime,
			String SonySelectId, RequestCallback<List<Boolean>> callback) {
		// Blocking and silent: failures are only logged and signalled by the false result, which
		// backupSuccessPaidOrder uses to decide on another attempt.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "music.addMusicOrder");
		map.put("OrderId", orderId);
		map.put("AcquisitionTime", acquisitionTime);
		
		if(!TextUtils.isEmpty(SonySelectId)){
			map.put("SonySelectId", SonySelectId);
		}

		String params = getParams(map);

		// The proxy gets a null callback, so the callback parameter never receives anything from
		// this method.
		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, null);
		boolean result = false;
		if (jsonString != null && !jsonString.equals("")) {
			log("----add success paid order to Server: " + jsonString);

			result = ReturnValue.getDownloadParam(jsonString);
			if (!result) {
				final String message = "add success paid order to Server failed!";
				log(message);
			}
		} else {
			final String message = "Request to add success paid order to Server failed!";
			log(message);
		}

		return result;
	}
	
	// get channel list
	public static List<Channel> getChannelList(final RequestCallback<List<Channel>> callback) {
		// Blocking fetch of the widget channel list. The result comes straight from
		// Channel.getChannelList, and nothing is reported here.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "widget.getChannelList");
		map.put("Version", "1");

		String params = getParams(map);

		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		List<Channel> channelList = null;
		if (jsonString != null && !jsonString.equals("")) {
			log("----get channel list: " + jsonString);

			channelList = Channel.getChannelList(jsonString);
			
		}

		return channelList;
	}
	
	/**
	 * The callback may be null, as needUpdateCache and getWidgetContentList pass it. Only an empty
	 * reply is reported, and only when a callback exists.
	 */
	public static UpdateInfo getChannelUpdateInfoById(int channelId, final RequestCallback<List<UpdateInfo>> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "widget.getChannelUpdateInfoById");
		map.put("channelId", ""+channelId);

		String params = getParams(map);

		Logger.d(TAG, "--getChannelUpdateInfoById--params--"+params);
		
		String jsonString = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, callback);
		UpdateInfo updateInfo;
		if (jsonString != null && !jsonString.equals("")) {
			updateInfo = UpdateInfo.getUpdateInfo(channelId, jsonString);
		} else {
			if (callback != null) {
				callback.onFailed(-1,  "Get server Recommendation data failed!");
			}
			updateInfo =  null;
		}
		
		return updateInfo;
	}
	
	/**
	 * Asks the server for the channel's update info and returns true only when the server time is
	 * newer than the stored time. It always stores the returned counts and times, even when it
	 * returns false.
	 */
	public static boolean needUpdateCache(PageInfo pageInfo, RequestCallback<List<UpdateInfo>> callback) {
		boolean needUpdate = false;
		UpdateInfo updateInfo = getChannelUpdateInfoById(pageInfo.getChannelId(), callback);
		if (updateInfo != null) {
			// update cache count
			if (updateInfo.getTotalCount() != pageInfo.getCacheTotal()) {
				pageInfo.setCacheTotal(updateInfo.getTotalCount());
			}
			// The server's channel total becomes the cache total, both in pageInfo and in the
			// preferences. This total bounds the paged refill loops.
			PlaynowPreferences.getInstance(mContext).setCacheCount(pageInfo.getChannelId(), updateInfo.getTotalCount());

			String serverUpdateTime = updateInfo.getUpdateTime();
			log("----server update time: " + serverUpdateTime);

			String localUpdateTime = PlaynowPreferences.getInstance(mContext).getChannelUpdateTime(pageInfo.getChannelId());
			String localSDUpdateTime = CacheDataManager.getSdUpdateTime(pageInfo.getChannelId());
			log("----channel: " + pageInfo.getChannelId() + ", local update time: " + localUpdateTime);
			log("----saved update time on sdcard: " + localSDUpdateTime);

			String oldUpdateTime = null;
			// The preference time takes priority over the SD card time. If only the preference has
			// one, it is copied to the SD card so the two agree.
			if (localUpdateTime != null) {
				oldUpdateTime = localUpdateTime;

				if (localSDUpdateTime == null) {
					CacheDataManager.saveSdUpdateTime(pageInfo.getChannelId(), oldUpdateTime);
				}
			} else if (localSDUpdateTime != null) {
				oldUpdateTime = localSDUpdateTime;
			}
			

			// With no stored time at all, the server time is saved and false is returned, so a
			// first run does not force a refetch on time alone.
			if (oldUpdateTime == null) {
				log("Update channel " + pageInfo.getChannelId() + " from: null to : " + serverUpdateTime);

				PlaynowPreferences.getInstance(mContext).setChannelUpdateTime(pageInfo.getChannelId(), serverUpdateTime);
				CacheDataManager.saveSdUpdateTime(pageInfo.getChannelId(), serverUpdateTime);
			} else if (Utils.isTimeAfter(serverUpdateTime, oldUpdateTime)) {
				// Both stores are updated before returning true, so a second call with the same
				// server time returns false.
				log("Update cache time: " + oldUpdateTime + " to : " + serverUpdateTime);

				PlaynowPreferences.getInstance(mContext).setChannelUpdateTime(pageInfo.getChannelId(), serverUpdateTime);
				CacheDataManager.saveSdUpdateTime(pageInfo.getChannelId(), serverUpdateTime);

				needUpdate = true;
			}
		}
		return needUpdate;
	}
	
	

	/**
	 * Builds the request signature. Sorted key-value pairs with no separators, followed by the
	 * secret constant, are percent-encoded one character at a time, with escapes lower-cased. The
	 * result goes to Utils.getSignature. Example: entries a=1 and b=x y give "a1bx y", where the
	 * space becomes "+".
	 */
	private static String getSigString(TreeMap<String, String> map) {
		Set<Map.Entry<String, String>> entries = map.entrySet();
		Iterator<Map.Entry<String, String>> it = entries.iterator();
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + value);
		}
		// The secret is appended after all pairs, so it always comes last regardless of key order.
		sb.append("APP_SECRET_PLACEHOLDER");
		
		String sig = sb.toString();
		try {
			sb.delete(0,sb.length());
			for (int i=0; i<sig.length();i++) {
				String c = URLEncoder.encode(sig.substring(i,i+1), "UTF-8");
				// Escapes are three or more characters, so lower-casing them changes only the hex
				// digits ('|' becomes "%7c"). Single characters such as letters keep their case.
				if ( c.length() > 2) {
					c = c.toLowerCase();
				}
				sb.append(c);
			}
		} catch (UnsupportedEncodingException e) {
			Logger.e(TAG, "getSigString", e);
		}
		// The signature covers raw values, taken before getParams encodes any of them.
		String result = Utils.getSignature(sb.toString());
		
		return result;
	}

	/**
	 * Builds the query string in sorted key order, which is case-sensitive: upper-case keys such
	 * as "AlbumId" come before lower-case ones such as "appkey". Example: appkey=k and method=m
	 * give "appkey=k&method=m&sig=" followed by the signature.
	 */
	public static String getParams(TreeMap<String, String> map) {
		Set<Map.Entry<String, String>> entries = map.entrySet();
		Iterator<Map.Entry<String, String>> it = entries.iterator();
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			// Only these free-text keys are URL-encoded. Every other value goes into the query
			// raw, so new free-text keys have to be added here.
			if(key.equals("comment") || key.equals("keyword") || key.equals("Message") || 
					key.equals("SonySelectID") || key.equals("userName") ||
					key.equals("SonySelectId") || key.equals("UserName") ||
					key.equals("NickName") || key.equals("tag") || key.equals("pageName")){
				// encode returns null for a null value, which then appears as the text null in the
				// query.
				value = encode(value);
			}
			
			sb.append(key).append("=").append(value).append("&");
		}
		// The trailing '&' from the loop separates the last pair from sig, which is always the
		// final parameter.
		sb.append("sig").append("=").append(getSigString(map));
		return sb.toString();
	}
	
	/**
	 * Joins entries in sorted key order as key=value separated by '|'. Example: a=1 and b=2 give
	 * "a=1|b=2". An empty map gives an empty string, which addPageInfo then drops.
	 */
	public static String spliceMessage(TreeMap<String, String> map){
		Set<Map.Entry<String, String>> entries = map.entrySet();
		Iterator<Map.Entry<String, String>> it = entries.iterator();
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			// The separator goes before every entry except the first, so no leading or trailing
			// '|' appears.
			if(sb.length() > 0)
				sb.append("|");
			sb.append(key).append("=").append(value);
		}
		return sb.toString();
	}

	/**
	 * Uses UTF-8 form encoding. The fallback to the one-argument URLEncoder.encode uses the
	 * platform default charset and runs only if UTF-8 is unsupported.
	 */
	private static String encode(String value) {
		String encoded = null;
		try {
			encoded = (value == null) ? null : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = URLEncoder.encode(value);
		}
		return encoded;
	}

	/**
	 * Needs mContext. Wi-Fi is recognised by type name and mobile networks by their extra info.
	 * Example: extra "cmwap" gives CMWAP, while an upper-case or unknown name gives UNKNOWN, and
	 * no available network gives NOT CONNECTED.
	 */
	public static String getNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable()) {
			String netType = ni.getTypeName();
			log("current net type ="+netType);
			if ("WIFI".equals(netType)) {
				return NETWORK_WIFI;
			}
			String netExtra = ni.getExtraInfo();
			log("net work extra="+netExtra);
			// A missing or empty extra info cannot name a carrier, so it maps to UNKNOWN.
			if (netExtra == null || netExtra.equals(""))
				return NETWORK_UNKNOWN;
			if (netExtra.equals("cmwap")) {
				return NETWORK_CMWAP;
			} else if (netExtra.equals("cmnet")) {
				return NETWORK_CMNET;
			} else if(netExtra.equals("uninet")) {
				return NETWORK_UNINET;
			} else if(netExtra.equals("uniwap")) {
				return NETWORK_UNIWAP;
			} else if (netExtra.equals("3gnet")) {
				return NETWORK_3GNET;
			} else if (netExtra.equals("3gwap")) {
				return NETWORK_3GWAP;
			} else {
				return NETWORK_UNKNOWN;
			}
		}
		return NETWORK_DISABLE;
	}
	
	
	
	/**
	 * Runs the request on the calling thread. It returns null for an empty reply and otherwise
	 * whatever Message.createWithJSON builds.
	 */
	public static Message getMessage(int messageId) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "Message.getInfo");
		map.put("imsi", DeviceConfig.getImsi());
		map.put("imei", DeviceConfig.getImei());
		map.put("androidver", DeviceConfig.getAndroidVersion());
		map.put("edreamver", DeviceConfig.getPlatform());
		map.put("clientver", DeviceConfig.getAndroidVersionName());
		map.put("messageid", String.valueOf(messageId));

		String params = getParams(map);
		
		Logger.d(TAG, "getMessage params:" + params);
		
		String json = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, null);
		Message message = null;
		Logger.e(TAG, "getMessage json:" + json);
		if (json != null && !json.equals("")) {
			message = Message.createWithJSON(json);
		}
		
		return message;
	}
	
	/**
	 * Runs the request on the calling thread with device and client version details. It returns
	 * null for an empty reply and otherwise the status parsed by SelfUpgrade.createWithJSON.
	 */
	public static SelfUpgrade.VersionStatus getVersionStatus() {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("method", "app.getUpdateInfo");
		map.put("clientver", DeviceConfig.getAndroidVersionName());
		map.put("machineType", DeviceConfig.getModel());
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("imsi", DeviceConfig.getImsi());
		map.put("imei",DeviceConfig.getImei());
		map.put("androidver", DeviceConfig.getAndroidVersion());
		map.put("edreamver", DeviceConfig.getPlatform());

		String params = getParams(map);

		log("getVersionStatus params: " + params);
		String json = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, null);
		SelfUpgrade.VersionStatus status = null;
		log("getVersionStatus json: "+json);
		if (json != null && !json.equals("")) {
			status = SelfUpgrade.createWithJSON(json);
		}
		return status;
	}
	
	/**
	 * Returns the raw reply unparsed, null or empty included. Version is the app's version name,
	 * so this needs mContext.
	 */
	public static String getAnalyzerName(String expand) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("method", "app.getAnalysisConfig");
		map.put("Platform", "phone");
		map.put("MachineType", DeviceConfig.getModel());
		map.put("Version", DeviceConfig.getAppVersionName(mContext));
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("Expand", expand);
		
		String params = getParams(map);
		
		log("getAnalyzerName params: "+params);
		String json = HttpRequestProxy.requestJson("http://m.store.example/ServerApi.ashx", params, null);
		log("getAnalyzerName json: "+json);
		
		return json;
	}
	
	/**
	 * Builds an ad-open log message and sends it through addPageInfo with type 23.
	 */
	public static void addAdOpenedStateLog(String pageName, String adId, int intentFromId, int openState){
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("IMSI", DeviceConfig.getImsi());
		map.put("IMEI", DeviceConfig.getImei());
		map.put("androidver", DeviceConfig.getAndroidVersion());
		map.put("edreamver", DeviceConfig.getPlatform());
		map.put("clientver", DeviceConfig.getAndroidVersionName());
		map.put("PageName", pageName);
		// IsOpened is 1 only when openState is 1, and any other value is sent as 0.
		map.put("IsOpened", String.valueOf(openState != 1 ? 0 : 1));
		map.put("AdId", adId);
		map.put("IntenetFromId", String.valueOf(intentFromId));
		
		String message = spliceMessage(map);
		
		addPageInfo(23, message, null);
	}
	
	/**
	 * Builds a music log sent through addPageInfo with type 24. pageName is a string resource id
	 * resolved through mContext.
	 */
	public static void addMusicRelatedLog(int pageName, String albumId, String albumName,
			int operation, int intentFromId) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("IMSI", DeviceConfig.getImsi());
		map.put("IMEI", DeviceConfig.getImei());
		map.put("AndroidVer", DeviceConfig.getAndroidVersion());
		map.put("EdreamVer", DeviceConfig.getPlatform());
		map.put("ClientVer", DeviceConfig.getAndroidVersionName());
		map.put("PageName", mContext.getString(pageName));
		String userName = "匿名用户";
		// The user name is the stored account id only when logged in with a non-empty id, and
		// otherwise the fixed anonymous name.
		if (PlaynowPreferences.getInstance(mContext).getLoginFlag()) {
			String userID = PlaynowPreferences.getInstance(mContext).getUserSomcID();
			if (!TextUtils.isEmpty(userID)) {
				userName = userID;
			}
		}
		
		map.put("UserName", userName);
		map.put("ContentId", albumId);
		map.put("ContentName", albumName);
		// Operation carries the value only for intent-from id 2, and MessageId only for id 4.
		// Otherwise each key is sent with an empty value, so it is still present.
		if (intentFromId == 2) {
			map.put("Operation", String.valueOf(operation));
		} else {
			map.put("Operation", "");
		}
		
		if (intentFromId == 4) {
			map.put("MessageId", String.valueOf(PlaynowPreferences.getInstance(mContext).getMessageId()));
		} else {
			map.put("MessageId", "");
		}
		
		map.put("IntentFromId", String.valueOf(intentFromId));
		
		Logger.d(TAG, "addMusicRelatedLog  " + map.toString());
		
		String message = spliceMessage(map);
		
		addPageInfo(24, message, null);
	}
	
	/**
	 * Same message layout as addPageInfoForPlaywnow3nd plus AppId, without the intent-from id 5
	 * extras. ContentId is the stored message id only for id 4.
	 */
	public static void addPageViewInfoForAppDetail(final String pageName, final String appName,
			final String appId, final int intentFromId, RequestCallback<List> callback) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("imsi", DeviceConfig.getImsi());
		map.put("imei", DeviceConfig.getImei());
		map.put("androidver", DeviceConfig.getAndroidVersion());
		map.put("edreamver", DeviceConfig.getPlatform());
		map.put("clientver", DeviceConfig.getAndroidVersionName());
		map.put("PageName", pageName);
		map.put("UserName", "匿名用户");
		map.put("ContentName", appName);
		map.put("IntentFromId", String.valueOf(intentFromId));
		map.put("AppId", appId);
		
		if (intentFromId == 4) {
			map.put("ContentId", String.valueOf(PlaynowPreferences.getInstance(mContext).getMessageId()));
		} else {
			map.put("ContentId", "0");
		}
		
		String message = spliceMessage(map);
		
		addPageInfo(1, message, null);
		
	}
	
	/**
	 * The three clause requests differ only in the method name. Each sends the signed request
	 * through an HttpAsyncTask carrying the listener.
	 */
	public static void getLawClause(DownloadListener _listener) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "clause.getLaw");

		String params = getParams(map);
		
		
		new HttpAsyncTask(_listener).execute(new String[] {"http://m.store.example/ServerApi.ashx", params});
	}
	
	public static void getSonySelectLawClause(DownloadListener _listener) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "clause.getSonySelectLaw");

		String params = getParams(map);
		
		
		new HttpAsyncTask(_listener).execute(new String[] {"http://m.store.example/ServerApi.ashx", params});
	}
	
	public static void getAboutClause(DownloadListener _listener) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("appkey", "APP_KEY_PLACEHOLDER");
		map.put("machineType", DeviceConfig.getModel());
		map.put("method", "clause.getAbout");

		String params = getParams(map);
		
		
		new HttpAsyncTask(_listener).execute(new String[] {"http://m.store.example/ServerApi.ashx", params});
	}
	
	/**
	 * Returns the stored account id when a context is set and the login flag is on. Otherwise it
	 * returns the fixed anonymous name used by the log builders.
	 */
	private static String getUserName() {
		String userName = "匿名用户";
		if (null != mContext && PlaynowPreferences.getInstance(mContext).getLoginFlag()) {
			userName = PlaynowPreferences.getInstance(mContext).getUserSomcID();
		}
		return userName;
	}

}
