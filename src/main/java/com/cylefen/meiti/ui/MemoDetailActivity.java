/*
 * Pages through the questions in the review window picked on the memo list and lets the current
 * one be removed from the local favorites. onCreate reads the "from" and "to" bounds from the
 * intent and wires a UserDataService over the user and course databases. payload then loads the
 * matching questions into a ViewPager adapter. Previous and next buttons move one page at a time.
 * A confirmation dialog calls back into this activity, which deletes the current question off the
 * main thread and then drops its page. The screen closes with an alert when "from" is missing or
 * no question matches.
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
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.ui.adapter.QuestionViewPagerAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseUtils;

import java.util.List;

public class MemoDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, DialogInterface.OnClickListener
{
    private static final String TAG = MemoDetailActivity.class.getSimpleName();

    private ViewPager mViewPager;

    private QuestionViewPagerAdapter mPagerAdapter;

    private View mPreviousButton;

    private View mNextButton;

    /**
     * Kept so the dialog callback can dismiss it; a new dialog is built on every delete tap.
     */
    private AlertDialog mDeleteDialog;

    private MtService mMtService;

    private UserDataService mUserDataService;

    /**
     * Window bounds passed on by MemoActivity: "from" is the newer instant, and "to" is the older
     * one or -1.
     */
    private long from;

    private long to;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_detail_activity);

        setHeadTitle(R.string.main_item6);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mPagerAdapter = new QuestionViewPagerAdapter(this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        mPreviousButton = findViewById(R.id.toolbar_previous_button);
        mNextButton = findViewById(R.id.toolbar_next_button);

        Course course = App.getCurrentCourse(this);

        mMtService = new MtService(App.getCourseSQLiteOpenHelper(this, course.getId()));
        mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(this), mMtService);

        from = getIntent().getLongExtra("from", -1);
        to = getIntent().getLongExtra("to", -1);
        // Only a missing "from" ends the screen here; a "to" of -1 is passed through to the query.
        if (from == -1) {
            BaseUtils.alert("没有题目哟!");
            finish();
        } else {
            payload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the page listener so the pager no longer calls back into this activity after it
        // is destroyed.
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
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.toolbar_delete_button:
                // Both dialog buttons call onClick(DialogInterface, int) on this activity, which
                // tells them apart by the button code.
                mDeleteDialog = new AlertDialog.Builder(this)
                        .setMessage("确定删除吗？")
                        .setPositiveButton("确定", this)
                        .setNegativeButton("取消", this)
                        .setCancelable(true)
                        .setTitle("美题").create();

                mDeleteDialog.show();
                break;
            case R.id.toolbar_next_button:
                // Moves forward only while the current page is below the last index (count - 1);
                // on the last page a toast is shown instead.
                if (mViewPager != null && mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount() - 1) {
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
            default:
                break;
        }
    }

    /**
     * Questions are queried with the current course id and the window bounds. The paging buttons
     * get this activity as listener only when at least one question was found; otherwise the
     * screen alerts and closes.
     */
    private void payload() {
        List<Question> questions = mUserDataService.loadMomo(App.getCurrentCourse(this).getId(), from, to);
        if (questions != null && questions.size() > 0) {
            mPagerAdapter.init(questions);
            mViewPager.setCurrentItem(0, true);

            mPreviousButton.setOnClickListener(this);
            mNextButton.setOnClickListener(this);
        } else {
            BaseUtils.alert("没有题目哟！");
            finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mDeleteDialog.dismiss();
        // Every button other than the negative one starts the delete.
        if (DialogInterface.BUTTON_NEGATIVE != which) {
            // The page index is captured now, before the background work, and onPostExecute
            // removes that same index.
            int position = mViewPager.getCurrentItem();
            Question question = mPagerAdapter.getItem(position);
            // 本地删除收藏题目
            final long id = question.getId();

            new AsyncTask<Void, Integer, Boolean>(){
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    try {
                        int update = mUserDataService.removeLocalFavorite(id);
                        // Success means exactly one row was reported as changed. An exception is
                        // printed and counts as failure, so the page stays.
                        result = 1 == update;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {

                    if (result)
                        mPagerAdapter.remove(position);
                    // Once the last page is gone, both paging buttons are disabled and unhooked;
                    // otherwise they are re-enabled and hooked back to this activity.
                    if (mPagerAdapter.getCount() == 0) {
                        mPreviousButton.setClickable(false);
                        mPreviousButton.setOnClickListener(null);
                        mNextButton.setClickable(false);
                        mNextButton.setOnClickListener(null);
                    } else {
                        mPreviousButton.setClickable(true);
                        mPreviousButton.setOnClickListener(MemoDetailActivity.this);
                        mNextButton.setClickable(true);
                        mNextButton.setOnClickListener(MemoDetailActivity.this);
                    }
                }
            }.execute();
        }
    }
}
