/*
 * Hosts a web view showing a fixed help page, with a bottom toolbar of back and forward buttons
 * that step through the page history. The buttons are looked up in onCreate after the base class
 * has set up the screen. updateButtonStatus re-enables them from canGoBack and canGoForward after
 * each button press, back-key step, page finish or load finish. The hardware back key also walks
 * the history while there is one. The title click and the action-bar home item both close the
 * activity.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.phone.base.SSPBaseWebViewActivity;

public class HelpWebViewActivity extends SSPBaseWebViewActivity implements View.OnClickListener {

    private Button mForwardButton;
    private Button mBackButton;

    private View mBottomToolsLayout;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        mBottomToolsLayout = findViewById(R.id.ssp_web_view_tool_bar);
        // The toolbar belongs to the base web view layout; this activity makes it visible and
        // finds both buttons inside it rather than in the whole window.
        mBottomToolsLayout.setVisibility(View.VISIBLE);

        mForwardButton = (Button) mBottomToolsLayout.findViewById(R.id.ssp_web_view_forward_btn);
        mForwardButton.setOnClickListener(this);

        mBackButton = (Button) mBottomToolsLayout.findViewById(R.id.ssp_web_view_back_btn);
        mBackButton.setOnClickListener(this);

    }

    @Override
    public void onTitleClick() {
        finish();
    }

    @Override
    public void showWebView() {
        mWebView.loadUrl("http://m.musicstore.example/HiResIntro.html");
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Only the key-down event is handled, so one press moves back one page. With no
                // history ret stays false and the back key falls through to normal back handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                            ret = true;
                            updateButtonStatus();
                        }
                    }
                }
                return ret;
            }
        });
    }

    @Override
    public void onWebViewDestroy() {

    }

    @Override
    public void onLoadFinish() {
        super.onLoadFinish();
        updateButtonStatus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ssp_web_view_back_btn:
                mWebView.goBack();
                updateButtonStatus();
                break;
            case R.id.ssp_web_view_forward_btn:
                mWebView.goForward();
                updateButtonStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void updateWebViewStatusOnPageFinished() {
        updateButtonStatus();
    }

    /**
     * Each button is enabled only when the web view can move in that direction; a button not yet
     * assigned is skipped.
     */
    private void updateButtonStatus() {
        if (mForwardButton != null) {
            mForwardButton.setEnabled(mWebView.canGoForward());
        }
        if (mBackButton != null) {
            mBackButton.setEnabled(mWebView.canGoBack());
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
