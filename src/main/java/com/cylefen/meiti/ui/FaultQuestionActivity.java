/*
 * Pages through the mistake questions of one chapter or one mistake-count group, chosen by the
 * "chapter" or "times" extra of the launching intent. onCreate builds the toolbar, popup menu,
 * delete dialog and services, then runInitTask loads the questions on a background thread, turns
 * each Question into a QuestionView and hands the list to the pager adapter. Toolbar buttons step
 * between pages or delete the current mistake after confirmation. Popup actions open feedback,
 * notes, an answer card or answer settings, or clear all answers. mLastPosition and mNeedRefresh
 * keep the page position when the user returns from the settings screen.
 */
package com.cylefen.meiti.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.ActionListAdapter;
import com.cylefen.meiti.ui.adapter.FaultQuestionAnswerPagerAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.popup.Settings;
import com.cylefen.meiti.util.BaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaultQuestionActivity extends BaseActivity implements ViewPager.OnPageChangeListener, Settings.OnPopupActionClickListener,
        View.OnClickListener, DialogInterface.OnClickListener {

    private static final String TAG = FaultQuestionActivity.class.getSimpleName();

    private ViewPager mViewPager;

    private FaultQuestionAnswerPagerAdapter mPagerAdapter;

    private Settings mSettingPopup;

    /**
     * Page saved in onPause and restored whenever the pages are rebuilt; it starts at 0, so the
     * first load opens the first page.
     */
    private int mLastPosition = 0;

    /**
     * Set just before answer settings are opened, so the next onResume rebuilds the pages with the
     * new settings.
     */
    private boolean mNeedRefresh = false;

    private MtService mMtService;

    private UserDataService mUserDataService;

    private View mPreviousButton;

    private View mNextButton;

    private View mDeleteButton;

    private AlertDialog mDeleteDialog;

    /**
     * Filters read from the intent, where -1 means the extra is absent. loadQuestions uses chapter
     * when it is set and falls back to times otherwise.
     */
    private long chapter;

    private int times;

    DialogInterface.OnClickListener mDialogListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fault_question_activity);

        setHeadTitle(R.string.fault_title);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mPreviousButton = findViewById(R.id.toolbar_previous_button);
        mNextButton = findViewById(R.id.toolbar_next_button);
        mDeleteButton = findViewById(R.id.toolbar_delete_button);

        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);

        mSettingPopup = new Settings(this);
        mSettingPopup.setOnPopupActionClickListener(this);

        // Built once and reused. This activity listens to both buttons, so the choice arrives in
        // onClick(DialogInterface, int).
        mDeleteDialog = new AlertDialog.Builder(this).setMessage("确定删除吗？")
                .setPositiveButton("确定", this)
                .setNegativeButton("取消", this)
                .setCancelable(true)
                .setTitle("美题").create();

        mMtService = new MtService(App.getCourseSQLiteOpenHelper(this, App.getCurrentCourse(this).getId()));
        mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(this), mMtService);

        // The adapter starts with no data; runInitTask's post step supplies the questions.
        mPagerAdapter = new FaultQuestionAnswerPagerAdapter(this, null, false, mUserDataService);
        mViewPager.setAdapter(mPagerAdapter);
        mPagerAdapter.setSavePracticeRecord(true);

        mViewPager.setOnPageChangeListener(this);

        chapter = getIntent().getLongExtra("chapter", -1);

        times = getIntent().getIntExtra("times", -1);

        Log.d(TAG, "chapter:" + chapter);
        Log.d(TAG, "times:" + times);

        // Loading starts only after chapter and times are read, because loadQuestions depends on
        // both.
        runInitTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fullScreenChange();
        // Setting the same list again forces the pages to be rebuilt, then the pager returns to
        // the page saved in onPause. This is skipped while no data has been loaded.
        if (mNeedRefresh) {
            mNeedRefresh = false;
            List<QuestionView> oldData = mPagerAdapter.getData();
            if (oldData != null) {
                mPagerAdapter.setData(oldData);
                mViewPager.setCurrentItem(mLastPosition, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mLastPosition = mViewPager.getCurrentItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the page listener so the pager stops calling back into this activity.
        mViewPager.setOnPageChangeListener(null);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId() {
        return R.drawable.abc_ic_menu_overflow_material;
    }

    @Override
    protected String getActionBtnText() {
        return "更多";
    }

    @Override
    protected View.OnClickListener getActionBtnOnClickListener() {
        return this;
    }

    /**
     * pager change
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * pager change
     */
    @Override
    public void onPageSelected(int position) {}

    /**
     * pager change
     */
    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPopupActionClick(ActionListAdapter.Action action) {
        // Action ids map to entries: 0 feedback, 1 note, 2 answer card, 3 clear answers, 4 answer
        // settings. Other ids are ignored.
        switch (action.id) {
            case 0: {
                startFeedback();
                break;
            }
            case 1: {
                startNote();
                break;
            }
            case 2: {
                startCard();
                break;
            }
            case 3: {
                reset();
                break;
            }
            case 4: {
                // The flag is set before launching, so the return trip through onResume redraws
                // the pages.
                mNeedRefresh = true;
                startActivity(new Intent(this, SettingAnswerActivity.class));
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_btn: {
                mSettingPopup.popup(view);
                break;
            }
            case R.id.toolbar_delete_button: {
                delete();
                break;
            }
            case R.id.toolbar_next_button: {
                next();
                break;
            }
            case R.id.toolbar_previous_button: {
                previous();
                break;
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        mDeleteDialog.dismiss();
        // Only the positive and negative buttons exist, so any choice other than the negative one
        // removes the current mistake.
        if (DialogInterface.BUTTON_NEGATIVE != which) {
            removeCurrentMistake();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Settings.REQUEST_CODE_CARD: {
                if (RESULT_OK == resultCode) {
                    int currentPosition = mViewPager.getCurrentItem();
                    // The card screen returns a chosen page. Without a "position" extra the pager
                    // stays on its current page.
                    int position = data.getIntExtra("position", currentPosition);
                    mViewPager.setCurrentItem(position, true);
                }
                break;
            }
        }
    }

    private void previous() {
        // On page 0 a toast is shown instead of moving.
        if (mViewPager != null && mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1, true);
        } else {
            Toast.makeText(this, R.string.tips_is_first, Toast.LENGTH_SHORT).show();
        }
    }

    private void next() {
        // The last index is count-1. For example, with 3 pages, page 2 shows the "last" toast. An
        // empty pager (count 0) also shows it, because 0 < -1 is false.
        if (mViewPager != null && mViewPager.getCurrentItem() < (mViewPager.getAdapter().getCount()-1)) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
        } else {
            Toast.makeText(this, R.string.tips_is_last, Toast.LENGTH_SHORT).show();
        }
    }

    private void delete() {
        mDeleteDialog.show();
    }

    private void removeCurrentMistake() {
        // Position and id are captured now because the user can swipe before the background delete
        // finishes. The delete button is detached so the same mistake cannot be removed twice
        // while the task runs.
        final int position = mViewPager.getCurrentItem();
        Question question = mPagerAdapter.getItem(position);
        final long id = question.getId();
        mDeleteButton.setClickable(false);
        mDeleteButton.setOnClickListener(null);

        new AsyncTask<Void, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Starts as false, so an exception from the service leaves the page in place. Only
                // a return of exactly 1 counts as success and removes the page.
                Boolean b = false;
                try {
                    int result = mUserDataService.removeLocalMistake(id);
                    b = (result == 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    mPagerAdapter.remove(position);
                }
                // With no pages left, all three toolbar buttons are disabled. Otherwise they are
                // re-enabled, which also restores the delete button detached before the task.
                if (mPagerAdapter.getCount() == 0) {
                    mDeleteButton.setClickable(false);
                    mDeleteButton.setOnClickListener(null);
                    mPreviousButton.setClickable(false);
                    mPreviousButton.setOnClickListener(null);
                    mNextButton.setClickable(false);
                    mNextButton.setOnClickListener(null);
                } else {
                    mDeleteButton.setClickable(true);
                    mDeleteButton.setOnClickListener(FaultQuestionActivity.this);
                    mPreviousButton.setClickable(true);
                    mPreviousButton.setOnClickListener(FaultQuestionActivity.this);
                    mNextButton.setClickable(true);
                    mNextButton.setOnClickListener(FaultQuestionActivity.this);
                }
            }
        }.execute();
    }

    /**
     * Feedback and notes are opened for the question on the current page, passed by its id under
     * "question".
     */
    private void startFeedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        int position = mViewPager.getCurrentItem();
        QuestionView questionView = mPagerAdapter.getItem(position);
        long question = questionView.getId();
        intent.putExtra("question", question);
        startActivity(intent);
    }

    private void startNote() {
        Intent intent = new Intent(this, QuestionNoteActivity2.class);
        intent.putExtra("question", mPagerAdapter.getItem(mViewPager.getCurrentItem()).getId());
        startActivity(intent);
    }

    private void startCard() {
        // The list reaches CardActivity both through generateDataList and as a map extra. The
        // request code routes the card's result to onActivityResult, which moves to the chosen
        // page.
        HashMap<String, Object> questions = new HashMap<String, Object>();
        questions.put("questions", mPagerAdapter.getData());

        Intent intent = new Intent(this, CardActivity.class);
        CardActivity.generateDataList(mPagerAdapter.getData());
        intent.putExtra("questionMap", questions);
        startActivityForResult(intent, Settings.REQUEST_CODE_CARD);
    }

    /**
     * Returns early on null or empty data. Otherwise every question loses its answer state: answer
     * null, answer time -1, score 0.0 and correctness NONE.
     */
    public void reset() {
        List<QuestionView> questionViews = mPagerAdapter.getData();
        if (questionViews == null || questionViews.size() == 0) return ;

        int currentPosition = 0;
        int len = questionViews.size();
        for (int i = currentPosition; i < len; i++) {
            QuestionView questionView = questionViews.get(i);
            questionView.setMyanswer(null);
            questionView.setMyanswerTime(-1l);
            questionView.setMyscore(0.0);
            questionView.setCorrect(QuestionView.NONE);
        }

        // All pages are discarded and rebuilt from the cleared list, then the pager goes back to
        // the first page.
        mPagerAdapter.removeAllView();
        mPagerAdapter.setData(questionViews);
        mViewPager.setCurrentItem(0, true);
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * 读取数据
     */
    protected void runInitTask() {
        // A progress indicator is shown before the work and hidden after success or cancellation.
        // Results are applied on the UI thread in onPostExecute.
        new AsyncTask<Void, Integer, List<QuestionView>>(){

            @Override
            protected List<QuestionView> doInBackground(Void... voids) {
                return loadQuestions();
            }

            @Override
            protected void onPreExecute() {
                BaseUtils.processing(FaultQuestionActivity.this, "加载中...", true);
            }

            @Override
            protected void onPostExecute(List<QuestionView> questions) {
                BaseUtils.processed();
                // mLastPosition is restored only after the data is set. An empty result hides the
                // previous, next and delete buttons, since there is nothing to page through or
                // remove.
                if (questions != null) {
                    mPagerAdapter.setData(questions);
                    mViewPager.setCurrentItem(mLastPosition, true);

                    if (questions.size() == 0) {
                        mPreviousButton.setVisibility(View.GONE);
                        mNextButton.setVisibility(View.GONE);
                        mDeleteButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected void onCancelled(List<QuestionView> questions) {
                BaseUtils.processed();
            }
        }.execute();
    }

    /**
     * Runs on the background thread. If neither extra is set, the list stays empty and the pager
     * shows no pages.
     */
    protected List<QuestionView> loadQuestions() {
        List<Question> questions = new ArrayList<Question>();

        if (chapter != -1) {
            questions = mUserDataService.loadMistakeQuestions(chapter);
        } else if (times != -1) {
            questions = mUserDataService.loadMistakeQuestionsByTimes(times);
        }

        List<QuestionView> questionViews = new ArrayList<QuestionView>();
        // Copies each question's content and metadata into a view model in the same order.
        // Answer-state fields such as the user's answer and score are not copied.
        for (Question q : questions) {
            QuestionView qv = new QuestionView();

            long id = q.getId();
            String title = q.getTitle();
            String options = q.getQuestion();
            String description = q.getDescription();

            qv.setId(id);
            qv.setType(q.getType());
            qv.setTitle(title);
            qv.setQuestion(options);
            qv.setDescription(description);
            qv.setAnswer(q.getAnswer());
            qv.setAnswerCount(q.getAnswerCount());
            qv.setChapter(q.getChapter());
            qv.setChapterType(q.getChapterType());
            qv.setCourse(q.getCourse());
            qv.setMytype(q.getMytype());
            qv.setScore(q.getScore());
            qv.setStopped(q.isStopped());
            qv.setUindex(q.getUindex());

            questionViews.add(qv);
        }

        return questionViews;
    }
}
