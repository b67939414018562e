/*
 * Shows a paged list of system notices that supports pull-to-refresh and load-more. Each load
 * posts a JSON page request carrying the stored token to the notice-page API, and its callback
 * parses the reply into a DataPage. The first-page load replaces the adapter's data and chooses
 * between the list layout and the empty-state layout. The next-page load appends to the adapter.
 * Both loads record the last page received in a shared field, which load-more reads to pick the
 * next index and to decide whether any pages remain.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SysNotice;
import com.cylefen.meiti.model.base.DataPage;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.adapter.SysNoticeAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SysNoticeActivity extends BaseActivity implements OnRefreshListener, OnLoadmoreListener {

    private static final String TAG = "SysNoticeActivity";
    private SysNoticeAdapter mSysNoticeAdapter;
    private RefreshLayout mRefreshLayout;
    /**
     * Empty-state layout shown instead of the list when the first page has no notices; it supports
     * refresh only.
     */
    private RefreshLayout mRefreshLayoutEmpty;
    /**
     * Last page received from either load, null until the first successful reply; it supplies the
     * current page index and the page count.
     */
    private DataPage mCurrentNoticeDataPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sys_notice_list_activity);

        setHeadTitle(R.string.sys_notice_title);

        mRefreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayoutEmpty = (RefreshLayout) findViewById(R.id.refresh_layout_empty);

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadmoreListener(this);
        // The empty layout gets no load-more listener, so pulling it can only reload the first
        // page.
        mRefreshLayoutEmpty.setOnRefreshListener(this);

        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        mRefreshLayout.setEnableHeaderTranslationContent(true);
        mRefreshLayoutEmpty.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));
        mRefreshLayoutEmpty.setEnableHeaderTranslationContent(true);

        ListView list = (ListView) findViewById(R.id.list);
        mSysNoticeAdapter = new SysNoticeAdapter(this);
        list.setAdapter(mSysNoticeAdapter);
        loadFirstPage();
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId() {
        return R.drawable.md_transparent;
    }

    @Override
    public void onLoadmore(final RefreshLayout refreshlayout) {
        // Closes the footer after a 2000 ms delay without waiting for the request to finish.
        refreshlayout.finishLoadmore(2000);
        //是否已加载全部数据
        boolean allDataLoadCompleted = true;
        if (mCurrentNoticeDataPage != null) {
            // Page indexes start at 0, so with pageIndex 2 and pageCount 3 the test 3 >= 3 ends
            // loading, while pageIndex 0 gives 1 < 3 and fetches more; with no page yet, nothing
            // is fetched.
            allDataLoadCompleted = ((mCurrentNoticeDataPage.getPageIndex() + 1) >= mCurrentNoticeDataPage.getPageCount());
        }
        if (allDataLoadCompleted) {
            refreshlayout.finishLoadmoreWithNoMoreData();
        } else {
            refreshlayout.setEnableLoadmore(true);
            loadNextPage();
        }
    }

    @Override
    public void onRefresh(final RefreshLayout refreshlayout) {
        refreshlayout.finishRefresh(2000);
        // Clears the no-more-data state that load-more may have set, since paging restarts at page
        // 0.
        refreshlayout.setLoadmoreFinished(false); // 重新从第一页加载, 可再加载更多
        loadFirstPage();
    }

    private void loadFirstPage() {
        BaseJsonStringAjaxCallback ajaxCallback = new BaseJsonStringAjaxCallback(this) {

            @Override
            protected void businessCallback(final String json) {

                // The TypeToken keeps the generic element type so Gson builds SysNotice items
                // instead of untyped maps.
                DataPage<SysNotice> dataPage = gson.fromJson(json,
                        new TypeToken<DataPage<SysNotice>>() {
                        }.getType());

                if (dataPage != null) {
                    // Replacing the page state here makes the next load-more continue from this
                    // first page.
                    mCurrentNoticeDataPage = dataPage;
                    List<SysNotice> notes = dataPage.getPageContent();
                    // A null or empty list hides the list layout and shows the empty-state layout;
                    // otherwise the reverse.
                    if (notes == null || notes.size() == 0) {

                        mRefreshLayout.getLayout()
                                .setVisibility(View.GONE);
                        mRefreshLayoutEmpty.getLayout()
                                .setVisibility(View.VISIBLE);

                    } else {
                        mRefreshLayout.getLayout()
                                .setVisibility(View.VISIBLE);
                        mRefreshLayoutEmpty.getLayout()
                                .setVisibility(View.GONE);
                    }

                    // Hands this page's list to the adapter even when it is empty or null.
                    mSysNoticeAdapter.setData(notes);
                } else {
                    // A null page leaves the layouts, adapter and page state unchanged.
                    Log.w(TAG, "没有任何公告数据");
                }
            }

            @Override
            protected void businessFailCallback(final Err error) {
                Log.e(TAG, "获取公告失败:" + error.getErrmsg());

                // The page state is untouched on failure, so a later load-more requests the same
                // index again.
                BaseUtils.alert(error.getErrmsg());
            }

            @Override
            protected void failCallback() {
                Log.e(TAG, "获取公告失败");

                BaseUtils.alert(SysNoticeActivity.this.getString(R.string.error_system));
            }

        };
        // If put throws, the exception is only printed and the request is still posted with
        // whatever the object holds.
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("pageIndex", 0);
            // Page size is fixed at 8 here and in loadNextPage; both must match for the indexes to
            // line up.
            jo.put("pageSize", 8);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The reply is handled asynchronously by the callback above.
        AQueryWrapper.post(this.aQuery, Constant.API.SYS_NOTICE_PAGE, jo, ajaxCallback,
                TokenPersistent.getToken(this));

    }

    private void loadNextPage() {
        // Shows the list layout before fetching, because appended notices are displayed there.
        mRefreshLayout.getLayout().setVisibility(View.VISIBLE);
        mRefreshLayoutEmpty.getLayout().setVisibility(View.GONE);
        BaseJsonStringAjaxCallback ajaxCallback = new BaseJsonStringAjaxCallback(this) {

            @Override
            protected void businessCallback(final String json) {

                DataPage<SysNotice> dataPage = gson.fromJson(json,
                        new TypeToken<DataPage<SysNotice>>() {
                        }.getType());

                if (dataPage != null) {
                    mCurrentNoticeDataPage = dataPage;
                    List<SysNotice> notes = dataPage.getPageContent();
                    // Appends rather than replaces, so earlier pages stay visible.
                    mSysNoticeAdapter.addData(notes);
                } else {
                    Log.w(TAG, "没有任何公告数据");
                }
            }

            @Override
            protected void businessFailCallback(final Err error) {
                Log.e(TAG, "获取公告失败:" + error.getErrmsg());

                BaseUtils.alert(error.getErrmsg());
            }

            @Override
            protected void failCallback() {
                Log.e(TAG, "获取公告失败:" + "服务器错误");

                BaseUtils.alert(SysNoticeActivity.this.getString(R.string.error_system));
            }

        };

        JSONObject jo = null;
        try {
            jo = new JSONObject();
            int pageIndex = 0;
            if (mCurrentNoticeDataPage != null) {
                // The next index is the last index plus one, so after page 1 this requests page 2;
                // with no page yet it requests 0.
                pageIndex = mCurrentNoticeDataPage.getPageIndex();
                pageIndex++;
            }
            jo.put("pageIndex", pageIndex);
            jo.put("pageSize", 8);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        AQueryWrapper.post(this.aQuery, Constant.API.SYS_NOTICE_PAGE, jo, ajaxCallback,
                TokenPersistent.getToken(this));
    }

}
