/*
 * Drives the purchase of one music track for a caller that supplies an Activity and a Handler,
 * calls payInit once, then calls process for each track. Logged-in users go straight to payment,
 * while anonymous users first get a dialog of login platforms taken from preference JSON or
 * fetched from the server. Picking a platform opens a login web view and waits for a broadcast
 * with the outcome; the not-logged-in option pays as a guest. Payment asks the server for an
 * order, completes it directly when it is already paid or free, and otherwise passes it to
 * SpecificationCustomer.pay with payListener as the result sink. Outcomes reach the caller only as
 * Handler messages with the PAY_* codes, and completed purchases are written to the download cache
 * and announced by broadcast.
 */
package com.sonyericsson.playnowchina.android.phone.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.entity.BackupMusicOrder;
import com.sonyericsson.playnowchina.android.common.entity.MusicOrder;
import com.sonyericsson.playnowchina.android.common.entity.OAuthPlatformInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.SSPLoginWebViewActivity;
import com.sonyericsson.playnowchina.android.phone.adapter.MusicPurchaseLoginDialogListAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PayProcess {

    private static final String TAG = "PayProcess";

    /**
     * Supplied by the caller and used only in payInit, where init is called on it.
     */
    private MusicPayStatusLocalCacheManager mPayStatusCache;

    /**
     * Message.what codes sent to mHandler; PAY_SUCCESS_MSG and PAY_PAID_BILL carry the track id in
     * obj and the list position in arg1, while the error codes carry a text detail in obj when one
     * is set.
     */
    public static final int PAY_SUCCESS_MSG = 0;

    public static final int PAY_FAIL_MSG = 1;

    public static final int PAY_EXCEPTION_MSG = 2;

    public static final int PAY_GET_LOGIN_PLATFORM_ERROR = 3;

    public static final int PAY_LOGIN_ERROR = 4;

    public static final int PAY_PAID_BILL = 5;

    /**
     * Set only by payInit; doPay calls pay on it for unpaid priced orders, so payInit must run
     * before a payment reaches that point.
     */
    public SpecificationCustomer specification = null;

    private Handler mHandler = null;

    private Activity mActivity = null;

    private PlaynowPreferences mPlaynowPreferences = null;

    private String mAcquisitionTime = "";

    private AlertDialog mAlertDialog = null;

    private AlertDialog mPurchageStatusDialog = null;

    /**
     * Price of the current track; anything below 0.01 counts as free, so the order completes
     * without payment and the login dialog uses download wording. The initial -1 is also below
     * 0.01.
     */
    private double mPrice = -1;

    private String mMusicId;

    private String mAlbumId;

    /**
     * Order id of the latest server order; payMusicSuccess reports success only for a result
     * carrying this id, or while it is still empty.
     */
    private String mCurrentOrderId;

    private int mPosition = -1;

    /**
     * Passed to the login activity as an extra only when positive.
     */
    private int mIntentFromId = -1;

    /**
     * Non-null while a login callback receiver is registered; the receiver clears it after
     * handling one broadcast, and the null check keeps a second one from being registered.
     */
    private BroadcastReceiver mWebViewCallBackReceiver = null;

    public PayProcess(Activity activity, Handler mHandler, int intentFromId,
            MusicPayStatusLocalCacheManager payStatusLocalCacheManager) {
        super();
        this.mHandler = mHandler;
        this.mActivity = activity;
        mPlaynowPreferences = PlaynowPreferences.getInstance(this.mActivity);
        mIntentFromId = intentFromId;
        mPayStatusCache = payStatusLocalCacheManager;
    }

    /**
     * Stores the track fields that every later callback reads, so calling this again before an
     * earlier flow finishes sends that flow's results to the new track.
     */
    public void process(String musicId, String albumId, String musicName, String singerName,
            double price, int position) {
        mPrice = price;
        mMusicId = musicId;
        mAlbumId = albumId;
        mPosition = position;
        Logger.d("PayProcess", "process mAlbumId=" + mAlbumId + ", mMusicId=" + mMusicId + ", mPrice=" + mPrice);
        if (!mPlaynowPreferences.getLoginFlag()) {
            createMusicFirstPurchaseDialog();
        } else {
            doPay();
        }
    }

    /**
     * Requests an order for the current track from the server and routes it: paid or free orders
     * complete directly, all others go to the payment specification.
     */
    private void doPay() {
        Logger.d(TAG, "calling doPay ");
        // Guests send an empty user id; payMusicSuccess follows the same rule.
        String SomcId = "";
        if (mPlaynowPreferences.getLoginFlag()) {
            SomcId = mPlaynowPreferences.getUserSomcID();
        }
        long curTime = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(curTime);
        String orderTime = simpleDateFormat.format(date);

        HttpRequestManager.getPayMusicOrder(mMusicId, mAlbumId, SomcId,
                new RequestCallback<MusicOrder>() {
                    @Override
                    public void onSuccess(MusicOrder musicOrder, PageInfo pageInfo) {
                        Logger.d(TAG, "calling getPayMusicOrder RequestCallback onSuccess (musicOrder==null)?"
                                + (musicOrder == null));
                        // A null order ends the flow with no message to mHandler.
                        if (musicOrder != null) {
                            mCurrentOrderId = musicOrder.getOrderId();
                            musicOrder.setAcquisitionTime(mAcquisitionTime);
                            // Example: price 0.0 gives mPrice < 0.01, so even an UNPAYED order
                            // completes with payedByOrderRequest true, which skips the paid-order
                            // backup.
                            if (musicOrder.getPayStatus() == ServerResponse.PAYED || mPrice < 0.01) {
                                payMusicSuccess(musicOrder, true);
                            } else {
                                specification.pay(musicOrder, payListener);
                            }
                        }
                    }

                    @Override
                    public void onFindCache(MusicOrder t, PageInfo pageInfo) {
                        Logger.d(TAG, "calling getPayMusicOrder RequestCallback onFindCache");
                        MusicOrder musicOrder = new MusicOrder();
                        // A cached answer is handled like a failure: code 201 differs from SUCCESS
                        // (200), so payListener sends PAY_EXCEPTION_MSG with the client text for
                        // PAY_FAILED.
                        payListener.handleResult(201, ServerResponse
                                .getClientMsg(ServerResponse.PAY_FAILED), musicOrder);
                    }

                    // Request failures take the same code 201 path and also end in
                    // PAY_EXCEPTION_MSG.
                    @Override
                    public void onFailed(int responseCode, String message) {
                        Logger.d(TAG, "calling getPayMusicOrder RequestCallback onFailed");

                        payListener.handleResult(201,
                                ServerResponse.getClientMsg(ServerResponse.PAY_FAILED),
                                new MusicOrder());
                    }
                });
    }

    /**
     * Shows the login platform dialog from the JSON stored in preferences, and asks the server
     * only when nothing is stored.
     */
    private void createMusicFirstPurchaseDialog() {
        String platformTypeInfo = mPlaynowPreferences.getSupportedPlatformInfoJson();

        if (platformTypeInfo == null || platformTypeInfo.equals("")) {
            // request for the data from server.
            requestForSupportedPlatformType();
        } else {
            List<Map<String, String>> data = OAuthPlatformInfo.getOAuthPlatformInfoListMap(
                    platformTypeInfo);
            if (data != null && data.size() > 0) {
                showMusicFirstPurchaseDialog(data);
            } else {
                // Stored text that parses to no platforms is reported as
                // PAY_GET_LOGIN_PLATFORM_ERROR, with the result code read from the same JSON.
                int resultCode = Utils.getJsonResultCode(platformTypeInfo);
                Logger.e(TAG, "get support login platform list failed! ResultCode is " + resultCode);
                Message msg = new Message();
                msg.what = PAY_GET_LOGIN_PLATFORM_ERROR;
                msg.obj = "resultCode is " + resultCode;
                mHandler.sendMessage(msg);
            }
        }
    }

    private void requestForSupportedPlatformType() {
        HttpRequestManager.getSupportedPlatformType(
                new RequestCallback<List<Map<String, String>>>() {
                    @Override
                    public void onSuccess(final List<Map<String, String>> list,
                            PageInfo pageinfo) {
                        // The dialog is built through runOnUiThread so that it is created on the
                        // UI thread, whichever thread delivers the callback.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMusicFirstPurchaseDialog(list);

                            }
                        });
                    }

                    // Cached platform lists are ignored, so only a fresh response opens the
                    // dialog.
                    @Override
                    public void onFindCache(List<Map<String, String>> t, PageInfo pageInfo) {
                    }

                    // The caller gets the response code and message in obj.
                    @Override
                    public void onFailed(int responseCode, String message) {
                        Message msg = new Message();
                        msg.what = PAY_GET_LOGIN_PLATFORM_ERROR;
                        msg.obj = "responseCode is " + responseCode + ", message is " + message;
                        mHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * Builds the login dialog, where each platform row starts a login and the not-logged-in text
     * pays straight away; the title and labels switch to download wording when the track is free.
     */
    private void showMusicFirstPurchaseDialog(final List<Map<String, String>> list) {
        boolean isDownloadLoginDialog = false;
        if (mPrice < 0.01) {
            isDownloadLoginDialog = true;
        }

        int viewId = R.layout.ssp_app_music_first_purchase_login_dialog_layout;
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(viewId, null);

        mAlertDialog = new AlertDialog.Builder(mActivity)
        .setView(view)
        .setNegativeButton(R.string.comment_delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setTitle(isDownloadLoginDialog ? R.string.ssp_str_music_first_download_login_dialog_title
                : R.string.ssp_str_music_first_purchase_login_dialog_title).create();

        MusicPurchaseLoginDialogListAdapter<Map<String, String>> adapter = new MusicPurchaseLoginDialogListAdapter<Map<String, String>>(
                mActivity, list, isDownloadLoginDialog);

        TextView notLoginPurchaseView = (TextView) view.findViewById(R.id.music_purchase_not_login_content);
        notLoginPurchaseView.setText(isDownloadLoginDialog ? R.string.ssp_str_music_download_not_login_content
                : R.string.ssp_str_music_purchase_not_login_content);

        TextView divideTitle1 = (TextView) view.findViewById(R.id.music_purchase_login_list_title);
        divideTitle1.setText(isDownloadLoginDialog ? R.string.ssp_str_music_download_login_list_title_1
                : R.string.ssp_str_music_purchase_login_list_title_1);

        TextView divideTitle3 = (TextView) view.findViewById(R.id.music_purchase_login_list_title_3);
        divideTitle3.setText(isDownloadLoginDialog ? R.string.ssp_str_music_download_login_list_title_3
                : R.string.ssp_str_music_purchase_login_list_title_3);

        TextView dividTitleTitle2 = (TextView) view.findViewById(R.id.music_purchase_not_login_title);
        dividTitleTitle2.setText(isDownloadLoginDialog ? R.string.ssp_str_music_download_not_login_title
                : R.string.ssp_str_music_purchase_not_login_title);


        notLoginPurchaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mAlertDialog.dismiss();
                // Pays as a guest: with the login flag still false, doPay sends an empty user id.
                doPay();
            }

        });

        final ListView listView = (ListView) view.findViewById(R.id.music_purchase_login_list);
        listView.setAdapter(adapter);

        // Row taps are detected by hand rather than through item clicks. DOWN highlights the row
        // under the finger and records it, MOVE onto another position clears the highlight and
        // cancels the tap, and UP on a valid row while the tap is still live starts the login.
        // Returning true consumes every event, so the list's own touch handling never runs.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                int pointToPosition = listView.pointToPosition(x, y);

                if (ev.getAction() == MotionEvent.ACTION_UP && !mIsClickDisabled) {
                    // Releasing clears the start row, so a later MOVE without a new DOWN changes
                    // nothing.
                    mStartPositionWhenMovingInPlatformSelector = -1;

                    // pointToPosition yields -1 off any row, and this range check rejects it.
                    if (pointToPosition >= 0 && pointToPosition < list.size()) {
                        listView.getChildAt(pointToPosition).setBackground(null);
                        mAlertDialog.dismiss();
                        Intent intent = new Intent(mActivity, SSPLoginWebViewActivity.class);
                        intent.putExtra("selected_platform_id", list.get(pointToPosition).get("Id"));
                        if (mIntentFromId > 0) {
                            intent.putExtra("intent_from_id_for_login", mIntentFromId);
                        }
                        mActivity.startActivity(intent);

                        // The receiver is registered on the application context so it keeps
                        // working after the dialog is dismissed, and only one is created per
                        // pending login.
                        if (mWebViewCallBackReceiver == null) {
                            mWebViewCallBackReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    int requestStatus = intent.getIntExtra("web_view_request_status", -1);
                                    Message msg = new Message();

                                    // Status 1 and 3 are login failures and 2 is success. Any
                                    // other value, including -1 when the extra is absent, sends
                                    // nothing but still unregisters the receiver.
                                    switch (requestStatus) {
                                        case 1:
                                            msg.what = PAY_LOGIN_ERROR;
                                            mHandler.sendMessage(msg);
                                            break;
                                        // After login the paid-order list is reloaded, so a track
                                        // the account already owns is reported as PAY_PAID_BILL
                                        // instead of being bought again. A null list or a failed
                                        // request falls back to doPay.
                                        case 2:
                                            mPlaynowPreferences.setLoginFlag(true);
                                            mPlaynowPreferences.setNeedRequestMusicOnLoginFlag(true);
                                            String somcId = PlaynowPreferences.getInstance(mActivity).getUserSomcID();
                                            
                                            HttpRequestManager.getPayedOrderList(somcId,
                                                    new RequestCallback<List<MusicOrder>>() {
                                                        @Override
                                                        public void onSuccess(
                                                                List<MusicOrder> list,
                                                                PageInfo pageInfo) {
                                                            if (list != null) {
                                                                // The fresh list replaces the cached orders, and
                                                                // music list receivers are notified with broadcast
                                                                // type 2, as payMusicSuccess also does.
                                                                DownloadCacheManager.resetMusicOrderListCache(list);

                                                                Intent intent = new Intent(
                                                                        "com.sonyericsson.playnowchina.android.mymusic_list_broadcast");
                                                                intent.putExtra(
                                                                        "extra_key_mymusic_broadcast_type",
                                                                        2);
                                                                mActivity.sendBroadcast(intent);

                                                                boolean isPaid = false;

                                                                // A track counts as owned only when both its album
                                                                // id and its track id match.
                                                                for (MusicOrder order : list) {
                                                                    if (mAlbumId.equals(order
                                                                            .getAlbumId()) && mMusicId.equals(order.getMusicId())) {
                                                                        isPaid = true;
                                                                        break;
                                                                    }
                                                                }
                                                                if (!isPaid) {
                                                                    doPay();
                                                                } else {
                                                                    Message msg = new Message();
                                                                    msg.what = PAY_PAID_BILL;
                                                                    msg.obj = mMusicId;
                                                                    msg.arg1 = mPosition;
                                                                    mHandler.sendMessage(msg);
                                                                }
                                                            } else {
                                                                doPay();
                                                            }

                                                        }

                                                        @Override
                                                        public void onFindCache(List<MusicOrder> t, PageInfo pageInfo) {
                                                        }

                                                        @Override
                                                        public void onFailed(int responseCode,
                                                                String message) {
                                                            doPay();
                                                        }
                                                    });
                                            break;
                                        case 3:
                                            // -1000 is logged when the error extra is missing.
                                            int errorCode = intent.getIntExtra("SonySelectID", -1000);
                                            Logger.e(TAG, "get semc ID failed! error code " + errorCode);
                                            msg.what = PAY_LOGIN_ERROR;
                                            msg.obj = "responseCode is " + errorCode;
                                            mHandler.sendMessage(msg);
                                            break;
                                    }

                                    // Unregistering after every status makes each receiver handle
                                    // one broadcast, and clearing the field lets the next platform
                                    // tap register a new one.
                                    mActivity.getApplicationContext()
                                            .unregisterReceiver(mWebViewCallBackReceiver);
                                    mWebViewCallBackReceiver = null;
                                }
                            };

                            mActivity.getApplicationContext()
                                    .registerReceiver(
                                            mWebViewCallBackReceiver,
                                            new IntentFilter(
                                                    "com.sonyericsson.playnowchina.android.web_view_callback_broadcast"));
                        }
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // Each new press re-enables tapping after an earlier drag.
                    mIsClickDisabled = false;
                    if (pointToPosition >= 0 && pointToPosition < list.size()) {
                        listView.getChildAt(pointToPosition).setBackgroundResource(
                                R.color.ssp_sliding_menu_bg_color_pressed);
                        mStartPositionWhenMovingInPlatformSelector = pointToPosition;
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // Dragging off the pressed row cancels the tap until the next DOWN; the start
                    // position stays set, so further moves keep clearing that row.
                    if (mStartPositionWhenMovingInPlatformSelector >= 0
                            && pointToPosition != mStartPositionWhenMovingInPlatformSelector) {
                        listView.getChildAt(mStartPositionWhenMovingInPlatformSelector)
                                .setBackground(null);
                        mIsClickDisabled = true;
                    }
                }
                // Consuming the event keeps the list from scrolling or firing its own clicks.
                return true;
            }
        });

        // No dialog is shown for a finishing activity, and then no message reaches mHandler for
        // this flow.
        if (!mActivity.isFinishing()) {
            mAlertDialog.show();
        }
    }

    /**
     * Receives results from the payment specification and from doPay's cache and failure paths,
     * and turns them into Handler messages or a completed purchase.
     */
    public MusicOrderResultListener payListener = new MusicOrderResultListener() {
        @Override
        public void handleResult(int resultCode, String message, MusicOrder orders) {
            // A null order is only logged, and the caller gets no message.
            if (orders == null) {
                Logger.d(TAG, "pay listener " + resultCode + "|" + message + "| orders is null");
            } else {
                boolean isSuccess = resultCode == ServerResponse.SUCCESS;
                if (isSuccess) {
                    // Example: code 200 with PAYED status completes the purchase; code 200 with
                    // any other status sends PAY_FAIL_MSG, or nothing when message is null; code
                    // 201 sends PAY_EXCEPTION_MSG.
                    if (orders != null && orders.getPayStatus() == ServerResponse.PAYED) {
                        payMusicSuccess(orders, false);
                    } else if (message != null) {
                        Message msg = new Message();

                        msg.what = PAY_FAIL_MSG;
                        msg.obj = message;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = PAY_EXCEPTION_MSG;
                    msg.obj = message;
                    mHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Records a completed purchase; payedByOrderRequest is true when the server order was already
     * paid or the track is free, and false when the payment specification confirmed it.
     */
    private void payMusicSuccess(MusicOrder musicOrder, boolean payedByOrderRequest) {
        String somcId = "";
        if (mPlaynowPreferences.getLoginFlag()) {
            somcId = mPlaynowPreferences.getUserSomcID();
        }

        String musicId = musicOrder.getMusicId();
        String albumId = musicOrder.getAlbumId();
        String orderId = musicOrder.getOrderId();
        String acquisitionTime = musicOrder.getAcquisitionTime();

        // Inserting only when the order is not yet cached keeps one entry per album and track
        // pair.
        if (!DownloadCacheManager.isMusicPayed(musicId, albumId)) {
            MusicOrder order = new MusicOrder(musicId, albumId, acquisitionTime);
            DownloadCacheManager.insertMusicOrderListCache(order);
        }

        // Success reaches mHandler only for the order this instance last requested, or when no
        // order id is known. A result for an older order id still updates the caches below but
        // sends no message.
        if (payedByOrderRequest || TextUtils.isEmpty(mCurrentOrderId)
                || (!TextUtils.isEmpty(mCurrentOrderId) && mCurrentOrderId.equals(orderId))) {
            Message msg = new Message();
            msg.what = PAY_SUCCESS_MSG;
            msg.obj = musicId;
            msg.arg1 = mPosition;
            mHandler.sendMessage(msg);
        }

        // Only orders paid through the payment flow are backed up with the user id; already-paid
        // and free orders are not.
        if (!payedByOrderRequest) {
            BackupMusicOrder backupMusicOrder = new BackupMusicOrder(orderId, musicId, albumId,
                    acquisitionTime, somcId);
            MusicOrderLocalCacheManager.backupSuccessPaidOrder(backupMusicOrder);
        }

        // Marks that a purchase was added and notifies music list receivers with broadcast type 2.
        DownloadCacheManager.resetIsAddMusicPurchase(true);
        sendMyMusicBroadcast(2);
    }

    /**
     * Sends nothing when there is no activity.
     */
    private void sendMyMusicBroadcast(int broadcastType) {
        if (mActivity != null) {
            Intent intent = new Intent("com.sonyericsson.playnowchina.android.mymusic_list_broadcast");
            intent.putExtra("extra_key_mymusic_broadcast_type", broadcastType);
            mActivity.sendBroadcast(intent);
        }
    }

    /**
     * Must run before any payment reaches specification.pay; it also initializes the pay status
     * cache the caller supplied.
     */
    public void payInit() {
        Logger.d(TAG, "payInit");
        mPayStatusCache.init();

        specification = new SpecificationCustomer(mActivity);
    }

    /**
     * Row index pressed on ACTION_DOWN in the platform list, or -1 when none is pressed; used to
     * clear that row's highlight when the finger moves away.
     */
    private int mStartPositionWhenMovingInPlatformSelector = -1;

    /**
     * Set when a drag leaves the pressed row, so the following ACTION_UP opens no login.
     */
    private boolean mIsClickDisabled = false;


    private boolean isInitQueryCallback = false;

}
