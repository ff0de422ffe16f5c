/*
 * Binds a list of MyMusic purchases to expandable rows that show track metadata, price, buttons
 * chosen by download state, and download progress. getView recycles rows through
 * MyMusicViewHolder, applies the single expanded position kept in mExpandedPosition, then lets
 * setMusicView fill the row. setMusicView reads the state from BackManager once per bind.
 * updateButtonState and the holder's setIsDownloading show or hide controls for that state, and
 * the click listeners act on the same captured value. The adapter never calls onItemClick itself;
 * the host forwards list clicks to it, and it moves the expanded position and calls
 * notifyDataSetChanged so every visible row is rebound.
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.download.DownloadInfo;
import com.sonyericsson.playnowchina.android.common.download.MusicFileManager;
import com.sonyericsson.playnowchina.android.common.entity.MusicFileInfo;
import com.sonyericsson.playnowchina.android.common.entity.MyMusic;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.MusicAlbumDetailActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MyMusicAdapter<T extends MyMusic> extends BaseAdapter{

	private Activity mActivity;
	private LayoutInflater mLayoutInflater;
	/**
	 * Held by reference and not copied, so changes to the caller's list appear after
	 * notifyDataSetChanged.
	 */
	private List<MyMusic> mDataList;
	/**
	 * Resolved once when the class loads; setViewImage uses it as a prefix to recognise icon paths
	 * on external storage.
	 */
	private static final String SDCARDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Position of the one row whose bottom panel is shown, or -1 when every row is collapsed.
	 */
	private int mExpandedPosition = -1;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the adapter;
	 * setViewImage hands it to the HTTP image helper.
	 */
	Handler handler = new Handler();
	
	public MyMusicAdapter(Activity activity, List<MyMusic> data)
	{
		mActivity = activity;
		mDataList = data;
		mLayoutInflater = LayoutInflater.from(mActivity);
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int index) {
		return  mDataList.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	
	@Override
	public View getView(final int index, View view, ViewGroup parent) {
        MyMusicViewHolder holder = null;
        final MyMusic itemData = mDataList.get(index);
        
        if (null != view)
        {
        	holder = (MyMusicViewHolder) view.getTag();
        }
        else
        {
            view = mLayoutInflater.inflate(R.layout.ssp_app_my_music_list_item, null);
            view.getBackground().setAlpha(20);
        	if (null == holder)
        	{
                holder = new MyMusicViewHolder();
                holder.name = (TextView) view.findViewById(R.id.music_item_name);
                holder.artist = (TextView) view.findViewById(R.id.music_item_artist);
                holder.album = (TextView) view.findViewById(R.id.music_item_album);
                holder.timeAndSize = (TextView) view.findViewById(R.id.music_item_time_and_size);
                holder.state = (TextView) view.findViewById(R.id.music_item_downloading_state);
                holder.icon = (ImageView) view.findViewById(R.id.music_icon);
                holder.priceAndAcquisitionTime = (TextView) view.findViewById(R.id.music_item_prize_and_acquisition_time);
                holder.bar = (ProgressBar) view.findViewById(R.id.music_download_progress_bar);
                holder.progress = (TextView) view.findViewById(R.id.music_download_progress_text);
                holder.download_btn = (Button) view.findViewById(R.id.music_item_download_btn);
                holder.play_btn = (ImageButton) view.findViewById(R.id.music_item_play_btn);
                holder.remove_btn = (Button) view.findViewById(R.id.music_item_remove_btn);
                holder.detail_btn = (Button) view.findViewById(R.id.music_item_detail);
                holder.hiResIcon = (ImageView)view.findViewById(R.id.music_item_hi_res_icon);
                holder.otherInfo = (TextView)view.findViewById(R.id.music_item_other_info);
                
                holder.progress_view = view.findViewById(R.id.music_item_progress);
                holder.progressbarWait = (ProgressBar) view.findViewById(R.id.music_download_progress_bar_wait);
                holder.bottom_view = view.findViewById(R.id.music_item_bottom);
                view.setTag(holder);
            }
        }
        
        // Expansion is reapplied on every bind because a recycled row may still carry the open
        // panel of another position.
        if(mExpandedPosition == index){
        	holder.expand(true);
        }else{
        	holder.expand(false);
        }
        
        // A null entry leaves the row showing whatever the recycled view last held.
        if  (null != itemData)
        {
        	setMusicView(index, holder, itemData);
        }
        
        return view;
    }
	
	/**
	 * Fills the icon, texts and all four button listeners from itemData, then sets visibility and
	 * progress for the current download state.
	 */
	private void setMusicView(int index, final MyMusicViewHolder holder, final MyMusic itemData)
	{
		// icon
        setViewImage(holder.icon, itemData.getIcon());
        
        // name
        holder.name.setText(itemData.getMusicName());
        
        //artist
        holder.artist.setText(itemData.getArtist());
        
        //album
        holder.album.setText(itemData.getAlbumName());
        
        // time and size
        String[] texts = {
        	"" + itemData.getDuration(),
        	"" + itemData.getSize()
        };
        // Parallel to texts: the size gets an "M" suffix and the duration gets none.
        String[] suffixes = {
        	"", "M"
        };
        holder.timeAndSize.setText(Utils.formatUIStrings(texts, null, suffixes));
        
        // hr && format && bitrate
        String hrStr = "";
        // Tracks that are not hi-res get an empty label and have the icon hidden.
        if(itemData.isHiRes()){
	        hrStr = mActivity.getString(R.string.ssp_str_my_music_hi_res);
	        
	        holder.hiResIcon.setVisibility(View.VISIBLE);
        }else{
        	holder.hiResIcon.setVisibility(View.GONE);
        }
        // getFormat must not return null; the format is shown upper-cased between the hi-res label
        // and the bit rate.
        String[] texts2 = {hrStr, itemData.getFormat().toUpperCase(), itemData.getBitRate()};
        String otherInfo = Utils.formatUIStrings(texts2, null, null);
        holder.otherInfo.setText(otherInfo);
        
        //prize and Acquisition time
        String acqTime = itemData.getAcquisitionTime();
        // Only the part before the first space is shown, and a value with no space is used whole;
        // getAcquisitionTime must not return null.
        String[] acqTimes = acqTime.split(" ");
        String[] texts3 = {"" + itemData.getPrice(),
        		acqTimes[0]};
        // The purchase-time title and a currency sign prefix the price, and the time part gets no
        // prefix.
        String[] prefixes = {
        		mActivity.getString(R.string.ssp_str_my_music_purchase_time_title) + " \uffe5 ", ""
        };
        holder.priceAndAcquisitionTime.setText(Utils.formatUIStrings(texts3, prefixes, null));
        
        // Read once per bind. The listeners below close over this value, so a later state change
        // reaches them only after the row is rebound.
        final int state = BackManager.getMusicState(itemData.getMusicId(), itemData.getAlbumId(), true);
        
        // download button
        holder.download_btn.setText(R.string.list_download);
        holder.download_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only states 101 and 102, the ones updateButtonState shows this button for, open
				// the download dialog; any other state ignores the click.
				switch(state)
				{
				case 101:
				case 102:
					Utils.showMusicDownloadInWifiDialog(mActivity, itemData.getMusicId(), itemData.getAlbumId(),
							itemData.getMusicName(), itemData.getIcon(), itemData.getArtist(), itemData.getFormat(),
							R.string.my_music_url);
					break;
				default:
					break;
				}
			}
        });
        
        // play button
        holder.play_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (state) {
				// Only state 105 plays. If no stored file record is found, or no player intent can
				// be built, the click does nothing.
				case 105:
					MusicFileInfo mfi = MusicFileManager.getInstanse(mActivity).isMusicFileExist(itemData.getMusicId(), itemData.getAlbumId());
					if(null != mfi)
					{
						Intent i = Utils.getMusicPlayIntent(mfi.getFileName(), itemData.getFormat(), mActivity);
						if (null != i)
						{
							mActivity.startActivity(i);
						}
					}
					break;
				default:
					break;
				}
			}
		});
        
        //remove button
        holder.remove_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remove acts only for states 103 and 104. It calls Utils.startService with code 2
				// and the same download id that the progress lookup below uses.
				switch (state) {
				case 103:
				case 104:
					// cancel downloading
					Utils.startService(mActivity,
								2, Utils.generateMusicDownloadInfoId(itemData.getMusicId(), itemData.getAlbumId()), itemData.getMusicName());
					break;
				default:
					break;
				}
			}
		});
        
        // detail button
        holder.detail_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 //send record to LOG
                HttpRequestManager.addMusicRelatedLog(R.string.music_album_url, itemData.getAlbumId(),itemData.getAlbumName(), 
                		4, 2);
                startAlbumPage(itemData.getAlbumId());
			}
		});
        
        // change UI as the music state
        updateButtonState(state, holder);
        
        // States 103 and 104 count as downloading; every other state hides the progress area.
        boolean isDownloading = false;
        switch (state)
        {
        case 103:
        case 104:
        	isDownloading = true;
            break;
        }
        
        holder.setIsDownloading(isDownloading, state, mActivity);
        
        // Progress comes from the cached DownloadInfo under the id built from the music and album
        // ids, and it shows 0% when there is no entry. Example: a calculatePercentage of 42 sets
        // the bar to 42 and the text to "42%".
        if(isDownloading){
			int percent = 0;
			DownloadInfo df = DownloadCacheManager.getDownloadInfo(
					Utils.generateMusicDownloadInfoId(itemData.getMusicId(), itemData.getAlbumId()));
			if(null != df)
			{
				percent = df.calculatePercentage();
			}
			
            holder.bar.setProgress(percent);
            holder.progress.setText(percent + "%");
        }
	}
	
	/**
	 * Clicking a collapsed row makes it the expanded one and so closes any other. Clicking the
	 * expanded row, or a view with no holder, sets -1 and collapses all. Example: with row 3 open,
	 * clicking row 5 opens 5, and clicking 5 again closes it.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyMusicViewHolder holder = (MyMusicViewHolder) view.getTag();
		if(null != holder && ! holder.isExpand){
			mExpandedPosition = position;
		}else{
			mExpandedPosition = -1;
		}
		notifyDataSetChanged();
	}
	
	private void startAlbumPage(String albumId)
    {
		Intent actI = new Intent(mActivity, MusicAlbumDetailActivity.class);
        // NEW_TASK lets the start work from any context; CLEAR_TOP reuses an album page already in
        // the task and closes the activities above it.
        actI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        actI.putExtra("extra_key_album_id", albumId);

        mActivity.startActivity(actI);
    }
	
	/**
	 * Exactly one of download, play or remove becomes visible for states 101 to 105, and any other
	 * state leaves the recycled row's views unchanged. The download button's text and enabled flag
	 * are set even where the button is hidden.
	 */
	private void updateButtonState(int state, MyMusicViewHolder holder)
	{
		switch (state)
		{
        case 101:
        	holder.state.setVisibility(View.GONE);
            holder.download_btn.setText(R.string.list_download);
            holder.download_btn.setEnabled(true);
            holder.download_btn.setVisibility(View.VISIBLE);
            holder.play_btn.setVisibility(View.GONE);
            holder.remove_btn.setVisibility(View.GONE);
            
            break;
        case 102:
        	holder.state.setVisibility(View.GONE);
            holder.download_btn.setText(R.string.list_download);
            holder.download_btn.setEnabled(true);
            holder.download_btn.setVisibility(View.VISIBLE);
            holder.play_btn.setVisibility(View.GONE);
            holder.remove_btn.setVisibility(View.GONE);
            
            break;
        case 105: // downloaded
        	holder.state.setVisibility(View.GONE);
            holder.download_btn.setText(R.string.ssp_str_music_album_detail_music_play);
            holder.download_btn.setEnabled(true);
            holder.download_btn.setVisibility(View.GONE);
            holder.play_btn.setVisibility(View.VISIBLE);
            holder.remove_btn.setVisibility(View.GONE);
            
            break;
        case 104: // waiting
        	// Only the waiting state shows the state label.
        	holder.state.setVisibility(View.VISIBLE);
        	holder.state.setText(R.string.ssp_str_music_list_item_wait);
            holder.download_btn.setText(R.string.ssp_str_smart_download_pending);
            holder.download_btn.setEnabled(false);
            holder.download_btn.setVisibility(View.GONE);
            holder.play_btn.setVisibility(View.GONE);
            holder.remove_btn.setVisibility(View.VISIBLE);
            
            break;
        case 103: // downloading
        	holder.state.setVisibility(View.GONE);
            holder.download_btn.setText(R.string.list_downloading);
            holder.download_btn.setEnabled(false);
            holder.download_btn.setVisibility(View.GONE);
            holder.play_btn.setVisibility(View.GONE);
            holder.remove_btn.setVisibility(View.VISIBLE);
            
            break;
		}
	}
	
	/**
	 * Caches a row's views; isExpand mirrors whether bottom_view is visible.
	 */
	private static class MyMusicViewHolder
    {
        TextView name;
        TextView artist;
        TextView album;
        TextView timeAndSize;
        TextView state;
        ImageView icon;
        TextView priceAndAcquisitionTime;
        ProgressBar bar;
        TextView progress;
        Button download_btn;
        ImageButton play_btn;
        Button remove_btn;
        Button detail_btn;
        ImageView hiResIcon;
        TextView otherInfo;
        View bottom_view;
        boolean isExpand = false;
        View progress_view;
        ProgressBar progressbarWait;
        
        /**
         * Sets bottom_view's visibility and records it in isExpand, which onItemClick reads to
         * decide the next expanded position.
         */
        void expand(boolean ex){
        	if(ex){
        		this.bottom_view.setVisibility(View.VISIBLE);
        	}else{
        		this.bottom_view.setVisibility(View.GONE);
        	}
        	isExpand = ex;
        }
        /**
         * Flips the panel's visibility and returns the new expanded flag.
         */
        boolean toggle(){
        	
        	if(isExpand){
        		this.bottom_view.setVisibility(View.GONE);
        	}else{
        		this.bottom_view.setVisibility(View.VISIBLE);
        	}
        	isExpand = ! isExpand;
        	
        	return isExpand;
        }
        
        /**
         * For downloading rows, shows the progress area with the determinate bar for 103 or the
         * waiting bar for 104. Other rows make the area invisible rather than gone, so it still
         * takes up its layout space.
         */
        void setIsDownloading(boolean isDownloading, int state, Context context){
        	if(isDownloading){
	    		progress.setVisibility(View.VISIBLE);
	    		progress_view.setVisibility(View.VISIBLE);
	            
	            switch (state)
	            {
	            case 103:
	                bar.setVisibility(View.VISIBLE);
	                progressbarWait.setVisibility(View.INVISIBLE);
	                break;
	            case 104:
	                bar.setVisibility(View.INVISIBLE);
	                progressbarWait.setVisibility(View.VISIBLE);
	                // setMusicView updates bar only after this call, so this copies the value bar
	                // held from the row's previous bind.
	                progressbarWait.setProgress(bar.getProgress());
	                break;
	            }
	    	}else{
	    		progress.setVisibility(View.INVISIBLE);
	    		progress_view.setVisibility(View.INVISIBLE);
	    	}
        }
        
    }
	
private void setViewImage(ImageView v, String imgStr)
    {
        if (imgStr.startsWith("http://")) // image in the server
        {
            Utils.setHttpImageWithRoundCorner(this, mActivity.getApplicationContext(), handler, v, imgStr, R.drawable.ssp_music_main_item_default_icn);
        }
        else if (imgStr.startsWith(SDCARDPATH))     // image in SD card
        {
            File f = new File(imgStr);
            // A file path that no longer exists falls back to the default icon.
            if (f.exists())
            {
                Bitmap bmp = BitmapUtilities.decorateBitmap(BitmapFactory.decodeFile(imgStr), CacheData.BmpType.APP,
                        mActivity.getResources());
                v.setImageBitmap(bmp);
            }
            else
            {
                v.setImageResource(R.drawable.ssp_music_main_item_default_icn);
            }
        }
        else    // image in asset
        {
            try
            {
                // Example: "covers/a.png" is opened from assets; if opening it throws IOException,
                // the default icon is shown.
                v.setImageBitmap(BitmapUtilities.decodeAndClose(v.getContext().getResources().getAssets().open(imgStr)));
            }
            catch (IOException e)
            {
                v.setImageResource(R.drawable.ssp_music_main_item_default_icn);
            }
        }
    }
}
