/*
 * Practice screen for one chapter's questions, built on QuestionAnswerActivity. onCreate reads the
 * chapter passed as "chapter", wires the pager adapter to the user data service, and restores the
 * last viewed position saved for that chapter. It then loads the questions through runInitTask,
 * which uses loadQuestions to fetch them with the user's practice records. reset clears those
 * records in the background, drops the saved position, and reloads from the first question.
 */
package com.cylefen.meiti.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.cylefen.meiti.App;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.question.QuestionPagerAdapter;
import com.cylefen.meiti.util.BaseUtils;

import java.util.List;

public class PracticeQuestionActivity2 extends QuestionAnswerActivity {

    private static final String TAG = PracticeQuestionActivity2.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChapter = (Chapter) getIntent().getSerializableExtra("chapter");
        mPagerAdapter = new QuestionPagerAdapter(this, null, mChapter, false, mUserDataService);
        mPagerAdapter.setStatusListener(this);
        // The position is stored under the chapter id with 0 as the last argument, the same pair
        // that reset removes.
        mLastPosition = App.getLastViewPosition(this, mChapter.getId(), 0);
        // 先初始化，后面可能异步处理
        mViewPager.setAdapter(mPagerAdapter);
        setHeadTitle(mChapter.getName());
        runInitTask(mChapter.getId());
        // Saving is switched on only after setup, once the initial position has been read.
        mNeedSavePosition = true;
        mDeleteButton.setVisibility(View.GONE);

    }

    @Override
    protected List<QuestionView> loadQuestions(long id) {
        // Each question comes back together with the user's practice record for it.
        return mUserDataService.loadQuestionWithPracticeRecord(id);
    }

    @Override
    public void reset() {
        // 重置操作，需要删除所有答题记录
        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread; the task always reports true.
                mUserDataService.removeAllPracticeInChapter(mChapter.getId());

                return true;
            }

            @Override
            protected void onPreExecute() {
                BaseUtils.processing(PracticeQuestionActivity2.this, "清理答题记录中...", false);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                BaseUtils.processed();
                App.removeLastViewPosition(PracticeQuestionActivity2.this, mChapter.getId(), 0);
                // Resetting to the first question before reloading stops the old position from
                // being restored.
                mLastPosition = 0;
                runInitTask(mChapter.getId());
            }
        }.execute();
    }

}
