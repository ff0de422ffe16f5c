/*
 * Binds a list of string-keyed item maps to list rows that show an icon, name, size, rating,
 * version, update time and description, plus an action button whose label and click action follow
 * a numeric state from BackManager.getAppStateForWidget. At most one row is expanded at a time.
 * onItemClick or expandSelectedItem stores its index in mExpandedPosition and calls
 * notifyDataSetChanged, and getView then opens only that row and fills its screenshot gallery.
 * Inside an expanded row an introduction panel can be toggled, and opening it calls
 * notifyOnItemSelected, which reaches the listeners kept by the register and unregister methods.
 * The gallery's selected screenshot is written back into the item map, so rebinding the row
 * restores it.
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.components.MyGallery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * getView writes "ScreenShots_Selected_Position" into each item map and removes "AppState" from
 * it, so the maps passed in must be mutable.
 */
public class WidgetContentAdapter<T extends Map<String, String>> extends BaseAdapter {

    private static final String TAG = "WidgetContentAdapter";
    /**
     * Read once when the class loads; setViewImage uses it as a path prefix to tell local files
     * apart from asset names.
     */
    private static final String SDCARDPATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    private Activity mActivity;
    private List<T> mDataList;
    private LayoutInflater mLayoutInflater;
    /**
     * -1 means no row is expanded; getView expands only the row whose position equals this value.
     */
    private int mExpandedPosition = -1;
    /**
     * Every access is wrapped in synchronized on this list, so registration and notification do
     * not interleave.
     */
    private final ArrayList<OnItemSelectedListener> mOnItemSelectedListeners = new ArrayList<OnItemSelectedListener>();
    /**
     * The value 1 selects the "Widget应用页面" label and widget_content_app_list_url in click
     * handling; any other value keeps the game-list label and URL.
     */
    private int mCurrentWidgetContentTab;

    /**
     * Created on the thread that constructs the adapter, and passed to
     * Utils.setHttpImageWithRoundCorner for remote icons.
     */
    Handler handler = new Handler();

    public WidgetContentAdapter(Activity activity, List<T> data, int currentTab) {
        mActivity = activity;
        // The list is stored by reference, so changes made to it by the caller show up after the
        // next notifyDataSetChanged.
        mDataList = data;
        mCurrentWidgetContentTab = currentTab;
        this.mLayoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, which is what keeps getView and getItem from reading a
        // null mDataList.
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDataList != null ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LocalViewHolder viewHolder = null;
        final Map<String, String> itemData = mDataList.get(position);

        // A new row caches all of its child views in a LocalViewHolder tag, so a recycled row
        // skips the findViewById lookups.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ssp_widget_content_list_item, null);
            viewHolder = new LocalViewHolder();
            viewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.ssp_widget_content_item_icon);
            viewHolder.name = (TextView) convertView.findViewById(R.id.ssp_widget_content_item_name);
            viewHolder.size = (TextView) convertView.findViewById(R.id.ssp_widget_content_item_size);
            viewHolder.desc = (TextView) convertView
                    .findViewById(R.id.ssp_widget_content_item_app_introduction_detail);
            viewHolder.download = (Button) convertView
                    .findViewById(R.id.ssp_widget_content_item_download_btn);
            viewHolder.rating = (RatingBar) convertView
                    .findViewById(R.id.ssp_widget_content_item_ratingbar);
            viewHolder.gallery = (MyGallery) convertView
                    .findViewById(R.id.ssp_widget_content_item_gallery);
            viewHolder.updatetime = (TextView) convertView
                    .findViewById(R.id.ssp_widget_content_item_app_update_time);
            viewHolder.version = (TextView) convertView
                    .findViewById(R.id.ssp_widget_content_item_app_version);
            viewHolder.introductionExpandIcon = (ImageView) convertView
                    .findViewById(R.id.ssp_widget_content_item_app_introduction_expand_icn);
            viewHolder.expandView = convertView.findViewById(R.id.ssp_widget_content_item_expand_view);
            viewHolder.hiddenView = convertView
                    .findViewById(R.id.ssp_widget_content_item_hidden_view);
            viewHolder.introductionView = convertView
                    .findViewById(R.id.ssp_widget_content_item_app_introduction);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LocalViewHolder) convertView.getTag();
        }

        // A recycled holder still carries the flags of the row it last showed, so the expanded
        // state is reset on every bind; collapsing also closes the introduction panel.
        if (mExpandedPosition == position) {
            viewHolder.expand(true);
        } else {
            viewHolder.expand(false);
        }

        if (null != itemData) {
            final LocalViewHolder tmpViewHolder = viewHolder;
            // Only the expanded row builds a gallery adapter, because the gallery sits in the
            // hidden part of collapsed rows.
            if (tmpViewHolder.isExpanded) {
                String screenshots = itemData.get("ScreenShots");

                if (null != screenshots) {
                    // Screenshot entries are separated by semicolons: "a;b;c" gives three entries,
                    // and trailing empty entries are dropped by split.
                    String[] shots = screenshots.split(";");
                    int len = shots.length;
                    List<String> screenshotList = new ArrayList<String>();
                    for (int i = 0; i < len; i++) {
                        screenshotList.add(shots[i]);
                    }
                    IntroductionAdapter adapter = new IntroductionAdapter(mActivity,
                            screenshotList);
                    // The gallery is resized to whatever height IntroductionAdapter reports,
                    // through LinearLayout params, so the gallery must sit inside a LinearLayout
                    // or the cast fails.
                    adapter.registerGalleryLayoutHeightChangeListener(new IntroductionAdapter.GalleryLayoutHeightChangeListener() {
                        @Override
                        public void onGalleryLayoutHeightChanged(int galleryHeight) {
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tmpViewHolder.gallery
                                    .getLayoutParams();
                            params.height = galleryHeight;
                            tmpViewHolder.gallery.setLayoutParams(params);
                        }
                    });
                    String positionString = itemData.get("ScreenShots_Selected_Position");

                    // A missing or non-numeric stored value makes parseInt throw, so
                    // selectedPosition stays -1 and the fallback selection below is used.
                    int selectedPosition = -1;
                    try {
                        selectedPosition = Integer.parseInt(positionString);
                    } catch (Exception e) {
                        // do nothing
                    }

                    viewHolder.gallery.setAdapter(adapter);
                    // Each new selection is saved into the item map, so when the row is rebound,
                    // the same screenshot is selected again.
                    viewHolder.gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                long id) {
                            itemData.put("ScreenShots_Selected_Position", String.valueOf(position));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    if (selectedPosition >= 0) {
                        viewHolder.gallery.setSelection(selectedPosition);
                    } else {
                        // start far into the list so the gallery can scroll either way
                        viewHolder.gallery.setSelection(1073741823);
                    }
                }
            }

            // The icon source is chosen from the value's prefix in setViewImage.
            setViewImage(viewHolder.icon, itemData.get("ContentIcon"));
            viewHolder.name.setText(itemData.get("ContentName"));

            viewHolder.size.setText(itemData.get("Size") + "M");

            // A missing Grade or one that does not parse leaves the rating at 0; for example "3.5"
            // shows three and a half stars.
            Object ratingString;
            float rating = 0;
            if ((ratingString = itemData.get("Grade")) != null) {
                try {
                    rating = Float.parseFloat((String) ratingString);
                } catch (NumberFormatException e) {
                    // keep the default rating
                }
            }
            // Only the first ten characters of the string returned by Utils.setDateLongFormat are
            // shown.
            viewHolder.updatetime
                    .setText(Utils.setDateLongFormat(itemData.get("UpdateTime")).substring(0, 10));
            viewHolder.rating.setRating(rating);
            viewHolder.version.setText(itemData.get("VersionName"));
            viewHolder.desc.setText(itemData.get("ContentDescription"));

            // The expand area toggles the introduction panel, and listeners hear the row position
            // only when the panel opens, not when it closes.
            viewHolder.expandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tmpViewHolder.toggleIntroductionView();
                    if (tmpViewHolder.isIntroductionViewExpanded) {
                        notifyOnItemSelected(position);
                    }
                }
            });
            // Tapping the open panel itself can only close it.
            viewHolder.introductionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tmpViewHolder.isIntroductionViewExpanded) {
                        tmpViewHolder.expandIntroductionView(false);
                    }
                }
            });
            // Needed because a recycled holder may show the previous row's icon state.
            viewHolder.updateIntroductionExpandIcon();

            // Any earlier "AppState" entry is dropped before BackManager.getAppStateForWidget
            // reads the map for the button state.
            itemData.remove("AppState");
            updateButtonState(BackManager.getAppStateForWidget(itemData), viewHolder);

            viewHolder.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read again at click time, not taken from the bind, so the
                    // action matches the current state.
                    int state = BackManager.getAppStateForWidget(itemData);
                    Logger.d(TAG, "onClick, state: " + state);

                    //append the current tab name when recording the event statistics data.
                    String tabName = " Widget游戏页面";
                    int pageNameUrl = R.string.widget_content_game_list_url;
                    if (mCurrentWidgetContentTab == 1) {
                        tabName = "Widget应用页面";
                        pageNameUrl = R.string.widget_content_app_list_url;
                    }
                    // States 3 and 5 both start the service in mode 0 with a DownloadInfo built
                    // from the item; they differ only in the event label sent to EasyTrackerUtil.
                    if (state == 5
                            || state == 3) {
                        if (state == 3) {
                            EasyTrackerUtil.sendEvent("点击下载", tabName, itemData.get("ContentName"));
                        } else {
                            EasyTrackerUtil.sendEvent("点击更新", tabName, itemData.get("ContentName"));
                        }

                        DownloadInfo di = new DownloadInfo(itemData.get("ContentId"),
                                itemData.get("ContentName"), mActivity.getString(pageNameUrl),
                                itemData.get("SmallIcon"), itemData.get("VersionName"),
                                itemData.get("Publisher"), itemData.get("Grade"));
                        di.setIntentFormId(1);
                        Utils.startService(mActivity, 0, di);
                    } else if (state == 4) {
                        EasyTrackerUtil.sendEvent("点击安装", tabName, itemData.get("ContentName"));

                        // State 4 first records the item in DownloadCacheManager as an
                        // installation without a download, then starts the service in mode 7 with
                        // id, name and package.
                        DownloadCacheManager.recordInstallationWithoutDownload(itemData
                                .get("ContentId"));
                        Utils.startService(mActivity,
                                7,
                                itemData.get("ContentId"), itemData.get("ContentName"),
                                itemData.get("PackageName"));
                    } else if (state == 6) {
                        EasyTrackerUtil.sendEvent("点击运行", tabName, itemData.get("ContentName"));

                        // State 6 starts the service in mode 8 with the same three item fields.
                        Utils.startService(mActivity, 8,
                                itemData.get("ContentId"), itemData.get("ContentName"),
                                itemData.get("PackageName"));
                    }

                    // The button is refreshed with the state read at click time; states 0 to 2 and
                    // unknown values send no event and start nothing.
                    updateButtonState(state, tmpViewHolder);
                }
            });
        }
        return convertView;
    }

    /**
     * Has the AdapterView.OnItemClickListener signature, but the class does not implement that
     * interface, so the owner must forward clicks here. Tapping a collapsed row logs a page view
     * and a "点击内容" event and expands it. Tapping the expanded row, or a view without a holder,
     * collapses everything. For example, with row 2 expanded, tapping row 5 expands row 5, and row
     * 2 collapses when it is rebound.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocalViewHolder viewHolder = (LocalViewHolder) view.getTag();
        if (viewHolder != null && !viewHolder.isExpanded) {

            HttpRequestManager.addPageViewInfoForAppDetail(
                    mActivity.getString(R.string.app_detail_url),
                    mDataList.get(position).get("ContentName"),
                    mDataList.get(position).get("ContentId"), 1,
                    null);

            String tabName = " Widget游戏页面";
            if (mCurrentWidgetContentTab == 1) {
                tabName = "Widget应用页面";
            }
            EasyTrackerUtil.sendEvent("点击内容", tabName, mDataList.get(position).get("ContentName"));

            mExpandedPosition = position;
        } else {
            mExpandedPosition = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * No range check is made; -1 or any position outside the list leaves every row collapsed.
     */
    public void expandSelectedItem(int position) {
        mExpandedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * States 0, 1 and 2 disable the button with downloading, installing and pending labels. States
     * 3 and 4 both show list_install, 5 shows list_upgrade and 6 shows list_run, all enabled. Any
     * other value leaves the button as it was, which on a recycled row is the previous item's
     * label.
     */
    private void updateButtonState(int state, LocalViewHolder viewHolder) {
        switch (state) {
            case 0: {
                viewHolder.download.setText(R.string.list_downloading);
                viewHolder.download.setEnabled(false);
                break;
            }
            case 1: {
                viewHolder.download.setText(R.string.app_installing);
                viewHolder.download.setEnabled(false);
                break;
            }
            case 2: {
                viewHolder.download.setText(R.string.ssp_str_smart_download_pending);
                viewHolder.download.setEnabled(false);
                break;
            }
            case 3: {
                viewHolder.download.setText(R.string.list_install);
                viewHolder.download.setEnabled(true);
                break;
            }
            case 4: {
                viewHolder.download.setText(R.string.list_install);
                viewHolder.download.setEnabled(true);
                break;
            }
            case 5: {
                viewHolder.download.setText(R.string.list_upgrade);
                viewHolder.download.setEnabled(true);
                break;
            }
            case 6: {
                viewHolder.download.setText(R.string.list_run);
                viewHolder.download.setEnabled(true);
                break;
            }
            default: {
                // do nothing
                break;
            }
        }
    }

    /**
     * Three sources are told apart by prefix. An http URL is handed to Utils with the default
     * logo. A path under external storage is decoded and decorated only if the file exists;
     * otherwise the view keeps whatever image it already had. Anything else is opened as an asset
     * name, and an asset that fails to open shows the default logo.
     */
    private void setViewImage(ImageView v, String value) {
        if (value.startsWith("http://")) {
            Utils.setHttpImageWithRoundCorner(this, mActivity.getApplicationContext(), handler,
                    v, value, R.drawable.ss_list_app_logo_default_icn);
        } else if (value.startsWith(SDCARDPATH)) {
            File file = new File(value);
            if (file.exists()) {
                Bitmap bmp = BitmapUtilities.decorateBitmap(
                        BitmapFactory.decodeFile(value), CacheData.BmpType.APP,
                        mActivity.getResources());
                v.setImageBitmap(bmp);
            }
        } else {
            try {
                v.setImageBitmap(BitmapUtilities.decodeAndClose(v.getContext().getResources()
                        .getAssets().open(value)));
            } catch (IOException e) {
                v.setImageResource(R.drawable.ss_list_app_logo_default_icn);
            }
        }
    }

    /**
     * Caches one row's child views and two flags: isExpanded tracks the hidden section, and
     * isIntroductionViewExpanded tracks the introduction panel inside it. Every collapse path here
     * also closes the panel.
     */
    private static final class LocalViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        TextView desc;
        Button download;
        RatingBar rating;
        MyGallery gallery;
        TextView updatetime;
        TextView version;
        ImageView introductionExpandIcon;
        View expandView;
        View hiddenView;
        View introductionView;
        boolean isExpanded = false;
        boolean isIntroductionViewExpanded = false;

        /**
         * Sets the hidden section's visibility and the flag directly; collapsing also resets the
         * introduction panel and its icon.
         */
        void expand(boolean expand) {
            if (expand) {
                hiddenView.setVisibility(View.VISIBLE);
            } else {
                hiddenView.setVisibility(View.GONE);
                expandIntroductionView(false);
            }
            isExpanded = expand;
        }

        /**
         * Flips isExpanded by the same rules as expand and returns the new value.
         */
        boolean toggle() {
            if (isExpanded) {
                hiddenView.setVisibility(View.GONE);
                expandIntroductionView(false);
            } else {
                hiddenView.setVisibility(View.VISIBLE);
            }
            isExpanded = !isExpanded;
            return isExpanded;
        }

        /**
         * Keeps the icon background, the panel visibility and the flag in step with each other.
         */
        void expandIntroductionView(boolean expand) {
            if (expand) {
                introductionExpandIcon
                        .setBackgroundResource(R.drawable.ssp_widget_content_item_app_introduction_expanded_icn);
                introductionView.setVisibility(View.VISIBLE);
            } else {
                introductionExpandIcon
                        .setBackgroundResource(R.drawable.ssp_widget_content_item_app_introduction_unexpanded_icn);
                introductionView.setVisibility(View.GONE);
            }
            isIntroductionViewExpanded = expand;
        }

        /**
         * Equivalent to expandIntroductionView with the negated flag, but it also returns the new
         * value for the caller to test.
         */
        boolean toggleIntroductionView() {
            if (isIntroductionViewExpanded) {
                introductionExpandIcon
                        .setBackgroundResource(R.drawable.ssp_widget_content_item_app_introduction_unexpanded_icn);
                introductionView.setVisibility(View.GONE);
            } else {
                introductionExpandIcon
                        .setBackgroundResource(R.drawable.ssp_widget_content_item_app_introduction_expanded_icn);
                introductionView.setVisibility(View.VISIBLE);
            }
            isIntroductionViewExpanded = !isIntroductionViewExpanded;
            return isIntroductionViewExpanded;
        }

        /**
         * Updates only the icon from the flag and does not touch the panel's visibility.
         */
        void updateIntroductionExpandIcon() {
            if (this.isIntroductionViewExpanded) {
                introductionExpandIcon
                        .setBackgroundResource(R.drawable.ssp_widget_content_item_app_introduction_expanded_icn);
            } else {
                introductionExpandIcon
                        .setBackgroundResource(R.drawable.ssp_widget_content_item_app_introduction_unexpanded_icn);
            }
        }
    }

    /**
     * Called with the row position each time that row's introduction panel is opened.
     */
    public static interface OnItemSelectedListener {
        public abstract void onItemSelected(int position);
    }

    /**
     * A null listener throws IllegalArgumentException, and a listener that is already present (by
     * equals) throws IllegalStateException, so each listener is held at most once.
     */
    public void registerOnItemSelectedListener(OnItemSelectedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (mOnItemSelectedListeners) {
            if (mOnItemSelectedListeners.contains(listener)) {
                throw new IllegalStateException("OnItemSelectedListener " + listener
                        + " is already registered.");
            }
            mOnItemSelectedListeners.add(listener);
        }
    }

    /**
     * Removes the first entry equal to the listener; a listener that is not present throws
     * IllegalStateException rather than being ignored.
     */
    public void unregisterOnItemSelectedListener(OnItemSelectedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (mOnItemSelectedListeners) {
            int index = mOnItemSelectedListeners.indexOf(listener);
            if (index == -1) {
                throw new IllegalStateException("OnItemSelectedListener " + listener
                        + " was not registered.");
            }
            mOnItemSelectedListeners.remove(index);
        }
    }

    /**
     * Calls listeners from the most recently registered to the oldest while holding the lock.
     * Because the lock is reentrant, a listener that unregisters itself during the call does not
     * disturb the remaining iterations.
     */
    public void notifyOnItemSelected(int position) {
        synchronized (mOnItemSelectedListeners) {
            for (int i = mOnItemSelectedListeners.size() - 1; i >= 0; i--) {
                mOnItemSelectedListeners.get(i).onItemSelected(position);
            }
        }
    }
}
