/*
 * Builds the RemoteViews for each cell of the widget's collection view. onDataSetChanged loads one
 * page of items from DownloadCacheManager, using the offset, size and type held in
 * GlobalCachedData. getCount reports the full page size even when fewer items came back, so extra
 * cells show placeholder icons. Each cell is a ViewFlipper with a front image side and a back side
 * holding buttons. getViewAt fills both sides, attaches click fill-in intents that carry the
 * position, page and item fields, and flips the cells the CachedDataAccessor names as current or
 * last. Each item's computed state is cached back into its map under "AppState".
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class WidgetItemViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = WidgetItemViewFactory.class.getSimpleName();
    /**
     * Corner radius in pixels, passed to Utils.createRoundCorner for icons decoded from local
     * files.
     */
    private static final int BITMAP_ROUND_PIXEL = 18;
    /**
     * Placeholders for cells with no item, chosen by position modulo 18; for example, position 20
     * uses index 2, which is icn3.
     */
    private static final int[] DEFAULTICONS = new int[] {
            R.drawable.ssp_widget_default_icn1, R.drawable.ssp_widget_default_icn2,
            R.drawable.ssp_widget_default_icn3, R.drawable.ssp_widget_default_icn4,
            R.drawable.ssp_widget_default_icn5, R.drawable.ssp_widget_default_icn6,
            R.drawable.ssp_widget_default_icn7, R.drawable.ssp_widget_default_icn8,
            R.drawable.ssp_widget_default_icn9, R.drawable.ssp_widget_default_icn10,
            R.drawable.ssp_widget_default_icn11, R.drawable.ssp_widget_default_icn12,
            R.drawable.ssp_widget_default_icn13, R.drawable.ssp_widget_default_icn14,
            R.drawable.ssp_widget_default_icn15, R.drawable.ssp_widget_default_icn16,
            R.drawable.ssp_widget_default_icn17, R.drawable.ssp_widget_default_icn18
    };

    /**
     * The current page of item maps, replaced only in onDataSetChanged; it stays null until the
     * first load, or whenever a load returns null.
     */
    private List<Map<String, String>> mWidgetAppItemList;
    private Context mContext;

    /**
     * Offset of the page's first item, read again from GlobalCachedData on every onDataSetChanged.
     */
    private int mOffset = 0;

    private CachedDataAccessor mCachedAccessor;
    private ImageLoaderInterface mImageDownloader;

    WidgetItemViewFactory(Context context, Intent intent, CachedDataAccessor cachedData) {
        mContext = context;
        mCachedAccessor = cachedData;
        // The image loader is obtained once here and used to map icon URLs to local file paths.
        mImageDownloader = ImageLoader.getInstance(context);
    }

    @Override
    public int getCount() {
        // Widget size times columns; for example, size 2 with 4 columns gives 8 cells, however
        // many items were loaded.
        int columns = mContext.getResources().getInteger(R.integer.ssp_widget_item_count);
        int pageSize = GlobalCachedData.getInstance(mContext).getCurrentWidgetSize();
        return pageSize * columns;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; hasStableIds returns false, so the host does not rely on
        // it.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.ssp_grid_view_item);

        Logger.d(TAG, "Page: " + mCachedAccessor.getWidgetPageIndex() + " getViewAt " + position);

        // Front side first, then the back-side buttons, then which flipper child is shown.
        updateFrontSubView(remoteViews, position);
        updateBehindSubView(remoteViews, position);
        updateViewStatus(remoteViews, position);

        return remoteViews;
    }

    private void updateFrontSubView(RemoteViews remoteViews, int position) {
        // Positions past the end of the list, or any position while the list is null, get a
        // placeholder instead of an item.
        if (mWidgetAppItemList != null && position < mWidgetAppItemList.size()) {
            Map<String, String> item = mWidgetAppItemList.get(position);
            String type = item.get("ContentType");
            // ContentType "2" is handled as an ad; any other value, including null, is handled as
            // an app.
            if (String.valueOf(2).equals(type)) {
                updateADView(remoteViews, item, position);
            } else {

                updateAPPView(remoteViews, item, position);
            }
        } else {
            // The title is hidden so an empty cell shows only its placeholder icon.
            remoteViews.setViewVisibility(R.id.widget_item_title, View.GONE);
            int defaultIconPosition = position % DEFAULTICONS.length;
            remoteViews.setImageViewResource(R.id.widget_item_image, DEFAULTICONS[defaultIconPosition]);
        }
    }

    private void updateADView(RemoteViews remoteViews, Map<String, String> item, int position) {
        updateItemImage(remoteViews, item);
        fillInADIntent(remoteViews, item);
    }

    private void fillInADIntent(RemoteViews remoteViews, Map<String, String> item) {
        // An ad click carries only the view id and content fields; unlike initFillInIntent, it
        // adds no position, page or state.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("extra_key_widget_view_id", R.id.widget_item_image);
        String appId = item.get("ContentId");
        String contentType = item.get("ContentType");
        String contentName = item.get("ContentName");
        fillInIntent.putExtra("ContentType", contentType);
        fillInIntent.putExtra("ContentId", appId);
        fillInIntent.putExtra("ContentName", contentName);
        remoteViews.setOnClickFillInIntent(R.id.widget_item_image, fillInIntent);
    }

    /**
     * Sets the title, then looks for the icon in the memory cache, then in a local file; if
     * neither has it, a download is requested and a default icon is shown for now.
     */
    private void updateItemImage(RemoteViews remoteViews, Map<String, String> item) {
        String appTitle = item.get("ContentName");
        remoteViews.setViewVisibility(R.id.widget_item_title, View.VISIBLE);
        remoteViews.setTextViewText(R.id.widget_item_title, appTitle);
        String imageUrl = item.get("ContentIcon");
        Bitmap bmp = getItemImage(imageUrl);
        Logger.d(TAG, " imageUrl: " + imageUrl);
        if (bmp != null) {
            remoteViews.setImageViewBitmap(R.id.widget_item_image, bmp);
        } else {
            startLoadUrlService(imageUrl);
            remoteViews.setImageViewResource(R.id.widget_item_image,
                    R.drawable.ss_list_app_logo_default_icn);
        }
    }

    private Bitmap getItemImage(String imageUrl) {
        // Checking the memory cache first avoids decoding the file on every getViewAt.
        Bitmap bmp = CacheData.getCachedWidgetBitmap(imageUrl);
        if (bmp == null) {
            bmp = loadLocalImage(imageUrl);
        }
        return bmp;
    }

    private Bitmap loadLocalImage(String imageUrl) {
        Bitmap bmp = null;
        // A null path means the loader has no local file for this URL.
        String localFilePath = mImageDownloader.getLocalPath(imageUrl);
        if (localFilePath != null) {
            File imageFile = new File(localFilePath);
            if (imageFile.exists()) {
                bmp = Utils.createRoundCorner(BitmapFactory.decodeFile(localFilePath), BITMAP_ROUND_PIXEL);
                // The rounded bitmap is cached by URL, so later calls for the same icon are served
                // from memory.
                CacheData.putWidgetBitmapToCache(imageUrl, bmp);
            }
        }
        return bmp;
    }

    /**
     * start service to load URL, only loading when law clause accepted
     */
    private void startLoadUrlService(String imagUrl) {
        // A download is requested only after the law clause is accepted; until then, the cell
        // keeps the default icon.
        if (Utils.isLawClauseAccepted(mContext)) {
            Intent serviceIntent = new Intent(mContext, WidgetBackgroundService.class);
            // The action code and the icon URL are the extras WidgetBackgroundService reads for
            // this request.
            serviceIntent.putExtra("extra_key_widget_service_action", 7);
            serviceIntent.putExtra("extra_key_widget_service_iconurl", imagUrl);
            mContext.startService(serviceIntent);
        }
    }

    private void updateAPPView(RemoteViews remoteViews, Map<String, String> item, int position) {
        updateItemImage(remoteViews, item);
        // App items put the full position-based intent on the image, so tapping it is handled like
        // the back-side buttons.
        initFillInIntent(remoteViews, position, R.id.widget_item_image);
    }

    private void updateBehindSubView(RemoteViews remoteViews, int position) {
        // The container and the detail button get the same data and differ only in
        // extra_key_widget_view_id, which lets the click handler tell them apart.
        initFillInIntent(remoteViews, position, R.id.widget_button_container);
        initFillInIntent(remoteViews, position, R.id.widget_detail_button);
        updateDownloadButtonState(remoteViews, position);
    }

    private void initFillInIntent(RemoteViews parentRemoteViews, final int position,
            final int parentViewId) {
        final Intent fillInIntent = new Intent();
        fillInIntent.putExtra("extra_key_widget_position", position);
        fillInIntent.putExtra("extra_key_widget_page_index",
                mCachedAccessor.getWidgetPageIndex());
        fillInIntent.putExtra("extra_key_widget_view_id", parentViewId);
        // Empty cells still get an intent with position, page and view id, but no content fields.
        if (mWidgetAppItemList != null && position < mWidgetAppItemList.size()) {
            final Map<String, String> item = mWidgetAppItemList.get(position);
            String appId = item.get("ContentId");
            String contentType = item.get("ContentType");
            String contentName = item.get("ContentName");
            fillInIntent.putExtra("ContentType", contentType);
            fillInIntent.putExtra("ContentId", appId);
            fillInIntent.putExtra("ContentName", contentName);
            // Only ContentType "1" adds AppType and AppState.
            if (contentType != null && contentType.equalsIgnoreCase(String.valueOf(1))) {
                fillInIntent.putExtra("AppType", item.get("AppType"));
                String status = item.get("AppState");
                // -1 means no stored state; parseInt throws NumberFormatException on text that is
                // not a number.
                int state = -1;
                if (!TextUtils.isEmpty(status)) {
                    state = Integer.parseInt(status);
                }
                if (state == -1) {
                    // The computed state is written back into the item map, so later calls on this
                    // page reuse it until the list is reloaded.
                    state = Utils.getWidgetItemState(item);
                    item.put("AppState", String.valueOf(state));
                }
                fillInIntent.putExtra("AppState", state);
            }
        }
        parentRemoteViews.setOnClickFillInIntent(parentViewId, fillInIntent);
    }

    private void updateDownloadButtonState(RemoteViews remoteViews, final int position) {
        // For cells with no item, the download button keeps its layout text and gets no fill-in
        // intent here.
        if (mWidgetAppItemList != null && position < mWidgetAppItemList.size()) {
            final Map<String, String> item = mWidgetAppItemList.get(position);
            String status = item.get("AppState");
            int state = -1;
            if (!TextUtils.isEmpty(status)) {
                state = Integer.parseInt(status);
            }
            if (state == -1) {
                state = Utils.getWidgetItemState(item);
                item.put("AppState", String.valueOf(state));
            }
            // The same state lookup as in initFillInIntent, used here to label the button.
            remoteViews.setTextViewText(R.id.widget_download_button, mContext.getString(getStateStringResourceId(state)));
            initFillInIntent(remoteViews, position, R.id.widget_download_button);
        }
    }

    /**
     * For example, state 6 maps to list_run, while unlisted states such as 2 or 4 fall back to
     * list_install.
     */
    private int getStateStringResourceId(int state) {
        int resId = R.string.list_install;
        switch (state) {
        case 0:
            resId = R.string.ssp_str_app_detail_downloading;
            break;
        case 1:
            resId = R.string.ssp_str_widget_installing;
            break;
        case 3:
            resId = R.string.list_install;
            break;
        case 5:
            resId = R.string.ssp_str_login_update_btn;
            break;
        case 6:
            resId = R.string.list_run;
            break;
        default:
            break;
        }
        return resId;
    }

    /**
     * if mCachedAccessor has updated all, means going to page down/up it will
     * re-new points show next to front view, point previous to back view
     */
    private void updateViewStatus(RemoteViews parentRemoteViews, int position) {
        Logger.d(TAG, "updateViewStatus ==> current: " + mCachedAccessor.getCurrentIndex()
                + " preIndex: " + mCachedAccessor.getLastIndex());

        // For example, with current index 3 and last index 1, cell 3 flips to its back side and
        // cell 1 flips to its front. If both indexes equal the position, both calls are applied to
        // that cell.
        if (!mCachedAccessor.isUpdateAll()) {
            if (mCachedAccessor.getCurrentIndex() == position) {
                parentRemoteViews.showNext(R.id.item_view_flipper);
            }
            if (mCachedAccessor.getLastIndex() == position) {
                parentRemoteViews.showPrevious(R.id.item_view_flipper);
            }
        } else {
            // When the whole page is refreshed, every cell is reset to child 0, its front side.
            parentRemoteViews.setDisplayedChild(R.id.item_view_flipper, 0);
        }
    }

    @Override
    public int getViewTypeCount() {
        // All cells use the single ssp_grid_view_item layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate:");
    }

    @Override
    public void onDataSetChanged() {
        Logger.d(TAG, "onDataSetChanged:");
        // The offset is refreshed on every call, even when the list is kept.
        mOffset = GlobalCachedData.getInstance(mContext).getCurrentOffset();
        // The list is reloaded only on a full update or the first load; a refresh that only flips
        // cells keeps the list and its cached AppState values.
        if (mCachedAccessor.isUpdateAll() || mWidgetAppItemList == null) {
            int columns = mContext.getResources().getInteger(R.integer.ssp_widget_item_count);
            GlobalCachedData globalCachedData = GlobalCachedData.getInstance(mContext);
            // The same cell count that getCount reports, so a full page fills every cell.
            int pageSize = globalCachedData.getCurrentWidgetSize() * columns;
            int type = globalCachedData.getCurrentType();
            mWidgetAppItemList = DownloadCacheManager.getWigetAppContent(mOffset, pageSize, type);
            if (mWidgetAppItemList != null) {
                Logger.d(TAG, "onDataSetChanged, new Data Size is: "
                        + mWidgetAppItemList.size() + " Offset is " + mOffset + " type: " + type);
            } else {
                Logger.d(TAG, "Widget List is Null, type: " + type);
            }
        }
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy:");
    }
}
