/*
 * Header view for an app detail screen: it shows an app's name, size, rating and icon, plus one
 * action button whose label and click action follow the app's state. Call init() after inflation,
 * then setIds() and setData() to bind an app. Between registerDownloadReceiver() and
 * unregisterDownloadReceiver(), progress broadcasts for that app id update the progress bar and
 * status text. Clicks are handed to a background service through Utils.startService with numeric
 * command codes. setConnected() gates the download and upgrade actions, and clearView() resets
 * everything so the view can be rebound.
 */
package com.sonyericsson.playnowchina.android.phone.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.entity.AppDetail;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Utils;

public class AppDetailTitleView extends LinearLayout {
    /**
     * Currently bound detail: setData replaces it and clearView sets it to null. The icon callback
     * compares it by identity to drop stale images.
     */
    private AppDetail mAppDetail;
    private ImageView mAppIcon;
    private TextView mAppNameTextView;
    private TextView mDownloadStateTextView;
    private TextView mAppSizeTextView;
    private RatingBar mRatingBar;
    private Button mStateButton;
    private ImageView mStopButton;
    private ProgressBar mDownloadProgressBar;
    private TextView mPercentageTextView;
    private View mAppDownloadButtons;
    private Handler mHandler;
    /**
     * Stays -1 until setIds supplies a value, and clearView sets it back to -1; it is passed into
     * every DownloadInfo built for a download or upgrade.
     */
    private int mIntentFromId = -1;
    /**
     * Set only through setIds; it decides which progress broadcasts this view reacts to and is
     * passed to each service command.
     */
    private String mAppId;
    private String mPackageName;
    // broadcast
    private BroadcastReceiver mDownlaodReceiver;
    /**
     * Starts true; while false, the upgrade click does nothing and the download click goes ahead
     * only under the smart-download condition checked in its listener.
     */
    private boolean mConnected = true;

    public AppDetailTitleView(Context context) {
        super(context);

    }

    public AppDetailTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppDetailTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run once after the children exist and before setData, updateStateButton or clearView,
     * since those use the fields it fills. It also creates mHandler on the calling thread, which
     * is where the icon update later runs.
     */
    public void init() {
        super.onFinishInflate();
        mHandler = new Handler();
        mAppNameTextView = (TextView) findViewById(R.id.app_name);
        mDownloadStateTextView = (TextView) findViewById(R.id.app_download_status);
        mAppIcon = (ImageView) findViewById(R.id.app_icon);
        mAppDownloadButtons = findViewById(R.id.app_download_buttons);
        mAppSizeTextView = (TextView) findViewById(R.id.app_size);
        mPercentageTextView = (TextView) findViewById(R.id.app_download_progress);
        mDownloadProgressBar = (ProgressBar) findViewById(R.id.app_download_progress_bar);
        mStopButton = (ImageView) findViewById(R.id.app_download_stop);
        mStateButton = (Button) findViewById(R.id.app_download_btn);
        mRatingBar = (RatingBar) findViewById(R.id.app_ratingbar);
        // The stop button is disabled on click so repeated taps send nothing more; the next
        // progress broadcast enables it again through updateDownloadProgress.
        mStopButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                EasyTrackerUtil.sendEvent("点击停止", "详细页面", mAppDetail.getName());
                mStopButton.setEnabled(false);
                Utils.startService(getContext(), 2, mAppId, mPackageName);
            }
        });

    }

    /**
     * Call setIds first, because the state lookup and the service call both read mAppId. The text
     * fields are filled right away, and the default logo stays until the large icon finishes
     * loading. The button is then set from the state BackManager returns.
     */
    public void setData(final AppDetail detail) {

        mAppDetail = detail;
        mPackageName = mAppDetail.getPackageName();
        mAppNameTextView.setText(detail.getName());
        // The size value followed by the letter M, so a size of 12 shows 12M.
        mAppSizeTextView.setText(String.valueOf(detail.getSize()) + "M");
        mRatingBar.setRating(detail.getGrade());
        mAppIcon.setImageResource(R.drawable.ss_list_app_logo_default_icn);
        
        ImageLoader.getInstance(getContext()).getImage(detail.getLargeIcon(),
                new ImageLoaderInterface.DownloadCallback() {
                    @Override
                    public void onSuccess(final String url) {
                        final Bitmap bitmap = ImageLoader.getInstance(getContext()).getLocalImage(url);
                        if (bitmap != null) {
                            // The bitmap is applied through mHandler. The identity check drops it
                            // if setData was called with another detail, or clearView ran, since
                            // this request, so a slow load cannot show the wrong app's icon.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (mAppDetail != detail) {
                                        return;
                                    }
                                    // Rounded with a 15.0f corner radius before display.
                                    Bitmap temp = Utils.createRoundCorner(bitmap, 15.0f);
                                    mAppIcon.setImageBitmap(temp);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(int ernum, String erinfo) {
                    }

                });

        int state = BackManager.getApplicationState(mAppId, mAppDetail.getPackageName(),
                mAppDetail.getVersionCode());
        updateStateButton(state);

        Utils.startService(getContext(), 19, mAppId);

    }

    /**
     * Registered on the view's context, it stays active until unregisterDownloadReceiver is
     * called, so each call needs a matching unregister.
     */
    public void registerDownloadReceiver() {
        // register a receiver for download progress updates
        IntentFilter filter = new IntentFilter(
                "com.sonyericsson.playnowchina.android.download_percentage_update_broadcast");
        mDownlaodReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, final Intent intent) {
                String appId = intent
                        .getStringExtra("extra_key_download_broadcast_appid");
                // A broadcast without the app id extra gives null here and is ignored.
                if (appId != null && appId.equals(mAppId)) {
                    // A broadcast without a state extra is treated as state 1.
                    int state = intent.getIntExtra(
                            "extra_key_download_broadcast_state", 1);
                    switch (state) {
                        // State 7 leaves the view unchanged; every other state refreshes the
                        // progress display.
                        case 7:
                            break;

                        default:
                            // refresh ui view
                            int completeSize = intent.getIntExtra(
                                    "extra_key_download_broadcast_complete_size", 0);
                            int length = intent.getIntExtra(
                                    "extra_key_download_broadcast_length", 0);
                            int percentage = intent.getIntExtra(
                                    "extra_key_download_broadcast_percentage", 0);
                            updateDownloadProgress(state, completeSize, length, percentage);
                            break;
                    }

                }

            }
        };
        getContext().registerReceiver(mDownlaodReceiver, filter);
    }

    public void unregisterDownloadReceiver() {
        if (mDownlaodReceiver != null) {
            getContext().unregisterReceiver(mDownlaodReceiver);
        }
    }

    /**
     * Looks up the state again for the bound app, and does nothing while no app id or detail is
     * bound, such as after clearView.
     */
    public void updateStateButton() {
        if(mAppId != null && mAppDetail != null){
            int state = BackManager.getApplicationState(mAppId, mAppDetail.getPackageName(),
                    mAppDetail.getVersionCode());
            updateStateButton(state);
        }
    }

    /**
     * Switches between the progress views and the button first, then gives the button a label and
     * a fresh click listener for the state. Each listener reads the fields at click time, so it
     * acts on whichever app is bound when tapped.
     */
    public void updateStateButton(int state) {
        showDownloadingView(state);
        switch (state) {
            case 4:
                mStateButton.setText(getContext().getString(R.string.list_install));
                mStateButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EasyTrackerUtil.sendEvent("点击安装", "详细页面", mAppDetail.getName());
                        // Records the install as one without a download before command 7 is sent.
                        DownloadCacheManager.recordInstallationWithoutDownload(mAppId);
                        Utils.startService(getContext(), 7, mAppId,
                                mPackageName);
                    }
                });
                break;
            case 5:
                // Ids starting with bd get the run label and the same command 8 as state 6; other
                // ids get the upgrade label and start a download.
                if (mAppId.startsWith("bd")) {
                    mStateButton.setText(getContext().getString(R.string.list_run));
                    mStateButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            EasyTrackerUtil.sendEvent("点击更新", "详细页面", mAppDetail.getName());
                            Utils.startService(getContext(), 8, mAppId,
                                    mPackageName);
                        }
                    });
                } else {
                    mStateButton.setText(getContext().getString(R.string.list_upgrade));
                    mStateButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mConnected) {
                                EasyTrackerUtil.sendEvent("点击更新", "详细页面", mAppDetail.getName());
                                // Built from the detail plus the app_detail_url string and
                                // mIntentFromId, with the grade passed as text.
                                DownloadInfo di = new DownloadInfo(mAppId, mAppDetail.getName(),
                                        getContext().getString(R.string.app_detail_url),
                                        mAppDetail.getSmallIcon(), mAppDetail.getVersionName(),
                                        mAppDetail.getPublisher(), String.valueOf(mAppDetail.getGrade()), mIntentFromId);
                                Utils.startService(getContext(), 0, di);
                            }
                        }
                    });
                }
                break;
            case 6:
                mStateButton.setText(getContext().getString(R.string.list_run));
                mStateButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EasyTrackerUtil.sendEvent("点击运行", "详细页面", mAppDetail.getName());
                        Utils.startService(getContext(), 8, mAppId,
                                mPackageName);
                    }
                });
                break;
            default:
                mStateButton.setText(getContext().getString(R.string.list_install));
                mStateButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Goes ahead when connected; otherwise only if smart download is enabled
                        // and Wi-Fi is not currently connected.
                        if (mConnected
                                || (PlaynowPreferences.getInstance(getContext())
                                        .getSmartDownloadEnabled() && !Utils
                                        .isWifiConnected(getContext()))) {
                            EasyTrackerUtil.sendEvent("点击下载", "详细页面", mAppDetail.getName());
                            DownloadInfo di = new DownloadInfo(mAppId, mAppDetail.getName(),
                                    getContext().getString(R.string.app_detail_url),
                                    mAppDetail.getSmallIcon(), mAppDetail.getVersionName(),
                                    mAppDetail.getPublisher(), String.valueOf(mAppDetail.getGrade()), mIntentFromId);
                            Utils.startService(getContext(), 0, di);
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * States 0 and 2 show the progress bar and stop controls with the list_downloading or
     * smart_download_pending_for_wlan message. State 1 shows only the installing message. Any
     * other state hides the progress views, resets the bar to 0 and the text to 0%, and shows the
     * action button.
     */
    private void showDownloadingView(int appState) {
        if (appState == 0) {
            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mAppDownloadButtons.setVisibility(View.VISIBLE);
            mDownloadStateTextView.setVisibility(View.VISIBLE);
            mDownloadStateTextView.setText(R.string.list_downloading);
            mStateButton.setVisibility(View.GONE);
        } else if (appState == 2) {
            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mAppDownloadButtons.setVisibility(View.VISIBLE);
            mDownloadStateTextView.setVisibility(View.VISIBLE);
            mDownloadStateTextView.setText(R.string.ssp_str_smart_download_pending_for_wlan);
            mStateButton.setVisibility(View.GONE);
        } else if (appState == 1) {
            mDownloadProgressBar.setVisibility(View.GONE);
            mDownloadStateTextView.setVisibility(View.VISIBLE);
            mDownloadStateTextView.setText(R.string.app_installing);
            mAppDownloadButtons.setVisibility(View.GONE);
            mStateButton.setVisibility(View.GONE);
        } else {
            mDownloadProgressBar.setVisibility(View.GONE);
            mDownloadProgressBar.setProgress(0);
            mPercentageTextView.setText("0%");
            mAppDownloadButtons.setVisibility(View.GONE);
            mDownloadStateTextView.setVisibility(View.GONE);
            mStateButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The percentage text comes from completeSize and length, while the bar takes the percentage
     * extra directly on a 0 to 100 scale; 512 of 2048 gives 25%. With length 0 the float division
     * gives infinity, which casts to Integer.MAX_VALUE, or NaN when completeSize is also 0, which
     * casts to 0.
     */
    private void updateDownloadProgress(int state, int completeSize, int length, int percentage) {
        // update progress bar percentage textview...
        int percentage2 = (int) (completeSize * 100.0f / length);
        mDownloadProgressBar.setMax(100);
        mPercentageTextView.setText(percentage2 + "%");
        mPercentageTextView.setVisibility(View.VISIBLE);
        mDownloadProgressBar.setProgress(percentage);
        // Download status change button state
        mStopButton.setEnabled(true);
        // States not listed here leave the status text as it was.
        switch (state) {
            case 3:
            case 4:
                mDownloadStateTextView.setText(R.string.ssp_str_app_detail_downloading);
                break;
            case 7:
                mDownloadStateTextView.setText(R.string.complete);
                break;
            case 6:
            case 9:
                mDownloadStateTextView.setText(R.string.ssp_str_app_detail_failed);
                break;
            case 5:
                mDownloadStateTextView.setText(R.string.ssp_str_app_detail_download_pause);
                break;
            case 8:
                mDownloadStateTextView.setText(R.string.ssp_str_app_detail_download_cancel);
                break;
            // During state 2 the percentage text is hidden and stopping is not allowed.
            case 2:
                mDownloadStateTextView.setText(R.string.initing);
                mStopButton.setEnabled(false);
                mPercentageTextView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Must come before setData; it only sets fields and triggers no UI update.
     */
    public void setIds(int intentFromId, String appId) {
        this.mIntentFromId = intentFromId;
        this.mAppId = appId;
    }

    /**
     * Unbinds the app and resets the UI. updateStateButton(3) takes the default branches, which
     * reset the progress bar and percentage text, and the lines after it hide the button that
     * branch had just shown.
     */
    public void clearView() {
        mIntentFromId = -1;
        mAppId = null;
        mAppDetail = null;
        mPackageName = null;
        mAppNameTextView.setText("");
        mAppSizeTextView.setText("");
        mRatingBar.setRating(0);
        mAppIcon.setImageResource(R.drawable.ss_list_app_logo_default_icn);
        updateStateButton(3);
        mStateButton.setVisibility(View.GONE);
        mDownloadProgressBar.setVisibility(View.GONE);
        mAppDownloadButtons.setVisibility(View.GONE);
        mDownloadStateTextView.setVisibility(View.GONE);
    }

    /**
     * Only stored; it takes effect on the next click of the download or upgrade button.
     */
    public void setConnected(boolean connected) {
        mConnected  = connected;
    }
}
