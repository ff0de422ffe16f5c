/*
 * Hosts a single MyMusicFragment in a full-screen frame and replaces the action bar title with an
 * inflated title bar. initFragments builds the fragment array, and initActivity later attaches
 * mFragments[0] from it. onCreate also logs the page request and registers a receiver for
 * music-list update broadcasts. Each broadcast's music and album ids are forwarded on the UI
 * thread to every MyMusicFragment in mFragments. The receiver is unregistered in onDestroy.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.phone.base.BaseActivity;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.TitlebarEventListener;
import com.sonyericsson.playnowchina.android.phone.components.TitlebarView;

/**
 * MyMusic Class
 */
@SuppressLint("NewApi")
public class MyMusicActivity extends BaseActivity implements TitlebarEventListener {

    /**
     * Id given to the FrameLayout built in initActivity, so the fragment transaction can use it as
     * its container.
     */
    private static int VIWE_ID = 1;

    /**
     * Created in onCreate, then unregistered and set back to null in onDestroy.
     */
    private BroadcastReceiver mMusicUpdateReceiver = null;

    /**
     * Builds a one-element array and returns the count 1. The fragment is marked active and gets
     * this activity as its event listener before it is stored.
     */
    @Override
    protected int initFragments() {
        BaseFragment fragment = new MyMusicFragment();
        fragment.onActiveChanged(true);
        fragment.addFragmentEventListener(this);
        mFragments = new BaseFragment[1];
        mFragments[0] = fragment;
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to -1 when the launching intent has no album id; the value is logged as-is
        // along with mIntentFromId.
        int albumId = getIntent().getIntExtra("extra_key_download_broadcast_albumid", -1);
        HttpRequestManager.addMusicRelatedLog(R.string.my_music_url, "", "", albumId, mIntentFromId);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Clears the default title and enables custom display so the inflated title bar shown
        // below takes its place.
        getActionBar().setTitle(null);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setBackgroundDrawable(null);
        TitlebarView titleBar = (TitlebarView) getLayoutInflater().inflate(
                R.layout.ssp_main_title_bar, null);
        titleBar.setTitlebarEventListener(this);
        TextView titleTextView = (TextView) titleBar.findViewById(R.id.app_title);
        titleTextView.setTextColor(Color.BLACK);
        titleBar.setRefreshLoadingMenuVisibility(View.GONE);

        // Replaces the null background set a few lines above.
        getActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.ssp_music_actionbar_bg_icn));

        getActionBar().setCustomView(titleBar);
        // setHomeAsUpIndicator exists only from API level 18, so older devices keep the default up
        // arrow.
        if (Build.VERSION.SDK_INT >= 18) {
            getActionBar().setHomeAsUpIndicator(R.drawable.ssp_music_actionbar_up_btn_icn);
        }
        // Looks up the same view as titleTextView above.
        titleTextView = (TextView) titleBar.findViewById(R.id.app_title);
        titleTextView.setText(R.string.ssp_str_sliding_menu_cloud_mymusic_txt);
        IntentFilter iFilter = new IntentFilter(
                "com.sonyericsson.playnowchina.android.dowload_musiclist_update_broadcast");
        mMusicUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Both extras are read as strings, so either is null if the broadcast omits it.
                String musicId = intent
                        .getStringExtra("extra_key_download_broadcast_musicid");
                String albumId = intent
                        .getStringExtra("extra_key_download_broadcast_albumid");
                notifyMusicUpdate(musicId, albumId);
            }
        };

        registerReceiver(mMusicUpdateReceiver, iFilter);
    }

    private void notifyMusicUpdate(final String artistInfoId, final String albumId) {
        // Posts to the UI thread because MyMusicFragment.updateMusicState must run there. Entries
        // up to mFragmentCount are checked, and nulls and other fragment types are skipped.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < mFragmentCount; i++) {
                    if (mFragments[i] != null && mFragments[i] instanceof MyMusicFragment) {
                        ((MyMusicFragment) mFragments[i])
                                .updateMusicState(artistInfoId, albumId);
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
    protected void initActivity() {
        // The content view is a bare FrameLayout built in code. commitAllowingStateLoss lets the
        // add go through even after the activity state has been saved, but that add is then not
        // part of the saved state.
        FrameLayout fl = new FrameLayout(this);
        fl.setId(VIWE_ID);
        setContentView(fl);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(VIWE_ID, mFragments[0]);
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The home/up item behaves like Back; every other item goes to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onTitleClick() {
        // Tapping the title also navigates back.
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check and reset keep a repeated call from unregistering the same receiver
        // twice.
        if (mMusicUpdateReceiver != null) {
            unregisterReceiver(mMusicUpdateReceiver);
            mMusicUpdateReceiver = null;
        }
    }
}
