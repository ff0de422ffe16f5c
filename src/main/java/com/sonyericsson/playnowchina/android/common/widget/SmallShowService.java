/*
 * Keeps a small home-screen widget rotating through cached store channels, showing one item from
 * each channel in turn. On creation it starts a background loop that calls updateWidget every
 * INTERVAL milliseconds until onDestroy clears taskRunning. Each pass builds a fresh RemoteViews,
 * picks the next channel from CacheDataManager, asks WidgetRequestManager for that channel's next
 * SMALL item, fills in the channel icon, item text, icon and click intents, and pushes the result
 * to every PnsSmallWidget instance. Icons missing from the local image cache are downloaded; an
 * item icon that arrives later is applied through the shared widget handler, but only if no newer
 * RemoteViews has replaced the one it was meant for.
 */
package com.sonyericsson.playnowchina.android.common.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.SonyStoreApplication;
import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.common.widget.model.Channel;
import com.sonyericsson.playnowchina.android.common.widget.model.ItemInfo;

import java.util.List;
import java.util.TimerTask;

public class SmallShowService extends Service{
	/**
	 * Delay in milliseconds before each widget refresh, so the widget moves to a new channel every
	 * 4 seconds.
	 */
	public static final int INTERVAL = 4*1000;

    public static final String SMALL_SHOW_SERVICE_URI =
            "com.sonyericsson.playnowchina.android.Widget.SmallShowService";
    private static final String TAG = "SmallShowService";
    /**
     * Replaced on every refresh by the loop thread and read by runnables posted to the widget
     * handler, hence volatile.
     */
    private volatile RemoteViews mWidgetRemoteViews;
    /**
     * Volatile so the loop thread sees the false written by onDestroy and leaves its while loop.
     */
    public volatile boolean taskRunning = false;
    /**
     * Handler of PnsSmallWidget; late icon downloads post their widget update through it.
     */
    private Handler handler;
    private Context mContext;
    private List<ItemInfo> mItemInfoList;
    private Channel mChannel;
    /**
     * Position of the channel shown next in the cached channel list; it wraps modulo the list
     * size.
     */
    private int mIndex = 0;
    private Bitmap loadingImage;

    /**
     * Returns null, so the service cannot be bound and only runs when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * Marks the service as started on the application object, then starts the refresh loop and
     * loads the placeholder icon.
     */
    private void init(){
        mContext = this;
        ((SonyStoreApplication)getApplication()).bSmallShowServiceStarted = true;
        taskRunning = true;
        handler = PnsSmallWidget.smallPnsWidgetHandler;
        // The TimerTask is only used as a Runnable on a plain Thread, not scheduled on a Timer;
        // the loop inside sets the timing.
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Sleeps before each update, so the first refresh comes INTERVAL ms after
                // creation. An interrupt is logged and the loop goes on while taskRunning stays
                // true.
                while(taskRunning) {
                    try {
                        Thread.sleep(INTERVAL);
                        updateWidget();
                    } catch (InterruptedException e) {
                        Logger.e(TAG, "run", e);
                    }
                    
                }
            }
        };
        new Thread(mTimerTask).start();
        
        // Placeholder shown in an item slot while that item's icon is still downloading.
        if (loadingImage == null) {
            loadingImage =
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.ss_list_app_logo_default_icn);
        }
    }

    /**
     * Pushes the current RemoteViews to every instance of PnsSmallWidget; does nothing if no views
     * have been built yet.
     */
    private void updateViews(){
        log("the current thread is :" + Thread.currentThread().getId() + " and :"
                + Thread.currentThread().getName());
        if (mWidgetRemoteViews != null) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            manager.updateAppWidget(new ComponentName(this, PnsSmallWidget.class),
                    mWidgetRemoteViews);
        }
    }

    /**
     * Fills mWidgetRemoteViews from mChannel and mItemInfoList, so updateWidget must set all three
     * first; it calls this while holding the service lock.
     */
    public void getPNWidgetView(Context _context){
        // One text id and one image id, matching the single item that the SMALL widget type
        // receives per call.
        int[] widgetTexts = {R.id.small_widget_text_1};
        int[] widgetImageViewIds = {R.id.small_widget_img_1};

        /*
         * The playnow icon.
         */
        setChannelView();

        /*
         * Set the widget app info and click event.
         */
        setItemViews(widgetTexts, widgetImageViewIds);

    }

    /**
     * Builds the click intent for the channel icon. Channel ids 1 and 7 open the home page, 2 the
     * subjection page, and 3 and 4 the rank page (3 also adds free_rank_app = 3). Any other id
     * leaves the intent without an action.
     */
    private void setChannelViewClick() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent_from_id", 1);
        intent.putExtra("extra_key_start_welcome", false);
        intent.putExtra("name", mChannel.getChannelName());
        intent.putExtra("ChannelId", mChannel.getChannelId());
        intent.putExtra("isChannel", true);
        if(1 == mChannel.getChannelId()){
            intent.setAction("com.velnenor.playnowchina.android.action.HOME_PAGE");
        }else if(2 == mChannel.getChannelId()){
            intent.setAction("com.velnenor.playnowchina.android.action.SUBJECTION_PAGE");
        }else if(3 == mChannel.getChannelId()){
            intent.setAction("com.velnenor.playnowchina.android.action.RANK_PAGE");
            intent.putExtra("free_rank_app", 3);
        }else if(4 == mChannel.getChannelId()){
            intent.setAction("com.velnenor.playnowchina.android.action.RANK_PAGE");
        }else if(7 == mChannel.getChannelId()){
            intent.setAction("com.velnenor.playnowchina.android.action.HOME_PAGE");
        }
        // Using the channel id as the request code keeps one PendingIntent per channel.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same code.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(mContext,
                        mChannel.getChannelId(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mWidgetRemoteViews.setOnClickPendingIntent(R.id.small_widget_img_playnow,
                pendingIntent);
    }

    private void setChannelView(){
        setChannelViewClick();
        // A null path means the icon is not in the local cache yet. The download callback does
        // nothing on success, so the icon appears on a later pass once the file is local.
        String pathString = ImageLoader.getInstance(mContext).getLocalPath(mChannel.getChannelIcon());
        if (pathString != null) {
            Bitmap bitmap = ImageLoader.getInstance(mContext).getLocalImage(pathString);
            if (bitmap != null) {
                mWidgetRemoteViews.setImageViewBitmap(R.id.small_widget_img_playnow, bitmap);
            }
        } else {
            ImageLoader.getInstance(mContext).getImage(mChannel.getChannelIcon(), new ImageLoaderInterface.DownloadCallback() {                
                @Override
                public void onSuccess(String filePath) {
                    
                }
                
                @Override
                public void onFailed(int responseCode, String errorMessage) {
                    Logger.e(TAG, "get channel icon failed! " + errorMessage );
                }
            });
        }
    }

    /**
     * Pairs the item at position i with the text and image ids at position i.
     */
    private void setItemViews(int[] _widgetTexts, int[] _widgetImageViewIds){
        int index = 0;
        int length = mItemInfoList.size();
        log("length :" + length);
        for(; index < length; index++){
            ItemInfo info = mItemInfoList.get(index);
            int textId = _widgetTexts[index];
            int imageId = _widgetImageViewIds[index];
            setOneView(info, textId, imageId);
        }
    }

    /**
     * Builds the intent behind an item icon. Channel 2 opens a subjection detail page. In channel
     * 7, items of type 2 open a subjection detail page and other items an app detail page. All
     * other channels open an app detail page.
     */
    private void setItemViewClick(ItemInfo _info, int _imageId){
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent_from_id", 1);
        intent.putExtra("extra_key_start_welcome", false);
        intent.putExtra("app_id", String.valueOf(_info.getItemId()));
        intent.putExtra("name", _info.getItemName());
        intent.putExtra("isChannel", false);
        if(2 == mChannel.getChannelId()){
            intent.setAction("com.velnenor.playnowchina.android.action.SUBJECTION_DETAIL_PAGE");
        }else if(7 == mChannel.getChannelId()){
            if (_info.getType() == 2) {
                intent.setAction("com.velnenor.playnowchina.android.action.SUBJECTION_DETAIL_PAGE");
            }else {
                intent.setAction("com.velnenor.playnowchina.android.action.APP_DETAIL_PAGE");
            }
        }else{
            intent.setAction("com.velnenor.playnowchina.android.action.APP_DETAIL_PAGE");
        }
        // The item id, parsed as an int, is the request code, so each item keeps its own
        // PendingIntent. A non-numeric id throws NumberFormatException, which setOneView catches,
        // leaving that item's icon unset after its text.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(mContext,
                        Integer.parseInt(_info.getItemId()), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mWidgetRemoteViews.setOnClickPendingIntent(_imageId, pendingIntent);
        log(_imageId + ":" + pendingIntent);
    }

    /**
     * Sets one item's name, click intent and icon; any exception is printed and the rest of the
     * item is skipped.
     */
    private void setOneView(ItemInfo _info, int _textId,int _imageId){
        log(" itemInfo:" + _info.getItemName() + _info.getItemId() + "textId:" + _textId);
        try {
            String itemName = _info.getItemName();
            mWidgetRemoteViews.setTextViewText(_textId, itemName);
            setItemViewClick(_info, _imageId);
            log(" setOneView detail Id: " + _info.getItemId());
            String filePath = ImageLoader.getInstance(mContext).getLocalPath(_info.getItemIcon());
            if (filePath != null) {
                Bitmap bitmap = ImageLoader.getInstance(mContext).getLocalImage(filePath);
                if (bitmap != null) {
                    // Cached icons get rounded corners with a 15-pixel radius before display.
                    bitmap = Utils.createRoundCorner(bitmap, 15.0F);
                    mWidgetRemoteViews.setImageViewBitmap(_imageId, bitmap);
                }
            } else {
                // Shows the placeholder now and downloads the icon in the background.
                mWidgetRemoteViews.setImageViewBitmap(_imageId, loadingImage);
                // Captures the RemoteViews this item was drawn into so the callback can tell
                // whether a newer refresh has replaced it.
                final RemoteViews views = mWidgetRemoteViews;
                ImageLoader.getInstance(mContext).getImage(_info.getItemIcon(), new ImageLoaderInterface.DownloadCallback() {

                    @Override
                    public void onSuccess(String filePath) {
                        Bitmap bitmap = ImageLoader.getInstance(mContext).getLocalImage(filePath);
                        if (bitmap != null) {
                            final Bitmap _bitmap =
                                    Utils.createRoundCorner(bitmap, 15.0F);
                            // Decoding and rounding run on the callback's thread; only the view
                            // change and the push are posted to the handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Locking on the service orders this update against the
                                    // fill-and-push block in updateWidget. The identity check
                                    // drops icons meant for views that a later refresh has already
                                    // replaced.
                                    synchronized (SmallShowService.this) {
                                        if (views == mWidgetRemoteViews) {
                                            views.setImageViewBitmap(_imageId, _bitmap);
                                            updateViews();
                                        }
                                    }
                                }
                            });
                        }
                        
                    }

                    @Override
                    public void onFailed(int responseCode, String errorMessage) {
                        log("---err: " + errorMessage);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One refresh pass, run on the loop thread: it builds new views, shows the next channel that
     * has items and moves mIndex on.
     */
    private void updateWidget() {
        // A brand-new RemoteViews each pass, so nothing carries over from the previous channel.
        mWidgetRemoteViews =
                new RemoteViews(mContext.getPackageName(),
                        R.layout.pns_widget_layout_small);
        // Once the law-accepted flag is set, the three-box layout is hidden and the second layout
        // is shown.
        if (PlaynowPreferences.getInstance(mContext).getLawAcceptedFlag()) {
            mWidgetRemoteViews.setViewVisibility(R.id.small_widget_linear_3box,
                    View.INVISIBLE);
            mWidgetRemoteViews.setViewVisibility(R.id.small_widget_linear2,
                    View.VISIBLE);
        }
        // If the cached channel list is null or empty, the pass ends without touching the widget
        // or mIndex.
        List<Channel> channelList = CacheDataManager.getChannelInfoList();
        if (channelList != null && !channelList.isEmpty()) {
            // mIndex advances even when the channel yields no items, so an empty channel is
            // skipped instead of retried. A list that got shorter restarts from the first channel.
            if (mIndex >= channelList.size()) {
                mIndex = 0;
            }
            Channel channel = channelList.get(mIndex);
            // getItemInfoList reads only the channel id from this PageInfo.
            PageInfo pageInfo = new PageInfo(channel.getChannelId(), 0, 0,
                    10, channel.getTotalCount(), channel.getTotalCount());
            // Each call moves that channel's SMALL cursor forward by one item, so the same channel
            // shows a different item each time it comes round.
            mItemInfoList = WidgetRequestManager.getInstance().getItemInfoList(pageInfo, ShowService.WidgetType.SMALL);
            // A null or empty result leaves mChannel and the widget as they were for this pass.
            if (mItemInfoList != null && mItemInfoList.size() > 0) {
                mChannel = channel;
                // Fills and pushes under the same lock that late icon callbacks take.
                synchronized (this) {
                    getPNWidgetView(mContext);
                    updateViews();
                }
            }
            mIndex = (++mIndex) % channelList.size();
        }
    }

    public static void log(String lstr) {
        Logger.d(TAG, lstr);
    }

    /**
     * Clears the application flag and stops the loop. The loop thread checks the flag only after
     * its current sleep and update, so one more refresh can still run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((SonyStoreApplication)getApplication()).bSmallShowServiceStarted = false;
        taskRunning = false;
    }
}
