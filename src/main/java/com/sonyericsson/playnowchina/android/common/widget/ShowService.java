/*
 * Rotates the big widget through channels every INTERVAL milliseconds. A worker thread started in
 * init sleeps and then calls updateWidget. That method builds a new RemoteViews, takes the next
 * channel from the cached channel list, fetches its items and fills the channel icon and item
 * slots. It then pushes the views to every PnsWidget instance. Icons that are not cached locally
 * are downloaded. Item icon callbacks post to PnsWidget's shared handler and apply the bitmap only
 * if that RemoteViews is still the current one, checked under this service's lock.
 * bMidShowServiceStarted is set in init and cleared in onDestroy.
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

public class ShowService extends Service {

    /**
     * Action that PnsWidget uses, together with the app package, to start and stop this service.
     */
    public static final String SHOW_SERVICE_URI = "com.sonyericsson.playnowchina.android.Widget.ShowService";

    private static final String TAG = "ShowService";

    /**
     * Milliseconds the worker sleeps before each rotation.
     */
    public static final int INTERVAL = 4000;

    /**
     * Replaced on every updateWidget; assignment and the icon callbacks' identity check both hold
     * the service's monitor.
     */
    private RemoteViews mWidgetRemoteViews;

    private Bitmap loadingImage;

    private Channel mChannel;

    private List<ItemInfo> mItemInfoList;

    private Handler handler;

    private Context mContext;

    /**
     * Position in the channel list of the channel shown on the next rotation; it wraps to 0 after
     * the last one.
     */
    private int mIndex = 0;

    private MyThread updateThread;

    private ImageLoader mImageLoader;

    public enum WidgetType {
        BIG, SMALL, BOTH, BIGGER
    }

    public void onCreate() {
        super.onCreate();
        init();
    }

    public IBinder onBind(Intent arg0) {
        return null;
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Called once per service instance from onCreate.
     */
    private void init() {
        mContext = this;
        ((SonyStoreApplication) getApplication()).bMidShowServiceStarted = true;
        handler = PnsWidget.pnsWidgetHandler;

        if (updateThread == null) {
            updateThread = new MyThread();
        }

        updateThread.running = true;
        // The thread's first updateWidget comes only after a full INTERVAL sleep.
        updateThread.start();

        if (loadingImage == null) {
            loadingImage = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ss_list_app_logo_default_icn);
        }

        if (mImageLoader == null) {
            mImageLoader = ImageLoader.getInstance(mContext);
        }
    }

    /**
     * Does nothing before the first successful rotation; afterwards it refreshes every placed
     * PnsWidget instance.
     */
    private void updateViews() {
        if (mWidgetRemoteViews != null) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ComponentName bigWidget = new ComponentName(this, PnsWidget.class);
            manager.updateAppWidget(bigWidget, mWidgetRemoteViews);
        }
    }

    public void getPNWidgetView(Context context) {
        // Parallel slot tables: item i goes to text slot widgetIds[i] and image slot
        // widgetImageIds[i].
        int[] widgetIds = {
                R.id.my_widget_text_1, R.id.my_widget_text_2, R.id.my_widget_text_3
        };
        int[] widgetImageIds = {
                R.id.my_widget_img_1, R.id.my_widget_img_2, R.id.my_widget_img_3
        };

        setChannelView();
        setItemViews(widgetIds, widgetImageIds);
    }

    /**
     * Chooses the tap target by channel id: 1 home, 2 subjection, 3 rank with free_rank_app 3, 4
     * rank, 7 home with the banner flag; any other id leaves the intent without an action. Using
     * the channel id as request code keeps one PendingIntent per channel, because
     * FLAG_UPDATE_CURRENT would otherwise overwrite the extras of intents that differ only in
     * extras.
     */
    private void setChannelViewClick() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent_from_id", 1);
        intent.putExtra("extra_key_start_welcome", false);
        intent.putExtra("name", mChannel.getChannelName());
        intent.putExtra("ChannelId", mChannel.getChannelId());
        intent.putExtra("isChannel", true);

        if (1 == mChannel.getChannelId()) {
            intent.setAction("com.velnenor.playnowchina.android.action.HOME_PAGE");
        } else if (2 == mChannel.getChannelId()) {
            intent.setAction("com.velnenor.playnowchina.android.action.SUBJECTION_PAGE");
        } else if (3 == mChannel.getChannelId()) {
            intent.setAction("com.velnenor.playnowchina.android.action.RANK_PAGE");
            intent.putExtra("free_rank_app", 3);
        } else if (4 == mChannel.getChannelId()) {
            intent.setAction("com.velnenor.playnowchina.android.action.RANK_PAGE");
        } else if (7 == mChannel.getChannelId()) {
            intent.putExtra("widget_channel_banner", true);
            intent.setAction("com.velnenor.playnowchina.android.action.HOME_PAGE");
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                mChannel.getChannelId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mWidgetRemoteViews.setOnClickPendingIntent(R.id.my_widget_img_playnow, pendingIntent);
    }

    private void setChannelView() {
        setChannelViewClick();

        // A cached icon is applied at once. Otherwise a download is only started and its success
        // callback does nothing, so the icon shows on a later rotation of this channel, once it is
        // cached.
        String path = ImageLoader.getInstance(mContext).getLocalPath(mChannel.getChannelIcon());

        if (path != null) {
            Bitmap bmp = ImageLoader.getInstance(mContext).getLocalImage(path);
            if (bmp != null) {
                mWidgetRemoteViews.setImageViewBitmap(R.id.my_widget_img_playnow, bmp);
            }
        } else {

            mImageLoader.getImage(mChannel.getChannelIcon(), new ImageLoaderInterface.DownloadCallback() {

                @Override
                public void onSuccess(String filePath) {
                    // Nothing to do
                }

                @Override
                public void onFailed(int code, String msg) {
                    Logger.e(TAG, "get channel icon failed! " + msg);
                }
            });
        }
    }

    /**
     * With three items, items 0 to 2 fill slots 1 to 3 in order.
     */
    private void setItemViews(int _widgetIds[], int _widgetImageIds[]) {
        int len = mItemInfoList.size();

        for (int i = 0; i < len; i++) 
        {

            ItemInfo itemInfo = mItemInfoList.get(i);
            int widgetId = _widgetIds[i];
            int widgetImageId = _widgetImageIds[i];

            setOneView(itemInfo, widgetId, widgetImageId);

        }
    }

    /**
     * Channel 2 items open subjection detail. Channel 7 items open subjection detail when their
     * type is 2 and app detail otherwise. Every other channel opens app detail.
     */
    private void setItemViewClick(ItemInfo _info, int _imageId) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent_from_id", 1);
        intent.putExtra("extra_key_start_welcome",false);
        intent.putExtra("app_id", String.valueOf(_info.getItemId()));
        intent.putExtra("name", _info.getItemName());
        intent.putExtra("isChannel", false);

        if (2 == mChannel.getChannelId()) {
            intent.setAction("com.velnenor.playnowchina.android.action.SUBJECTION_DETAIL_PAGE");
        } else if (7 == mChannel.getChannelId()) {
            if (_info.getType() == 2) {
                intent.setAction("com.velnenor.playnowchina.android.action.SUBJECTION_DETAIL_PAGE");
            } else {
                intent.setAction("com.velnenor.playnowchina.android.action.APP_DETAIL_PAGE");
            }
        } else {
            intent.setAction("com.velnenor.playnowchina.android.action.APP_DETAIL_PAGE");
        }

        // The parsed item id is the request code, giving each item its own PendingIntent. A
        // non-numeric id throws NumberFormatException, which setOneView catches after the item's
        // text has been set.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(mContext,
                Integer.parseInt(_info.getItemId()), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mWidgetRemoteViews.setOnClickPendingIntent(_imageId, pendingIntent1);
    }

    /**
     * Sets the name, the tap target and then the icon. A cached icon is rounded with radius 15; a
     * missing one shows the default logo while it downloads.
     */
    private void setOneView(ItemInfo _info, int _text_id, int _image_id) 
    {

        try {
            String name = _info.getItemName();
            mWidgetRemoteViews.setTextViewText(_text_id, name);

            setItemViewClick(_info, _image_id);

            String filePath = mImageLoader.getLocalPath(_info.getItemIcon());

            if (filePath != null) {
                Bitmap bitmap = mImageLoader.getLocalImage(filePath);

                if (bitmap != null) {
                    bitmap = Utils.createRoundCorner(bitmap, 15f);
                    mWidgetRemoteViews.setImageViewBitmap(_image_id, bitmap);
                }
            } else 
            {
                mWidgetRemoteViews.setImageViewBitmap(_image_id, loadingImage);
                // Captured so the callback can tell whether a later rotation has replaced the
                // views.
                final RemoteViews views = mWidgetRemoteViews;

                mImageLoader.getImage(_info.getItemIcon(), new ImageLoaderInterface.DownloadCallback() 
                {
                    @Override
                    public void onSuccess(String filePath) 
                    {

                        Bitmap _bitmap = mImageLoader.getLocalImage(filePath);

                        if (_bitmap != null) 
                        {
                            final Bitmap bitmap = Utils.createRoundCorner(_bitmap, 15f);

                            // post the icon update to the widget handler
                            handler.post(new Runnable() 
                            {
                                @Override
                                public void run() {
                                    // Writes only into the RemoteViews this item was built into.
                                    // If updateWidget has replaced it since, the icon is dropped.
                                    synchronized (ShowService.this) {
                                        if (views == mWidgetRemoteViews) {
                                            views.setImageViewBitmap(_image_id, bitmap);
                                            updateViews();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        log("get item icon failed! " + msg);
                    }
                });
            }
        } catch (Exception e) {
            Logger.e(TAG, "set one view: " + e.toString());
            e.printStackTrace();
        }
    }

    private void updateWidget() {
        log("ShowService ---updateWidget()");
        // A fresh layout each time, so nothing from the previous channel carries over. With terms
        // accepted, the three-box area is made INVISIBLE (4) and rows 2–4 VISIBLE (0).
        synchronized (this) {
        mWidgetRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.pns_widget_layout);
        if ((PlaynowPreferences.getInstance(mContext).getLawAcceptedFlag())) 
        {
            log("ShowService ---updateWidget()----agree-LAW()");
            mWidgetRemoteViews.setViewVisibility(R.id.big_widget_linear_3box, 4);
            mWidgetRemoteViews.setViewVisibility(R.id.big_widget_linear2, 0);
            mWidgetRemoteViews.setViewVisibility(R.id.big_widget_linear3, 0);
            mWidgetRemoteViews.setViewVisibility(R.id.big_widget_linear4, 0);
        }
        }
        // set channel
        List<Channel> mChannelList = CacheDataManager.getChannelInfoList();

        // A null list only logs and leaves mIndex unchanged.
        if (mChannelList != null) {
            Channel channel = mChannelList.get(mIndex);

            PageInfo pageInfo = new PageInfo(channel.getChannelId(), 0,
                    0, 10, channel.getTotalCount(),
                    channel.getTotalCount());

            // The item fetch runs outside the lock, so icon callbacks are not held up while it
            // waits.
            mItemInfoList = WidgetRequestManager.getInstance().getItemInfoList(pageInfo, WidgetType.BIG);

            synchronized (this) {
            // The channel switches and views are pushed only when items came back. Otherwise the
            // widget keeps its old content, and pending icons for the old views are dropped
            // because the field was replaced.
            if (mItemInfoList != null && mItemInfoList.size() > 0) {
                mChannel = channel;
                getPNWidgetView(mContext);
                updateViews();
            }
            }

            // ++mIndex yields the incremented value before the modulo, so with three channels the
            // index goes 0, 1, 2, 0.
            mIndex = ++mIndex % mChannelList.size();
        } else {
            log("channel info list is null!");
        }
    }

    /**
     * running is cleared before the interrupt, so when the interrupted sleep returns into the loop
     * the check ends it.
     */
    public void onDestroy() {
        super.onDestroy();
        log("on destroy!");
        ((SonyStoreApplication) getApplication()).bMidShowServiceStarted = false;
        // Stops the loop and interrupts the thread so a pending sleep ends at once.
        updateThread.running = false;
        updateThread.interrupt();
        updateThread = null;
    }

    private class MyThread extends Thread {

        /**
         * Volatile, so the worker sees the false written in onDestroy.
         */
        private volatile boolean running = false;

        /**
         * An interrupt during sleep is logged and the loop re-checks running; it never exits on
         * the interrupt alone.
         */
        public void run() {
            while (running) {
                try {
                    sleep(INTERVAL);
                    updateWidget();
                } catch (InterruptedException e) {
                    Logger.e(TAG, "run", e);
                }
            }
        }
    }

    public static void log(String string) {
        Logger.d(TAG, string);
    }
}
