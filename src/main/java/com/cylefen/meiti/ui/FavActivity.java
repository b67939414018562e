/*
 * Browses the chapters that hold favourite questions as a tree, one level per screen. A Navigation
 * object holds the path from a synthetic root node "top" to the node being shown, and onResume
 * reloads the list for whatever node is current. Tapping a chapter with children pushes it onto
 * the path and starts another FavActivity. Tapping a leaf opens FavQuestionActivity for that
 * chapter. Back pops the path and finishes the activity when the path runs out.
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
import com.cylefen.meiti.model.ChapterView4Favorite;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.ui.adapter.Chapter4FavoriteAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.Navigation;

import java.util.List;

public class FavActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Extra key under which getNewIntent attaches the parent node.
     */
    public static final String INTENT_KEY_PARENT = "parent";
    private static final String TAG = FavActivity.class.getSimpleName();
    private Course mCurrentCourse;
    private ListView mChapterListView;
    private Chapter4FavoriteAdapter mChapterAdapter;
    private MtService mMtService;
    private UserDataService mUserDataService;
    /**
     * Path of visited nodes; its current node is the one whose children are listed. It is set to
     * null on destroy or when back steps past the root.
     */
    private Navigation<ChapterView4Favorite> mNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_activity);
        setHeadTitle(R.string.favorite_title);

        mChapterListView = (ListView) findViewById(R.id.favorite_chapter_listview);
        mChapterAdapter = new Chapter4FavoriteAdapter(FavActivity.this);
        mChapterListView.setAdapter(mChapterAdapter);
        // The empty text view is shown whenever the adapter has no chapters.
        mChapterListView.setEmptyView(findViewById(R.id.favorite_textview_empty));
        mChapterListView.setOnItemClickListener(this);

        mCurrentCourse = App.getCurrentCourse(this);
        long courseId = mCurrentCourse.getId();

        SQLiteOpenHelper sqLiteOpenHelper = App.getUserSQLiteOpenHelper(this);
        SQLiteOpenHelper courseSQLiteOpenHelper = App.getCourseSQLiteOpenHelper(this, courseId);
        mMtService = new MtService(courseSQLiteOpenHelper);
        mUserDataService = new UserDataService(sqLiteOpenHelper, mMtService);


        //记录导航树节点
        mNavigation = new Navigation<ChapterView4Favorite>();

        //表示根节点
        ChapterView4Favorite chapterView4Favorite = new ChapterView4Favorite();
        // Root marker: init recognises it by the code "top", not by the id -1.
        chapterView4Favorite.setId(-1l);
        chapterView4Favorite.setCode("top");
        chapterView4Favorite.setName("top");

        // The path now holds only the root, so the first load lists the top-level chapters.
        mNavigation.init(chapterView4Favorite);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Reloads on every resume, so the list follows whatever node navigation points to when the
        // user returns from another screen.
        init();
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected View.OnClickListener getBackBtnOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Navigation is null after onDestroy or after an earlier back passed the root, so back
        // just closes the activity.
        if (mNavigation == null) {
            finish();
            return;
        }
        // Steps back one node. If that empties the path there is no level left to show and the
        // activity finishes; otherwise a FavActivity is started for the node that is now current.
        mNavigation.shiftPrevious();
        if (mNavigation.current == null) {
            mNavigation = null;
            finish();
        } else {
            ChapterView4Favorite chapterView4Favorite = mNavigation.current;
            Intent intent = getNewIntent(chapterView4Favorite);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        mNavigation = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick");
        ChapterView4Favorite chapterView4Favorite = mChapterAdapter.getItem(position);
        // A non-leaf node becomes current and a new screen opens for it. For a leaf, its id goes
        // to FavQuestionActivity, which reads the "chapter" extra.
        if (!chapterView4Favorite.isLeaf()) {
            mNavigation.shiftNext(chapterView4Favorite);
            Intent intent = getNewIntent(chapterView4Favorite);

            startActivity(intent);
        } else {
            //收藏题
            Intent intent = new Intent(this, FavQuestionActivity.class);
            intent.putExtra("chapter", chapterView4Favorite.getId());

            startActivity(intent);
        }
    }

    private void init() {
        Log.d(TAG, "init");

        // The root loads with no parent code at level 0. Any other node loads level getLevel()+1
        // under its own code, so a level-1 node with code "A" lists the level-2 chapters under
        // "A".
        ChapterView4Favorite chapterView4Favorite = mNavigation.current;
        List<ChapterView4Favorite> chapters = null;
        if (chapterView4Favorite.getCode().equals("top")) {
            Log.d(TAG, "节点: top top");
            chapters = mUserDataService.loadChapter4Favorite(mCurrentCourse.getId(), null, 0);
        } else {
            Log.d(TAG, "节点:" + chapterView4Favorite.getCode() + " " + chapterView4Favorite.getName());
            chapters = mUserDataService.loadChapter4Favorite(mCurrentCourse.getId(), chapterView4Favorite.getCode(), chapterView4Favorite.getLevel() + 1);
        }
        mChapterAdapter.setData(chapters);
    }

    private Intent getNewIntent(ChapterView4Favorite parent) {
        Intent intent = new Intent(this, FavActivity.class);
        // The parent is attached only when one is given; both callers pass a node.
        if (parent != null) {
            intent.putExtra(INTENT_KEY_PARENT, parent);
        }
        return intent;
    }

}
