/*
 * Shows the signed-in user's notes for the current course as a paged list, and opens a note's
 * question in NoteDetailActivity when a row is tapped. onCreate wires two refresh layouts (the
 * list and an empty-state view), then loads page 0. loadFirstPage replaces the adapter's rows and
 * picks which layout to show. loadNextPage appends rows. Both send the same POST with a page size
 * of 8 and the saved token, and both store the returned page in mCurrentNoteDataPage.
 * Pull-to-refresh and load-more decide what to request from that stored page.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.MyNote;
import com.cylefen.meiti.model.base.DataPage;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.adapter.MyNoteAdapter2;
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

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyNoteActivity2 extends BaseActivity implements ListView.OnItemClickListener, OnRefreshListener, OnLoadmoreListener {

    private static String TAG = MyNoteActivity2.class.getSimpleName();
    private MyNoteAdapter2 myNoteAdapter;
    private RefreshLayout mRefreshLayout;
    private RefreshLayout mRefreshLayoutEmpty;
    private long mCourse;
    private long mUser;
    /**
     * Last page the server returned, from either load. Its index and page count decide whether
     * load-more asks for more and which index it asks for. It stays null until the first
     * successful response.
     */
    private DataPage mCurrentNoteDataPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mynote_activity);
        setHeadTitle(R.string.my_note_title);

        // Only one of these two layouts is shown at a time, and only the list layout gets a
        // load-more listener and footer.
        mRefreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayoutEmpty = (RefreshLayout) findViewById(R.id.refresh_layout_empty);

        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setOnLoadmoreListener(this);
        mRefreshLayoutEmpty.setOnRefreshListener(this);
        mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
        mRefreshLayout.setRefreshFooter(new ClassicsFooter(this));

        mRefreshLayout.setEnableHeaderTranslationContent(true);


        mRefreshLayoutEmpty.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));
        mRefreshLayoutEmpty.setEnableHeaderTranslationContent(true);

        ListView myNoteListView = (ListView) findViewById(R.id.list);
        myNoteAdapter = new MyNoteAdapter2(this);

        myNoteListView.setAdapter(myNoteAdapter);
        myNoteListView.setOnItemClickListener(this);

        // The course and user ids are read once here, and every later refresh and load-more reuses
        // them.
        mCourse = App.getCurrentCourse(this).getId();
        mUser = App.getLoginUser(this).getId();
        loadFirstPage(mCourse, mUser);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {
        // Closes the load-more indicator after 2000 ms whatever happens to the request, so a slow
        // or failed load does not leave it spinning.
        refreshlayout.finishLoadmore(2000);
        // Starting at true means that with no page received yet, load-more reports no more data
        // instead of guessing an index.
        boolean allDataLoadCompleted = true;
        if (mCurrentNoteDataPage != null) {
            // Example: pageIndex 2 of pageCount 3 gives 3 >= 3, so there is no more data;
            // pageIndex 0 of 3 gives 1 < 3, so page 1 is requested.
            if ((mCurrentNoteDataPage.getPageIndex() + 1) >= mCurrentNoteDataPage.getPageCount()) {
                allDataLoadCompleted = true;
            } else {
                allDataLoadCompleted = false;
            }
        }
        if (allDataLoadCompleted) {
            refreshlayout.finishLoadmoreWithNoMoreData();
        } else {
            refreshlayout.setEnableLoadmore(true);
            loadNextPage(mCourse, mUser);
        }
    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        // Refresh restarts from page 0, and the stored page is overwritten when the response
        // arrives, so the next load-more asks for page 1 again.
        refreshlayout.finishRefresh(2000);
        refreshlayout.setLoadmoreFinished(false); // 重新从第一页加载, 可再加载更多
        loadFirstPage(mCourse, mUser);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, NoteDetailActivity.class);
        Log.e(TAG, "i=" + position);
        // The note's question value is passed as "id"; NoteDetailActivity reads it with
        // getLongExtra and a default of -1.
        i.putExtra("id", (myNoteAdapter.getItem(position)).getQuestion());
        startActivity(i);
    }

    private void loadNextPage(long course, long user) {
        // A next page is only requested when rows already exist, so the list layout is forced
        // visible before appending.
        mRefreshLayout.getLayout().setVisibility(View.VISIBLE);
        mRefreshLayoutEmpty.getLayout().setVisibility(View.GONE);

        BaseJsonStringAjaxCallback ajaxCallback = new BaseJsonStringAjaxCallback(this) {

            @Override
            protected void businessCallback(String json) {
                Type type = new TypeToken<DataPage<MyNote>>() {
                }.getType();
                DataPage<MyNote> dataPage = gson.fromJson(json, type);
                if (dataPage != null) {
                    // Appends to the rows already shown, unlike loadFirstPage, which replaces
                    // them.
                    mCurrentNoteDataPage = dataPage;
                    List<MyNote> notes = dataPage.getPageContent();
                    myNoteAdapter.addData(notes);
                } else {
                    Log.w(TAG, "没有任何笔记数据");
                }
            }

            @Override
            protected void businessFailCallback(Err error) {
                Log.e(TAG, "获取笔记失败:" + error.getErrmsg());
                BaseUtils.alert(error.getErrmsg());
            }

            @Override
            protected void failCallback() {
                Log.e(TAG, "获取笔记失败:服务器错误");
                BaseUtils.alert(getString(R.string.error_system));
            }

        };

        JSONObject jo = null;
        try {
            jo = new JSONObject();
            // Asks for the page after the stored one; with no stored page it falls back to index
            // 0.
            jo.put("pageIndex", mCurrentNoteDataPage != null ? mCurrentNoteDataPage.getPageIndex() + 1 : 0);
            jo.put("pageSize", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both loaders post to the same course/user path; only the pageIndex in the body differs.
        String url = Uri.withAppendedPath(App.API_URI, "note/v2/course/" + course
                + "/user/" + user).toString();
        AQueryWrapper.post(aQuery, url, jo, ajaxCallback, TokenPersistent.getToken(this));
    }

    private void loadFirstPage(long course, long user) {

        BaseJsonStringAjaxCallback ajaxCallback = new BaseJsonStringAjaxCallback(this) {

            @Override
            protected void businessCallback(String json) {
                Type type = new TypeToken<DataPage<MyNote>>() {
                }.getType();
                DataPage<MyNote> dataPage = gson.fromJson(json, type);
                if (dataPage != null) {
                    mCurrentNoteDataPage = dataPage;
                    List<MyNote> notes = dataPage.getPageContent();
                    // A null or empty first page swaps in the empty-state layout, which can still
                    // be pulled to refresh.
                    if (notes == null || notes.size() == 0) {
                        mRefreshLayout.getLayout().setVisibility(View.GONE);
                        mRefreshLayoutEmpty.getLayout().setVisibility(View.VISIBLE);
                    } else {
                        mRefreshLayout.getLayout().setVisibility(View.VISIBLE);
                        mRefreshLayoutEmpty.getLayout().setVisibility(View.GONE);
                    }
                    // Replaces every row, so a refresh does not duplicate notes already shown.
                    myNoteAdapter.setData(notes);
                } else {
                    Log.w(TAG, "没有任何笔记数据");
                }
            }

            @Override
            protected void businessFailCallback(Err error) {
                Log.e(TAG, "获取笔记失败:" + error.getErrmsg());
                BaseUtils.alert(error.getErrmsg());
            }

            @Override
            protected void failCallback() {
                Log.e(TAG, "获取笔记失败:服务器错误");
                BaseUtils.alert(getString(R.string.error_system));
            }

        };

        JSONObject jo = null;
        try {
            jo = new JSONObject();
            // The first page is always index 0, whatever page is currently stored.
            jo.put("pageIndex", 0);
            jo.put("pageSize", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = Uri.withAppendedPath(App.API_URI, "note/v2/course/" + course
                + "/user/" + user).toString();
        AQueryWrapper.post(aQuery, url, jo, ajaxCallback, TokenPersistent.getToken(this));
    }

}
