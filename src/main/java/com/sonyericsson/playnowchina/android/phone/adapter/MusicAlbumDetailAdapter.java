/*
 * Binds each track of one album to a list row and turns the row's buttons into purchase, download,
 * play or cancel requests. For each row, getView asks BackManager for the track's state under the
 * album id. updateButtonState then picks which button and label show. For the two download states,
 * the view holder shows a progress area that updateDownloadingState fills from the download cache.
 * The click listeners keep the row's track and look its state up again when tapped, so a tap acts
 * on the state current at that moment rather than the one shown when the row was bound.
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.download.MusicFileManager;
import com.sonyericsson.playnowchina.android.common.entity.Music;
import com.sonyericsson.playnowchina.android.common.entity.MusicFileInfo;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.pay.PayProcess;

import java.util.List;

/**
 * the adapter of the list of music ablum
 */
public class MusicAlbumDetailAdapter extends BaseAdapter {
    private static final String TAG = "MusicAlbumAdapter";

    private String mAlbumName = "";

    private boolean mIsPaying = false;

    Handler handler = new Handler();

    Handler payHandler = null;

    private LayoutInflater mLayoutInflater;
    private List<Music> mDataList;
    private Activity mActivity;
    private PayProcess mPayProcess;
    private String mAlbumId;

    /**
     * The caller's list is kept as given, not copied, so getCount and getView see whatever it
     * holds when they run. The album id is paired with each track id for state lookups and
     * download ids.
     */
    public MusicAlbumDetailAdapter(Activity context, List<Music> data, String albumId,
            String albumName, PayProcess payProcess) {
        mActivity = context;
        mDataList = data;
        mLayoutInflater = LayoutInflater.from(context);
        mAlbumName = albumName;
        mAlbumId = albumId;
        mPayProcess = payProcess;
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
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isDownloading = false;
        final Music itemData = mDataList.get(position);
        MusicAlbumDetailViewHolder viewHolder;
        // A new row is inflated without a parent. A holder is built from the layout's ids only
        // when the row's tag is empty, then stored in the tag so a recycled row can skip the
        // lookups.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ssp_music_album_detail_list_item, null);
            viewHolder = (MusicAlbumDetailViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new MusicAlbumDetailViewHolder();
                viewHolder.name = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_detail_list_item_name);
                viewHolder.artist = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_detail_list_item_artist);
                viewHolder.duration = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_detail_list_item_duration);
                viewHolder.size = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_detail_list_item_size);
                viewHolder.slash = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_detail_list_item_splash);
                viewHolder.download = (Button) convertView
                        .findViewById(R.id.ssp_music_album_detail_list_item_download_button);
                viewHolder.play_btn = (ImageButton) convertView.findViewById(R.id.music_item_play_btn);
                viewHolder.remove_btn = (Button) convertView
                        .findViewById(R.id.ssp_music_album_detail_list_item_cancel_button);
                viewHolder.state = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_detail_list_item_wait);
                viewHolder.progressbarDownload = (ProgressBar) convertView
                        .findViewById(R.id.music_download_progress_bar_download);
                viewHolder.progressbarWait = (ProgressBar) convertView
                        .findViewById(R.id.music_download_progress_bar_wait);
                viewHolder.progress = (TextView) convertView
                        .findViewById(R.id.ssp_music_album_detail_list_item_percentage);
                viewHolder.progressView = convertView.findViewById(R.id.music_download_progress_layout);
                convertView.setTag(viewHolder);
            }
        } else {
            // A recycled row brings its holder back through the tag.
            viewHolder = (MusicAlbumDetailViewHolder) convertView.getTag();
        }

        if (itemData != null) {
            // The name gets a 1-based index, e.g. position 0 and "Song" give "1.Song"; size 3.5
            // later shows as "3.5M".
            viewHolder.name.setText(String.valueOf(position + 1) + "." + itemData.getName());
            viewHolder.artist.setText(itemData.getArtist());
            viewHolder.duration.setText(itemData.getDuration());
            viewHolder.size.setText(String.valueOf(itemData.getSize()) + "M");
            // The slash between duration and size is only shown when both are present; otherwise
            // it is cleared, so a recycled row does not keep a slash from an earlier item.
            if (itemData.getSize() > 1e-06 && !TextUtils.isEmpty(itemData.getDuration())) {
                viewHolder.slash.setText(R.string.ssp_str_music_album_detail_slash);
            } else {
                viewHolder.slash.setText("");
            }

            // These are copied into finals so the click listeners below can capture them.
            final String musicId = String.valueOf(itemData.getId());
            final int positionFinal = position;

            // A track still at -1 gets a state looked up by its id and the album, and that state
            // is stored on the track before the lookup that takes the whole track.
            if (itemData.getState() == -1) {
                int s = BackManager.getMusicState(itemData.getId(), mAlbumId, false);
                itemData.setState(s);
            }

            int state = BackManager.getMusicState(itemData, mAlbumId, false);
            // The float price is converted to double for both display and payment.
            updateButtonState(state, viewHolder, Utils.floatToDouble(itemData.getPrice()));

            // 103: downloading, 104: waiting for download
            if (state == 103
                    || state == 104) {
                isDownloading = true;
            }
            // This runs for every row, passing false for any state other than 103 and 104, so a
            // recycled row hides a progress area left from an earlier item.
            viewHolder.setIsDownloading(isDownloading, state);
            if (isDownloading) {
                updateDownloadingState(viewHolder, itemData);
            }

            // State 100 hands the track and its position to the pay process. States 101 and 102
            // open the download dialog with the album URL string. Any other state does nothing.
            viewHolder.download.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int currentState = BackManager.getMusicState(itemData, mAlbumId, false);
                    switch (currentState) {
                        case 100:
                            mPayProcess.process(musicId, mAlbumId, itemData.getName(), itemData.getArtist(),
                                    Utils.floatToDouble(itemData.getPrice()), positionFinal);
                            break;
                        case 101:
                        case 102:
                            Utils.showMusicDownloadInWifiDialog(mActivity, itemData.getId(), mAlbumId,
                                    itemData.getName(), itemData.getIcon(),
                                    itemData.getArtist(), itemData.getFormat(),
                                    R.string.music_album_url);
                            break;
                        default:
                            break;
                    }
                }
            });

            // Only state 105 plays: the downloaded file is looked up for this track and album, and
            // nothing happens if there is no file or no play intent.
            viewHolder.play_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int currentState = BackManager.getMusicState(itemData, mAlbumId, false);
                    switch (currentState) {
                        case 105:
                            MusicFileInfo musicFileInfo = MusicFileManager.getInstanse(mActivity).isMusicFileExist(
                                    itemData.getId(), mAlbumId);
                            if (musicFileInfo != null) {
                                Intent it = Utils.getMusicPlayIntent(musicFileInfo.getFileName(), itemData.getFormat(), mActivity);
                                if (it != null) {
                                    mActivity.startActivity(it);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }

            });

            viewHolder.remove_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final int currentState = BackManager.getMusicState(itemData, mAlbumId, false);
                    switch (currentState) {
                        case 103:
                        case 104:
                            // The button is disabled before the request goes out, so repeated taps
                            // send it once. The next bind re-enables it in updateDownloadingState.
                            v.setEnabled(false);
                            Utils.startService(mActivity, 2,
                                    Utils.generateMusicDownloadInfoId(itemData.getId(), mAlbumId),
                                    itemData.getName());
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Shows the label and buttons that match the music state.
     */
    private void updateButtonState(int state, MusicAlbumDetailViewHolder viewHolder, double price) {
        // States 100 to 102 show the download button. 103 and 104 swap it for the cancel button,
        // and 104 also shows the waiting label. 105 shows only the play button. Any other value
        // leaves the views as the recycled row had them.
        switch (state) {
            case 100:
                viewHolder.state.setVisibility(View.GONE);
                if (price < 0.01) {
                    viewHolder.download.setText(R.string.ssp_str_music_album_detail_price_free);
                } else {
                    viewHolder.download
                            .setText("\uffe5" + String.valueOf(price));
                }
                viewHolder.download.setEnabled(true);
                viewHolder.download.setVisibility(View.VISIBLE);
                viewHolder.play_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                break;
            case 101:
                viewHolder.state.setVisibility(View.GONE);
                viewHolder.download.setText(R.string.list_download);
                viewHolder.download.setEnabled(true);
                viewHolder.download.setVisibility(View.VISIBLE);
                viewHolder.play_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                break;
            case 102:
                viewHolder.state.setVisibility(View.GONE);
                viewHolder.download.setText(R.string.list_download);
                viewHolder.download.setEnabled(true);
                viewHolder.download.setVisibility(View.VISIBLE);
                viewHolder.play_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                break;
            case 103:
                viewHolder.state.setVisibility(View.GONE);
                viewHolder.download.setText(R.string.list_downloading);
                viewHolder.download.setEnabled(false);
                viewHolder.download.setVisibility(View.GONE);
                viewHolder.play_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.VISIBLE);
                break;
            case 104:
                viewHolder.state.setVisibility(View.VISIBLE);
                viewHolder.state.setText(R.string.ssp_str_music_list_item_wait);
                viewHolder.download.setText(R.string.ssp_str_smart_download_pending);
                viewHolder.download.setEnabled(false);
                viewHolder.download.setVisibility(View.GONE);
                viewHolder.play_btn.setVisibility(View.GONE);
                viewHolder.remove_btn.setVisibility(View.VISIBLE);
                break;
            case 105:
                viewHolder.state.setVisibility(View.GONE);
                viewHolder.download.setText(R.string.ssp_str_music_album_detail_music_play);
                viewHolder.download.setEnabled(true);
                viewHolder.download.setVisibility(View.GONE);
                viewHolder.play_btn.setVisibility(View.VISIBLE);
                viewHolder.remove_btn.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public void setPayState(boolean paying) {
        this.mIsPaying = paying;
    }

    /**
     * Caches a row's child views so that binding does not repeat findViewById.
     */
    private static final class MusicAlbumDetailViewHolder {
        TextView name;
        TextView artist;
        TextView duration;
        TextView size;
        TextView slash;
        Button download;
        ImageButton play_btn;
        Button remove_btn;
        TextView state;
        TextView progress;
        ProgressBar progressbarDownload;
        ProgressBar progressbarWait;
        View progressView;

        /**
         * Only one of the two bars shows: 103 shows the download bar and 104 the wait bar. A true
         * flag with any other state leaves both bars as they were.
         */
        void setIsDownloading(boolean isDownloading, int downloadState) {
            if (isDownloading) {
                progressView.setVisibility(View.VISIBLE);
                switch (downloadState) {
                    case 103:
                        progressbarDownload.setVisibility(View.VISIBLE);
                        progressbarWait.setVisibility(View.INVISIBLE);
                        break;
                    case 104:
                        progressbarDownload.setVisibility(View.INVISIBLE);
                        progressbarWait.setVisibility(View.VISIBLE);
                        break;
                }
                progress.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.INVISIBLE);
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The percentage comes from the cached download info keyed by track and album, and stays 0
     * when there is none. Both bars use a 0 to 100 scale, so 42 fills 42% and shows "42%".
     */
    private void updateDownloadingState(MusicAlbumDetailViewHolder viewHolder, Music music) {
        int percentage = 0;
        DownloadInfo df = DownloadCacheManager
                .getDownloadInfo(Utils.generateMusicDownloadInfoId(music.getId(), mAlbumId));
        if (df != null) {
            percentage = df.calculatePercentage();
        }
        viewHolder.progressbarDownload.setMax(100);
        viewHolder.progressbarDownload.setProgress(percentage);
        viewHolder.progressbarWait.setMax(100);
        viewHolder.progressbarWait.setProgress(percentage);
        viewHolder.progress.setText(percentage + "%");
        // Each bind first re-enables cancel, so a button disabled by an earlier tap or by state 2
        // comes back once the state changes.
        viewHolder.remove_btn.setEnabled(true);
        if (df != null) {
            // A download info in state 2 disables cancel and hides the percentage text.
            switch (df.getState()) {
                case 2:
                    viewHolder.remove_btn.setEnabled(false);
                    viewHolder.progress.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

}
