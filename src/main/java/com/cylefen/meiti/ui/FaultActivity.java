/*
 * Shows the current course's mistake questions in two switchable lists: one grouped by chapter and
 * one grouped by how many times a question was missed. A Navigation path of chapters, starting
 * from a synthetic "top" node, decides which chapters are listed. Tapping a non-leaf chapter
 * pushes it and launches this activity again, while tapping a leaf chapter or a times row opens
 * FaultQuestionActivity with a "chapter" or "times" extra. onCreate builds views, adapters, the
 * path and the services, and each onResume reloads both lists and reapplies the selected tab.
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
import com.cylefen.meiti.model.ChapterView4Favorite;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.MistakeTimes;
import com.cylefen.meiti.ui.adapter.Chapter4FavoriteAdapter;
import com.cylefen.meiti.ui.adapter.FaultTimesAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.Navigation;

import java.util.List;

public class FaultActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private static final String TAG = FaultActivity.class.getSimpleName();

	/**
	 * Extra key under which getNewIntent stores the parent chapter.
	 */
	public static final String INTENT_KEY_PARENT = "parent";

	/**
	 * Tab indexes passed to select(); the value kept in selected survives pauses, so onResume
	 * restores the same tab.
	 */
	private static final int SELECTED_CHAPTER = 0;

    private static final int SELECTED_TIMES = 1;

    private Chapter4FavoriteAdapter mChapterAdapter;

    private FaultTimesAdapter mTimesAdapter;

    private ListView mChapterListView;

    private ListView mTimesListView;

    private View mNavLeftButton;

    private View mNavRightButton;

	/**
	 * Chapter path from the top node to the chapter whose children are listed; reloadChapterList
	 * reads only its current element. It is set to null in onDestroy, which onBackPressed checks
	 * for.
	 */
	private Navigation<ChapterView4Favorite> mNavigation;

	private int selected = SELECTED_CHAPTER;

	private Course mCurrentCourse;

    private MtService mMtService;

    private UserDataService mUserDataService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fault_activity);

        setHeadTitle(R.string.fault_title);

        mNavLeftButton = findViewById(R.id.fault_nav_left);
        mNavRightButton = findViewById(R.id.fault_nav_right);
        mChapterListView = (ListView) findViewById(R.id.fault_left_listview);
        mTimesListView = (ListView) findViewById(R.id.fault_right_listview);

        mNavLeftButton.setOnClickListener(this);
        mNavRightButton.setOnClickListener(this);
        mChapterListView.setOnItemClickListener(this);
        mTimesListView.setOnItemClickListener(this);

        mChapterAdapter = new Chapter4FavoriteAdapter(this);
        mChapterListView.setAdapter(mChapterAdapter);
        // Only the chapter list has an empty view; an empty times list simply shows no rows.
        mChapterListView.setEmptyView(findViewById(R.id.fault_textview_empty));

        mTimesAdapter = new FaultTimesAdapter(this);
        mTimesListView.setAdapter(mTimesAdapter);

        // Root node: id -1 and code "top" make reloadChapterList ask for top-level chapters
        // instead of the children of a real chapter.
        mNavigation = new Navigation<ChapterView4Favorite>();
        ChapterView4Favorite chapter = new ChapterView4Favorite();
        chapter.setId(-1L);
        chapter.setCode("top");
        chapter.setName("top");
        mNavigation.init(chapter);

        // The course is resolved before the services because its id opens the course database, and
        // the same id filters every later list query.
        mCurrentCourse = App.getCurrentCourse(this);
        mMtService = new MtService(App.getCourseSQLiteOpenHelper(this, mCurrentCourse.getId()));
        mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(this), mMtService);
	}

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected View.OnClickListener getBackBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        };
    }

	@Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Both lists are reloaded on every resume so they reflect mistakes removed in
        // FaultQuestionActivity. The switch then reapplies the stored tab, because select() is
        // what sets button backgrounds and list visibility.
        reloadChapterList();
        reloadTimesList();

        switch (selected) {
            case SELECTED_CHAPTER:
                select(SELECTED_CHAPTER);
                break;
            case SELECTED_TIMES:
                select(SELECTED_TIMES);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);

        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // In the chapter tab, back moves up one level. If the path becomes empty the activity
        // finishes, otherwise this activity is launched again for the new current chapter. The
        // times tab uses the default back behaviour.
        switch (selected) {
            case SELECTED_CHAPTER: {
                if (mNavigation == null) {
                    finish();
                    break;
                }
                mNavigation.shiftPrevious();
                if (mNavigation.current == null) {
                    mNavigation = null;
                    finish();
                } else {
                    ChapterView4Favorite chapter = mNavigation.current;
                    startActivity(getNewIntent(chapter));
                }
                break;
            }
            case SELECTED_TIMES: {
                super.onBackPressed();
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        mNavigation = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d(TAG, "onItemClick");

        switch (adapterView.getId()) {
            case R.id.fault_left_listview: {
                ChapterView4Favorite chapter = mChapterAdapter.getItem(position);
                // A non-leaf chapter is pushed onto the path before launching, so
                // reloadChapterList lists its children. A leaf chapter opens its mistake questions
                // by chapter id.
                if (!chapter.isLeaf()) {
                    mNavigation.shiftNext(chapter);
                    startActivity(getNewIntent(chapter));
                } else {
                    Intent intent = new Intent(this, FaultQuestionActivity.class);
                    intent.putExtra("chapter", chapter.getId());
                    startActivity(intent);
                }
                break;
            }
            case R.id.fault_right_listview: {
                Intent intent = new Intent(this, FaultQuestionActivity.class);
                MistakeTimes times = mTimesAdapter.getItem(position);
                Enum<MistakeTimes.Times> t = times.getTimes();
                // Maps the group to the count sent as "times": ONCE gives 1, TWICE gives 2, and
                // any other value gives 3.
                if (MistakeTimes.Times.ONCE == t) {
                    intent.putExtra("times", 1);
                } else if (MistakeTimes.Times.TWICE == t) {
                    intent.putExtra("times", 2);
                } else {
                    intent.putExtra("times", 3);
                }
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fault_nav_left: {
                select(SELECTED_CHAPTER);
                break;
            }
            case R.id.fault_nav_right: {
                select(SELECTED_TIMES);
                break;
            }
        }
    }

    /**
     * 当前节点下的章节列表
     */
    private void reloadChapterList() {
        Log.d(TAG, "reloadChapterList");
        ChapterView4Favorite current = mNavigation.current;
        List<ChapterView4Favorite> chapters = null;
        // The root asks for level-0 chapters with a null parent code. Any other node asks for its
        // children one level deeper; for example, a level-1 chapter yields the level-2 chapters
        // under its code.
        if (current.getCode().equals("top")) {
            Log.d(TAG, "节点: top top");
            chapters = mUserDataService.loadChapter4Mistake(mCurrentCourse.getId(), null, 0);
        } else {
            Log.d(TAG, "节点:" + current.getCode() + " " + current.getName());
            chapters = mUserDataService.loadChapter4Mistake(mCurrentCourse.getId(), current.getCode(), current.getLevel() + 1);
        }
        mChapterAdapter.setData(chapters);

    }

    /**
     * 错题次数列表
     */
    private void reloadTimesList() {
        List<MistakeTimes> timesList = mUserDataService.loadMistakeCountGroupByTimes(mCurrentCourse.getId());

        mTimesAdapter.setData(timesList);
    }

    /**
     * Records the tab first, so onResume and onBackPressed see it. It then swaps the highlighted
     * button drawables and shows one list while hiding the other. An unknown index only updates
     * selected.
     */
    private void select(int index) {
        selected = index;
        switch (index) {
            case SELECTED_CHAPTER: {
                mNavLeftButton.setBackgroundResource(R.drawable.item5_nva_left_h);
                mNavRightButton.setBackgroundResource(R.drawable.item5_nva_right_n);
                mChapterListView.setVisibility(View.VISIBLE);
                mTimesListView.setVisibility(View.GONE);
                break;
            }
            case SELECTED_TIMES: {
                mNavRightButton.setBackgroundResource(R.drawable.item5_nva_right_h);
                mNavLeftButton.setBackgroundResource(R.drawable.item5_nva_left_n);
                mTimesListView.setVisibility(View.VISIBLE);
                mChapterListView.setVisibility(View.GONE);
                break;
            }
        }
    }

	/**
	 * A null parent gives an intent without the parent extra.
	 */
	private Intent getNewIntent(ChapterView4Favorite parent) {
		Intent intent = new Intent(this, FaultActivity.class);
		if(parent != null){
			intent.putExtra(INTENT_KEY_PARENT, parent);
		}

		return intent;
	}
}
