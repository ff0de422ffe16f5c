/*
 * Hosts one backup/restore fragment under an action bar whose custom view is a title bar that
 * reports its events back to this activity. onCreate records a page view, configures the action
 * bar and title bar, then calls the base onCreate and starts a service. initFragments fills
 * mFragments with a single fragment, and initActivity places mFragments[0] into a FrameLayout
 * built in code, so initFragments must run first. The back key, the action bar home item and a
 * title click all lead to onBackPressed.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.base.BaseActivity;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.base.TitlebarEventListener;
import com.sonyericsson.playnowchina.android.phone.components.TitlebarView;

public class AppBackupRestoreActivity extends BaseActivity implements TitlebarEventListener {

    /**
     * Serves as both the id of the FrameLayout built in initActivity and the container id passed
     * to the fragment transaction, so the two always match.
     */
    private static int VIWE_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HttpRequestManager.addPageViewInfo(this.getString(R.string.my_app_url), "", mIntentFromId, null);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(null);
        getActionBar().setDisplayShowCustomEnabled(true);
        // Inflated with no parent because the view is attached as the action bar's custom view
        // below.
        TitlebarView titlebar = (TitlebarView) getLayoutInflater()
                .inflate(R.layout.ssp_main_title_bar, null);
        titlebar.setTitlebarEventListener(this);
        // The refresh control is hidden, which fits the empty onRefresh handler.
        titlebar.setRefreshLoadingMenuVisibility(View.GONE);
        getActionBar().setCustomView(titlebar);
        TextView appTitle = (TextView) titlebar.findViewById(R.id.app_title);
        appTitle.setText(R.string.ssp_str_backup_restore_title);
        super.onCreate(savedInstanceState);
        Utils.startService(getApplicationContext(), 13);
    }
    
    @Override
    protected boolean hasData() {
        return true;
    }
    
    @Override
    protected void initActivity() {
        // The container is created in code rather than inflated; its id must be set before the
        // transaction refers to it.
        FrameLayout layout = new FrameLayout(this);
        layout.setId(VIWE_ID);
        setContentView(layout);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // Relies on mFragments having been filled by initFragments; otherwise there is no fragment
        // to add.
        transaction.add(VIWE_ID, mFragments[0]);
        // Unlike commit, this does not throw if the activity state has already been saved.
        transaction.commitAllowingStateLoss();
    }
    
    @Override
    protected int initFragments() {
        EasyTrackerUtil.sendView("\u6211\u7684\u5e94\u7528"); // GA
        BaseFragment fragment = new AppBackupRestoreFragment();
        // The fragment is marked active and given this activity as its event listener before it is
        // stored.
        fragment.onActiveChanged(true);
        fragment.addFragmentEventListener(this);
        mFragments = new BaseFragment[1];
        mFragments[0] = fragment;
        // The returned count equals the length of the mFragments array.
        return 1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // log GA.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                EasyTrackerUtil.sendEvent("\u6309\u5b9e\u4f53\u952e",
                        "\u540e\u9000\u952e", "\u6211\u7684\u5e94\u7528"); // GA
                break;

            default:
                break;
        }
        // The back key is only logged here; the base class still handles it as usual.
        return super.onKeyDown(keyCode, event);
     }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean result = false;
        switch (mi.getItemId()) {
        // The up arrow behaves the same as the back button.
        case android.R.id.home:
            onBackPressed();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(mi);
            break;
        }
        return result;
    }
    
    @Override
    public void onRefresh() {
        
    }

    @Override
    public void onTitleClick() {
        // A tap on the title also navigates back.
        onBackPressed();
    }

}
