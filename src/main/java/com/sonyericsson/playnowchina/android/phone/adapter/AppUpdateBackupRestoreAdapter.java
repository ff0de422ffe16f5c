/*
 * Binds a list of AppInfo entries to expandable list rows in one of two modes, chosen by the
 * constructor's from value: 1 builds update rows and 2 builds backup/restore rows. getView
 * inflates or reuses a row, applies the one expanded position kept in mExpandedPosition, then
 * passes the row to setUpdateView or setBackupRestoreView. Those methods read the app's state from
 * BackManager, set the buttons and the progress panel, and attach click listeners. The listeners
 * start the download service through Utils.startService, open the detail screen, share the app,
 * or, after a confirm dialog, remove the entry from the list and notify the service. Expansion
 * changes only when onItemClick is called from outside, and every change ends in
 * notifyDataSetChanged so rows are rebound.
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.DialogCreator;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.AppDetailActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Rows are bound from the List<AppInfo> handed to the constructor, which the adapter holds by
 * reference, so removals made in the confirm dialogs also change the caller's list.
 */
public class AppUpdateBackupRestoreAdapter<T extends AppInfo> extends BaseAdapter {

    /**
     * Absolute path of external storage, read once when the class loads; setViewImage treats any
     * icon value that starts with it as a local file to decode directly.
     */
    private final static String SDCARDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    private List<AppInfo> mDataList;

    private LayoutInflater mLayoutInflater;

    /**
     * Row mode from the constructor's from argument: 1 selects setUpdateView and 2 selects
     * setBackupRestoreView; 2 also switches the tracking category used by startAppDetailActivity
     * and shareApp, and any other value leaves rows unbound.
     */
    private int mType;

    private Activity mActivity;

    /**
     * Position of the single row whose bottom button bar is shown, or -1 when none is; set by
     * onItemClick and reset to -1 whenever an entry is removed, since later positions shift down
     * by one.
     */
    private int mExpandedPosition = -1;

    /**
     * Created when the adapter is constructed, so it posts to that thread's looper; it is passed
     * to Utils.setHttpImageWithRoundCorner when loading remote icons.
     */
    Handler handler = new Handler();

    public AppUpdateBackupRestoreAdapter(Activity activity, List<AppInfo> data, int from) {
        this.mActivity = activity;
        this.mDataList = data;
        this.mType = from;
        mLayoutInflater = LayoutInflater.from(activity);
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
        // The row id is just the position, so a row's id changes when an entry before it is
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Computed from the position being bound, so a recycled view takes the expanded state of
        // its new position and not of the row it showed before.
        boolean isExpand = mExpandedPosition == position;
        UpdateListViewHolder viewHolder = null;
        final AppInfo itemData = mDataList.get(position);
        // New rows are inflated without a parent and get a view holder stored as the tag; recycled
        // rows reuse that tag, which onItemClick also reads.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ssp_app_update_list_item, null);
            boolean lookoutFlag = false;// 看板形式显示还是列表
            if (lookoutFlag) {
                // 看板形式显示
            } else {
                // 列表形式显示
                viewHolder = new UpdateListViewHolder();
                viewHolder.name = (TextView)convertView.findViewById(R.id.app_item_name);
                viewHolder.version = (TextView)convertView.findViewById(R.id.app_item_version);
                viewHolder.icon = (ImageView)convertView.findViewById(R.id.app_item_icon);
                viewHolder.size = (TextView)convertView.findViewById(R.id.app_item_size);
                viewHolder.state = (TextView)convertView.findViewById(R.id.app_item_state);
                viewHolder.bar = (ProgressBar)convertView.findViewById(R.id.app_download_progress_bar);
                viewHolder.progress = (TextView)convertView.findViewById(R.id.app_download_progress_text);
                viewHolder.update_btn = (Button)convertView.findViewById(R.id.app_item_download_btn);
                viewHolder.remove_btn = (Button)convertView.findViewById(R.id.app_item_remove_btn);
                viewHolder.ignore_btn = (Button)convertView.findViewById(R.id.app_item_ignore);
                viewHolder.detail_btn = (Button)convertView.findViewById(R.id.app_item_detail);
                viewHolder.share_btn = (Button)convertView.findViewById(R.id.app_item_share);

                viewHolder.app_info_view = convertView.findViewById(R.id.app_item_info);
                viewHolder.progress_view = convertView.findViewById(R.id.app_item_progress);

                viewHolder.bottom_view = convertView.findViewById(R.id.app_item_bottom);

                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = (UpdateListViewHolder)convertView.getTag();
        }

        // expand also records isExpand in the holder, which onItemClick later reads to decide
        // whether a tap collapses the row.
        if (isExpand) {
            viewHolder.expand(true);
        } else {
            viewHolder.expand(false);
        }

        // A null entry leaves the row's views as they were, with only the expand state applied.
        if (itemData != null) {
            switch (mType) {
                case 1:
                    // 更新应用
                    setUpdateView(position, viewHolder, itemData);
                    break;
                case 2:
                    // 我的应用
                    setBackupRestoreView(position, viewHolder, itemData);
                    break;

                default:
                    break;
            }
        }

        return convertView;
    }

    private void setBackupRestoreView(final int position, UpdateListViewHolder viewHolder, final AppInfo itemData) {
        viewHolder.name.setText(itemData.getName());
        // Size is shown with an M suffix, so a getSize of 12 displays as 12M.
        viewHolder.size.setText(itemData.getSize() + "M");
        viewHolder.version.setText(mActivity.getString(R.string.ssp_str_update_version, itemData.getVersionName()));
        // The version text is filled in but then hidden in this mode.
        viewHolder.version.setVisibility(View.GONE);
        setViewImage(viewHolder.icon, itemData.getSmallIcon());

        // State is read once at bind time and captured by the listeners below, so a click acts on
        // the state as of the last bind until the list is rebound.
        final int state = BackManager.getAppState(itemData);
        updateBackupRestoreButtonState(state, viewHolder);

        // states 0 and 2: downloading or pending
        boolean isDownloading = (state == 0) || (state == 2);
        viewHolder.setIsDownloading(isDownloading);

        // Progress comes from the download cache: with no cached DownloadInfo the bar shows 0 and
        // the text 0%, otherwise the same value goes to both, so 42 gives a bar at 42 and the text
        // 42%.
        if (isDownloading) {
            int percentage = 0;
            DownloadInfo df = DownloadCacheManager.getDownloadInfo(itemData.getId());
            if (df != null) {
                percentage = df.calculatePercentage();
            }
            viewHolder.bar.setProgress(percentage);
            viewHolder.progress.setText(percentage + "%");
        }

        viewHolder.update_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only states 3 and 4 react: 3 builds a DownloadInfo pointing at my_app_url and
                // starts service action 0 with it, 4 records an install without download and
                // starts action 7 with id, name and package, and any other state ignores the tap.
                switch (state) {
                    case 3:
                        DownloadInfo di = new DownloadInfo(itemData.getId(), itemData.getName(),
                                mActivity.getString(R.string.my_app_url), itemData.getSmallIcon(), itemData
                                        .getVersionName(), itemData.getPublisher(), String.valueOf(itemData
                                        .getGrade()));
                        Utils.startService(mActivity, 0, di);
                        break;
                    case 4:
                        DownloadCacheManager.recordInstallationWithoutDownload(itemData.getId());
                        Utils.startService(mActivity, 7,
                                itemData.getId(), itemData.getName(), itemData.getPackageName());
                        break;
                    default:
                        break;
                }
            }
        });

        viewHolder.remove_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the downloading and pending states act, sending action 2 with the app id
                // and name; in states 1 and 3 to 6 updateBackupRestoreButtonState hides this
                // button.
                switch (state) {
                    case 0: // fall through
                    case 2:
                        // cancel the download
                        Utils.startService(mActivity, 2, itemData.getId(),
                                itemData.getName());
                        break;
                    default:
                        break;
                }
            }
        });

        // ignore button: delete after confirmation
        final int pos = position;
        viewHolder.ignore_btn.setText(R.string.ssp_str_backup_restore_delete_txt);
        viewHolder.ignore_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking event is sent before the dialog opens, so it is recorded even when
                // the user cancels.
                EasyTrackerUtil
                        .sendEvent("\u70b9\u51fb\u5220\u9664", "\u6211\u7684\u5e94\u7528", itemData.getName());

                DialogCreator.createAlertDialog(
                        mActivity,
                        mActivity.getString(R.string.ssp_str_update_ignore_confirm_title),
                        mActivity.getString(R.string.ssp_str_backup_restore_delete_confirm_message, itemData.getName()),
                        mActivity.getString(R.string.cancel),
                        mActivity.getString(R.string.ssp_str_backup_restore_delete_txt),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The entry is removed, the expanded row cleared and the list
                                // rebound before the service call; the call then reads itemData
                                // from the closure, so it still refers to the removed entry and
                                // sends action 16 with its package name.
                                mDataList.remove(pos);
                                mExpandedPosition = -1;
                                notifyDataSetChanged();
                                Bundle extrals = new Bundle();
                                extrals.putInt("extra_key_download_service_action", 16);
                                extrals.putString("extra_key_download_service_packagename", itemData.getPackageName());
                                Utils.startService(mActivity, extrals);
                            }
                        }).show();
            }
        });

        // detail_btn: click to detail view
        viewHolder.detail_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAppDetailActivity(itemData.getId(), itemData.getName());
            }
        });

        // share_btn: click to share app
        viewHolder.share_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareApp(itemData.getId(), itemData.getName());
            }
        });
    }

    /**
     * Same flow as setBackupRestoreView, but the version stays visible, the update button also
     * handles states 5 and 6, and ignoring sends more data to the service.
     */
    private void setUpdateView(int position, UpdateListViewHolder viewHolder, final AppInfo itemData) {
        viewHolder.name.setText(itemData.getName());
        viewHolder.size.setText(itemData.getSize() + "M");
        viewHolder.version.setText(mActivity.getString(R.string.ssp_str_update_version, itemData.getVersionName()));

        setViewImage(viewHolder.icon, itemData.getSmallIcon());

        final int state = BackManager.getAppState(itemData);
        updateUpgradeButtonState(state, viewHolder);

        // states 0 and 2: downloading or pending
        boolean isDownloading = (state == 0) || (state == 2);
        viewHolder.setIsDownloading(isDownloading);

        if (isDownloading) {
            int percentage = 0;
            DownloadInfo df = DownloadCacheManager.getDownloadInfo(itemData.getId());
            if (df != null) {
                percentage = df.calculatePercentage();
            }
            viewHolder.bar.setProgress(percentage);
            viewHolder.progress.setText(percentage + "%");
        }

        viewHolder.update_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // States 3 and 5 both start a download from update_url through action 0; 4
                // installs without download through action 7; 6, labelled list_run by
                // updateUpgradeButtonState, sends action 8 with id, name and package.
                switch (state) {
                    case 3:
                    case 5:
                        DownloadInfo di = new DownloadInfo(itemData.getId(), itemData.getName(),
                                mActivity.getString(R.string.update_url), itemData.getSmallIcon(), itemData
                                        .getVersionName(), itemData.getPublisher(), String.valueOf(itemData
                                        .getGrade()));
                        Utils.startService(mActivity, 0, di);
                        break;
                    case 4:
                        DownloadCacheManager.recordInstallationWithoutDownload(itemData.getId());
                        Utils.startService(mActivity, 7,
                                itemData.getId(), itemData.getName(), itemData.getPackageName());
                        break;
                    case 6:
                        Utils.startService(mActivity, 8, itemData.getId(),
                                itemData.getName(), itemData.getPackageName());
                        break;
                    default:
                        break;
                }
            }
        });

        viewHolder.remove_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels through action 2 with the app id and the package name; in the other
                // states the button is hidden by updateUpgradeButtonState.
                switch (state) {
                    case 0: // fall through
                    case 2:
                        // cancel the download
                        Utils.startService(mActivity, 2, itemData.getId(),
                                itemData.getPackageName());
                        break;
                    default:
                        // do nothing if download finished
                        break;
                }
            }
        });

        // ignore button: ignore the update after confirmation
        final int pos = position;
        viewHolder.ignore_btn.setText(R.string.ssp_str_update_ignore);
        viewHolder.ignore_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTrackerUtil
                        .sendEvent("\u70b9\u51fb\u5ffd\u7565", "\u66f4\u65b0\u7ba1\u7406", itemData.getName());
                DialogCreator.createAlertDialog(mActivity,
                        mActivity.getString(R.string.ssp_str_update_ignore_confirm_title),
                        mActivity.getString(R.string.ssp_str_update_ignore_confirm_message),
                        mActivity.getString(R.string.cancel),
                        mActivity.getString(R.string.ssp_str_update_ignore),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After the rebind, action 12 carries the app id, the package name
                                // and the version code, which is converted to a String because
                                // every extra besides the action is put as a String.
                                mDataList.remove(pos);
                                mExpandedPosition = -1;
                                notifyDataSetChanged();
                                Bundle extrals = new Bundle();
                                extrals.putInt("extra_key_download_service_action",
                                        12);
                                extrals.putString("extra_key_download_service_appid", itemData.getId());
                                extrals.putString("extra_key_download_service_packagename",
                                        itemData.getPackageName());
                                extrals.putString("extra_key_download_service_versioncode",
                                        String.valueOf(itemData.getVersionCode()));
                                Utils.startService(mActivity, extrals);
                            }
                        }).show();
            }
        });

        // detail_btn: click to detail view
        viewHolder.detail_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAppDetailActivity(itemData.getId(), itemData.getName());
            }
        });

        // share_btn: click to share app
        viewHolder.share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp(itemData.getId(), itemData.getName());
            }
        });

    }

    /**
     * Toggles expansion using the tapped row's holder tag: tapping the expanded row, or a view
     * with no holder, clears mExpandedPosition, and any other tap moves it there. For example,
     * with row 3 expanded, tapping row 5 sets 5 and the rebind collapses row 3; tapping row 5
     * again sets -1.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        UpdateListViewHolder viewHolder = (UpdateListViewHolder)view.getTag();

        if ((viewHolder == null) || viewHolder.isExpand) {
            mExpandedPosition = -1;
        } else {
            mExpandedPosition = position;
        }
        notifyDataSetChanged();

    }

    /**
     * Only the app id goes to AppDetailActivity, under the key app_id; the name is used just for
     * the tracking event, whose category string depends on whether mType is 2.
     */
    private void startAppDetailActivity(String appId, String appName) {
        String adapterType = "\u66f4\u65b0\u7ba1\u7406";
        if (mType == 2) {
            adapterType = "\u6211\u7684\u5e94\u7528";
        }
        EasyTrackerUtil.sendEvent("\u70b9\u51fb\u8be6\u60c5", adapterType, appName);
        Intent intent = new Intent(mActivity, AppDetailActivity.class);
        intent.putExtra("app_id", appId);
        mActivity.startActivity(intent);
    }

    private void shareApp(String appId, String appName) {
        String adapterType = "\u66f4\u65b0\u7ba1\u7406";
        if (mType == 2) {
            adapterType = "\u6211\u7684\u5e94\u7528";
        }
        EasyTrackerUtil.sendEvent("\u70b9\u51fb\u5206\u4eab", adapterType, appName);
        // Builds a plain-text share whose body joins share_text1, the app name, share_text2,
        // share_link_prefix and the app id in that order, so the text ends with the id; it is sent
        // through a chooser titled with share_subject, which is also the subject.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.share_subject));
        intent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.share_text1) + appName
                + mActivity.getString(R.string.share_text2) + mActivity.getString(R.string.share_link_prefix)
                + appId);
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share_subject)));
    }

    /**
     * Sets the update and remove buttons for update mode. In 0 and 2 the update button is hidden
     * and the remove button shown, so the only action is cancel; in 1 the button stays visible but
     * disabled with the installing label; 3 and 5 show list_upgrade, 4 shows list_install and 6
     * shows list_run, all enabled. Any other state leaves the buttons as the recycled row had
     * them.
     */
    private void updateUpgradeButtonState(int state, UpdateListViewHolder viewHolder) {
        switch (state) {
            case 0:
                viewHolder.update_btn.setText(R.string.list_downloading);
                viewHolder.update_btn.setEnabled(false);
                viewHolder.update_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.VISIBLE);
                break;
            case 1:
                viewHolder.update_btn.setText(R.string.app_installing);
                viewHolder.update_btn.setEnabled(false);
                viewHolder.update_btn.setVisibility(View.VISIBLE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                break;
            case 2:
                viewHolder.update_btn.setText(R.string.ssp_str_smart_download_pending);
                viewHolder.update_btn.setEnabled(false);
                viewHolder.update_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.VISIBLE);
                break;

            case 3:
                viewHolder.update_btn.setText(R.string.list_upgrade);
                viewHolder.update_btn.setEnabled(true);
                viewHolder.update_btn.setVisibility(View.VISIBLE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                break;

            case 4:
                viewHolder.update_btn.setText(R.string.list_install);
                viewHolder.update_btn.setEnabled(true);
                viewHolder.update_btn.setVisibility(View.VISIBLE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                break;
            case 5:
                viewHolder.update_btn.setText(R.string.list_upgrade);
                viewHolder.update_btn.setEnabled(true);
                viewHolder.update_btn.setVisibility(View.VISIBLE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                break;
            case 6:
                // update_btn use as launch button
                viewHolder.update_btn.setText(R.string.list_run);
                viewHolder.update_btn.setEnabled(true);
                viewHolder.update_btn.setVisibility(View.VISIBLE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Backup/restore variant that also drives the state TextView: states 1, 5 and 6 show text
     * there and hide both buttons, 0 and 2 show only the remove button, and 3 and 4 show an
     * enabled list_install button. Here state 3 is labelled install, matching the my_app_url
     * download its click starts.
     */
    private void updateBackupRestoreButtonState(int state, UpdateListViewHolder viewHolder) {
        switch (state) {
            case 0:
                viewHolder.update_btn.setText(R.string.list_downloading);
                viewHolder.update_btn.setEnabled(false);
                viewHolder.update_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.VISIBLE);
                viewHolder.state.setVisibility(View.GONE);
                break;
            case 1:
                viewHolder.state.setText(R.string.app_installing);
                viewHolder.update_btn.setEnabled(false);
                viewHolder.update_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                viewHolder.state.setVisibility(View.VISIBLE);
                break;
            case 2:
                viewHolder.update_btn.setText(R.string.ssp_str_smart_download_pending);
                viewHolder.update_btn.setEnabled(false);
                viewHolder.update_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.VISIBLE);
                viewHolder.state.setVisibility(View.GONE);
                break;

            case 3:
                viewHolder.update_btn.setText(R.string.list_install);
                viewHolder.update_btn.setEnabled(true);
                viewHolder.update_btn.setVisibility(View.VISIBLE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                viewHolder.state.setVisibility(View.GONE);
                break;

            case 4:
                viewHolder.update_btn.setText(R.string.list_install);
                viewHolder.update_btn.setEnabled(true);
                viewHolder.update_btn.setVisibility(View.VISIBLE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                viewHolder.state.setVisibility(View.GONE);
                break;
            case 5:
                viewHolder.state.setText(R.string.ssp_str_backup_restore_state_update);
                viewHolder.update_btn.setEnabled(true);
                viewHolder.update_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                viewHolder.state.setVisibility(View.VISIBLE);
                break;
            case 6:
                viewHolder.state.setText(R.string.ssp_str_backup_restore_state_run);
                viewHolder.update_btn.setEnabled(true);
                viewHolder.update_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                viewHolder.state.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void setViewImage(ImageView v, String value) {

        if (value.startsWith("http://")) {
            Utils.setHttpImageWithRoundCorner(this, mActivity.getApplicationContext(), handler, v,
                    value,
                    com.sonyericsson.playnowchina.android.R.drawable.ss_list_app_logo_default_icn);
        } else if (value.startsWith(SDCARDPATH)) {
            // local file: decode it directly instead of downloading
            File file = new File(value);
            // When the file does not exist, nothing is set on the ImageView.
            if (file.exists()) {
                Bitmap bmp = BitmapUtilities.decorateBitmap(BitmapFactory.decodeFile(value), CacheData.BmpType.APP,
                        mActivity.getResources());
                v.setImageBitmap(bmp);
            }
        } else {
            try {
                // decodeAndClose receives the asset stream; a missing asset throws IOException and
                // the row falls back to the default icon.
                v.setImageBitmap(BitmapUtilities.decodeAndClose(v.getContext().getResources().getAssets().open(value)));
            } catch (IOException e) {
                v.setImageResource(R.drawable.ss_list_app_logo_default_icn);
            }
        }
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById, and keeps the row's
     * expanded flag.
     */
    private static class UpdateListViewHolder {
        TextView version;

        TextView name;

        TextView size;

        ImageView icon;

        Button update_btn;

        Button ignore_btn;

        Button remove_btn;

        ProgressBar bar;

        TextView progress;

        TextView state;

        Button detail_btn;

        Button share_btn;

        /**
         * These two panels take turns: setIsDownloading shows exactly one of them.
         */
        View app_info_view, progress_view;

        /**
         * The expandable button bar, shown only for the row at mExpandedPosition.
         */
        View bottom_view;

        boolean isExpand = false;

        /**
         * Swaps the info panel for the progress panel while downloading or pending, and disables
         * the ignore/delete button so that entry cannot be removed from the list during that time.
         */
        void setIsDownloading(boolean isDownloading) {
            if (isDownloading) {
                app_info_view.setVisibility(View.GONE);
                progress_view.setVisibility(View.VISIBLE);

                // disable ignore button
                ignore_btn.setEnabled(false);
            } else {
                progress_view.setVisibility(View.GONE);
                app_info_view.setVisibility(View.VISIBLE);

                // enable ignore button
                ignore_btn.setEnabled(true);
            }
        }

        /**
         * Sets the visibility and the flag together so isExpand matches what the row shows.
         */
        void expand(boolean expand) {
            if (expand) {
                bottom_view.setVisibility(View.VISIBLE);
            } else {
                bottom_view.setVisibility(View.GONE);
            }
            isExpand = expand;
        }

        /**
         * Flips the bar's visibility and the flag, returning the new state; it leaves
         * mExpandedPosition unchanged, so the next getView resets the row to match that field.
         */
        boolean toggle() {
            if (isExpand) {
                bottom_view.setVisibility(View.GONE);
            } else {
                bottom_view.setVisibility(View.VISIBLE);
            }
            isExpand = !isExpand;
            return isExpand;
        }
    }
}
