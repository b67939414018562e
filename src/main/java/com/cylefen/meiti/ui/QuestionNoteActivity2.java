/*
 * Shows the paged notes for one question and lets the logged-in user write or edit their own note
 * for it. onCreate reads the question id, then starts two independent requests: the first page of
 * notes and the user's own note. The first page decides which of two refresh layouts is visible: a
 * list layout or an empty-state layout. mCurrentNoteDataPage holds the last page received, and
 * onLoadmore uses it to decide whether to fetch the next page and which index to ask for. A
 * successful submit from the edit dialog auto-refreshes whichever layout is visible, which runs
 * onRefresh and reloads both the list and mMyNote.
 */
package com.cylefen.meiti.ui;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.Note2;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.model.base.DataPage;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.adapter.QuestionNoteAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.listener.NoDoubleClickListener;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 题目笔记列表页新版Activity
 */
public class QuestionNoteActivity2 extends BaseActivity implements OnRefreshListener,
        OnLoadmoreListener, QuestionNoteAdapter.OnLikeClickListener {

    private static final String TAG = "QuestionNoteActivity2";
    /**
     * The 8-digit form is AARRGGBB, so the leading 80 makes this a roughly half-transparent
     * version of ENABLE_COLOR.
     */
    private static final int DISABLE_COLOR = Color.parseColor("#80FF5600"); // 不能输入时背景色
    private static final int ENABLE_COLOR = Color.parseColor("#FF5600"); // 可以输入时背景色
    /**
     * Only one of these two layouts is shown at a time, chosen by whether the latest first-page
     * response had any notes.
     */
    private RefreshLayout mRefreshLayout;
    private RefreshLayout mRefreshLayoutEmpty;
    private QuestionNoteAdapter mQuestionNoteAdapter;
    /**
     * Null until a page request succeeds. Its zero-based page index drives both the next-page
     * request index and the end-of-data check in onLoadmore.
     */
    private DataPage mCurrentNoteDataPage; // 当前已经加载到的页面的数据
    private long mQuestion; // 题目ID
    /**
     * A value of -1 is treated as a guest: like/unlike refuse, and page requests omit the u query
     * parameter.
     */
    private long mUser; // 当前用户的ID
    /**
     * Null until loadMyNote returns a note. When set, it prefills the edit dialog and its id is
     * sent with the submit.
     */
    private Note2 mMyNote; // 我的笔记

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_note_list_activity);
        setHeadTitle(R.string.note_title);

        // A missing extra yields the default 0, which is treated as invalid and closes the screen
        // before any request is made.
        mQuestion = getIntent().getLongExtra("question", 0);
        if (mQuestion == 0) {
            BaseUtils.alert(getString(R.string.note_error));
            finish();
        } else {
            // The user id is read once here and reused by every request. Only the action button
            // re-reads the login user, at click time.
            mUser = App.getLoginUser(QuestionNoteActivity2.this).getId();

            // 实例化下拉刷新例
            mRefreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout); // 有数据时的
            // The empty layout gets only a refresh listener and no load-more, since it has no list
            // to extend.
            mRefreshLayoutEmpty = (RefreshLayout) findViewById(R.id.refresh_layout_empty); // 无数据时的

            // 设置监听
            mRefreshLayout.setOnRefreshListener(this);
            mRefreshLayout.setOnLoadmoreListener(this);
            mRefreshLayoutEmpty.setOnRefreshListener(this);

            // 支持各种HEADER
            mRefreshLayout.setRefreshHeader(new ClassicsHeader(this));
            mRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
            // 是否響應滑動
            mRefreshLayout.setEnableHeaderTranslationContent(true);

            mRefreshLayoutEmpty.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));
            mRefreshLayoutEmpty.setEnableHeaderTranslationContent(true);

            ListView list = (ListView) findViewById(R.id.list);
            mQuestionNoteAdapter = new QuestionNoteAdapter(this);
            mQuestionNoteAdapter.setOnLikeClickListener(this);
            list.setAdapter(mQuestionNoteAdapter);

            // The two loads run concurrently. Their callbacks touch different state (the list
            // versus mMyNote), so their completion order does not matter.
            loadFirstPage(mQuestion, mUser);

            loadMyNote(mQuestion, mUser);
        }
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
    protected String getActionBtnText() {
        return getString(R.string.note_write_my_note);
    }

    /**
     * 上拉更新笔记的监听器
     *
     * @param refreshlayout
     */
    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {
        // Schedules the load-more indicator to finish after 2000 ms, independently of when the
        // network reply arrives.
        refreshlayout.finishLoadmore(2000);
        // Defaults to true, so a load-more before any page has arrived fetches nothing.
        boolean allDataLoadCompleted = true;
        if (mCurrentNoteDataPage != null) {
            // pageIndex is zero-based. Example: pageIndex 2 with pageCount 3 gives 3 >= 3, so no
            // more data; pageIndex 1 gives 2 < 3, so page 2 is requested.
            if (mCurrentNoteDataPage.getPageIndex() + 1 >= mCurrentNoteDataPage.getPageCount()) {
                allDataLoadCompleted = true;
            } else {
                allDataLoadCompleted = false;
            }
        }
        if (allDataLoadCompleted) {
            refreshlayout.finishLoadmoreWithNoMoreData();
        } else {
            // Keeps load-more enabled while pages remain.
            refreshlayout.setEnableLoadmore(true);
            loadNextPage(mQuestion, mUser);
        }
    }

    /**
     * 下拉刷新笔记的监听器
     *
     * @param refreshlayout
     */
    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        refreshlayout.finishRefresh(2000);
        // Clears the no-more-data state that finishLoadmoreWithNoMoreData may have set, so paging
        // can continue after reloading from page 0.
        refreshlayout.setLoadmoreFinished(false); // 重新从第一页加载, 可再加载更多
        loadFirstPage(mQuestion, mUser);
        loadMyNote(mQuestion, mUser);
    }

    @Override
    protected View.OnClickListener getActionBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = App.getLoginUser(QuestionNoteActivity2.this);
                // A null user or id -1 counts as not logged in, and no dialog is built.
                if (user == null || user.getId() == -1) { // 尚未登陆
                    BaseUtils.alert(getString(R.string.note_write_require_login));
                } else {
                    String noteText;
                    // With no existing note the dialog opens empty, and the later equality check
                    // compares against "".
                    if (mMyNote == null) {
                        noteText = "";
                    } else {
                        noteText = mMyNote.getNoteText();
                    }
                    // 开始写笔记
                    final MaterialDialog dialog = new MaterialDialog.Builder(QuestionNoteActivity2.this)
                            .customView(R.layout.dialog_custom_edit, true)
                            .build();
                    View view = dialog.getCustomView();
                    if (view != null) {
                        final EditText input = (EditText) view.findViewById(R.id.dialog_input);
                        final Button okButton = (Button) view.findViewById(R.id.dialog_input_ok);
                        final TextView inputMinMax = (TextView) view.findViewById(R.id.dialog_input_tips);
                        // Each edit updates the "length/500" counter and enables or disables the
                        // OK button, using a 1 to 500 character range.
                        input.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                int length = s.toString().length();
                                updateDialogView(inputMinMax, okButton, length, 500, 1);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                        // Snapshot of the text shown when the dialog opened, used to detect
                        // whether the user changed anything.
                        final String content = noteText;
                        okButton.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            protected void onNoDoubleClick(View v) {
                                String inputStr = input.getText().toString();
                                if (TextUtils.isEmpty(inputStr)) {
                                    BaseUtils.alert(getString(R.string.note_write_require_content));
                                } else {
                                    // Unchanged text sends no request but still closes the dialog
                                    // below.
                                    if (inputStr.equals(content)) { // 没有修改不上传
                                    } else {
                                        editMyNote(mQuestion, inputStr);
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
                        // The watcher is attached before setText, and the explicit
                        // updateDialogView call after it sets the counter and button state for the
                        // prefilled text either way.
                        input.setText(noteText);
                        int len = input.getText().length();
                        updateDialogView(inputMinMax, okButton, len, 500, 1);
                        // Places the cursor after the existing text so the user continues at the
                        // end.
                        if (len > 0) {
                            input.setSelection(len);
                        }
                        dialog.show();
                    }
                }

            }
        };
    }

    @Override
    public void like(Note2 note) {
        // Guests (id -1) get a prompt instead of a request.
        if (this.mUser == -1) {
            BaseUtils.alert("请先登录");
        } else {
            // If building the parameters fails, the method returns without posting.
            JSONObject params;
            try {
                params = new JSONObject();
                params.put("user", this.mUser);
                params.put("note", note.getId());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            AQueryWrapper.post(aQuery, Constant.API.NOTE_LIKE, params,
                    new BaseJsonStringAjaxCallback(this) {
                        @Override
                        protected void businessCallback(String json) {
                            // The reply JSON is not parsed here. The list is simply redrawn from
                            // the adapter's current data.
                            mQuestionNoteAdapter.notifyDataSetChanged();
                        }

                        @Override
                        protected void businessFailCallback(Err err) {
                            // Failures are only logged; the user sees nothing and the list is not
                            // redrawn.
                            Log.e(TAG, "点赞失败" + err.getErrcode() + ", " + err.getErrmsg());
                        }

                        @Override
                        protected void failCallback() {
                            Log.e(TAG, "点赞失败");
                        }
                    }, TokenPersistent.getToken(this));
        }
    }

    @Override
    public void unlike(Note2 note) {
        // Same guest check and request shape as like, but posted to the unlike endpoint.
        if (this.mUser == -1) {
            BaseUtils.alert("请先登录");
        } else {
            JSONObject params;
            try {
                params = new JSONObject();
                params.put("user", this.mUser);
                params.put("note", note.getId());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            AQueryWrapper.post(aQuery, Constant.API.NOTE_UNLIKE, params,
                    new BaseJsonStringAjaxCallback(this) {
                        @Override
                        protected void businessCallback(String json) {
                            // As with like, only redraws the list from the adapter's own data.
                            mQuestionNoteAdapter.notifyDataSetChanged();
                        }

                        @Override
                        protected void businessFailCallback(Err err) {
                            Log.e(TAG, "取消点赞失败" + err.getErrcode() + ", " + err.getErrmsg());
                        }

                        @Override
                        protected void failCallback() {
                            Log.e(TAG, "取消点赞失败");
                        }
                    }, TokenPersistent.getToken(this));
        }
    }

    /**
     * Sets the counter text, its color and the OK button state together. Examples with max 500 and
     * min 1: length 0 shows "0/500" in red with OK disabled; 42 shows "42/500" with OK enabled;
     * 501 is disabled. A null tips view skips every update, including the button.
     */
    private void updateDialogView(TextView inputMinMax, Button okButton, int length, int inputMaxLength, int inputMinLength) {
        if (inputMinMax != null) {
            inputMinMax.setText(String.format(Locale.getDefault(), "%d/%d", length, inputMaxLength));
            inputMinMax.setVisibility(View.VISIBLE);
            // Input is disabled when the length is outside the inclusive range from inputMinLength
            // to inputMaxLength.
            boolean isDisabled = length == 0 || length > inputMaxLength || length < inputMinLength;
            int colorText = isDisabled ? R.color.red_normal : R.color.tv_lable2;
            int colorWidget = isDisabled ? DISABLE_COLOR : ENABLE_COLOR;
            inputMinMax.setTextColor(getResources().getColor(colorText));
            okButton.setEnabled(!isDisabled);
            okButton.setBackgroundColor(colorWidget);
        }
    }

    /**
     * 加载第一页笔记
     */
    private void loadFirstPage(long question, long user) {
        BaseJsonStringAjaxCallback ajaxCallback = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                // The TypeToken keeps the DataPage<Note2> generic type, so Gson builds Note2 items
                // rather than untyped maps.
                DataPage<Note2> dataPage = gson.fromJson(json,
                        new TypeToken<DataPage<Note2>>() {
                        }.getType());
                if (dataPage != null) {
                    // A successful first page replaces the stored page, which resets next-page
                    // indexing to follow page 0.
                    mCurrentNoteDataPage = dataPage;
                    List<Note2> notes = dataPage.getPageContent();
                    // A null or empty note list switches to the empty-state layout. Example: a
                    // question with no notes shows only the layout that supports pull-to-refresh.
                    if (notes == null || notes.size() == 0) { // 没有数据
                        mRefreshLayout.getLayout().setVisibility(View.GONE);
                        mRefreshLayoutEmpty.getLayout().setVisibility(View.VISIBLE);
                    } else {
                        mRefreshLayout.getLayout().setVisibility(View.VISIBLE);
                        mRefreshLayoutEmpty.getLayout().setVisibility(View.GONE);
                    }
                    // setData replaces the list contents, unlike addData in loadNextPage, so a
                    // refresh does not duplicate earlier pages.
                    mQuestionNoteAdapter.setData(notes);
                } else {
                    // A null parse result leaves the list, visibility and stored page unchanged.
                    Log.w(TAG, "没有任何笔记数据");
                }
            }

            @Override
            protected void businessFailCallback(Err err) {
                Log.e(TAG, "获取笔记失败:" + err.getErrmsg());
                BaseUtils.alert(err.getErrmsg());
            }

            @Override
            protected void failCallback() {
                Log.e(TAG, "获取笔记失败");
                BaseUtils.alert(getString(R.string.error_system));
            }
        };

        // Always requests page 0 with 8 notes per page; the same page size is used for later
        // pages.
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("pageIndex", 0);
            jo.put("pageSize", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url;
        // Guests omit the u query parameter; logged-in users append their id so the server can
        // tell who is asking.
        if (user == -1) { // 游客
            url = Uri.withAppendedPath(App.API_URI, "note/v2/question/" + question).toString();
        } else { // 登陆用户
            url = Uri.withAppendedPath(App.API_URI, "note/v2/question/" + question + "?u=" + user).toString();
        }
        AQueryWrapper.post(aQuery, url, jo, ajaxCallback, TokenPersistent.getToken(this));
    }

    /**
     * 加载下一页笔记
     */
    private void loadNextPage(long question, long user) {
        // Switches to the list layout before sending, since a next page is only requested from the
        // list's load-more.
        mRefreshLayout.getLayout().setVisibility(View.VISIBLE);
        mRefreshLayoutEmpty.getLayout().setVisibility(View.GONE);

        BaseJsonStringAjaxCallback ajaxCallback = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                DataPage<Note2> dataPage = gson.fromJson(json,
                        new TypeToken<DataPage<Note2>>() {
                        }.getType());
                if (dataPage != null) {
                    // Storing the new page advances the index, so the next load-more asks for the
                    // page after this one.
                    mCurrentNoteDataPage = dataPage;
                    List<Note2> notes = dataPage.getPageContent();
                    // Appends to the notes already shown instead of replacing them.
                    mQuestionNoteAdapter.addData(notes);
                } else {
                    Log.w(TAG, "没有任何笔记数据");
                }
            }

            @Override
            protected void businessFailCallback(Err err) {
                Log.e(TAG, "获取笔记失败:" + err.getErrmsg());
                BaseUtils.alert(err.getErrmsg());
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
            // Next index is the last received index plus one. Example: after page 0 this requests
            // page 1; with no stored page it falls back to 0.
            jo.put("pageIndex", mCurrentNoteDataPage != null ? mCurrentNoteDataPage.getPageIndex() + 1 : 0);
            jo.put("pageSize", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url;
        if (user == -1) { // 游客
            url = Uri.withAppendedPath(App.API_URI, "note/v2/question/" + question).toString();
        } else { // 登陆用户
            url = Uri.withAppendedPath(App.API_URI, "note/v2/question/" + question + "?u=" + user).toString();
        }
        AQueryWrapper.post(aQuery, url, jo, ajaxCallback, TokenPersistent.getToken(this));
    }

    /**
     * 加载我的笔记
     */
    private void loadMyNote(long question, long user) {
        // The user id is a path segment here, so a guest id of -1 is sent as is. Only the success
        // case is handled, and mMyNote keeps its old value if the reply parses to null.
        String url = Uri.withAppendedPath(App.API_URI, "note/v2/question/" + question + "/user/" + user).toString();
        AQueryWrapper.post(aQuery, url, new JSONObject(), new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                Note2 result = new Gson().fromJson(json, Note2.class);
                if (result != null) {
                    mMyNote = result;
                }
            }
        }, TokenPersistent.getToken(this));
    }

    /**
     * 提交我的笔记
     */
    private void editMyNote(long question, String note) {
        // Shows a progress indicator. Every callback branch below calls processed() to hide it.
        BaseUtils.processing(this, R.string.note_write_my_note_editing, false);
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                BaseUtils.processed();
                SimpleResponse result = gson.fromJson(json, SimpleResponse.class);
                if (result != null && result.getResult()) {
                    BaseUtils.alert(getString(R.string.note_write_my_note_succeed));
                    // autoRefresh on the visible layout runs onRefresh, which reloads page 0 and
                    // mMyNote, so a newly created note's id is picked up for later edits.
                    if (mRefreshLayout.getLayout().getVisibility() == View.VISIBLE) {
                        mRefreshLayout.autoRefresh();
                    } else {
                        mRefreshLayoutEmpty.autoRefresh();
                    }
                } else {
                    BaseUtils.alert(getString(R.string.note_write_my_note_failed));
                }
            }

            @Override
            protected void businessFailCallback(Err err) {
                BaseUtils.processed();
                BaseUtils.alert("修改失败:" + err.getErrmsg());
            }

            @Override
            protected void failCallback() {
                BaseUtils.processed();
                BaseUtils.alert("修改失败");
            }
        };
        try {
            JSONObject params = new JSONObject();
            // The question id is sent as a string, unlike the numeric ids in the like requests.
            params.put("question", String.valueOf(question));
            params.put("userName", App.getLoginUser(QuestionNoteActivity2.this).getName());
            // The note id is only sent when a note was loaded. A first note is submitted without
            // it.
            if (mMyNote != null) {
                params.put("note", mMyNote.getId());
            }
            params.put("noteText", note);
            AQueryWrapper.post(aQuery, Constant.API.NOTE_SUBMIT, params, cb, TokenPersistent.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
