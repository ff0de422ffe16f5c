/*
 * Hosts one album-detail fragment in a frame and fills the action bar with a custom title view
 * that shows only the music menu. The album id and name come from the launching intent, with
 * fallbacks, and are handed to the fragment as arguments. A broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, forwards the music and album ids of each download-list
 * update to the fragment. The music button opens MyMusicActivity straight away when logged in, or
 * after a login flow otherwise. Pressing back when this activity is the root of its task first
 * relaunches the main activity on its music page, in a cleared task.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.entity.AccountInfo;
import com.sonyericsson.playnowchina.android.phone.base.BaseActivity;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.TitlebarEventListener;
import com.sonyericsson.playnowchina.android.phone.components.SSPLoginProcess;
import com.sonyericsson.playnowchina.android.phone.components.TitlebarView;
import com.sonyericsson.playnowchina.android.phone.oauth.OnGetAccountInfoListener;

import java.util.List;

public class MusicAlbumDetailActivity extends BaseActivity implements TitlebarEventListener{
    /**
     * TitlebarView
     */
    protected TitlebarView mTitlebarView = null;
    /**
     * Used both as the new id of the content frame and as the container id of the fragment
     * transaction, so the two must stay equal.
     */
    private static int VIWE_ID = 1;
    private FrameLayout mMusicAlbumContent;
    /**
     * Created lazily on first registration, then reused; onDestroy unregisters it.
     */
    private BroadcastReceiver mMusicUpdateReceiver = null;
    /**
     * Album id the fragment was built for; onResume compares it with the current intent to decide
     * whether to rebuild.
     */
    private String mAlbumId;
    private LinearLayout mMusicButton;
	private SSPLoginProcess mLoginProcess;
    
    @Override
    protected int initFragments() {
        int initedFragmentCount = 0;
        
        // The fragment is marked active and given this activity as event listener before its
        // arguments are filled.
        BaseFragment newFragment = new MusicAlbumDetailFragment();
        newFragment.onActiveChanged(true);
        newFragment.addFragmentEventListener(this);
        
        mFragments = new BaseFragment[1];
        mFragments[initedFragmentCount++] = newFragment;
        
        // Existing arguments are reused when present, so the extras below are added to them and
        // don't replace the bundle.
        Bundle data = newFragment.getArguments();
        if (data == null) data = new Bundle();
        data.putInt("intent_from_id", mIntentFromId);
        
        mAlbumId = getIntent().getStringExtra("extra_key_album_id");
        // A missing or empty id becomes "-1", the same default onResume applies, so both sides
        // compare equal in that case.
        if (TextUtils.isEmpty(mAlbumId)) mAlbumId = "-1";
        String albumName = getIntent().getStringExtra("extra_key_album_name");
        if (TextUtils.isEmpty(albumName)) albumName = "未知";
        data.putString("extra_key_album_id", mAlbumId);
        data.putString("extra_key_album_name", albumName);
        newFragment.setArguments(data);
        
        // Always returns 1, matching the single slot of mFragments.
        return initedFragmentCount;
    }

    @Override
    protected void initActivity() {
        setContentView(R.layout.ssp_music_album_detail_activity_layout);
        
        mMusicAlbumContent = (FrameLayout)this.findViewById(R.id.ssp_music_album_detail_content);
        // The frame's layout id is swapped for VIWE_ID, so the replace below targets this frame by
        // that id.
        mMusicAlbumContent.setId(VIWE_ID);
        
        // Reads mFragments[0], so initFragments must have filled the array before this runs.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(VIWE_ID, mFragments[0]);
        // Committing with state loss allowed avoids an IllegalStateException if state was already
        // saved, at the cost that this replace may not survive a restore.
        ft.commitAllowingStateLoss();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitlebarView = (TitlebarView) getLayoutInflater().inflate(R.layout.ssp_main_title_bar, null);
        mTitlebarView.setTitle(R.string.ssp_str_music_album_detail_title, true);
        mTitlebarView.setMusicMenuVisibility(View.VISIBLE);
        mTitlebarView.setRefreshLoadingMenuVisibility(View.GONE);
        mTitlebarView.setUpgdateMenuVisibility(View.GONE);
        mTitlebarView.setNewsMenuVisibility(View.GONE);
        mTitlebarView.setSearchMenuVisibility(View.GONE);
        
        mTitlebarView.setTitlebarEventListener(this);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mTitlebarView);
        actionBar.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.ssp_music_actionbar_bg_icn)); 
        actionBar.setDisplayHomeAsUpEnabled(true);
        // setHomeAsUpIndicator exists only from API 18, so older versions keep the home area shown
        // with a transparent icon instead of the custom up drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ssp_music_actionbar_up_btn_icn);
        }else {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(android.R.color.transparent);
        }
        
        // Called once per creation, which pairs with the single unregister in onDestroy.
        registerMusicUpdateReceiver();
    }
    
    /**
     * Forwards both ids, nulls included, to every MusicAlbumDetailFragment among the first
     * mFragmentCount slots, skipping null entries.
     */
    private void notifyMusicUpdate(final String musicId, final String albumId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mFragmentCount; i++) {
                    if (mFragments[i] != null) {
                        if (mFragments[i] instanceof MusicAlbumDetailFragment) {
                            ((MusicAlbumDetailFragment) mFragments[i]).updateMusicState(musicId, albumId);
                        }
                    }
                }
            }
        });
    }
    
    @Override
    protected boolean hasData() {
        return true;
    }
    
     
    @Override
    public void onResume() {
        // The click listener is bound again on every resume, before the base onResume runs.
        mMusicButton = (LinearLayout) mTitlebarView.findViewById(R.id.menu_music);
        mMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginToMyMusic();
            }
        });
    	super.onResume();
    	
        // If the intent now names another album than the one the fragment was built for, init runs
        // again; an intent without an id gives "-1", which matches a fragment built with that
        // default.
        String albumId = getIntent().getStringExtra("extra_key_album_id");
        if (TextUtils.isEmpty(albumId)) albumId = "-1";
        
        if (!albumId.equals(mAlbumId)) {
            super.init();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterMusicUpdateReceiver();
    }
    
    private void registerMusicUpdateReceiver() {
        // Only broadcasts with this action reach the receiver.
        IntentFilter filter      = new IntentFilter("com.sonyericsson.playnowchina.android.dowload_musiclist_update_broadcast");
        if (mMusicUpdateReceiver == null) {
            mMusicUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String musicId = intent.getStringExtra("extra_key_download_broadcast_musicid");
                    String albumId = intent.getStringExtra("extra_key_download_broadcast_albumid");
                    notifyMusicUpdate(musicId, albumId);
                }
            };
        }
        registerReceiver(mMusicUpdateReceiver, filter);
    }
    
    private void unregisterMusicUpdateReceiver() {
        // Guards against onDestroy running when the receiver was never created.
        if (mMusicUpdateReceiver != null) {
            unregisterReceiver(mMusicUpdateReceiver);
        }
    }
    
    private void loginToMyMusic() {
        PlaynowPreferences preferences = PlaynowPreferences.getInstance(this);
        // The stored login flag decides between opening MyMusicActivity now and running the login
        // flow first.
        boolean loginFlag = preferences.getLoginFlag();
        if (loginFlag) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(MusicAlbumDetailActivity.this, MyMusicActivity.class);
            startActivity(intent);
        } else {
            mLoginProcess = new SSPLoginProcess(MusicAlbumDetailActivity.this);
            // Only a completed login opens MyMusicActivity; an error or the login UI finishing
            // does nothing, so the user stays here.
            mLoginProcess.start(new OnGetAccountInfoListener() {
                @Override
                public void onComplete(AccountInfo accountInfo) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(MusicAlbumDetailActivity.this, MyMusicActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
                
                @Override
                public void onLoginUIFinish() {
                    
                }
            },R.string.ssp_str_sliding_menu_cloud_mymusic_txt);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The up button uses the same back logic, so the task check below also applies to it.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRefresh() {
        
    }

    @Override
    public void onTitleClick() {
        onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
        // Looks for the task whose id is this activity's task and whose base activity is this
        // class, i.e. this activity was started as the task's root.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo rti : list) {
            ComponentName baseCn = rti.baseActivity;
            if ((rti.id == getTaskId()) && (baseCn.getClassName().equals(this.getClass().getName()))) {
                    Intent intent = new Intent();
                    // In that case the main activity is opened on its music page in a cleared
                    // task, so leaving doesn't end the app on an empty task.
                    intent.setClassName(this, MAIN_ACTIVITY.getName());
                    intent.setAction("com.velnenor.playnowchina.android.action.MUSIC_PAGE");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                // Only the first matching task is handled.
                break;
            }
        }
        // Runs in every case, so this activity finishes whether or not the main activity was
        // started.
        super.onBackPressed();
    }
}
