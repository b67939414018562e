/*
 * Shows the current course's practice chapter tree as a list, one level at a time. A Navigation
 * object is rooted at a placeholder chapter with code "top" and tracks the path. onResume reloads
 * the children of its current node through UserDataService. Drilling down or going back moves that
 * path one step and starts this activity again, passing the chapter as an extra. Tapping a leaf
 * opens PracticeQuestionActivity2 unless the chapter is not a trial and the course is not active
 * for the logged-in user; init depends on the services and navigation that onCreate builds.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.ChapterView4Practice;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.ui.adapter.Chapter4PracticeAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.Navigation;

import java.util.List;

public class PracticeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Extra key under which getNewIntent stores the chapter whose children should be shown.
     */
    public static final String INTENT_KEY_PARENT = "parent";

    private static final String TAG = PracticeActivity.class.getSimpleName();
    private ListView mChapterListView;
    private Navigation<ChapterView4Practice> mNavigation;
    private Chapter4PracticeAdapter mChapterAdapter;
    private Course mCurrentCourse;
    /**
     * Whether the logged-in user has activated this course; it drives both the adapter's display
     * and whether non-trial leaf chapters may be opened.
     */
    private boolean isActiveCourse;
    private UserDataService mUserDataService;
    private MtService mMtService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_activity);
        setHeadTitle(R.string.practice_title);

        mChapterListView = (ListView) findViewById(R.id.practice_chapter_listview);
        mCurrentCourse = App.getCurrentCourse(this);
        long course = mCurrentCourse.getId();
        // The course database is opened per course id, and the user data service combines the user
        // database with this course service.
        mMtService = new MtService(App.getCourseSQLiteOpenHelper(this, course));
        mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(this), mMtService);

        mNavigation = new Navigation<ChapterView4Practice>();
        ChapterView4Practice chapter = new ChapterView4Practice();
        // The placeholder root gets id -1 and code "top"; init tests the code "top" to load
        // top-level chapters instead of children.
        chapter.setId(-1);
        chapter.setCode("top");
        chapter.setName("top");
        mNavigation.init(chapter);

        // Checked only here in onCreate, so a change in activation is not picked up on resume.
        isActiveCourse = mUserDataService.isActiveCourse(App.getLoginUser(this).getId(), course);
        mChapterAdapter = new Chapter4PracticeAdapter(this, isActiveCourse);
        mChapterListView.setAdapter(mChapterAdapter);
        mChapterListView.setEmptyView(findViewById(R.id.practice_textview_empty));
        mChapterListView.setOnItemClickListener(this);

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Reloading on every resume keeps the list and title matched to the navigation's current
        // node after returning from another screen.
        init();
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected View.OnClickListener getBackBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent calls return this newest one.
        setIntent(intent);
        // Rebuilds the root path if onBackPressed or onDestroy cleared the navigation earlier.
        if (mNavigation == null) {
            mNavigation = new Navigation<ChapterView4Practice>();
            ChapterView4Practice chapter = new ChapterView4Practice();
            chapter.setId(-1);
            chapter.setCode("top");
            chapter.setName("top");
            mNavigation.init(chapter);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (mNavigation == null) {
            finish();
        } else {
            // Steps back one level; stepping back past the root leaves current null, so pressing
            // back at the top level closes the screen.
            mNavigation.shiftPrevious();
            if (mNavigation.current == null) {
                mNavigation = null;
                finish();
            } else {
                ChapterView4Practice chapter = mNavigation.current;
                // Otherwise this activity is started again to show the parent level's chapters.
                startActivity(getNewIntent(chapter));
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Cleared so that a later onNewIntent rebuilds a fresh root path.
        mNavigation = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ChapterView4Practice chapter = mChapterAdapter.getItem(position);
        // Non-leaf chapters always open deeper, whatever the activation state; a leaf is blocked
        // only when it is both not a trial and the course is inactive.
        if (!chapter.isLeaf()) {
            mNavigation.shiftNext(chapter);
            startActivity(getNewIntent(chapter));
        } else if (!(chapter).isTrial() && !isActiveCourse) {
            BaseUtils.alert(getString(R.string.practice_course_need_active));
        } else {
            Intent startIntent = new Intent(this, PracticeQuestionActivity2.class);
            // The chapter is passed as a Serializable under "chapter", which
            // PracticeQuestionActivity2 reads and casts to Chapter.
            startIntent.putExtra("chapter", chapter);
            startActivity(startIntent);
        }
    }

    private void init() {
        ChapterView4Practice current = mNavigation.current;
        List<ChapterView4Practice> chapters;
        String title = getString(R.string.practice_title);

        if (current.getCode().equals("top")) {
            Log.d(TAG, "节点: top top");
            // At the root there is no parent code, and level 0 is requested.
            chapters = mUserDataService.loadChapter4Practice(mCurrentCourse.getId(), null, 0);
            title = getString(R.string.practice_title);
        } else {
            Log.d(TAG, "节点:" + current.getCode() + " " + current.getName());
            // Children are loaded one level below the current node; for example, a level 1 chapter
            // loads its level 2 children filtered by its code.
            chapters = mUserDataService.loadChapter4Practice(mCurrentCourse.getId(), current.getCode(), current.getLevel() + 1);
            title = current.getName();
        }

        mChapterAdapter.setData(chapters);
        setHeadTitle(title);

    }

    private Intent getNewIntent(ChapterView4Practice parent) {
        Intent intent = new Intent(this, PracticeActivity.class);
        // A null parent yields an intent with no parent extra.
        if (parent != null) {
            intent.putExtra(INTENT_KEY_PARENT, parent);

        }
        return intent;
    }

}
