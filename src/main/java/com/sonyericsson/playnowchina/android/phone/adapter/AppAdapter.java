/*
 * Binds a list of AppInfo entries to app list rows. Each row shows an icon, a name, a size with an
 * "M" suffix, a rating, an optional rank number and an action button. getView inflates or reuses a
 * row, keeping its child views in a LocalViewHolder stored as the view tag. It loads the icon
 * through setViewImage from an http URL, a local file or an asset. It then sets the button from
 * BackManager.getAppState. A click reads the state again and may send a tracking event. It then
 * asks Utils.startService to download or update, install or run the app, and relabels the button.
 * Rank numbers appear only on rows bound after setRankingType(true).
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AppAdapter<T extends AppInfo> extends BaseAdapter {
    /**
     * Rows at positions 0 to 4 get the ranking badge background at full opacity; later ranked rows
     * get a plain, faded number.
     */
    private static final int TOPNUM = 5;
    private static final String TAG = "AppAdapter";
    /**
     * Read once when the class loads; icon paths starting with this prefix are decoded from the
     * file system.
     */
    private static final String SDCARDPATH = Environment.
            getExternalStorageDirectory().getAbsolutePath();
    /**
     * Placeholder icon; setViewImage shows it only when it is non-zero.
     */
    private int loadingImage = R.drawable.ss_list_app_logo_default_icn;
    /**
     * Rows from position 50 on show no rank number, but the rank view stays INVISIBLE so the row
     * layout keeps its space.
     */
    private static final int MAXRANKINGNUM = 50;
    private Context mContext;
    /**
     * The app's internal files directory, the second prefix setViewImage accepts as a local file
     * path.
     */
    private final String appDataPath;
    private List<T> mDataList;
    private LayoutInflater mLayoutInflater;
    /**
     * String resource resolved with getString only when a download or update starts, and sent as
     * the page name in DownloadInfo.
     */
    private int mPageNameResId = -1;
    private boolean mIsOuterData;
    private boolean mRankingType = false;
    /**
     * Channel label for tracking events; the value "NA" suppresses every event in the click
     * handler.
     */
    private String mChannelName = "";
    /**
     * A Handler created with no arguments binds to the constructing thread's Looper, so the
     * adapter must be built on such a thread. The HTTP icon loader receives it.
     */
    Handler handler = new Handler();

    /**
     * The list is held by reference, so later changes to it appear once the adapter is notified.
     */
    public AppAdapter(Context context,
                      List<T> data,
                      boolean isOuterData,
                      int pageNameResId,
                      String channelName) {
        mContext = context;
        mDataList = data;
        mPageNameResId = pageNameResId;
        mLayoutInflater = LayoutInflater.from(context);
        appDataPath = context.getFilesDir().getAbsolutePath();
        mIsOuterData = isOuterData;
        mChannelName = channelName;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppInfo itemData = mDataList.get(position);
        LocalViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ssp_app_list_item, null);
            // A freshly inflated view normally has no tag yet, so a new holder is built and cached
            // at the end of this block.
            viewHolder = (LocalViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new LocalViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.sscp_app_item_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.sscp_app_item_name);
                viewHolder.size = (TextView) convertView.findViewById(R.id.sscp_app_item_size);
                viewHolder.rating = (RatingBar) convertView.findViewById(R.id.sscp_app_item_ratingbar);
                viewHolder.download = (Button) convertView.findViewById(R.id.sscp_app_item_download_btn);
                viewHolder.ranking = (TextView) convertView.findViewById(R.id.sscp_app_item_ranking);
                convertView.setTag(viewHolder);
            }
        } else {
            // Recycled rows already carry the holder attached when they were first inflated.
            viewHolder = (LocalViewHolder) convertView.getTag();
        }
        if (itemData != null) {
            String iconUri = itemData.getSmallIcon();
            setViewImage(viewHolder.icon, iconUri, position);
            // For example, with ranking on: position 2 gets the badge, alpha 1.0 and text "3";
            // position 7 gets no background, alpha 0.55 and text "8"; position 60 is INVISIBLE.
            // With ranking off, the rank view is GONE.
            if (mRankingType && (position < MAXRANKINGNUM)) {
                if (position >= TOPNUM) {
                    viewHolder.ranking.setBackground(null);
                    viewHolder.ranking.setAlpha((float) 0.55);
                } else {
                    viewHolder.ranking.setBackgroundResource(R.drawable.ranking);
                    viewHolder.ranking.setAlpha((float) 1.0);
                }
                viewHolder.ranking.setVisibility(View.VISIBLE);
                viewHolder.ranking.setText(String.valueOf(position + 1));
            } else if (mRankingType) {
                viewHolder.ranking.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.ranking.setVisibility(View.GONE);
            }
            viewHolder.name.setText(itemData.getName());
            viewHolder.size.setText(itemData.getSize() + "M");
            viewHolder.rating.setRating(itemData.getGrade());
            // The flag is fixed for the adapter, so hiding the bar without ever showing it again
            // stays consistent across recycled rows.
            if (mIsOuterData) {
                viewHolder.rating.setVisibility(View.GONE);
            }
            updateButtonState(BackManager.getAppState(itemData), viewHolder);
            // The anonymous listener needs a final reference to this row's holder.
            final LocalViewHolder tmpViewHolder = viewHolder;
            // The listener is replaced on every bind, so a recycled row acts on its current
            // position and item.
            viewHolder.download.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The state is read again at click time because it may have changed since the
                    // row was drawn.
                    int state = BackManager.getAppState(itemData);
                    // States 3 (labelled install) and 5 (labelled upgrade) build a DownloadInfo
                    // and start the service with action 0.
                    if (state == 3
                            || state == 5) {
                        if (!"NA".equals(mChannelName)) {
                            if (state == 3) {
                                EasyTrackerUtil.sendEvent("点击下载", mChannelName,
                                        itemData.getName());
                            } else {
                                EasyTrackerUtil.sendEvent("点击更新", mChannelName,
                                        itemData.getName());
                            }
                        }

                        // The grade is sent as text, for example 4.5f becomes "4.5".
                        DownloadInfo di = new DownloadInfo(
                                itemData.getId(),
                                itemData.getName(),
                                mContext.getString(mPageNameResId),
                                itemData.getSmallIcon(),
                                itemData.getVersionName(),
                                itemData.getPublisher(),
                                Float.toString(itemData.getGrade()));
                        Utils.startService(
                                mContext,
                                0,
                                di);
                    } else if (state == 4) {
                        if (!"NA".equals(mChannelName)) {
                            EasyTrackerUtil.sendEvent("点击安装", mChannelName,
                                    itemData.getName());
                        }

                        DownloadCacheManager.recordInstallationWithoutDownload(itemData.getId());
                        startService(
                                mDataList,
                                position,
                                7);
                    } else if (state == 6) {
                        if (!"NA".equals(mChannelName)) {
                            EasyTrackerUtil.sendEvent("点击运行", mChannelName,
                                    itemData.getName());
                        }

                        startService(
                                mDataList,
                                position,
                                8);
                    }

                    // This passes the state read before the action, so the button keeps its
                    // pre-click label and enabled flag until the row is bound again.
                    updateButtonState(state, tmpViewHolder);
                }

            });

        }
        return convertView;
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private static final class LocalViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        RatingBar rating;
        Button download;
        TextView ranking;
    }

    /**
     * Update button display state for specified app.
     */
    public void updateButtonState(int state, LocalViewHolder viewHolder) {
        switch (state) {
            case 0:
                viewHolder.download.setText(R.string.list_downloading);
                viewHolder.download.setEnabled(false);
                break;
            case 1:
                viewHolder.download.setText(R.string.app_installing);
                viewHolder.download.setEnabled(false);
                break;
            case 2:
                viewHolder.download.setText(R.string.ssp_str_smart_download_pending);
                viewHolder.download.setEnabled(false);
                break;
            case 3:
                viewHolder.download.setText(R.string.list_install);
                viewHolder.download.setEnabled(true);
                break;
            case 4:
                viewHolder.download.setText(R.string.list_install);
                viewHolder.download.setEnabled(true);
                break;
            case 5:
                viewHolder.download.setText(R.string.list_upgrade);
                viewHolder.download.setEnabled(true);
                break;
            case 6:
                viewHolder.download.setText(R.string.list_run);
                viewHolder.download.setEnabled(true);
                break;
            // Any other state leaves the button's current text and enabled flag as they are.
            default:
        }
    }

    /**
     * Start specific service.
     */
    private void startService(List<T> list, int position, int action) {
        // Looks up the entry by position and passes its id, name and package name with the action
        // code.
        Utils.startService(mContext, action,
                list.get(position).getId(),
                list.get(position).getName(),
                list.get(position).getPackageName());
    }

    /**
     * Rows already on screen change only when they are bound again.
     */
    public void setRankingType(boolean rankingType) {
        mRankingType = rankingType;
    }

    private void setViewImage(ImageView v, String value, int position) {
        if (value.startsWith("http://")) {
           Utils.setHttpImageWithRoundCorner(this, mContext, handler,
                    v, value, loadingImage);
        } else if (value.startsWith(SDCARDPATH) || value.startsWith(appDataPath)) {
            File file = new File(value);
            if (file.exists()) {
                // The decoded file is styled as an app icon with decorateBitmap before it is
                // shown.
                Bitmap bmp = BitmapUtilities.decorateBitmap(
                        BitmapFactory.decodeFile(value),
                        CacheData.BmpType.APP,
                        mContext.getResources());
                v.setImageBitmap(bmp);
            } else {
                // A missing local file falls back to the placeholder.
                if (loadingImage != 0) {
                    v.setImageResource(loadingImage);
                }
            }
        } else {
            // Any other value is opened as a path relative to the app's assets, and the stream is
            // passed to decodeAndClose.
            try {
                v.setImageBitmap(BitmapUtilities.decodeAndClose(
                        v.getContext().getResources()
                                .getAssets().open(value)));
            } catch (IOException e) {
                // A missing or unreadable asset shows the placeholder and logs the path with the
                // error message.
                if (loadingImage != 0) {
                    v.setImageResource(loadingImage);
                }
                Logger.e(TAG,
                        "load image:\"" + value + "\"fail!\n" + e.getMessage());
            }
        }
    }
}
