/*
 * Base activity that shows a WebView under a custom title bar whose request state follows page
 * loading. onCreate builds the layout and calls initWebView, which configures the view and
 * installs the loading client. Only then does it ask the subclass to showWebView, so the first
 * load is tracked. A title bar refresh reloads the page, and destruction clears history and cache
 * before the subclass hook runs.
 */
package com.sonyericsson.playnowchina.android.phone.base;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.phone.components.TitlebarView;

public abstract class SSPBaseWebViewActivity extends Activity implements TitlebarEventListener {

    protected WebView mWebView;

    protected TitlebarView mTitlebarView;

    protected int mIntentFromId;

    public abstract void onWebViewDestroy();

    public abstract void showWebView();

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.ssp_web_view_activity_layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        initWebView();
    }

    private void initWebView() {
        ActionBar localActionBar = getActionBar();
        // The extra is read once at creation, and the value is 2 when the intent lacks it.
        mIntentFromId = getIntent().getIntExtra("intent_from_id", 2);
        localActionBar.setDisplayShowCustomEnabled(true);

        localActionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_bg));
        
        mTitlebarView = (TitlebarView) this.getLayoutInflater().inflate(R.layout.ssp_main_title_bar, null);
        localActionBar.setCustomView(mTitlebarView);

        //Default: isLoading
        mTitlebarView.setRequestState(BaseFragment.REQUEST_STATE.REQUESTTING);
        mTitlebarView.setTitlebarEventListener(this);

        mWebView = (WebView) findViewById(R.id.ssp_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.requestFocus();
        // 设置不使用缓存，可以关闭导航页面的缓存
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Despite its name, this installs the client; it must run before showWebView so the first
        // load updates the title bar.
        onLoadFinish();
        showWebView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // History and cache are cleared before onWebViewDestroy, so the subclass hook runs on an
        // emptied view.
        mWebView.clearHistory();
        mWebView.clearCache(true);
        onWebViewDestroy();
    }

    @Override
    public void onRefresh() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    public void onLoadFinish() {
        mWebView.setWebViewClient(new WebViewClient() {
            // Per-load error flag: every page start resets it, onReceivedError sets it, and
            // onPageFinished reads it so that a failed page is not shown as succeeded.
            private boolean mLoadFailed = false;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoadFailed = false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	mTitlebarView.setRequestState(BaseFragment.REQUEST_STATE.REQUESTTING);
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
            	
            	//Failed
            	mLoadFailed = true;
            	mTitlebarView.setRequestState(BaseFragment.REQUEST_STATE.FAILED);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
            	
            	//Succeed
            	if (!mLoadFailed) {
            	    mTitlebarView.setRequestState(BaseFragment.REQUEST_STATE.SUCCED);
            	}
            	// The hook runs after every finish, whether the load failed or not.
            	updateWebViewStatusOnPageFinished();
            }
        });
        
    }

    /**
     * Called each time a page has finished loading; subclasses update their own controls here.
     */
    public void updateWebViewStatusOnPageFinished() {
    }
}
