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
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.entity.Album;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MusicAlbumAdapter extends BaseAdapter {

    private static final String TAG = "MusicAlbumAdapter";
    
    private Context mContext;

    private List<Album> mDataList;

    private LayoutInflater mLayoutInflater;

    /**
     * Placeholder used while a web image loads and when a local file or asset cannot be read; zero
     * would mean no placeholder is set.
     */
    private int loadingImage = R.drawable.ssp_music_main_item_default_icn;
    
    /**
     * Read once when the class loads; together with appDataPath it decides which icon strings
     * count as local file paths.
     */
    private static final String SDCARDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final String appDataPath;
    private String mChannelName = "";

    /**
     * Created with the adapter, so it is bound to the constructing thread; it is passed to the web
     * image helper.
     */
    Handler handler = new Handler();

    public MusicAlbumAdapter(Context context, List<Album> data, String channelName) {
        mContext = context;
        mDataList = data;
        mLayoutInflater = LayoutInflater.from(context);
        appDataPath = context.getFilesDir().getAbsolutePath();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MusicAlbumViewHolder viewHolder;

        // A null album leaves the row's views untouched, so a recycled row keeps showing the album
        // it last held.
        Album itemData = mDataList.get(position);
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ssp_music_album_list_item, null);
            viewHolder = (MusicAlbumViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new MusicAlbumViewHolder();
                viewHolder.smallIcon = (ImageView) convertView
                        .findViewById(R.id.ssp_music_album_list_item_icon);
                viewHolder.name = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_list_item_name);
                viewHolder.artist = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_list_item_artist);
                viewHolder.totalNumber = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_list_item_totalnumber);
                viewHolder.slash = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_list_item_slash);
                viewHolder.releaseTime = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_list_item_date);
                viewHolder.hiResIcon = (ImageView) convertView
                        .findViewById(R.id.ssp_music_album_list_item_logo);
                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = (MusicAlbumViewHolder) convertView.getTag();
        }

        if (itemData != null) {
            String iconUri = itemData.getSmallIcon();
            // The icon string must be non-null, since setViewImage calls startsWith on it at once.
            setViewImage(viewHolder.smallIcon, iconUri, position);
            viewHolder.name.setText(itemData.getName());

            viewHolder.artist.setText(itemData.getArtist());
            viewHolder.totalNumber.setText(mContext.getString(
                    R.string.ssp_str_music_album_list_music_number,
                    itemData.getSongsCount()));
            // The slash is set only when both count and date exist, and is cleared otherwise.
            // getReleaseTime must not return null here.
            if (itemData.getSongsCount() > 0 && !itemData.getReleaseTime().trim().isEmpty()) {
                viewHolder.slash.setText(R.string.ssp_str_music_album_detail_slash);
            } else {
                viewHolder.slash.setText("");
            }
            viewHolder.releaseTime.setText(Utils.formatTimeShort(itemData.getReleaseTime()));
            // Visibility is set either way because a recycled row may carry the previous album's
            // state.
            if (itemData.isHiRes()) {
                viewHolder.hiResIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hiResIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private void setViewImage(ImageView imageView, String value, int position) {
        if (value.startsWith("http://")) {
            Utils.setHttpImageWithoutCorner(this, mContext, handler, imageView, value, loadingImage);
        } else if (value.startsWith(SDCARDPATH) || value.startsWith(appDataPath)) {
            // If the file is missing, the placeholder is shown and no decoding is tried.
            File file = new File(value);
            if (file.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(value);
                imageView.setImageBitmap(BitmapUtilities.decorateBitmap(bmp, CacheData.BmpType.APP,
                        mContext.getResources()));
            } else {
                if (loadingImage != 0)
                    imageView.setImageResource(loadingImage);
            }
        } else {
            try {
                // Any string that is neither a web address nor a local path is treated as a path
                // inside the app's assets.
                imageView.setImageBitmap(BitmapUtilities.decodeAndClose(imageView.getContext()
                        .getResources().getAssets()
                        .open(value)));
            } catch (IOException e) {
                // A failed asset open shows the placeholder and logs the path with the error
                // message; the exception goes no further.
                if (loadingImage != 0)
                    imageView.setImageResource(loadingImage);
                Logger.e(TAG, "load image:\"" + value + "\"fail!\n" + e.getMessage());
            }
        }

    }

    private static final class MusicAlbumViewHolder {
        ImageView smallIcon;

        TextView name;

        TextView artist;

        TextView totalNumber;

        TextView slash;

        TextView releaseTime;

        ImageView hiResIcon;

    }

}
