/*
 * Lists the chapters of the current course that have recent practice, and opens the chosen
 * chapter's practice questions. onCreate builds the course and user database services, the adapter
 * and the list wiring. onResume reloads the chapters on every return to the screen. A tap passes
 * the selected Chapter to RecentPracticeQuestionActivity.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.ui.adapter.Chapter4RecentPracticeAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;

import java.util.List;

public class RecentPracticeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = RecentPracticeActivity.class.getSimpleName();

    private ListView mChapterListView;
    private MtService mMtService;
    private UserDataService mUserDataService;
    private Course mCurrentCourse;
    private Chapter4RecentPracticeAdapter mChapterAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_activity);
        setHeadTitle(R.string.right_personal_center_item2);
        mChapterListView = (ListView) findViewById(R.id.practice_chapter_listview);

        mCurrentCourse = App.getCurrentCourse(this);
        long course = mCurrentCourse.getId();
        // The course database is opened per course id, and UserDataService reads the user database
        // together with this course service.
        mMtService = new MtService(App.getCourseSQLiteOpenHelper(RecentPracticeActivity.this, course));
        mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(RecentPracticeActivity.this), mMtService);
        mChapterAdapter = new Chapter4RecentPracticeAdapter(this);
        mChapterListView.setAdapter(mChapterAdapter);
        // When the adapter holds no chapters, the list shows this empty text view instead.
        mChapterListView.setEmptyView(findViewById(R.id.practice_textview_empty));
        mChapterListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list after returning from the
        // question screen, where new practice may have been recorded.
        init();
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Chapter chapter = mChapterAdapter.getItem(position);
        Intent startIntent = new Intent(RecentPracticeActivity.this, RecentPracticeQuestionActivity.class);
        // The "chapter" key must match the one RecentPracticeQuestionActivity reads, and Chapter
        // travels as a Serializable extra.
        startIntent.putExtra("chapter", chapter);
        startActivity(startIntent);
    }

    private void init() {
        // The query runs synchronously on the UI thread, with 20 passed as the second argument.
        List<Chapter> chapters = mUserDataService.loadChapter4Recent(mCurrentCourse.getId(), 20);
        mChapterAdapter.setData(chapters);
    }
}
