/*
 * Gates each screen of the app behind a chain of startup checks, then builds the subclass's
 * fragments and relays broadcasts to them. onCreate either sends the user to the welcome gallery
 * when the law flag is unset, or parses the launch intent, counts live instances in preferences
 * and enters preCheck. preCheck is a state machine on checkStep: each step advances it, then
 * either continues at once or waits for a permission result or a dialog callback, which calls
 * preCheck again. At STEP_OVER, checkInitSteps runs one-time work and init, which calls the
 * abstract initFragments and initActivity and registers receivers that onDestroy unregisters.
 */
package com.sonyericsson.playnowchina.android.phone.base;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.SonyStoreApplication;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.CacheDataManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.back.SelfUpgrade;
import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.entity.Clause;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.CacheWarnDialog;
import com.sonyericsson.playnowchina.android.common.util.DialogCreator;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.MainActivity;
import com.sonyericsson.playnowchina.android.phone.SettingsActivity;
import com.sonyericsson.playnowchina.android.phone.WelcomeGalleryActivity;
import com.sonyericsson.playnowchina.android.phone.widget.SonySelectWidgetProvider;

/**
 * Subclasses supply their fragments through initFragments, report through hasData whether content
 * exists, and finish their own setup in initActivity; the two fragment callbacks are no-ops unless
 * overridden.
 */
public abstract class BaseActivity extends FragmentActivity implements
		FragmentEventListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Per-instance and taken from the runtime class, so log lines from each subclass carry that
	 * subclass's name.
	 */
	protected String TAG = getClass().getSimpleName();
	/**
	 * Shared by every instance; the version-check worker and several dialog listeners post through
	 * it, so showDialog and preCheck run later on the handler's looper thread instead of inside
	 * the caller.
	 */
	protected static final Handler sHandler = new Handler();

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the two upgrade dialogs use the
	 * literals 17 and 18 instead of constants.
	 */
	private static final int CLAUSE_DIALOG_ID = 12;
	private static final int UPGRADE_LOADING_DIALOG_ID = 11;
	private static final int LEGAL_DIALOG_ID = 13;
	private static final int LOADING_DIALOG_ID = 15;
	private static final int SD_UNAVAILABLE_DIALOG_ID = 16;
	private static final int CACHE_WARN_DIALOG_ID = 19;
	private static final int PRECHECK_SUGGESTION_DIALOF_ID = 20;
	private static final int TURN_KEY_APP_DIALOG_ID = 21;

	/**
	 * exitApp sends this action and the receiver from registerReceivers listens for it, so both
	 * must use this exact constant.
	 */
	private static final String ACTION_EXIT_APP = "com.sonyericsson.playnowchina.android.EXIT_ACTION ";
    private static final String EXTRA_TASK_ID = "com.sonyericsson.playnowchina.android.EXTRA_TASK_ID ";

    /**
     * These codes let onRequestPermissionsResult tell the phone-state prompt apart from the
     * storage prompt.
     */
    private static final int REQUEST_CODE_ASK_PHONESTAT_PERMISSIONS = 123;
    private static final int REQUEST_CODE_ASK_SDCARD_PERMISSIONS = 124;

	protected static final Class<MainActivity> MAIN_ACTIVITY = MainActivity.class;
	protected static final int MENU_SETTINGS = 1;
	protected static final int MENU_EXIT = Menu.FIRST + 1;

	protected String mIntentFromName;
	/**
	 * Set by init from initFragments; loops over mFragments stop at this count, not at the array
	 * length.
	 */
	protected int mFragmentCount = 0;
	protected int mCurrentFragment = 0;
	/**
	 * Defaults to 2; parseIntent also maps a missing or zero extra to 2.
	 */
	protected int mIntentFromId = 2;
	protected BaseFragment[] mFragments = null;
	protected View mNetworkErrorView = null;
	/**
	 * Starts true; init rewrites it from BackManager and the connectivity receiver rewrites it on
	 * each change.
	 */
	protected boolean mConnected = true;

	/**
	 * These four are rebuilt in showClauseDialog before showDialog(CLAUSE_DIALOG_ID), because
	 * onCreateDialog reads them when it builds the clause dialog.
	 */
	private DialogCreator.DialogUrlSpan.OnLinkClickListener mClauseClickListener;
	private DialogInterface.OnClickListener mClauseDialogClickListener;
	private CompoundButton.OnCheckedChangeListener mOnCheckedListener;
	private HttpRequestManager.DownloadListener mClauseDownloadListener;
	/**
	 * Stays null until a download succeeds or a fallback loads the stored text from preferences.
	 */
	private String mLawContent;

	/**
	 * Volatile because the version-check thread writes it while the UI thread reads it in
	 * showUpgradeDialog and onCreateDialog.
	 */
	protected volatile SelfUpgrade.VersionStatus verStatus;
	/**
	 * Holds the step preCheck runs next; every case moves it on before acting, so a callback that
	 * calls preCheck again resumes at the following step.
	 */
	protected int checkStep = 0;

	/**
	 * Steps run in this order; below Android M the chain jumps from STEP_SHOW_SUGGESTION to
	 * STEP_SD_AVAILABLE_CHECK, skipping both runtime-permission steps.
	 */
	private static final int STEP_SHOW_SUGGESTION	= 0;
	private static final int STEP_PHONE_STATE_CHECK	= 1;
	private static final int STEP_SD_WR_CHECK		= 2;
	private static final int STEP_SD_AVAILABLE_CHECK= 3;
	private static final int STEP_LAW_CHECK			= 4;
	private static final int STEP_TURN_KEY_APP_INSTALL_CHECK	= 5;
	private static final int STEP_OVER				= 6;
	
	protected boolean mIsChecked = false;
	/**
	 * Set when an optional upgrade finds no download link; after that, checkNewVersion makes no
	 * further version requests in this instance.
	 */
	private boolean versionUpdataFaile = false;
	/**
	 * True between onPause and onResume; the clause download callback checks it and skips showing
	 * the legal dialog while the screen is paused.
	 */
	private boolean isActivityPause = false;
	private boolean mIsLawPrivacyChecked = false;
	/**
	 * The exit receiver has already set the instance count to 0, so this flag stops onPause from
	 * decrementing it below that.
	 */
	private boolean mIsFinishFromExitBroadcast = false;

	private BroadcastReceiver mNetworkStateChangeReceiver = null;
	private BroadcastReceiver mUpdateReceiver = null;
	private BroadcastReceiver mExitAppReceiver = null;

	/**
	 * Read from preferences in onCreate; a stored 0 passes true to EasyTrackerUtil.setContext, any
	 * other value passes false, and the stored value is then incremented.
	 */
	private int baseActivityInitTimes;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        boolean lawAccpeted = PlaynowPreferences.getInstance(this).getLawAcceptedFlag();
        // Resetting the instance count while the law is unaccepted stops a stale count above 1
        // from skipping the law step in preCheck.
        if(lawAccpeted == false) {
        	PlaynowPreferences.getInstance(this).setInstanceCount(0);
        }
        // The welcome extra defaults to true, so only an intent that passes false explicitly stays
        // here without accepted law; every other launch goes to the gallery and this activity
        // finishes.
        if (lawAccpeted == false && this.getIntent().getBooleanExtra("extra_key_start_welcome", true)) {
        	Intent intent = new Intent(this, WelcomeGalleryActivity.class);
        	startActivity(intent);
        	PlaynowPreferences.getInstance(this).saveBaseActivityIniTimes(0);
        	finish();
		} else {
	        parseIntent(this.getIntent());
	        // parseIntent finishes the activity when it sees the exit extra; returning here skips
	        // the instance count and the checks.
	        if (isFinishing()) {
	        	return;
	        }
			// Incremented here and decremented in onPause when finishing; preCheck skips the law
			// and turn-key steps when more than one instance is counted.
			PlaynowPreferences.getInstance(this).addInstanceCount(1);
	        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
	        ((SonyStoreApplication) getApplication()).isFinish = false;
	        baseActivityInitTimes = PlaynowPreferences.getInstance(this).getBaseActivityIniTimes();
	        if (baseActivityInitTimes == 0) {
	        	EasyTrackerUtil.setContext(getApplicationContext(), true);
	        } 
	        else {
	        	EasyTrackerUtil.setContext(getApplicationContext(), false);
	        }
	        PlaynowPreferences.getInstance(this).saveBaseActivityIniTimes(baseActivityInitTimes + 1);
	        // Both branches start preCheck unless mIsChecked is already set, in which case
	        // checkInitSteps runs straight away.
	        if(PlaynowPreferences.getInstance(this).getInstanceCount() <= 1) {
	        	if(!mIsChecked)
	        		preCheck();
	        		else{
	        		checkInitSteps();
	        		}
	        }
	        else {
	        	preCheck();
	        }

	        // Starts the background service by its action string on every creation that passes the
	        // checks above.
	        Intent it = new Intent("com.sonyericsson.playnowchina.android.backservice");
	        Utils.startCurrentAppService(BaseActivity.this, it);

		}
    }

	
	/**
	 * preCheck has already moved checkStep to STEP_SD_WR_CHECK, so continuing directly when the
	 * permission is granted leads on to the storage step; otherwise the chain resumes in
	 * onRequestPermissionsResult.
	 */
	public void CheckPhoneStatePermission() {
        int hasPhoneStatePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        if (hasPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.READ_PHONE_STATE },
                    REQUEST_CODE_ASK_PHONESTAT_PERMISSIONS);
        } else {
        	preCheck();
        }
    }


	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		// Only the first result is read; for the storage request that is WRITE_EXTERNAL_STORAGE.
		// Denying either prompt finishes the activity. An empty result array sets checkStep back
		// to STEP_PHONE_STATE_CHECK, so the phone-state prompt is shown again.
		if(grantResults != null && grantResults.length != 0) {
			switch (requestCode) {
			case REQUEST_CODE_ASK_PHONESTAT_PERMISSIONS:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// DeviceConfig.init runs again once the phone-state permission is granted,
					// before the chain continues.
					DeviceConfig.init(this);
					preCheck();
				} else {
					finish();
				}
				break;
			case REQUEST_CODE_ASK_SDCARD_PERMISSIONS:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					preCheck();
				} else {
					finish();
				}
				break;
			default:
	             super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				 break;
			}
		} else {
			checkStep = 1;
			preCheck();
		}
	}

	@Override
	protected void onPause() {
        isActivityPause = true;
		// The decrement happens only on a real finish; a plain pause or a finish caused by the
		// exit broadcast leaves the count alone.
		if(isFinishing() && !mIsFinishFromExitBroadcast){
			PlaynowPreferences.getInstance(this).addInstanceCount(-1);
		}
		super.onPause();
	}
	@Override
    protected void onResume() {
        super.onResume();
        isActivityPause = false;
    }

	/**
	 * The empty body without a super call writes nothing into outState, including any state the
	 * superclass would save.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

    @Override
	protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Each receiver is set only by registerReceivers during init; the null checks cover
        // activities that finished before init ran.
        if (mNetworkStateChangeReceiver != null) {
            unregisterReceiver(mNetworkStateChangeReceiver);
            mNetworkStateChangeReceiver = null;
        }
        if (mUpdateReceiver != null) {
        	unregisterReceiver(mUpdateReceiver);
        	mUpdateReceiver = null;
        }
        if (mExitAppReceiver != null) {
            unregisterReceiver(mExitAppReceiver);
            mExitAppReceiver = null;
        }
		super.onDestroy();
	}

    @Override
    public void onFragmentRequestStateChanged(BaseFragment.REQUEST_STATE requestState,
            boolean isForground) {
        /* default, nothing to do */
    }

    @Override
    public void onFragmentBackToTopStateChanged(int visibility,
            boolean isForground) {
        /* default, nothing to do */
    }

    protected BaseFragment getFragmentAt(int position) {
        // Returns null when no fragments exist or the position is past the end; for example, with
        // three fragments, position 3 gives null.
        return (mFragments != null && mFragments.length > position) ? mFragments[position]
                : null;
    }

    protected void notifyRefresh() {
        // Needs mFragments filled by initFragments and mCurrentFragment inside its bounds.
        mFragments[mCurrentFragment].onRefreshAction();
    }

    protected void switchNetworkErrorView() {
        // With a shared error view, it is visible only when the device is disconnected and hasData
        // is false, for example mConnected false with no data gives VISIBLE; without one, each
        // fragment gets the state on the UI thread.
        if (mNetworkErrorView != null) {
            if (mConnected) {
                mNetworkErrorView.setVisibility(View.GONE);
            } else {
                if (!hasData()) {
                    mNetworkErrorView.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrorView.setVisibility(View.GONE);
                }
            }
        } else {
            // we need to convey to fragment of network error only
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mFragmentCount; i++) {
                        if (mFragments[i] != null) {
                            mFragments[i].switchNetworkErrorView(mConnected);
                        }
                    }
                }
            });
        }

    }

    protected void notifyUpdate(final String appId){
    	// A null appId is passed on when the broadcast asks for a cache clear; each non-null
    	// fragment below mFragmentCount receives the call on the UI thread.
    	runOnUiThread(new Runnable(){

			@Override
			public void run() {
	            for (int i = 0; i < mFragmentCount; i++) {
	                if (mFragments[i] != null) {
	                        mFragments[i].onStateChangBroadcast(appId);
	                    }
	                }
			}

    	});
    }

    private void notifyIntentFromId(){
        // Pushes the id parsed from the launch intent to each fragment; init calls it right after
        // initFragments.
        for (int i = 0; i < mFragmentCount; i++) {
            if (mFragments[i] != null) {
                mFragments[i].setIntentFromId(mIntentFromId);
            }
        }
    }


    protected abstract boolean hasData();

    protected abstract int initFragments();

    protected abstract void initActivity();

    protected void init() {
        // Order matters: initFragments must fill mFragments with at least one entry because entry
        // 0 is activated next, and receivers are registered before initActivity, with
        // switchNetworkErrorView last so it sees any error view the subclass created.
        mFragmentCount = initFragments();
        notifyIntentFromId();
        mFragments[0].onActiveChanged(true);

        String netState = BackManager.getNetworkState();
        // Any state string other than the exact literal counts as connected.
        mConnected = !"NOT CONNECTED".equals(netState);

        registerReceivers();

        initActivity();

        switchNetworkErrorView();

    }

    protected void preCheck() {
    	
        // Each synchronous case recurses at most a few times; on Android 5, for instance, the
        // chain goes from STEP_SHOW_SUGGESTION to STEP_SD_AVAILABLE_CHECK, then waits for a dialog
        // if no SD card is present.
        switch(checkStep) {
        case STEP_SHOW_SUGGESTION:
        	checkStep = STEP_PHONE_STATE_CHECK;
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        		checkStep = STEP_SD_AVAILABLE_CHECK;
        		preCheck();
        	} else {
        		preCheck();
        	}
        	break;

        case STEP_PHONE_STATE_CHECK:
        	checkStep = STEP_SD_WR_CHECK;
        	CheckPhoneStatePermission();
        	break;

        case STEP_SD_WR_CHECK:
        	checkStep = STEP_SD_AVAILABLE_CHECK;
        	CheckSDCardPermission();
        	break;

        case STEP_SD_AVAILABLE_CHECK:
        	checkStep = STEP_LAW_CHECK;
        	checkIsSDAvailable();
	        break;

        case STEP_LAW_CHECK:
        	checkStep = STEP_TURN_KEY_APP_INSTALL_CHECK;
        	
        	// The law dialog is skipped when the law is accepted and either privacy is accepted or
        	// more than one instance is live.
        	if(PlaynowPreferences.getInstance(this).getLawAcceptedFlag() && (PlaynowPreferences.getInstance(this).getPrivacyAcceptedFlag() || PlaynowPreferences.getInstance(this).getInstanceCount() > 1)) {
				preCheck();
			} else {
				checkLawAccepted();
			}
        	break;

        case STEP_TURN_KEY_APP_INSTALL_CHECK:
        	checkStep = STEP_OVER;

        	// The turn-key dialog appears only while its flag is unset and at most one instance is
        	// live.
        	if (!PlaynowPreferences.getInstance(this).getTurnKeyAppInstallAcceptedFlag() && PlaynowPreferences.getInstance(this).getInstanceCount() <= 1) {
	        	checkTurnKeyAppInstallCheck();
        	} else {
        		preCheck();
        	}
        	break;

        case STEP_OVER:
        	// checkStep is not changed here, so any later preCheck call runs checkInitSteps again.
        	checkInitSteps();
        	break;
        }
    }

    private void checkTurnKeyAppInstallCheck() {
    	boolean accepted = PlaynowPreferences.getInstance(this).getTurnKeyAppInstallAcceptedFlag();
    	if (accepted == false) {
    		// The dialog's dismiss listener in onCreateDialog calls preCheck, which then reaches
    		// STEP_OVER.
    		showDialog(TURN_KEY_APP_DIALOG_ID);
    	} else {
    		preCheck();
    	}
	}

    private void checkLawAccepted() {
    	boolean lawAccepted = PlaynowPreferences.getInstance(this).getLawAcceptedFlag();
    	boolean privacyAccepted = PlaynowPreferences.getInstance(this).getPrivacyAcceptedFlag();
		// A missing law flag or a missing privacy flag shows the clause dialog, whose buttons
		// either continue the chain or finish the activity.
		if (lawAccepted == false || privacyAccepted == false) {
			showClauseDialog();
		} else {
			preCheck();
		}
	}

    private void CheckSDCardPermission() {
        int hasPhoneStatePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            // Asks for write and read storage access in one prompt under a single request code.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    	Manifest.permission.READ_EXTERNAL_STORAGE },
                    REQUEST_CODE_ASK_SDCARD_PERMISSIONS);
        } else {
        	preCheck();
        }
    }

	private void checkIsSDAvailable() {
		// The dialog's button sets checkStep back to STEP_SD_AVAILABLE_CHECK, so the check repeats
		// until storage becomes available.
		if (!Utils.isSDAvailable()) {
        	showDialog(SD_UNAVAILABLE_DIALOG_ID);
        } else {
        	preCheck();
        }
	}

	protected void checkInitSteps(){
        Log.d(TAG, "Base  check step: " + checkStep);

        // The widget service, version check and cache warning run once per instance; init runs on
        // both paths.
        if(!mIsChecked) {
			startWidgetService();
			checkNewVersion();
			checkCache();
			mIsChecked = true;
			init();
        } else {
        	init();
        }
    }

    private void showClauseDialog() {
		mClauseDownloadListener = new HttpRequestManager.DownloadListener(){
			@Override
			public void onCompleted(String jsonString) {
				// The loading dialog is removed first; when the clause can't be parsed from the
				// response, the stored text is used instead, and new text replaces the stored
				// copy.
				removeDialog(LOADING_DIALOG_ID);
				mLawContent = Clause.getClause(jsonString);
				Log.d(TAG,"get new lawContent = "+mLawContent);
				if(mLawContent != null){
					Log.d(TAG,"get new lawContent sucess ,save lawContent to local" );
					PlaynowPreferences.getInstance(BaseActivity.this).setLawContent(mLawContent);
				}else{
					mLawContent = PlaynowPreferences.getInstance(BaseActivity.this).getLawContent();
					Log.e(TAG,"get new lawContent failed and use local lawContent = "+mLawContent);
				}
				if(isActivityPause){
					return;
				}
				showDialog(LEGAL_DIALOG_ID);
			}
		};

		mOnCheckedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mIsLawPrivacyChecked = isChecked;
			}
		};

		mClauseClickListener = new DialogCreator.DialogUrlSpan.OnLinkClickListener(){
			// Clicking the clause link downloads the text only when none is held yet; otherwise
			// the legal dialog opens directly.
			@Override
			public void onLinkClick(String url) {
				if(mLawContent == null){
					Log.d(TAG,"get lawContent is null , so get  lawContent from net");
					showDialog(LOADING_DIALOG_ID);
					HttpRequestManager.getSonySelectLawClause(mClauseDownloadListener);
				}else{
					showDialog(LEGAL_DIALOG_ID);
				}
			}
		};

		mClauseDialogClickListener  = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button always stores law acceptance but stores privacy acceptance
				// only if the checkbox was ticked, then resumes the chain at the turn-key step;
				// the negative button marks the app finished and closes; other button values do
				// nothing.
				if(which == DialogInterface.BUTTON_POSITIVE){
					PlaynowPreferences.getInstance(BaseActivity.this).setLawAccept();
					Utils.startService(BaseActivity.this, 11);
					Utils.startService(BaseActivity.this, 23);
					if(mIsLawPrivacyChecked) {
						PlaynowPreferences.getInstance(BaseActivity.this).setPrivacyAccept();
					}
					preCheck();
				}else if(which == DialogInterface.BUTTON_NEGATIVE) {
					((SonyStoreApplication)BaseActivity.this.getApplication()).isFinish = true;
					PlaynowPreferences.getInstance(BaseActivity.this).saveBaseActivityIniTimes(0);
					BaseActivity.this.finish();
				}
			}
		};
		showDialog(CLAUSE_DIALOG_ID);
	}

    private void startWidgetService() {
    	// All three must hold: a widget of this provider is added, the application hasn't started
    	// the widget service yet, and the law clause is accepted.
    	if(((SonyStoreApplication)this.getApplicationContext()).isAddWidget(SonySelectWidgetProvider.class)
    			&& !((SonyStoreApplication)this.getApplication()).mIsWidgetServiceStarted
    			&& Utils.isLawClauseAccepted(this)){
    		Intent widgeServicetIntent = new Intent("com.sonyericsson.playnowchina.android.action.WIDGET_SERVICE");
    		widgeServicetIntent.putExtra("extra_key_widget_service_action", 3);
    		Utils.startCurrentAppService(this, widgeServicetIntent);
    	}
    }

    private void checkNewVersion() {
    	if(versionUpdataFaile == false) {
	    	// The version request runs on a new thread; showUpgradeDialog posts the dialog back
	    	// through sHandler, while a failed request clears the stored version fields.
	    	new Thread(new Runnable(){
				@Override
				public void run() {
					verStatus = HttpRequestManager.getVersionStatus();
					if(verStatus != null) {
						showUpgradeDialog();
						updatePreferenceStorage(verStatus);
					} else {
						updatePreferenceStorage();
						Log.e(TAG, "getVersionStatus failed");
					}
				}
	    	}).start();
    	}
    }
    
    private void checkCache() {
    	// The flag lives in the cache_show preference file and defaults to true, so the warning
    	// shows whenever it is unset and SD space isn't abundant.
    	boolean bShow = getSharedPreferences("cache_show", Context.MODE_PRIVATE).
    									getBoolean("showCacheDialog", true);

    	if (bShow && (Utils.isSDSpaceAbundant() == false)) {
    		showDialog(CACHE_WARN_DIALOG_ID);
    	}
    }

    private void showUpgradeDialog() {
    	sHandler.post(new Runnable(){
			@Override
			public void run() {
				// The worker thread may finish after the activity has begun finishing, so no
				// dialog opens then. Status 1 opens the optional dialog only when SelfUpgrade
				// allows it for the stored cancel time; status 2 opens the compulsory one; any
				// other value only logs.
				if(verStatus != null && !isFinishing()) {
					if ("1".equals(verStatus.getStatus())) {
						long cancelTime = PlaynowPreferences.getInstance(
								BaseActivity.this)
								.getCancelOptionVersionUpdateTime();
						if (SelfUpgrade.isShowOptionVersionUpdata(cancelTime)) {
							showDialog(17);
						} else {
							Log.d(TAG, "可选版本更新处于禁默中");
						}
					} else if ("2"
							.equals(verStatus.getStatus())) {
						showDialog(18);
					} else {
						Log.d(TAG, "暂无更新");
					}
				}
			}
    	});
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		// Activity caches each dialog it creates by id until removeDialog; the loading and
		// upgrade-loading dialogs are removed after use, so they are built again next time.
		Dialog dialog = null;
		Log.d(TAG, "onCreateDialog:" + id);
		switch (id) {
		case UPGRADE_LOADING_DIALOG_ID:
			dialog = DialogCreator.createUpgradeLoadingDialog(this);
			break;
		case CLAUSE_DIALOG_ID:
			dialog = DialogCreator.createClauseDialog(this,
													  this.mClauseDialogClickListener,
													  this.mClauseClickListener,
													  this.mOnCheckedListener);
			break;
		case LEGAL_DIALOG_ID:
			if(mLawContent == null){
				// Falls back to the stored clause text when no download has filled mLawContent.
				mLawContent = PlaynowPreferences.getInstance(this).getLawContent();
			}
			dialog = DialogCreator.createTextDialog(this, R.layout.legal_layout, mLawContent, getString(R.string.legal));
			break;
    	case LOADING_DIALOG_ID:
    		dialog = DialogCreator.createLoadingDialog(this);
    		break;
    	case SD_UNAVAILABLE_DIALOG_ID:
    		dialog = DialogCreator.createSDUnavailableDialog(this,
    				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Posting lets the click finish before preCheck runs, and the reset checkStep
					// repeats the SD availability check.
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							checkStep = STEP_SD_AVAILABLE_CHECK;
							preCheck();
						}
					});
				}
			});
    		break;
    	case CACHE_WARN_DIALOG_ID:
			DialogInterface.OnClickListener cacheWarnDialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button clears the cache; success shows a toast and failure
					// shows nothing.
					if(which == DialogInterface.BUTTON_POSITIVE){
						CacheDataManager.clearCache(BaseActivity.this, new RequestCallback<Boolean>() {

							@Override
							public void onFindCache(Boolean list, PageInfo pageInfo) {
							}

							@Override
							public void onSuccess(Boolean list, PageInfo pageInfo) {
								showToast(R.string.clear_cache_success);
							}

							@Override
							public void onFailed(int responseCode, String message) {
							}
						});
					}
				}
			};
    		dialog = new CacheWarnDialog(this, cacheWarnDialogClickListener).getDialog();
    		break;
    	case PRECHECK_SUGGESTION_DIALOF_ID:
    		dialog = DialogCreator.createPrecheckSuggestionDialog(this,
    				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							preCheck();
						}
					});					
				}
			});
    		break;
    	case TURN_KEY_APP_DIALOG_ID:
    		dialog = DialogCreator.createTurnKeyAppDialog(this);
			// Not cancelable, so the back key can't skip it; dismissing it resumes the chain.
			dialog.setCancelable(false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					preCheck();
				}
			});
			break;
    	case 17:
    		// With no version status the dialog stays null and null is returned.
    		if (verStatus == null) {
    			Log.e(TAG, "createOptionalUpgradeDialog erro , verStatus is null");
    			break;
    		}
    		EasyTrackerUtil.sendView("升级提醒");
    		dialog = DialogCreator.createOptionalUpgradeDialog(this,
					verStatus.getReleaseNote(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							EasyTrackerUtil.sendEvent(
									"点击确定",
									"升级提醒",
									"执行升级");
							// The stored cancel time is set to 0 before the upgrade starts.
							PlaynowPreferences.getInstance(
									BaseActivity.this)
									.saveCancelOptionVersionUpdateTime(0);
							upgradeProcess();
						}
					});
    		break;
    	case 18:
    		if (verStatus == null) {
    			Log.e(TAG, "createCompilsoryUpgradeDialog erro , verStatus is null");
    			break;
    		}
    		EasyTrackerUtil.sendView("升级提醒");
    		dialog = DialogCreator.createCompilsoryUpgradeDialog(this,
					verStatus.getReleaseNote(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Log.d(TAG, "which:" + which);
							// Any button other than positive exits the whole app, so the
							// compulsory upgrade can't be declined while continuing.
							if (DialogInterface.BUTTON_POSITIVE == which) {
								EasyTrackerUtil.sendEvent(
										"点击确定",
										"升级提醒",
										"执行升级");
								PlaynowPreferences.getInstance(
										BaseActivity.this)
										.saveCancelOptionVersionUpdateTime(0);
								upgradeProcess();
							} else {
								EasyTrackerUtil.sendEvent(
										"点击退出",
										"升级提醒",
										"退出升级");
								exitApp();
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

    /**
     * Both overloads post to the UI thread, so worker threads such as the upgrade thread can call
     * them.
     */
    public void showToast(final int resourceId) {
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, getString(resourceId),Toast.LENGTH_SHORT).show();
			}
    	});
    }

    public void showToast(final String message) {
    	runOnUiThread(new Runnable() {
    		@Override
			public void run() {
		    	Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
    		}
    	});
    }

    private void upgradeProcess() {
		// Reads the link saved by updatePreferenceStorage. With a link it downloads and installs,
		// removes the loading dialog on the UI thread, resets the init counter and finishes.
		// Without one, a compulsory upgrade shows a toast and exits after 3000 ms through the
		// application handler; an optional one removes the dialog and sets versionUpdataFaile.
		showDialog(UPGRADE_LOADING_DIALOG_ID);
		new Thread(new Runnable(){
			@Override
			public void run() {
				String url = PlaynowPreferences.getInstance(BaseActivity.this).getVersionStatusLink();
				if (url != null && url.length() > 0) {
					String fileName = SelfUpgrade.upgrade(url,
							getString(R.string.app_name));
					SelfUpgrade.installUpgrade(BaseActivity.this, fileName);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeDialog(UPGRADE_LOADING_DIALOG_ID);
						}
					});
					PlaynowPreferences.getInstance(BaseActivity.this).saveBaseActivityIniTimes(0);
					finish();
				} else {
					Log.e(TAG, "获取新版本playnow下载地址失败");
					if (verStatus != null && "2".equals(verStatus
								.getStatus())) {
							showToast("升级失败");
							((SonyStoreApplication) getApplication()).getHandler()
									.postDelayed(new Runnable() {
										@Override
										public void run() {
											exitApp();
										}
									}, 3 * 1000);
					} else {
							removeDialog(UPGRADE_LOADING_DIALOG_ID);
							versionUpdataFaile = true;
							showToast("升级失败");
					}
				}
			}
		}).start();
	}

	public void exitApp() {
		// Only init registers this instance's exit receiver, and preCheck reaches init through
		// STEP_OVER, so before then this instance finishes itself; the broadcast then closes every
		// instance whose receiver is registered.
		if(checkStep != STEP_OVER) {
			finish();
		}
        Intent intent = new Intent(ACTION_EXIT_APP);
        intent.putExtra(EXTRA_TASK_ID, getTaskId());
        sendBroadcast(intent);
    }

	public void showExitDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.exit_title));
		b.setMessage(getString(R.string.exit_msg));
		b.setNegativeButton(getString(R.string.cancel), null);
		// The positive button dismisses the dialog and then exits; the negative button has no
		// listener and only closes it.
		b.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				exitApp();
			}
		});
		b.show();
	}

	private void startSettingsActivity() {
		Intent intent = new Intent();
		// REORDER_TO_FRONT brings an existing settings activity to the front rather than starting
		// a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setClass(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
        Log.d(TAG, "Easytracker onNewIntent "+ intent.getIntExtra("intent_from_id",0));
		// setIntent must come before parseIntent, which reads most extras through getIntent.
		setIntent(intent);
		super.onNewIntent(intent);
		parseIntent(intent);
	}

	private void parseIntent(Intent intent) {
        String exit = intent.getStringExtra("playnow_exit");
        // The exit extra resets the init counter and finishes; no other extras are parsed.
        if(exit != null && exit.equals("playnow_exit")){
        	PlaynowPreferences.getInstance(this).saveBaseActivityIniTimes(0);
        	finish();
        }else{

		mIntentFromId = this.getIntent().getIntExtra(
				"intent_from_id", 0);
        // A missing id reads as 0 and becomes 2.
        mIntentFromId = mIntentFromId==0?2 : mIntentFromId;

		mIntentFromName = null;
		// Source id 5 reads a source name and, only in MainActivity, records a page view for the
		// home url.
		if (mIntentFromId == 5) {
			mIntentFromName = getIntent().getStringExtra(
					"intent_from_name");
			if (this.getClass().getSimpleName()
					.equals(MAIN_ACTIVITY.getSimpleName())) {
				HttpRequestManager.addPageViewInfo(
                        BaseActivity.this.getString(R.string.home_url), "", mIntentFromId, null,
                        mIntentFromName, null);
			}
		}
        String resouce = "";
        if (mIntentFromId == 1) {
        	if(getIntent().getBooleanExtra("isChannel", false)){
        		EasyTrackerUtil.sendEvent("点击频道", "Widget", getIntent().getStringExtra("name"));
        	}else{
        		EasyTrackerUtil.sendEvent("点击内容", "Widget", getIntent().getStringExtra("name"));
        	}
            resouce = "Widget";
        }else if(mIntentFromId == 4){
        	EasyTrackerUtil.sendEvent("点击消息", "消息推送", getIntent().getStringExtra("name"));
            resouce = "Message";
        }
        // A matching from extra overrides any earlier source and sets the id to 7.
        if(getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equals("baidu")) {
            resouce = "Baidu";
        	mIntentFromId = 7;
        }
        // A non-empty source name wins over the other sources and is removed from the intent so a
        // later parse doesn't reuse it.
        if (mIntentFromName != null && mIntentFromName.length() > 0) {
            Log.d(TAG, "Easytracker onResume resource " + mIntentFromName);
            resouce = mIntentFromName;
            getIntent().removeExtra("intent_from_name");
        }
        // A campaign is set only when some source was found; for example, id 4 with no name gives
        // utm_source=Message.
        if(resouce.equals("") == false) {
            EasyTrackerUtil.setCampaign("utm_source=" + resouce);
        }

        }
	}

	private void registerReceivers() {
		IntentFilter exitFilter = new IntentFilter(ACTION_EXIT_APP);
		// The exit receiver sets the init counter and the instance count to 0 and raises the flag
		// that stops onPause from decrementing again.
		mExitAppReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				PlaynowPreferences.getInstance(BaseActivity.this).saveBaseActivityIniTimes(0);
				PlaynowPreferences.getInstance(BaseActivity.this).setInstanceCount(0);
				mIsFinishFromExitBroadcast = true;
				finish();
			}
		};
		registerReceiver(mExitAppReceiver, exitFilter);

		/* receiver of network state change */
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // EXTRA_NO_CONNECTIVITY defaults to false, so any connectivity broadcast without
                // it counts as connected.
                mConnected = !intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.d(TAG, "network connected: " + mConnected);
                switchNetworkErrorView();
            }
        };
        registerReceiver(mNetworkStateChangeReceiver, intentFilter);

        IntentFilter filter = new IntentFilter("com.sonyericsson.playnowchina.android.dowload_applist_update_broadcast");
        mUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String appId = intent.getStringExtra("extra_key_download_broadcast_appid");
                // When the clear-cache extra is true, fragments receive null instead of the app
                // id.
                boolean clearCache = intent.getBooleanExtra("extra_key_download_broadcast_clearcache", false);
                if(clearCache) {
                	notifyUpdate(null);
                } else {
                	notifyUpdate(appId);
                }
            }
        };
        registerReceiver(mUpdateReceiver, filter);
	}

	private void updatePreferenceStorage(SelfUpgrade.VersionStatus versionStatus) {
 		// Copies the four fields; upgradeProcess later reads the stored link.
 		if (versionStatus != null) {
 			PlaynowPreferences.getInstance(this).setVersionStatusReleaseNote(versionStatus.getReleaseNote());
 			PlaynowPreferences.getInstance(this).setVersionStatusStatus(versionStatus.getStatus());
 			PlaynowPreferences.getInstance(this).setVersionStatusVersionCode(versionStatus.getVersionCode());
 			PlaynowPreferences.getInstance(this).setVersionStatusLink(versionStatus.getLink());
 		}
	}

	private void updatePreferenceStorage() {
		// Runs only when no status arrived; storing status 0 and an empty link makes
		// upgradeProcess take its failure branch.
		if(verStatus == null) {
			PlaynowPreferences.getInstance(this).setVersionStatusReleaseNote("");
			PlaynowPreferences.getInstance(this).setVersionStatusStatus("0");
			PlaynowPreferences.getInstance(this).setVersionStatusVersionCode("");
			PlaynowPreferences.getInstance(this).setVersionStatusLink("");
		}
	}
}
