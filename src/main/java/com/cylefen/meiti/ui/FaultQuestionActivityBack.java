/*
 * Shows the user's mistake questions one per page in a ViewPager and lets the user step through
 * them or delete them. onCreate picks the list from the intent: a "chapter" extra wins over a
 * "times" extra, and with neither the list is empty. The previous, next and delete buttons get
 * this activity as their listener only when the list has questions, so on an empty screen they do
 * nothing. A delete goes through a confirmation dialog. Its handler removes the record on a
 * background AsyncTask, then on the UI thread drops the page and enables or disables the buttons
 * depending on how many pages remain.
 */
package com.cylefen.meiti.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.ui.adapter.QuestionViewPagerAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FaultQuestionActivityBack extends BaseActivity implements ViewPager.OnPageChangeListener, DialogInterface.OnClickListener {

    private static final String TAG = FaultQuestionActivityBack.class
            .getSimpleName();

    private ViewPager mViewPager;
    private QuestionViewPagerAdapter mPagerAdapter;
    private View mPreviousButton;
    private View mNextButton;
    private View mDeleteButton;
    private AlertDialog mDeleteDialog;
    private MtService mMtService;
    private UserDataService mUserDataService;
    /**
     * Chapter id from the "chapter" extra; -1 means the extra was absent.
     */
    private long chapter;
    /**
     * Value of the "times" extra, used only when no chapter was given; -1 means absent.
     */
    private int times;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fault_question_activity);
        setHeadTitle(R.string.fault_title);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        this.mPagerAdapter = new QuestionViewPagerAdapter(this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        mPreviousButton = findViewById(R.id.toolbar_previous_button);
        mNextButton = findViewById(R.id.toolbar_next_button);
        mDeleteButton = findViewById(R.id.toolbar_delete_button);

        // The service for the current course's database is handed to UserDataService together with
        // the user database helper, and the mistake lists are loaded through it.
        this.mMtService = new MtService(
                App.getCourseSQLiteOpenHelper(this, App.getCurrentCourse(this)
                        .getId()));

        this.mUserDataService = new UserDataService(
                App.getUserSQLiteOpenHelper(this), mMtService);

        this.chapter = getIntent().getLongExtra("chapter", -1);
        this.times = getIntent().getIntExtra("times",-1);

        Log.d(TAG, "chapter:" + this.chapter);
        Log.d(TAG, "times:" + this.times);

        List<Question> questionList = null;
        // Chapter takes precedence: with chapter=5 and times=3 only loadMistakeQuestions(5) runs.
        if (this.chapter!=-1){
            questionList = mUserDataService.loadMistakeQuestions(this.chapter);
        }else if (this.times!=-1){
            questionList = mUserDataService.loadMistakeQuestionsByTimes(this.times);
        }else {
            questionList = new ArrayList<Question>();
        }

        // Guards against both a null result and an empty list; in either case the adapter is never
        // initialised and no button gets a listener.
        if (questionList != null && questionList.size()>0){
            mPagerAdapter.init(questionList);
            mViewPager.setCurrentItem(0, true);
            mPreviousButton.setOnClickListener(this);
            mNextButton.setOnClickListener(this);
            mDeleteButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the page listener so the pager stops calling back into this activity once it is
        // destroyed.
        mViewPager.setOnPageChangeListener(null);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageSelected(int position) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_previous_button:
                // On the first page (index 0) a toast is shown instead of a move.
                if ((mViewPager != null) && (mViewPager.getCurrentItem() > 0)) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                } else {
                    Toast.makeText(this, R.string.tips_is_first, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.toolbar_next_button:
                // The last valid index is count-1: with 4 questions, next moves from pages 0 to 2
                // and shows the toast on page 3.
                if (mViewPager != null && mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount() - 1) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                } else {
                    Toast.makeText(this, R.string.tips_is_last, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.toolbar_delete_button:
                // A new dialog is built on each tap and kept in mDeleteDialog so the dialog
                // handler below can dismiss it.
                mDeleteDialog = new AlertDialog.Builder(this)
                        .setMessage("确定删除吗？")
                        .setPositiveButton("确定", this).setNegativeButton("取消", this)
                        .setCancelable(true).setTitle("美题").create();
                mDeleteDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs for both buttons, so the dialog closes before the handler either returns or
        // deletes.
        this.mDeleteDialog.dismiss();

        if (DialogInterface.BUTTON_NEGATIVE == which) {
            return;
        }

        // Page index and question id are captured before the task starts, so the background delete
        // and the later page removal both refer to the question shown when the user confirmed.
        int currentItem = mViewPager.getCurrentItem();
        Question question = mPagerAdapter.getItem(currentItem);
        final long id = question.getId();
        // Delete is disabled while the task runs so a second delete cannot be started; previous
        // and next keep working.
        mDeleteButton.setClickable(false);
        mDeleteButton.setOnClickListener(null);

        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean result = false;
                try {
                    // Counts as success only when the service reports exactly one removed record;
                    // any other count or an exception leaves result false.
                    result = mUserDataService.removeLocalMistake(id) == 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On failure the page is kept, and the buttons below are still re-enabled as long
                // as pages remain.
                if (result) {
                    mPagerAdapter.remove(currentItem);
                }
                // Removing the last question leaves an empty pager, so all three buttons lose
                // their listeners; otherwise all three are rewired to this activity, which also
                // restores the delete button disabled before the task.
                if (mPagerAdapter.getCount() == 0) {
                    mDeleteButton.setClickable(false);
                    mDeleteButton.setOnClickListener(null);
                    mPreviousButton.setClickable(false);
                    mPreviousButton.setOnClickListener(null);
                    mNextButton.setClickable(false);
                    mNextButton.setOnClickListener(null);
                } else {
                    mDeleteButton.setClickable(true);
                    mDeleteButton.setOnClickListener(FaultQuestionActivityBack.this);
                    mPreviousButton.setClickable(true);
                    mPreviousButton.setOnClickListener(FaultQuestionActivityBack.this);
                    mNextButton.setClickable(true);
                    mNextButton.setOnClickListener(FaultQuestionActivityBack.this);
                }
            }
        }.execute();

    }
}
