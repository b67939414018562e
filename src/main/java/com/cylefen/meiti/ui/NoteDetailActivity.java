/*
 * Shows the questions that match the id passed in the intent, in a ViewPager, and lets the user
 * step between them or delete the current one. The id is looked up through a UserDataService built
 * on the user database and the current course's database. If nothing is found, the toolbar buttons
 * get no listeners. Deleting asks for confirmation, removes the entry on a background thread, then
 * drops the page and re-enables the buttons only if pages remain.
 */
package com.cylefen.meiti.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.ui.adapter.QuestionViewPagerAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseUtils;

import java.util.List;

public class NoteDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, DialogInterface.OnClickListener {

    private static final String TAG = NoteDetailActivity.class.getSimpleName();
    private ViewPager mViewPager;
    private QuestionViewPagerAdapter mPagerAdapter;
    private View mPreviousButton;
    private View mNextButton;
    private View mDeleteButton;
    private UserDataService mUserDataService;
    private AlertDialog mDeleteDialog;
    /**
     * Question id from the intent, with -1 when the extra is absent.
     */
    private long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_question_activity);
        setHeadTitle("我的笔记");

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mPagerAdapter = new QuestionViewPagerAdapter(this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        mPreviousButton = findViewById(R.id.toolbar_previous_button);
        mNextButton = findViewById(R.id.toolbar_next_button);
        mDeleteButton = findViewById(R.id.toolbar_delete_button);
        ((View) mPreviousButton.getParent()).setVisibility(View.GONE);

        MtService mMtService = new MtService(App.getCourseSQLiteOpenHelper(this, App.getCurrentCourse(this).getId()));
        mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(this), mMtService);
        id = getIntent().getLongExtra("id",-1);
        // A missing id alerts and closes the screen; the else branch keeps payload from running
        // with -1.
        if (id==-1){
            BaseUtils.alert("请刷新后重试");
            finish();
        }else {
            payload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mViewPager.setOnPageChangeListener(null);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_delete_button:
                mDeleteDialog = new AlertDialog.Builder(this).setMessage("确定删除吗？").setPositiveButton("确定", this).setNegativeButton("取消", this).setCancelable(true).setTitle("美题").create();
                mDeleteDialog.show();
                break;
            case R.id.toolbar_next_button:
                // The next button moves forward only when current < count - 1; with one page, 0 <
                // 0 is false, so a "last" toast appears.
                if (mViewPager != null && mViewPager.getCurrentItem() < (mViewPager.getAdapter().getCount() - 1)) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                } else {
                    Toast.makeText(this, R.string.tips_is_last, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.toolbar_previous_button:
                if (mViewPager != null && mViewPager.getCurrentItem() > 0) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                } else {
                    Toast.makeText(this, R.string.tips_is_first, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void payload() {
        // The id is passed as a single-element string array; an empty or null result leaves the
        // pager empty.
        List<Question> questions = mUserDataService.loadQuestions(new String[]{id+""});
        if (questions != null && questions.size() > 0) {
            mPagerAdapter.init(questions);

            mViewPager.setCurrentItem(0, true);

            // Listeners are attached only after questions load, so the buttons do nothing on an
            // empty screen.
            mPreviousButton.setOnClickListener(this);
            mNextButton.setOnClickListener(this);
            mDeleteButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Any button other than negative counts as confirmation; the dialog is cancelable, and
        // cancelling it does not reach this method.
        mDeleteDialog.dismiss();
        if (DialogInterface.BUTTON_NEGATIVE != which) {
            // 异步更新
            final int position = mViewPager.getCurrentItem();
            final Question question = mPagerAdapter.getItem(position);
            // This local id is the question's own id, read from the adapter, and shadows the
            // intent id field.
            final long id = question.getId();

            // Disabling delete first stops a second tap from starting another removal while this
            // one runs.
            mDeleteButton.setClickable(false);
            mDeleteButton.setOnClickListener(null);

            new AsyncTask<Void, Integer, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean result;
                    try {
                        // Success only when the call returns exactly 1; any other count or an
                        // exception leaves the page in place.
                        result = mUserDataService.removeLocalFavorite(
                                id) == 1;

                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }


                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        mPagerAdapter.remove(position);
                    }
                    // This runs whether or not removal succeeded, so after a failed delete the
                    // buttons are re-enabled as long as pages remain.
                    if (mPagerAdapter.getCount() == 0) {
                        mDeleteButton.setClickable(false);
                        mDeleteButton.setOnClickListener(null);
                        mPreviousButton.setClickable(false);
                        mPreviousButton.setOnClickListener(null);
                        mNextButton.setClickable(false);
                        mNextButton.setOnClickListener(null);
                    } else {
                        mDeleteButton.setClickable(true);
                        mDeleteButton.setOnClickListener(NoteDetailActivity.this);
                        mPreviousButton.setClickable(true);
                        mPreviousButton.setOnClickListener(NoteDetailActivity.this);
                        mNextButton.setClickable(true);
                        mNextButton.setOnClickListener(NoteDetailActivity.this);
                    }
                }
            }.execute();


        }
    }
}
