/*
 * Lists a course's chapters one level at a time for exam practice, walking down a chapter tree. A
 * Navigation stack, seeded with a sentinel "top" node, records the path. Tapping a non-leaf
 * chapter pushes it and starts ExamActivity again, while back pops the stack and starts it for the
 * node now on top, or finishes once nothing is left. Each onResume calls init, which reads the
 * navigation's current node and loads its children through UserDataService, or the first level
 * when at top. Leaf chapters are not entered; the adapter expands them in place.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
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
import com.cylefen.meiti.ui.adapter.Chapter4ExamAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.Navigation;

import java.util.List;

/**
 * 章节选择.
 */
public class ExamActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = ExamActivity.class.getSimpleName();

    /**
     * Extra key under which getNewIntent stores the chapter the new screen is for.
     */
    public static final String INTENT_KEY_PARENT = "parent";

    /** 导航 */
    private Navigation<ChapterView4Practice> mNavigation;

    /** 章节 ListView */
    private ListView mChapterListView;

    /** 章节适配器 */
    private Chapter4ExamAdapter mChapterAdapter;

    /** 当前课程 */
    private Course mCurrentCourse;

    private MtService mMtService;
    private UserDataService mUserDataService;

    /**
     * Computed once in onCreate for the logged-in user and this course, then handed to the adapter
     * on every refresh.
     */
    boolean isActiveCourse = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_activity);
        setHeadTitle(R.string.exam_title);

        mChapterListView = (ListView) findViewById(R.id.exam_chapter_listview);
        mChapterAdapter = new Chapter4ExamAdapter(this);

        mChapterListView.setAdapter(mChapterAdapter);
        mChapterListView.setEmptyView(findViewById(R.id.exam_textview_empty));

        mChapterListView.setOnItemClickListener(this);

        this.mCurrentCourse = App.getCurrentCourse(this);
        final long courseId = mCurrentCourse.getId();

        final SQLiteOpenHelper courseSql = App.getCourseSQLiteOpenHelper(this, courseId);
        this.mMtService = new MtService(courseSql);

        final SQLiteOpenHelper userSql = App.getUserSQLiteOpenHelper(this);
        this.mUserDataService = new UserDataService(userSql, this.mMtService);

        mNavigation = new Navigation<ChapterView4Practice>();
        ChapterView4Practice top = new ChapterView4Practice();
        // Sentinel root: init recognises it only by its code "top", not by the -1 id.
        top.setId((long) -1);
        top.setCode("top");
        top.setName("top");
        mNavigation.init(top);

        this.isActiveCourse = mUserDataService.isActiveCourse(App.getLoginUser(this).getId(),
                courseId);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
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
        // Replacing the intent lets later getIntent calls see the newest launch when this instance
        // is reused.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // After onDestroy the navigation is null, so back simply finishes.
        if (mNavigation == null) {
            finish();
            return;
        }
        mNavigation.shiftPrevious();
        // No current node after popping means there is no level left to show.
        if (mNavigation.current == null) {
            mNavigation = null; // GC
            finish();
        } else {
            ChapterView4Practice current = mNavigation.current;
            // Otherwise the parent level is shown by starting this activity again for the node now
            // on top of the stack.
            Intent intent = getNewIntent(current);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        mNavigation = null; // GC
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChapterView4Practice chapter = mChapterAdapter.getItem(position);
        if (!chapter.isLeaf()) {
            // 不是叶子, 进入下一层
            mNavigation.shiftNext(chapter);
            // The chapter is pushed before the new screen starts, so the next init reads it as the
            // current node.
            Intent intent = getNewIntent(chapter);
            startActivity(intent);
        } else {
            // 是叶子, 展开习题信息
            mChapterAdapter.expend(view, position);
        }
    }

    /** 初始化或刷新 */
    private void init() {

        // init does not read the intent extra; what it shows depends on mNavigation.current, so
        // the navigation must be initialised before the first onResume.
        ChapterView4Practice current = mNavigation.current;

        String title = this.getString(R.string.exam_title);
        List<ChapterView4Practice> chapterList = null;
        // Example: at top, level 0 is loaded with a null parent code; at a node of level 2, its
        // code and level 3 select its children.
        if (current.getCode().equals("top")) {
            Log.d(TAG, "节点: top top");
            // 显示第一层子项
            chapterList = mUserDataService.loadChapter4Exam(mCurrentCourse.getId(), null, 0);
        } else {
            Log.d(TAG, "节点:" + current.getCode() + " " + current.getName());
            title = current.getName();
            // 根据parent获取其所有的子项
            chapterList = mUserDataService.loadChapter4Exam(mCurrentCourse.getId(), current.getCode(), current.getLevel() + 1);
        }

        // 设置是否开放
        mChapterAdapter.setActiveCourse(this.isActiveCourse);

        // 清除展开状态, 同时会刷新视图
        mChapterAdapter.clearExpend();
        // Expansion is cleared before the new list is set, so no expanded row carries over to a
        // different chapter.
        mChapterAdapter.setData(chapterList);

        // At top the default exam title stays; deeper levels show the chapter's name.
        setHeadTitle(title);
    }

    /**
     * 产生新的Intent.
     * 
     * @param parent 点击项
     * @return
     */
    private Intent getNewIntent(ChapterView4Practice parent) {
        Intent intent = new Intent(this, ExamActivity.class);
        if (parent != null)
            intent.putExtra(INTENT_KEY_PARENT, parent);
        return intent;
    }

}
