/*
 * Practice mode for one chapter, built on QuestionAnswerActivity. onCreate sets up the adapter in
 * non-exam mode, restores the last viewed position and loads questions with their stored practice
 * records. Reset deletes the chapter's stored practice records in the background, then clears the
 * saved position and reloads.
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

public class ExamQuestionInPracticeActivity2 extends QuestionAnswerActivity {

    private static final String TAG = ExamQuestionInPracticeActivity2.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mChapter = (Chapter)getIntent().getSerializableExtra("chapter");

        mPagerAdapter = new QuestionPagerAdapter(this,null,mChapter,false,mUserDataService);
        mPagerAdapter.setStatusListener(this);

        // Restores the last viewed position stored for this chapter id, defaulting to 0.
        mLastPosition = App.getLastViewPosition(this,mChapter.getId(),0);
        mViewPager.setAdapter(mPagerAdapter);

        setHeadTitle(mChapter.getName());

        runInitTask(mChapter.getId());//异步加载题目数据

        mNeedSavePosition = true;

        mDeleteButton.setVisibility(View.GONE);
    }

    @Override
    protected List<QuestionView> loadQuestions(long chapter){
        return mUserDataService.loadQuestionWithPracticeRecord(chapter);
    }

    @Override
    public void reset(){
        new AsyncTask<Void,Integer,Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The reload in onPostExecute runs only after this deletion has finished.
                mUserDataService.removeAllPracticeInChapter(mChapter.getId());
                return true;
            }

            @Override
            protected void onPreExecute(){
                BaseUtils.processing(ExamQuestionInPracticeActivity2.this, "清理答题记录中...", false);
            }

            @Override
            protected void onPostExecute(Boolean result){
                BaseUtils.processed();

                App.removeLastViewPosition(ExamQuestionInPracticeActivity2.this,mChapter.getId(),0);
                mLastPosition = 0;
                runInitTask(mChapter.getId());
            }
        }.execute();
    }
}
