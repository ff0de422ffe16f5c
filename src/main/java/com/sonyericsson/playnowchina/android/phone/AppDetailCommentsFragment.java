/*
 * Shows an app's user comments as a paged list and lets the user submit a new comment with a star
 * rating. Loading starts once both the app id and the list view exist; getCommentList sends the
 * shared mPageInfo to HttpRequestManager.getAppComment, and the results are applied on the UI
 * thread through runOnUiThread. Scrolling to the bottom moves mPageInfo forward one page and
 * requests again. The flags isRequesting, mIsLastPage, mIsFirstRequest and isRequestingForNextPage
 * decide whether a request may start, whether the loading footer appears, and whether results
 * replace or extend the rows. After a successful submit, paging is reset and page 0 is reloaded.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.NetableSimpleAdapter;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppComment;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDetailCommentsFragment extends BaseFragment {

    /**
     * A result shorter than this marks the last page in setData, which stops further
     * scroll-triggered loads.
     */
    protected static final int PAGE_SIZE = 10;
    // 第五颗星是默认状态
    private static final int RATING_SIZE = 5;
    // 显示list用的From
    private final static String[] FROM = { "UserName", "AddTime", "Grade", "Comment" };
    // 显示list用的To
    private final static int[] TO = { R.id.tview_name, R.id.tview_time, R.id.small_ratingbar3,
            R.id.tview_info };

    private String mAppId;
    private ListView mListview = null;
    private View mFooterLoadingLayout;
    private NetableSimpleAdapter<Map<String, String>> mListAdapter;
    /**
     * Backing list shared with mListAdapter. A page-0 result clears it and later pages append to
     * it, always on the UI thread, followed by notifyDataSetChanged.
     */
    private List<Map<String, String>> mListDataMap = new ArrayList<Map<String, String>>();
    /**
     * Set when a request starts and cleared in setData or onFailed; while it is true,
     * getCommentList returns at once.
     */
    public boolean isRequesting;
    private boolean mIsLastPage = false;
    /**
     * True only for loads started by getDownLoad. It hides the loading footer and lets an empty
     * result return before the list is touched.
     */
    private boolean mIsFirstRequest = false;

    private Button mAddCommentsButton;
    private AlertDialog mCommentsDialog = null;

    private PageInfo mPageInfo;

    /**
     * Marks a scroll-triggered page turn. onFailed uses it to step the page index back, and
     * setData uses it to send the page-turn analytics event.
     */
    private boolean isRequestingForNextPage = false;

    @Override
    public void onRefreshAction() {
        // 刷新评论信息
        getDownLoad();
    }

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ssp_app_detail_comments, null);
        // initListView looks up the list through mContentView, so this must be assigned before
        // that call.
        mContentView = v;
        // Channel -1; paging starts at page index 0. getDownLoad sends this state unchanged, so the
        // first request goes out with index 0 and is logged with the entry source id.
        mPageInfo = new PageInfo(-1, 0, 0, PAGE_SIZE, 30, 30);
        mAddCommentsButton = (Button) v.findViewById(R.id.add_comment_button);
        mAddCommentsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCommentsdialog();
            }
        });
        // The adapter must exist before initListView hands it to the list.
        initListAdapter();
        initListView(inflater);
        // setAppId loads only when the list exists, and this loads only when an id exists, so the
        // first load runs whichever of the two happens last.
        if (mAppId != null) {
            getDownLoad();
        }
        return v;
    }

    @Override
    protected void doUpdateUI() {
    }

    protected void doUpdateAppDownloadState(String m) {
    }

    public void onPause() {
        // cancel() fires the dialog's cancel listener, which also clears the typed text and resets
        // the rating.
        hideCommentsdialog();
        super.onPause();
    }

    public void setAppId(String appId) {
        // If the view is not created yet, the load is deferred to getMainView.
        mAppId = appId;
        if (mListview != null) {
            getDownLoad();
        }
    }

    /**
     * 初始化listadapter
     */
    private void initListAdapter() {
        mListAdapter = new NetableSimpleAdapter<Map<String, String>>(mActivity, mListDataMap,
                R.layout.ssp_app_detail_comment_list_item, FROM, TO);
    }

    /**
     * 初始化listview
     */
    private void initListView(LayoutInflater inflater) {
        mListview = (ListView) mContentView.findViewById(R.id.listview_comment);
        // On older Android versions a footer can only be added after setAdapter if the list
        // already wraps its adapter. Adding the footer before setAdapter and removing it right
        // after sets up that wrapping, so getCommentList can add the loading footer later.
        mFooterLoadingLayout = inflater.inflate(R.layout.ssp_foot_loading, null);
        mListview.addFooterView(mFooterLoadingLayout);
        mListview.setAdapter(mListAdapter);
        mListview.removeFooterView(mFooterLoadingLayout);
        mListview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mListAdapter.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                mListAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // This fires when the last row, or the footer, is visible. For example,
                // firstVisibleItem 3 plus visibleItemCount 7 equals a totalItemCount of 10.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                    if (!isRequesting && !mIsLastPage) {
                        // Clearing the first-request flag makes getCommentList show the loading
                        // footer for this page.
                        mIsFirstRequest = false;
                        mPageInfo.setPageIndex(mPageInfo.getPageIndex() + 1);
                        // The item offset is recomputed from the new page. For example, moving
                        // from page 1 to page 2 sets itemIndex to 2 × getReturnNum().
                        mPageInfo.setItemIndex(mPageInfo.getPageIndex() * mPageInfo.getReturnNum());
                        isRequestingForNextPage = true;
                        getCommentList();
                    }
                }
            }
        });

    }

    private void getCommentList() {
        // Both early returns clear the page-turn flag, so no later result or failure treats
        // another request as a page turn.
        if (isRequesting) {
            isRequestingForNextPage = false;
            return;
        } else {
            if (mIsLastPage) {
                isRequestingForNextPage = false;
                return;
            }
            isRequesting = true;
            sendRequestStateChangeEvent(REQUEST_STATE.REQUESTTING);
            // The initial load from getDownLoad shows no footer. Page turns and the reload after a
            // submit show one, and it is removed in setData or onFailed.
            if (!mIsFirstRequest) {
                mListview.addFooterView(mFooterLoadingLayout);
            }
            // Only page 0 is logged with the entry source id. Every later page is logged with
            // source 2.
            if (mPageInfo.getPageIndex() == 0) {
                HttpRequestManager.addPageViewInfo(getString(R.string.app_comment_url), "",
                        mIntentFromId, null);
            }else{
                HttpRequestManager.addPageViewInfo(getString(R.string.app_comment_url), "",
                        2, null);
            }
            
            HttpRequestManager.getAppComment(mAppId, mPageInfo,
                    new RequestCallback<List<AppComment>>() {

                        @Override
                        public void onSuccess(List<AppComment> list, PageInfo pageInfo) {
                            // setData switches to the UI thread itself before touching the list or
                            // the flags.
                            AppDetailCommentsFragment.this.setData(list, pageInfo);
                            // 设置状态为IDLE
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendRequestStateChangeEvent(REQUEST_STATE.IDLE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFindCache(final List<AppComment> list, final PageInfo pageInfo) {
                            // Cached results are not added to the list here; this callback only
                            // sends the idle state event.
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // 设置状态为IDLE
                                        sendRequestStateChangeEvent(REQUEST_STATE.IDLE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailed(int responseCode, String message) {
                            // These flags are cleared on the callback thread so that a later
                            // scroll can try again, for the same page: a page turn goes back a page.
                            if (isRequestingForNextPage) {
                                // Only the page index is restored; itemIndex keeps the failed
                                // value until the next scroll recomputes it. For example, a failed
                                // page 2 drops back to page 1, and the next scroll asks for page 2
                                // again.
                                mPageInfo.setPageIndex(mPageInfo.getPageIndex() - 1);
                            }
                            isRequesting = false;
                            isRequestingForNextPage = false;
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mListview.removeFooterView(mFooterLoadingLayout);
                                        showToast(R.string.connect_timeout);
                                        sendRequestStateChangeEvent(REQUEST_STATE.IDLE);
                                    };
                                });
                            }

                        }
                    });
        }
    }

    /**
     * 第一次获取评论数据
     */
    private void getDownLoad() {
        // Marks this as a first load, so no footer is shown and an empty result leaves the current
        // rows as they are.
        mIsFirstRequest = true;
        getCommentList();
    }

    private void setData(final List<AppComment> list, final PageInfo pageInfo) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // All flag changes and list updates happen inside this Runnable, so they run
                    // on the same thread as the scroll listener that reads them.
                    mListview.removeFooterView(mFooterLoadingLayout);
                    isRequesting = false;
                    if (mPageInfo.getTotalCount() != pageInfo.getTotalCount()) {
                        mPageInfo.setTotalCount(pageInfo.getTotalCount());
                    }
                    // A full page leaves paging open. For example, 7 rows mark the last page,
                    // while exactly 10 rows allow another request, which may come back empty.
                    if (list.size() < PAGE_SIZE) {
                        mIsLastPage = true;
                        if (mIsFirstRequest) {
                            // An empty first page returns before the list is cleared or the
                            // adapter is notified.
                            if (list.size() == 0) {
                                isRequestingForNextPage = false;
                                return;
                            }
                        } else {
                            if (mPageInfo.getPageIndex() > 0) {

                            }
                        }
                    } else {
                        mIsLastPage = false;
                    }
                    // A page-0 result replaces the rows (refresh or reload after a submit), and
                    // later pages append to them.
                    if (pageInfo.getPageIndex() == 0) {
                        mListDataMap.clear();
                    }

                    if(pageInfo.getPageIndex()>0 && isRequestingForNextPage){
                        // The event reports a 1-based page number. For example, a pageIndex of 2
                        // is sent as page 3.
                        int currentPageIndex = pageInfo.getPageIndex() + 1; // 翻到了哪一页，pageIndex从0开始
                        EasyTrackerUtil.sendEvent("向下翻页", "评论页面", String.format("第%1$d页", currentPageIndex));
                        isRequestingForNextPage = false;
                    }

                    convertAppCommentToMap(list);
                    mListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void convertAppCommentToMap(List<AppComment> list) {
        // Writes the same keys that FROM reads. The grade is turned into text by concatenation, so
        // 4 becomes "4".
        for (int i = 0; i < list.size(); i++) {
            AppComment comment = list.get(i);
            Map<String, String> commentMap = new HashMap<String, String>();
            commentMap.put("AddTime", comment.getAddTime());
            commentMap.put("UserName", comment.getUsername());
            commentMap.put("Comment", comment.getComment());
            commentMap.put("Grade", "" + comment.getGrade());
            mListDataMap.add(commentMap);
        }
    }

    private void showCommentsdialog() {
        // The dialog is built once and reused. The listeners below capture et and rb, so every
        // reset acts on that single instance.
        if (mCommentsDialog == null) {
            View dialogView = View.inflate(mActivity, R.layout.ssp_app_detail_add_comments_dialog,
                    null);
            final EditText et = (EditText) dialogView.findViewById(R.id.edittext_comment_info);
            final RatingBar rb = (RatingBar) dialogView.findViewById(R.id.comment_ratingbar);
            rb.setRating(RATING_SIZE);
            mCommentsDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.ssp_str_comments_dialog_title)
                    .setView(dialogView)
                    .setPositiveButton(R.string.ssp_str_comments_dialog_ok_btn_text,
                            new DialogInterface.OnClickListener() {
                                // 提交按钮点击事件
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	// The cast requires the hosting activity to be an
                                	// AppDetailActivity; any other host throws ClassCastException
                                	// here.
                                	EasyTrackerUtil.sendEvent("点击确定", "评论页面",
                                			((AppDetailActivity)mActivity).mAppName);
                                    String commentString = et.getText().toString();
                                    // The cast truncates the rating, so 3.5 stars are sent as 3.
                                    // The comment and the device model go to the server, and the
                                    // result is handled by the callback below.
                                    int rating = (int) rb.getRating();
                                    // 先提交云端
                                    HttpRequestManager.submitAppComment(mAppId, Build.MODEL,
                                            commentString, rating,
                                            new RequestCallback<Boolean>() {

                                                // On success the list reloads from page 0 so the new
                                                // comment can appear.
                                                @Override
                                                public void onSuccess(Boolean result,
                                                        PageInfo pageInfo) {
                                                    // 更新数据
                                                    setDataAfterSubmit();
                                                }

                                                @Override
                                                public void onFindCache(Boolean list,
                                                        PageInfo pageInfo) {

                                                }

                                                @Override
                                                public void
                                                        onFailed(final int responseCode,
                                                                String message) {
                                                    // Failure only shows a toast on the UI thread; the
                                                    // text was already cleared when the dialog closed.
                                                    updateSubmitFailedUI();
                                                }
                                            });
                                    // 清空dialog
                                    et.setText("");
                                    // The inputs are reset right after sending, without waiting
                                    // for the server's reply.
                                    rb.setRating(RATING_SIZE);
                                }
                            })
                    .setNegativeButton(R.string.ssp_str_comments_dialog_cancel_btn_text,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                	EasyTrackerUtil.sendEvent("点击取消", "评论页面",
                                			((AppDetailActivity)mActivity).mAppName);
                                    et.setText("");
                                    rb.setRating(RATING_SIZE);
                                }

                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            et.setText("");
                            rb.setRating(RATING_SIZE);
                        }
                    }).create();

            // 根据输入框内容设置确定按钮是否可用
            et.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The input is trimmed, so whitespace-only text such as "  " leaves the submit
                    // button disabled.
                    if (s.toString().trim().length() > 0) {
                        mCommentsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        mCommentsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }
        mCommentsDialog.show();
        // An AlertDialog's buttons can only be fetched once the dialog is shown, so the button is
        // disabled after show(). Every opening starts with empty text and a disabled button.
        mCommentsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

    }

    /**
     * 隐藏评论对话框
     */
    public void hideCommentsdialog() {
        if (mCommentsDialog != null) {
            if (mCommentsDialog.isShowing()) {
                mCommentsDialog.cancel();
            }
        }
    }

    /**
     * 向云端提交评论后设置数据
     */
    private void setDataAfterSubmit() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Going back to page 0 with both flags cleared means getCommentList is not
                    // blocked by an earlier last page. The footer is shown, and the result
                    // replaces the list.
                    mPageInfo.setPageIndex(0);
                    mPageInfo.setItemIndex(0);
                    mIsFirstRequest = false;
                    mIsLastPage = false;
                    getCommentList();
                }
            });
        }

    }

    /**
     * 向云端提交评论失败后更新ui
     */
    private void updateSubmitFailedUI() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showToast(R.string.comment_failed);
                }
            });
        }
    }

    @Override
    public void onBackToTop() {
    }

    @Override
    protected void doUpdateBackToTopState() {
    }

    public void clearView() {
        // Without an id, no load starts until setAppId is called again. The view fields are
        // touched only when mViewCreated shows they exist.
        mAppId = null;
        if (mViewCreated) {
            mListview.removeFooterView(mFooterLoadingLayout);
            mListDataMap.clear();
            mListAdapter.notifyDataSetChanged();
            mPageInfo.setPageIndex(0);
            mPageInfo.setItemIndex(0);
            mIsFirstRequest = false;
            mIsLastPage = false;
        }
    }

    @Override
    protected boolean hasData() {
        return true;
    }

	@Override
	public String getGALogTag() {
		return "评论页面";
	}

}
