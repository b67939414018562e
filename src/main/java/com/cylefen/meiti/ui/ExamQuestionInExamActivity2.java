/*
 * Runs a timed exam over one chapter's questions. onCreate builds the database services, pager and
 * toolbar, and sizes a countdown from the chapter's limit. It then loads the questions off the
 * main thread and hands them to the pager adapter. Page changes and the favorite button both query
 * the user-data service, so the favorite label matches the shown question. The countdown stops in
 * onPause and restarts in onResume while time remains. The answer-card screen receives the
 * question list plus elapsed time and may send back a position to jump to.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alexfu.countdownview.widget.CountDownView;
import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.ChapterView4Practice;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.ActionListAdapter;
import com.cylefen.meiti.ui.adapter.question.QuestionPagerAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.popup.Settings;
import com.cylefen.meiti.util.BaseUtils;

import java.util.HashMap;
import java.util.List;

public class ExamQuestionInExamActivity2 extends BaseActivity implements ViewPager.OnPageChangeListener,Settings.OnPopupActionClickListener,View.OnClickListener,QuestionPagerAdapter.OnStatusListener {

    private static final String TAG = ExamQuestionInExamActivity2.class.getSimpleName();
    /**
     * Request code for the answer-card screen; onActivityResult matches on it to read back a
     * chosen position.
     */
    private static final int REQUEST_CODE_CARD = 1;

    private MtService mMtService;
    private UserDataService mUserDataService;
    private CountDownView mCountDownView;
    private ViewPager mViewPager;
    private Settings mSettingPopup;
    private QuestionPagerAdapter mPagerAdapter;
    private View mPreviousButton;
    private View mNextButton;
    private TextView mFavoriteButton;
    private TextView mSubmitButton;

    private ChapterView4Practice mChapterView;

    /**
     * Pager index saved in onPause and used in onResume after a settings-driven reload, so
     * returning from answer settings lands on the same question.
     */
    private int mLastPosition = 0;

    /**
     * Total exam time in milliseconds; the elapsed time sent to the card screen is this minus the
     * countdown's remaining millis.
     */
    private long limitMillis;//考试限时

    /**
     * Set only when opening answer settings, so onResume re-applies the current data once on
     * return and then clears it.
     */
    private boolean mNeedRefresh = false;//是否需要刷新

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_question_in_exam_activity);
        // The course database is chosen by the current course's id, and the user-data service is
        // built on the user database together with this course service.
        mMtService = new MtService(App.getCourseSQLiteOpenHelper(this,App.getCurrentCourse(this).getId()));
        mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(this),mMtService);

        mCountDownView = (CountDownView)findViewById(R.id.countdownview);
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(this);

        mPreviousButton = findViewById(R.id.toolbar_previous_button);
        mNextButton = findViewById(R.id.toolbar_next_button);
        mFavoriteButton = (TextView)findViewById(R.id.toolbar_favorite_button);
        mSubmitButton = (TextView)findViewById(R.id.toolbar_submit_button);

        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mFavoriteButton.setOnClickListener(this);
        mSubmitButton.setOnClickListener(this);

        mSettingPopup = new Settings(this);
        mSettingPopup.setOnPopupActionClickListener(this);

        // The chapter must arrive as a serializable "chapter" extra; its name, id, code and time
        // limit are all read from it.
        mChapterView = (ChapterView4Practice)getIntent().getSerializableExtra("chapter");

        // The adapter is created before any questions exist; runInitTask fills it through setData
        // once loading finishes.
        mPagerAdapter = new QuestionPagerAdapter(this,null,mChapterView,true,mUserDataService);
        mPagerAdapter.setStatusListener(this);

        mViewPager.setAdapter(mPagerAdapter);

        setHeadTitle(mChapterView.getName());

        int minutes = mChapterView.getLimitTime();
        // A limit of zero or below falls back to 120 minutes, so such a chapter gets 120 * 60000 =
        // 7,200,000 ms.
        if(minutes <= 0){
            //设置默认的考试时间为120分钟
            minutes = 120;
        }
        limitMillis = 60000 * minutes;
        mCountDownView.setInitialTime(60000 * minutes);

        mLastPosition = 0;

        runInitTask(mChapterView.getId());//执行题目加载，异步加载
    }

    @Override
    protected void onResume(){
        super.onResume();

        fullScreenChange();

        // Only a stopped timer with time left is restarted, so a countdown that reached zero stays
        // stopped; this also starts the timer on the first resume after onCreate.
        if(mCountDownView != null && !mCountDownView.isTimerRunning() && mCountDownView.getCurrentMillis() > 0){
            mCountDownView.start();
        }

        if(mNeedRefresh){
            //这里要重新加载一次数据，初始化状态
            mNeedRefresh = false;
            // The adapter's current list is handed back to setData so the pages are set up again
            // from the same answers; if loading has not finished, nothing is reapplied.
            List<QuestionView> oldData = mPagerAdapter.getData();
            if(oldData != null){
                mPagerAdapter.setData(oldData);
                mViewPager.setCurrentItem(mLastPosition,true);
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        if(mCountDownView != null){
            mCountDownView.stop();
        }

        // Recorded here so onResume can return to this page after a refresh.
        mLastPosition = mViewPager.getCurrentItem();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        if(mCountDownView != null){
            mCountDownView.stop();
        }

        // Detaches the listener so page callbacks no longer reach this destroyed activity.
        mViewPager.setOnPageChangeListener(null);
    }

    @Override
    protected int getBackBtnResId(){
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId(){
        return R.drawable.abc_ic_menu_overflow_material;
    }

    @Override
    protected String getActionBtnText(){
        return "更多";
    }

    @Override
    protected View.OnClickListener getActionBtnOnClickListener(){
        return this;
    }

    @Override
    public void onPopupActionClick(ActionListAdapter.Action action){
        // Action ids 0 to 4 map to feedback, note, answer card, reset and answer settings; other
        // ids are ignored.
        switch(action.id){
            case 0:
                startFeedback();
                break;
            case 1:
                startNote();
                break;
            case 2:
                startCard();
                break;
            case 3:
                reset();
                break;
            case 4:
                // Set before opening settings so onResume reapplies the data when the user comes
                // back.
                mNeedRefresh = true;
                startActivity(new Intent(this,SettingAnswerActivity.class));
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float percentPosition, int percentPixel) {

    }

    @Override
    public void onPageSelected(int position) {
        // Each newly selected page reloads the favorite label for its question by course, chapter
        // and question id.
        QuestionView question = mPagerAdapter.getItem(position);
        long id = question.getId();
        long course = question.getCourse();
        long chapter = question.getChapter();
        initToolbar(course,chapter,id);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Also handles the header's back and overflow buttons, because getActionBtnOnClickListener
        // returns this activity.
        switch(id){
            case R.id.toolbar_previous_button:
                previous();
                break;
            case R.id.toolbar_next_button:
                next();
                break;
            case R.id.toolbar_favorite_button:
                favorite();
                break;
            case R.id.toolbar_submit_button:
                submit();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.action_btn:
                mSettingPopup.popup(view);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_CARD:
                if(RESULT_OK == resultCode){
                    int position = mViewPager.getCurrentItem();
                    // The card screen may return a "position" extra; without it the current page
                    // is kept.
                    position = data.getIntExtra("position", position);
                    mViewPager.setCurrentItem(position, true);
                }
                break;
        }
    }

    private void previous(){
        // On the first page a toast is shown instead of moving.
        if(mViewPager != null && mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        } else {
            Toast.makeText(this, R.string.tips_is_first, Toast.LENGTH_SHORT).show();
        }
    }

    private void next(){
        // Moves only while before the last page; on the last page, or with an empty adapter, the
        // "is last" toast is shown.
        if(mViewPager != null && mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount() - 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        } else {
            Toast.makeText(this, R.string.tips_is_last, Toast.LENGTH_SHORT).show();
        }
    }

    private void favorite(){
        int position = mViewPager.getCurrentItem();
        QuestionView question = mPagerAdapter.getItem(position);
        final long id = question.getId();
        final long course = question.getCourse();
        final long chapter = question.getChapter();
        final String chapterCode = mChapterView.getCode();

        // The button is disabled and unhooked while the toggle runs, so repeated taps cannot start
        // overlapping toggles; onPostExecute restores both.
        mFavoriteButton.setClickable(false);
        mFavoriteButton.setOnClickListener(null);

        new AsyncTask<Void,Integer,Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                Boolean result;
                try{
                    result = mUserDataService.favoriteOrNot(course, chapter, chapterCode, id);
                }catch (Exception e){
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result){
                mFavoriteButton.setClickable(true);
                mFavoriteButton.setOnClickListener(ExamQuestionInExamActivity2.this);
                // On success the label flips by comparing the current text to the favorite string:
                // the favorite text becomes the cancel label, and any other text becomes the
                // favorite label.
                if(result){
                    String s = getString(R.string.toolbar_favorite_button);
                    String buttonText = mFavoriteButton.getText().toString();
                    mFavoriteButton.setText(buttonText.equals(s) ? R.string.toolbar_favorite_cancel_button : R.string.toolbar_favorite_button);
                }
            }

        }.execute();
    }

    private void submit(){
        // Elapsed = limit minus remaining; e.g. a 120-minute limit with 30 minutes left gives
        // 7,200,000 − 1,800,000 = 5,400,000 ms.
        long currentMillis = mCountDownView.getCurrentMillis();
        HashMap<String,Object> questionMap = new HashMap<>();
        questionMap.put("chapter",mChapterView.getId());
        // Chapter id, the question list with its current answers, and elapsed time travel as one
        // "questionMap" extra, started for result so a chosen question can be jumped to.
        questionMap.put("questions",mPagerAdapter.getData());
        questionMap.put("elapsedTime",limitMillis - currentMillis);

        Intent cardIntent = new Intent(this,ExamCardActivity.class);
        cardIntent.putExtra("questionMap", questionMap);
        startActivityForResult(cardIntent,REQUEST_CODE_CARD);
    }

    private void startFeedback(){
        Intent feedbackIntent = new Intent(this,FeedbackActivity.class);
        int position = mViewPager.getCurrentItem();
        QuestionView question = mPagerAdapter.getItem(position);
        long id = question.getId();
        // Only the shown question's id is passed, as the "question" extra.
        feedbackIntent.putExtra("question",id);
        startActivity(feedbackIntent);
    }

    private void startNote(){
        Intent noteIntent = new Intent(this,QuestionNoteActivity2.class);
        noteIntent.putExtra("question", mPagerAdapter.getItem(mViewPager.getCurrentItem()).getId());
        startActivity(noteIntent);
    }

    private void startCard(){
        // Builds the same card request as submit.
        long currentMillis = mCountDownView.getCurrentMillis();
        HashMap<String,Object> questionMap = new HashMap<>();
        questionMap.put("chapter",mChapterView.getId());
        questionMap.put("questions",mPagerAdapter.getData());
        questionMap.put("elapsedTime",limitMillis - currentMillis);

        Intent cardIntent = new Intent(this,ExamCardActivity.class);
        cardIntent.putExtra("questionMap", questionMap);
        startActivityForResult(cardIntent,REQUEST_CODE_CARD);
    }

    public void reset(){
        List<QuestionView> questionViews = mPagerAdapter.getData();
        // Nothing to do when questions have not loaded or the list is empty.
        if(questionViews == null || questionViews.size() == 0){
            return;
        }
        int len = questionViews.size();
        // Clears answer, answer time (-1), score and correctness on each in-memory question;
        // nothing in the databases is changed here.
        for(int i = 0; i < len; i++){
            QuestionView q = questionViews.get(i);
            q.setMyanswer(null);
            q.setMyanswerTime(-1);
            q.setMyscore(0);
            q.setCorrect(QuestionView.NONE);
        }
        // Pages are removed before the cleared list is set again, then page 0 is shown and the
        // adapter notified.
        mPagerAdapter.removeAllView();
        mPagerAdapter.setData(questionViews);
        //跳转到第一页，并刷新
        mViewPager.setCurrentItem(0, true);
        mPagerAdapter.notifyDataSetChanged();
    }

    private void initToolbar(long course,long chapter,long question){
        // Queries the user database on the calling thread; it runs on every page change and after
        // the initial load.
        boolean isFavorite = mUserDataService.isFavoriteQuestion(course, chapter, question);
        if(isFavorite){
            mFavoriteButton.setText(R.string.toolbar_favorite_cancel_button);
        } else {
            mFavoriteButton.setText(R.string.toolbar_favorite_button);
        }
    }

    private void runInitTask(long chapter){

        AsyncTask<Void,Integer,List<QuestionView>> task = new AsyncTask<Void, Integer, List<QuestionView>>() {

            @Override
            protected List<QuestionView> doInBackground(Void... voids) {
                // Runs off the main thread; the loading dialog opened in onPreExecute is closed in
                // both onPostExecute and onCancelled.
                return mUserDataService.loadQuestionWithOutPracticeRecord(chapter);
            }

            @Override
            protected void onPreExecute(){
                BaseUtils.processing(ExamQuestionInExamActivity2.this,"加载中...",true);
            }

            @Override
            protected void onPostExecute(List<QuestionView> result){
                BaseUtils.processed();
                // A null result leaves the pager empty; otherwise the first question's favorite
                // label is set directly here rather than relying on onPageSelected.
                if(result != null){
                    mPagerAdapter.setData(result);
                    mViewPager.setCurrentItem(0,true);
                    QuestionView question = mPagerAdapter.getItem(0);
                    long id = question.getId();
                    long course = question.getCourse();
                    long chapter = question.getChapter();
                    initToolbar(course,chapter,id);
                }
            }

            @Override
            protected void onCancelled(List<QuestionView> result){
                BaseUtils.processed();
            }
        };

        task.execute();
    }

    @Override
    public void onStatusChange(boolean status) {
        // When the adapter reports a status change and auto-next is on in the app settings, the
        // pager advances; on the final question this shows the "is last" toast instead.
        boolean isAutoNext = App.isAutoNext(ExamQuestionInExamActivity2.this);
        if(isAutoNext){
            next();
        }
    }
}
