/*
 * Adapter that binds a list of AppInfo entries to rows showing icon, name, size, version, and
 * either a status text or a check box. getView reuses rows through a LocalViewHolder stored as the
 * view's tag, fills the fields, and lets updateButtonState choose between status text and check
 * box from BackManager.getAppState. Clicking the check box flips the turn-key flag on the AppInfo
 * object itself, so any holder of the same list sees the choice. Icons come from a URL, a local
 * file or the app's assets, depending on the prefix of the icon string.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * the adapter for display apps
 * 
 * 
 * @param <T>
 */
public class TurnKeyAppAdapter<T extends AppInfo> extends BaseAdapter {
    private static final String TAG = "AppAdapter";
    /**
     * Icon paths under this directory, or under the app's private files directory, are treated as
     * local image files in setViewImage.
     */
    private static final String SDCARDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final int TOPNUM = 5;
    private static final int MAXRANKINGNUM = 50;

    /**
     * constructor with context and record, the record is the datasource of the @{code AppAdapter}
     * 
     * @param context
     *            the activity of the display apps
     * @param data
     *            the datasource of the @{code AppAdapter}
     */
    public TurnKeyAppAdapter(Context context, List<T> data) {
        mContext = context;
        mDataList = data;
        mLayoutInflater = LayoutInflater.from(context);
        // Stored once so setViewImage can compare icon paths against the private files directory
        // on every bind without asking the context again.
        appDataPath = context.getFilesDir().getAbsolutePath();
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
        // The row position doubles as the id, so an id follows the position rather than the app
        // when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppInfo itemData = mDataList.get(position);
        LocalViewHolder viewHolder;
        // A new row gets its holder built once and stored as the tag; a recycled row reuses the
        // stored holder, so the findViewById lookups run only when a row is inflated.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ssp_turnkey_app_list_item, null);
            viewHolder = (LocalViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new LocalViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.sscp_app_item_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.sscp_app_item_name);
                viewHolder.size = (TextView) convertView.findViewById(R.id.sscp_app_item_size);
                viewHolder.appVersion = (TextView) convertView.findViewById(R.id.sscp_app_item_version);
                viewHolder.checkBoxArea = (LinearLayout) convertView.findViewById(R.id.sscp_app_item_check_area);
                viewHolder.downloadStatus = (TextView) convertView
                        .findViewById(R.id.sscp_app_item_check_area_download_status);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.smart_download_checkbox);
                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = (LocalViewHolder) convertView.getTag();
        }

        if (itemData != null) {
            String iconUri = itemData.getSmallIcon();
            setViewImage(viewHolder.icon, iconUri, position);
            viewHolder.name.setText(itemData.getName());
            // The size gets an M suffix appended, e.g. a size of 12 renders as "12M".
            viewHolder.size.setText(itemData.getSize() + "M");
            viewHolder.appVersion.setText(itemData.getVersionName());
            // The check box is set after updateButtonState. Its listener is replaced on every
            // bind, so a recycled row toggles the item it now shows rather than the one it held
            // before.
            updateButtonState(BackManager.getAppState(itemData), viewHolder, itemData.isCheckedForTurnKey());
            viewHolder.checkBox.setChecked(itemData.isCheckedForTurnKey());
            Logger.e(TAG, "itemData.getName() = " + itemData.getName() + itemData.isCheckedForTurnKey());
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips the flag on the model object rather than reading the box; the dialog
                    // helper's install button later reads this flag to pick apps.
                    itemData.setCheckedForTurnKey(!itemData.isCheckedForTurnKey());
                }
            });
        }
        return convertView;
    }

    /**
     * Starts with the status text visible and the check box area hidden, then adjusts per state.
     * States 0, 1 and 2 show the downloading, installing and pending texts, disabled. States 5 and
     * 6 show the installed text, disabled. States 3 and 4 swap to the check box area, so only
     * those rows can be ticked. Any other state keeps the status text visible with whatever text
     * it last held.
     */
    public void updateButtonState(int state, LocalViewHolder viewHolder, boolean ischecked) {
        Logger.e(TAG, "updateButtonState=" + state);
        viewHolder.downloadStatus.setVisibility(View.VISIBLE);
        viewHolder.checkBoxArea.setVisibility(View.GONE);
        switch (state) {
            case 0:
                viewHolder.downloadStatus.setText(R.string.list_downloading);
                viewHolder.downloadStatus.setEnabled(false);
                break;
            case 1:
                viewHolder.downloadStatus.setText(R.string.app_installing);
                viewHolder.downloadStatus.setEnabled(false);
                break;
            case 2:
                viewHolder.downloadStatus.setText(R.string.ssp_str_smart_download_pending);
                viewHolder.downloadStatus.setEnabled(false);
                break;
            case 3:
            case 4:
                viewHolder.downloadStatus.setVisibility(View.GONE);
                viewHolder.checkBoxArea.setVisibility(View.VISIBLE);
                viewHolder.downloadStatus.setText(R.string.list_install);
                viewHolder.downloadStatus.setEnabled(true);
                break;
            case 5:
            case 6:
                viewHolder.downloadStatus.setText(R.string.list_installed);
                viewHolder.downloadStatus.setEnabled(false);
                break;

            default:
                break;
        }
    }

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private List<T> mDataList;

    /**
     * Placeholder drawable shown while an HTTP icon loads and whenever a local file or asset
     * cannot be read; a value of zero turns that fallback off.
     */
    private int loadingImage = R.drawable.ss_list_app_logo_default_icn;
    private final String appDataPath;

    /**
     * the holder for the child view
     * 
     * 
     */
    private static final class LocalViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        TextView appVersion;
        CheckBox checkBox;
        TextView downloadStatus;
        LinearLayout checkBoxArea;

    }

    private boolean mRankingType = false;

    public void setRankingType(boolean isRankingType) {
        mRankingType = isRankingType;
    }

    /**
     * Created on the thread that builds the adapter and passed to the HTTP image loader.
     */
    Handler handler = new Handler();

    private void setViewImage(ImageView v, String value, int position) {
        if (value.startsWith("http://")) {
            Utils.setHttpImageWithRoundCorner(this, mContext, handler, v, value, loadingImage);
        } else if (value.startsWith(SDCARDPATH) || value.startsWith(appDataPath)) {

            File file = new File(value);
            if (file.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(value);
                bmp = BitmapUtilities.decorateBitmap(bmp, CacheData.BmpType.APP, mContext.getResources());
                v.setImageBitmap(bmp);
            } else if (loadingImage != 0) {
                v.setImageResource(loadingImage);
            }
        } else {
            // not a local file path: load it from the assets
            try {
                v.setImageBitmap(BitmapUtilities.decodeAndClose(v.getContext().getResources().getAssets().open(value)));
            } catch (IOException e) {
                if (loadingImage != 0) {
                    v.setImageResource(loadingImage);
                }
                Logger.e(TAG, "load image:\"" + value + "\"fail!\n" + e.getMessage());
            }
        }
    }

}
