package com.sonyericsson.playnowchina.android.phone.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.MainActivity;
import com.sonyericsson.playnowchina.android.phone.SSPBannerADWebViewActivity;
import com.sonyericsson.playnowchina.android.phone.WidgetContentActivity;

/**
 * Widget's broadcast received and built
 */
public class SonySelectWidgetProvider extends AppWidgetProvider {

    private static final String TAG = SonySelectWidgetProvider.class.getSimpleName();
    /** default view ID, it is invalid*/
    private static final int INVALID_VIEW_ID = -1;
    private static final String REFRESH_ACTION = "com.sonyericsson.sonyselect.REFRESH";
    private static final String ITEM_CLICK_ACTION = "com.sonyericsson.sonyselect.itemClickACTION";
    private static final String ENTER_SONY_SELECT_ACTION = "com.sonyericsson.sonyselect.enterSonySelectACTION";
    private static final String ENTER_GAME_ACTION = "com.sonyericsson.sonyselect.enterGameACTION";
    private static final String ENTER_APP_ACTION = "com.sonyericsson.sonyselect.enterAppACTION";
    private static final String EMPTY_VIEW_CLICK_ACTION = "com.sonyericsson.sonyselect.emptyviewClickACTION";

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) {
        final GlobalCachedData globalCachedData = GlobalCachedData.getInstance(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            final int appWidgetId = appWidgetIds[i];
            Logger.d(TAG, "onUpdate, appWidgetId: " + appWidgetId);
            // A stored last widget id of 0 means none has been recorded yet, so the first id in
            // this update becomes the one widget this provider renders.
            if (globalCachedData.getLastWidgetId() == 0) {
                globalCachedData.setLastWidgetId(appWidgetId);
            }

            // Only the recorded widget id is rebuilt. Any other id is skipped, and the loop moves
            // on to the next id in the array.
            if (appWidgetId != globalCachedData.getLastWidgetId()) {
                Logger.d(TAG, "appWidgetId: " + appWidgetId + " Not match last widgetId: "
                        + GlobalCachedData.getInstance(context).getLastWidgetId());
                continue;
            }

            // Get the layout for the App Widget
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.ssp_widget_layout);
            // The accessors are reset before updateCurrentOffset and before the adapters are
            // bound, so both grids start from index -1 with a full update on the next data pass.
            resetAllCachedData(context);
            globalCachedData.updateCurrentOffset();
            // Initialize the title views
            initTitleViews(context, remoteViews, appWidgetId);

            // Initialize the GridView adapter for front view
            initWidgetFrontView(context, appWidgetManager, remoteViews, appWidgetId);

            // Initialize the GridView adapter for Behind View
            initWidgetBehindView(context, appWidgetManager, remoteViews, appWidgetId);

            // If there is no local cache, we display the layout with mask,
            // just like law acceptance is not done
            if(PlaynowPreferences.getInstance(context).getLawAcceptedFlag()
                    && DownloadCacheManager.isWidgetContentCacheExist()) {
                // Content is shown only when the law flag is set and a local content cache exists.
                // Only in that case is the background service asked to reload everything.
                setRemoteViewsItemVisibility(context, remoteViews, appWidgetId,
                        View.VISIBLE, View.GONE, View.GONE, View.GONE);
                // This does nothing unless Utils.isLawClauseAccepted also returns true, which is
                // checked separately from the preference flag above.
                sendRefreshAllMessageToWidgetService(context);
            } else {
                // Show empty_view and tips over the view flipper, progress stays hidden
                setRemoteViewsItemVisibility(context, remoteViews, appWidgetId,
                        View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
            }
            // The views are pushed per widget id, and only for the id that passed the match above.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Initialize all views on the title menu of the widget
     * on view flipper
     * @param context is current Context
     * @param remoteViews is remote views
     * @param appWidgetId is id of widget
     */
    private void initTitleViews(final Context context, final RemoteViews remoteViews, final int appWidgetId) {
        // Initialize the title text views
        initTitleText(context, remoteViews, appWidgetId);
        // Initialize the refresh button
        initRefreshButton(context, remoteViews, appWidgetId);
    }

    /**
     * Initialize the application/game switch button on the title menu of the widget
     * on view flipper
     * @param context is current Context
     * @param remoteViews is remote views
     * @param appWidgetId is id of widget
     */
    private void initTitleText(final Context context, final RemoteViews remoteViews, final int appWidgetId) {
        // Set on-click listener to open Sony Select -> Game
        final PendingIntent gamePendingIntent = getPendingIntent(context, appWidgetId,
                ENTER_GAME_ACTION);
        remoteViews.setOnClickPendingIntent(R.id.widget_title_game, gamePendingIntent);

        // Set on-click listener to open Sony Select -> App
        final PendingIntent appPendingIntent = getPendingIntent(context, appWidgetId,
                ENTER_APP_ACTION);
        remoteViews.setOnClickPendingIntent(R.id.widget_title_app, appPendingIntent);

        // Set on-click listener to open Sony Select
        final PendingIntent sonySelectPendingIntent = getPendingIntent(context, appWidgetId,
                ENTER_SONY_SELECT_ACTION);
        remoteViews.setOnClickPendingIntent(R.id.widget_logo, sonySelectPendingIntent);

        // when initTitleText called, call updateTitleTextStatus to ensure
        // game/app is in correct status
        updateTitleTextStatus(context, remoteViews, appWidgetId);
    }

    /**
     * Update Title Text Status
     * If current list contains game, let game active, otherwise, active app
     * @param context is current Context
     * @param remoteViews is remote view
     * @param appWidgetId is widget id
     */
    private void updateTitleTextStatus(final Context context, final RemoteViews remoteViews,
            final int appWidgetId) {
        // set game and app status according to current type
        if (GlobalCachedData.getInstance(context).getCurrentType() == 1) {
            remoteViews.setImageViewResource(R.id.widget_title_app,
                    R.drawable.ssp_widget_text_app_btn_normal_icn);
            remoteViews.setImageViewResource(R.id.widget_title_game,
                    R.drawable.ssp_widget_text_game_btn_disabled_icn);
        } else { // game type
            remoteViews.setImageViewResource(R.id.widget_title_app,
                    R.drawable.ssp_widget_text_app_btn_disabled_icn);
            remoteViews.setImageViewResource(R.id.widget_title_game,
                    R.drawable.ssp_widget_text_game_btn_normal_icn);
        }
    }

    /**
     * Initialize the refresh button on the widget
     * @param context context
     * @param remoteViews remote views
     * @param appWidgetId widget id
     */
    private void initRefreshButton(final Context context, final RemoteViews remoteViews,
            final int appWidgetId) {
        final PendingIntent pendingIntent = getPendingIntent(context, appWidgetId, REFRESH_ACTION);
        remoteViews.setOnClickPendingIntent(R.id.widget_refresh_button, pendingIntent);
    }

    /**
     * Initialize the GridView adapter for front view
     * @param context context
     * @param appWidgetManager app widget manager
     * @param remoteViews remote views
     * @param appWidgetId widget id
     */
    private void initWidgetFrontView(final Context context, final AppWidgetManager appWidgetManager,
            final RemoteViews remoteViews, final int appWidgetId) {
        initWidgetView(context, appWidgetManager, remoteViews, appWidgetId,
                R.id.front_grid_in_flipper);
    }


    /**
     * Initialize the GridView adapter for behind view
     * @param context context
     * @param appWidgetManager app widget manager
     * @param remoteViews remote views
     * @param appWidgetId widget id
     */
    private void initWidgetBehindView(final Context context, final AppWidgetManager appWidgetManager,
            final RemoteViews remoteViews, final int appWidgetId) {
        initWidgetView(context, appWidgetManager, remoteViews, appWidgetId,
                R.id.behind_grid_in_flipper);
    }

    /**
     * Initialize the GridView adapter for widget
     * @param context context
     * @param appWidgetManager app widget manager
     * @param remoteViews remote views
     * @param appWidgetId widget id
     * @param viewResId view res id
     */
    private void initWidgetView(final Context context, final AppWidgetManager appWidgetManager,
            final RemoteViews remoteViews, final int appWidgetId, final int viewResId) {

        // Initialize the GridView adapter
        setGridViewAdapter(context, remoteViews, appWidgetId, viewResId);
        // Initialize the on-click listener template for all grid items
        setGridViewIntentTemplate(context, remoteViews, appWidgetId, viewResId);

        // Notify changes
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, viewResId);
    }

    /**
     * Initialize the GridView adapter for widget
     * @param context context
     * @param remoteViews remote views
     * @param appWidgetId widget id
     * @param viewResId view res id
     */
    private void setGridViewAdapter(final Context context, final RemoteViews remoteViews,
            final int appWidgetId, final int viewResId) {
        final Intent intent = getGridViewAdapterIntent(context, viewResId);
        remoteViews.setRemoteAdapter(viewResId, intent);
    }

    /**
     * Get Intent for part GridView Adapter
     * @param context context
     * @param viewResId view res id
     * @return intent GridView adapter
     */
    private Intent getGridViewAdapterIntent(final Context context, final int viewResId) {
        Intent intent = null;
        // Only the two flipper grids have a RemoteViewsService. Any other id throws, so a new grid
        // needs its own branch here.
        if (viewResId == R.id.front_grid_in_flipper) {
            intent = new Intent(context, FrontViewRemoteViewsService.class);
        } else if (viewResId == R.id.behind_grid_in_flipper) {
            intent = new Intent(context, BehindViewRemoteViewsService.class);
        } else {
            throw new IllegalArgumentException("Error ResID");
        }
        return intent;
    }

    /**
     * Initialize the on-click listener template for all grid items
     * @param context context
     * @param remoteViews remote views
     * @param appWidgetId widget id
     * @param viewResId view res id
     */
    private void setGridViewIntentTemplate(final Context context, final RemoteViews remoteViews,
            final int appWidgetId, final int viewResId) {
        final PendingIntent onClickPendingIntent = getPendingIntent(context, appWidgetId,
                ITEM_CLICK_ACTION);
        // This template is filled in by the fill-in intents of the grid items, which carry the
        // view id, position, page index and content extras read in onReceive.
        remoteViews.setPendingIntentTemplate(viewResId, onClickPendingIntent);

    }

    /**
     * Get PendingIntent for corresponding intent by action and id
     * @param context context
     * @param appWidgetId widget id
     * @param action action
     * @return PendingIntent
     */
    private PendingIntent getPendingIntent(final Context context, final int appWidgetId,
            final String action) {
        final Intent onClickIntent = getItemOnClickIntent(context, appWidgetId, action);
        // Request code 0 is shared by every button. The intents are kept distinct only by the data
        // URI set in getItemOnClickIntent, and FLAG_UPDATE_CURRENT refreshes the widget id extra
        // of a matching entry.
        final PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context,
                0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return onClickPendingIntent;
    }

    /**
     * Get Intent for corresponding action and id
     * @param context is current Context
     * @param appWidgetId is current widget id
     * @param action is intent action
     * @return is intent
     */
    private Intent getItemOnClickIntent(final Context context, final int appWidgetId,
            final String action) {
        // Create an intent to deal with the click event in the selected item
        final Intent onClickIntent = new Intent(context, SonySelectWidgetProvider.class);
        onClickIntent.setAction(action);
        // Giving each intent a data URI built from its own contents makes intents that differ only
        // in action or widget id unequal to Intent.filterEquals. Without it, every PendingIntent
        // here, all created with request code 0, would resolve to one shared entry, and
        // FLAG_UPDATE_CURRENT would overwrite the extras of the others.
        onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return onClickIntent;
    }
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.ssp_widget_layout);
        // All branches end by pushing remoteViews to every instance of this provider through this
        // component name, not only to the id in the intent.
        final ComponentName cn = new ComponentName(context, SonySelectWidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Broadcasts that carry no widget id fall back to 0, for example the system update
        // broadcasts that carry an id array.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        Logger.d(TAG, "onReceive, intent action: " + action + " type: " + intent.getType()
                + " appWidgetId: " + appWidgetId);

        // This throws a NullPointerException if a broadcast reaches here without an action. Later
        // branches compare constant-first instead.
        if (action.equals(REFRESH_ACTION)) {
            handleRefreshButtonEvent(context, remoteViews, appWidgetId);
        } else if (action.equals(EMPTY_VIEW_CLICK_ACTION)) {
            // An accepted law flag turns the empty view into a loading state. All four views are
            // visible, and because progress is visible, the empty view click is disabled in
            // setRemoteViewsItemVisibility.
            if (PlaynowPreferences.getInstance(context).getLawAcceptedFlag()) {
                // Show layouts for request content
                setRemoteViewsItemVisibility(context, remoteViews, appWidgetId,
                        View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
                requestWidgetContent(context);
            } else {
                Intent detailIntent = new Intent(context, WidgetContentActivity.class);
                detailIntent.putExtra("intent_from_id", 1);
                detailIntent.putExtra("extra_key_start_welcome", false);
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                detailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                context.startActivity(detailIntent);
            }
        } else if (ITEM_CLICK_ACTION.equals(action)) {
            // A missing view id gives INVALID_VIEW_ID, which matches no branch, so the click is
            // silently ignored.
            final int viewId = intent.getIntExtra("extra_key_widget_view_id",
                    INVALID_VIEW_ID);
            // Item clicks are acted on only after the law clause is accepted. Otherwise a full
            // update broadcast is sent to all instances so they redraw with the mask.
            if(Utils.isLawClauseAccepted(context)) {
                if(viewId == R.id.widget_item_image) {
                    handleImageClickEvent(context, appWidgetManager, intent, appWidgetId);
                } else if(viewId == R.id.widget_detail_button
                        || viewId == R.id.widget_button_container) {
                    EasyTrackerUtil.sendEvent("\u70b9\u51fb\u5185\u5bb9", "Widget",
                            intent.getStringExtra("ContentName"));
                    HttpRequestManager.addPageViewInfo(context.getString(R.string.app_detail_url),
                            intent.getStringExtra("ContentName"), 1, null);
                    handleDetailButton(context, intent);
                } else if(viewId == R.id.widget_download_button) {
                    EasyTrackerUtil.sendEvent("\u70b9\u51fb\u4e0b\u8f7d", "Widget",
                            intent.getStringExtra("ContentName"));
                    handleDownloadButton(context, intent);
                }
            } else {
                final Intent updateintent = new Intent(context, SonySelectWidgetProvider.class);
                updateintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] widgetIds = appWidgetManager.getAppWidgetIds(cn);
                updateintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                context.sendBroadcast(updateintent);
            }
        } else if (ENTER_GAME_ACTION.equals(action)) {
            HttpRequestManager.addPageViewInfo(context.getString(R.string.widget_game_url), "", 1, null);
            // Type "2" opens the game list and "1" opens the app list. This matches the type
            // values tested in updateTitleTextStatus and handleDownloadButton.
            startWidgetContentActivity(context, String.valueOf(2), null);
        } else if (ENTER_APP_ACTION.equals(action)) {
            HttpRequestManager.addPageViewInfo(context.getString(R.string.widget_app_url), "", 1, null);
            startWidgetContentActivity(context, String.valueOf(1), null);
        } else if (ENTER_SONY_SELECT_ACTION.equals(action)) {
            startSonySelectActivity(context);
        }

        // This runs for every action, including system broadcasts, and pushes whatever partial
        // changes were set on this fresh RemoteViews.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(cn), remoteViews);
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
    }

    /**
     * Handle event come from click of refresh button
     * If there is local cached data, it will just do refreshing from cache.
     * @param context is current Context
     * @param remoteViews is remote view
     * @param appWidgetId is widget id
     */
    private void handleRefreshButtonEvent(Context context, RemoteViews remoteViews,
            int appWidgetId) {
        // A refresh with cached content rebuilds the title and grid bindings and flips to the
        // other grid. Without a cache, only the mask is updated.
        if(DownloadCacheManager.isWidgetContentCacheExist()) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            resetAllCachedData(context);
            GlobalCachedData.getInstance(context).updateCurrentOffset();
            // Ask the widget service to refresh all data
            sendRefreshAllMessageToWidgetService(context);
            // Initialize the title views
            initTitleViews(context, remoteViews, appWidgetId);
            // initTitleViews has already called this through initTitleText, so this second call
            // sets the same images again.
            updateTitleTextStatus(context, remoteViews, appWidgetId);
            updateMask(context, remoteViews,  appWidgetId);
            // Notify changes
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.front_grid_in_flipper);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.behind_grid_in_flipper);
            // The flipper switches between the front grid and the behind grid, so each refresh
            // shows the grid that was not on screen.
            remoteViews.showNext(R.id.widget_viewflipper);
        } else {
            updateMask(context, remoteViews,  appWidgetId);
        }
    }

    /**
     * Update Mask according to cache data status.
     * @param context
     * @param remoteViews is remote view
     * @param appWidgetId is widget id
     */
    private void updateMask(Context context, RemoteViews remoteViews,  int appWidgetId) {
        // This uses the same condition and the same visibilities as the ones chosen in onUpdate
        // and onAppWidgetOptionsChanged.
        if(PlaynowPreferences.getInstance(context).getLawAcceptedFlag()
                && DownloadCacheManager.isWidgetContentCacheExist()) {
            setRemoteViewsItemVisibility(context, remoteViews, appWidgetId,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE);
        } else {
            setRemoteViewsItemVisibility(context, remoteViews, appWidgetId,
                    View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
        }
    }

    /**
     * This method will make visibility of one remote views item.
     *
     * @param context
     * @param remoteViews is remote views
     * @param appWidgetId is widget id
     * @param viewflipperVisibility is view flipper visibility
     * @param emptyViewVisibility is the tips to tell user no content in flipper
     * @param progressViewVisibility is the progress bar which show when refreshing data
     * @param tipsViewVisibility is the textview tell user to check law acceptance
     */
    private void setRemoteViewsItemVisibility(Context context, RemoteViews remoteViews,
            int appWidgetId, int viewflipperVisibility, int emptyViewVisibility,
            int progressViewVisibility, int tipsViewVisibility) {
        remoteViews.setViewVisibility(R.id.widget_viewflipper, viewflipperVisibility);
        remoteViews.setViewVisibility(R.id.ssp_widget_empty_view, emptyViewVisibility);
        remoteViews.setViewVisibility(R.id.ssp_widget_loading_progress, progressViewVisibility);
        remoteViews.setViewVisibility(R.id.ssp_widget_content_request_view, tipsViewVisibility);
        // The title view shares the tips visibility, so it is hidden exactly when content is
        // shown.
        remoteViews.setViewVisibility(R.id.ssp_widget_title, tipsViewVisibility);

        // register click event on empty view if need to show it
        if(emptyViewVisibility == View.VISIBLE) {
            if(progressViewVisibility != View.VISIBLE) {
                final PendingIntent pendingIntent = getPendingIntent(context,
                        appWidgetId, EMPTY_VIEW_CLICK_ACTION);
                remoteViews.setOnClickPendingIntent(R.id.ssp_widget_empty_view, pendingIntent);
            } else {
                // in this case, we should prevent user do something because we are just doing refresh
                remoteViews.setOnClickPendingIntent(R.id.ssp_widget_empty_view, null);
            }
        }
    }

    private void resetCachedDataAccessor(CachedDataAccessor cache) {
        // An index of -1 means no item is selected. Together with the update-all flag, this makes
        // the next data pass reload every item.
        cache.setIsUpdateAll(true);
        cache.setCurrentIndex(-1);
        cache.setLastIndex(-1);
    }

    private void sendRefreshAllMessageToWidgetService(Context context) {
        if(Utils.isLawClauseAccepted(context)) {
            final Intent refreshintent = new Intent(context, WidgetBackgroundService.class);
            // Service action 1 means refresh all, 2 means auto cancel after an item click, and 3
            // means request content. The values are sent in the "extra_key_widget_service_action"
            // extra.
            refreshintent.putExtra("extra_key_widget_service_action", 1);
            context.startService(refreshintent);
        }
    }

    private void requestWidgetContent(Context context) {
        if(Utils.isLawClauseAccepted(context)) {
            final Intent requestContentIntent = new Intent(context, WidgetBackgroundService.class);
            requestContentIntent.putExtra("extra_key_widget_service_action", 3);
            context.startService(requestContentIntent);
        }
    }

    private void handleImageClickEvent(Context context, AppWidgetManager appWidgetManager,
            Intent intent, int appWidgetId) {
        final String type = intent.getStringExtra("ContentType");
        // content type 2 marks an advertisement
        if(String.valueOf(2).equals(type)) {
            handleADImageEvent(context, intent);
        } else {
            handleAPPClickEvent(context, appWidgetManager, intent, appWidgetId);
        }
    }

    private void handleADImageEvent(Context context, Intent intent) {
        String adName = intent.getStringExtra("ContentName");
        EasyTrackerUtil.sendEvent("\u70b9\u51fb\u5e7f\u544a", "Widget", adName);

        final Intent showADIntent = new Intent(context, SSPBannerADWebViewActivity.class);
        String adId = intent.getStringExtra("ContentId");
        showADIntent.putExtra("app_id", adId);
        showADIntent.putExtra("intent_from_id", 1);
        showADIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(showADIntent);
    }

    private void handleAPPClickEvent(Context context, AppWidgetManager appWidgetManager,
            Intent intent, int appWidgetId) {
        // A missing position or page index gives -1. A page index other than 1 or 2 updates
        // neither grid but still sends the auto-cancel message.
        final int itemIndex = intent.getIntExtra("extra_key_widget_position", -1);
        final int widgetPageIndex = intent.getIntExtra("extra_key_widget_page_index",
                -1);

        // notify click index to front or behind view
        if (widgetPageIndex == 1) {
            CachedDataFront instance = CachedDataFront.getInstance(context);
            instance.setCurrentIndex(itemIndex);
            // Clearing update-all tells the grid to refresh only the item at the clicked index,
            // not the whole list.
            instance.setIsUpdateAll(false);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.front_grid_in_flipper);
        } else if (widgetPageIndex == 2) {
            CachedDataBehind instance = CachedDataBehind.getInstance(context);
            instance.setCurrentIndex(itemIndex);
            instance.setIsUpdateAll(false);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.behind_grid_in_flipper);
        }
        // update item to new item.
        sendAutoCancelMessageToWidgetService(context, widgetPageIndex, appWidgetId);
    }

    /**
     * Send auto cancel message to Widget Service
     * @param context context
     * @param widgetPageIndex widget page index
     * @param appWidgetId widget id
     */
    private void sendAutoCancelMessageToWidgetService(final Context context,
            final int widgetPageIndex, final int appWidgetId) {
        if(Utils.isLawClauseAccepted(context)) {
            final Intent autoCancelIntent = new Intent(context, WidgetBackgroundService.class);
            autoCancelIntent.putExtra("extra_key_widget_service_action", 2);
            autoCancelIntent.putExtra("extra_key_widget_page_index", widgetPageIndex);
            autoCancelIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            context.startService(autoCancelIntent);
        }
    }

    /**
     * Handle the click event of detail button for certain app
     * @param context is current Context
     * @param intent is intent
     */
    private void handleDetailButton(Context context, Intent intent) {
        final String type = intent.getStringExtra("AppType");
        final String appID = intent.getStringExtra("ContentId");
        Logger.d(TAG, "appid = " + appID + " type is = " + type);
        startWidgetContentActivity(context, type, appID);
    }

    /**
     * Open the widget content activity for the given type and app id
     * @param context is current Context
     */
    private void startWidgetContentActivity(final Context context, final String type,
            final String appID) {
        final Intent detailIntent = new Intent(context, WidgetContentActivity.class);
        detailIntent.putExtra("extra_key_widget_content_app_type", type);
        detailIntent.putExtra("extra_key_widget_content_appid", appID);
        detailIntent.putExtra("intent_from_id", 1);
        detailIntent.putExtra("extra_key_start_welcome", false);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(detailIntent);
    }

    /**
     * Open the main activity of the application
     * @param context is context
     */
    private void startSonySelectActivity(Context context) {
        HttpRequestManager.addPageViewInfo(context.getString(R.string.home_url), "", 1, null);
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("intent_from_id", 1);
        context.startActivity(intent);
    }

    /**
     * Handle the click event of download button for certain app
     * @param context is current Context
     * @param intent is intent
     */
    private void handleDownloadButton(Context context, Intent intent) {
        final String appID = intent.getStringExtra("ContentId");
        final String type = intent.getStringExtra("AppType");
        // The type falls back to the current global type when AppType is missing or not numeric.
        // Integer.parseInt throws NumberFormatException for null too, so that case also keeps the
        // fallback.
        int appType = GlobalCachedData.getInstance(context).getCurrentType();
        try {
            appType = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            // keep the current type
        }
        int pagename = R.string.widget_game_url;
        // Only type 1 maps to the app page name. Every other type is recorded as the game page.
        if(appType == 1) {
            pagename = R.string.widget_app_url;
        }

        final DownloadInfo di = DownloadCacheManager.getDownloadInfoFromWidgetById(appID, appType, context.getString(pagename));
        if(di != null) {
            // A missing AppState defaults to 4. That takes the install-without-download path, not
            // a download.
            final int state = intent.getIntExtra("AppState", 4);
            // Dispatch the service action matching the button state
            switch (state) {
                // States 3 and 5 both start service action 0 with the full DownloadInfo. States
                // not listed in this switch do nothing.
                case 3:
                case 5:
                    Utils.startService(context, 0, di);
                    break;
                case 4:
                    // The install is recorded before service action 7 starts. Action 7 gets only
                    // the id, name and package, not the DownloadInfo.
                    DownloadCacheManager.recordInstallationWithoutDownload(appID);
                    Utils.startService(context, 7,
                            di.getAppId(), di.getAppName(), di.getPackageName());
                    break;
                case 6:
                    Utils.startService(context, 8, di.getAppId(),
                            di.getAppName(), di.getPackageName());
                    break;
            }
        }
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        final int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context,
                SonySelectWidgetProvider.class));
        // The removal event is sent only when no instance of this provider remains after the
        // deletion.
        if(widgetIds.length == 0) {
            EasyTrackerUtil.sendEvent("\u79fb\u9664Widget",
                    "Widget", "系统事件");
        }
        final GlobalCachedData globalCachedData = GlobalCachedData.getInstance(context);
        for (int i = 0; i < appWidgetIds.length; i++) {
            if (appWidgetIds[i] == globalCachedData.getLastWidgetId()) {
                globalCachedData.setLastWidgetId(0);
            }
        }
        Logger.d(TAG, "widget on Deleted ");
    }

    @Override
    @TargetApi(16)
    public void onAppWidgetOptionsChanged(final Context context,
            final AppWidgetManager appWidgetManager, int appWidgetId, final Bundle newOptions) {
        Logger.d(TAG, "onAppWidgetOptionsChanged");
        if (newOptions != null) {
            adjustAmountOfWidgetItems(context, newOptions);
            // A missing OPTION_APPWIDGET_MAX_HEIGHT reads as 0. That falls into the one-row size
            // in adjustAmountOfWidgetItems.
            final int maxHight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            Logger.d(TAG, "Height of Widget is " + maxHight);
        }
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.ssp_widget_layout);
        // Unlike onUpdate, this path does not call updateCurrentOffset. It asks the service to
        // refresh before the adapters are rebound.
        resetAllCachedData(context);
        sendRefreshAllMessageToWidgetService(context);
        // Initialize the title views
        initTitleViews(context, remoteViews, appWidgetId);

        // Initialize the GridView adapter for front view
        initWidgetFrontView(context, appWidgetManager, remoteViews, appWidgetId);

        // Initialize the GridView adapter for Behind View
        initWidgetBehindView(context, appWidgetManager, remoteViews, appWidgetId);

        if(PlaynowPreferences.getInstance(context).getLawAcceptedFlag()
                && DownloadCacheManager.isWidgetContentCacheExist()) {
            setRemoteViewsItemVisibility(context, remoteViews, appWidgetId,
                    View.VISIBLE, View.GONE, View.GONE, View.GONE);
        } else {
         // Show empty_view and tips over the view flipper, progress stays hidden
                setRemoteViewsItemVisibility(context, remoteViews, appWidgetId,
                        View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * The amount of items is adjusted according to the height of the widget in home screen
     * @param context is the context
     * @param newOptions is the widget options
     */
    @TargetApi(16)
    private void adjustAmountOfWidgetItems(final Context context, final Bundle newOptions) {
        final int maxHight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        GlobalCachedData globalData = GlobalCachedData.getInstance(context);
        // The thresholds are checked in increasing order and each bound is inclusive. For example,
        // if the one-row height were 100 and the two-row height were 200, a maximum height of 150
        // would give size 2 and 200 would also give size 2. Anything above the three-row height
        // gives size 4.
        if (maxHight <= getOneRowHeight(context)) {
            globalData.setCurrentWidgetSize(1);
        } else if (maxHight <= getTwoRowsHeight(context)) {
            globalData.setCurrentWidgetSize(2);
        } else if (maxHight <= getThreeRowsHeight(context)) {
            globalData.setCurrentWidgetSize(3);
        } else {
            globalData.setCurrentWidgetSize(4);
        }
    }

    /**
     * Get the height of one row of the widget
     * @param context is the context
     * @return the height of one row
     */
    private int getOneRowHeight(final Context context) {
        return context.getResources().getInteger(R.integer.ssp_widget_one_row_height);
    }

    /**
     * Get the height of two rows of the widget
     * @param context is the context
     * @return the height of two rows
     */
    private int getTwoRowsHeight(final Context context) {
        return context.getResources().getInteger(R.integer.ssp_widget_two_rows_height);
    }

    /**
     * Get the height of three rows of the widget
     * @param context is the context
     * @return the height of three rows
     */
    private int getThreeRowsHeight(final Context context) {
        return context.getResources().getInteger(R.integer.ssp_widget_three_rows_height);
    }

    @Override
    public void onEnabled(final Context context) {
        Logger.d(TAG, "onEnabled");
        // The first instance starts with both grids reset. The last widget id is left unchanged
        // here.
        resetAllCachedData(context);
    }

    private void resetAllCachedData(final Context context) {
        resetCachedDataAccessor(CachedDataFront.getInstance(context));
        resetCachedDataAccessor(CachedDataBehind.getInstance(context));
    }
}
