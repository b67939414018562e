/*
 * Shows the course's chapter tree one level at a time for random practice. A Navigation model
 * holds the chapter being viewed, and init() reads its current node to load that node's children
 * from MtService into the list adapter. Tapping a chapter that is not a leaf pushes it onto the
 * navigation and starts this activity again; onNewIntent takes the new intent and re-runs init().
 * Tapping a leaf opens PracticeRandomProfileActivity, unless the chapter is not a trial and the
 * course is not active. Back pops one level and relaunches, or finishes once no level is left.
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
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.ui.adapter.Chapter4RandomAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.Navigation;

import java.util.List;

public class PracticeRandomActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = PracticeRandomActivity.class.getSimpleName();

	public static final String INTENT_KEY_PARENT = "parent";

	private MtService mMtService;
	private UserDataService mUserDataService;
	/**
	 * Its current node decides what init() lists. It is set to null when the activity ends, and
	 * onBackPressed treats null as "finish now".
	 */
	private Navigation<Chapter> mNavigation; // 层级导航模型
	private Chapter4RandomAdapter mChapterAdapter; // 章节列表Adapter
	private Course mCurrentCourse;
	/**
	 * Read once in onCreate. It is passed to the adapter and blocks non-trial leaves in
	 * onItemClick.
	 */
	private boolean isActiveCourse;//是否开通此科目
	
	private ListView mChapterListView; // 章节列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.practice_activity);

		setHeadTitle("随机练习");

		// initListView
		mChapterListView = (ListView) findViewById(R.id.practice_chapter_listview);

		// initDataService
		mCurrentCourse = App.getCurrentCourse(this);
		long courseId=mCurrentCourse.getId();
		mMtService = new MtService(App.getCourseSQLiteOpenHelper(this,
				courseId));
		mUserDataService = new UserDataService(
				App.getUserSQLiteOpenHelper(this), mMtService);

		// initData
		mNavigation = new Navigation<Chapter>();
		// Artificial root with id -1. init() recognises it only by the code "top" and then loads
		// the top-level chapters.
		Chapter chapter = new Chapter();
		chapter.setId(-1);
		chapter.setCode("top");
		chapter.setName("top");
		mNavigation.init(chapter);
		
		//初始化科目是否开通
		isActiveCourse=mUserDataService.isActiveCourse(App.getLoginUser(this).getId(), courseId);
		//初始化ListView
		mChapterAdapter = new Chapter4RandomAdapter(this, isActiveCourse);
		mChapterListView.setAdapter(mChapterAdapter);
		mChapterListView.setEmptyView(this.findViewById(R.id.practice_textview_empty));
		mChapterListView.setOnItemClickListener(this);

		// Runs last because init() needs the navigation root, the service and the adapter already
		// set up.
		init();
	}
	
	protected int getBackBtnResId() {
		return R.drawable.back_btn;
	}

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
		// Keeps getIntent() current; init() itself reads mNavigation, not the intent extras.
		setIntent(intent);
		init();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		if (mNavigation == null) {
			finish();
			return;
		}
		// Steps back one level. A null current afterwards means the root was already showing, so
		// the screen closes.
		mNavigation.shiftPrevious();
		if (mNavigation.current == null) {
			mNavigation = null;
			finish();
			return;
		}
		Chapter parent = mNavigation.current;
		Intent newIntent = getNewIntent(parent);
		startActivity(newIntent);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// A later onBackPressed then finishes straight away instead of using stale navigation.
		mNavigation = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Chapter chapter = mChapterAdapter.getItem(position);

		if (!chapter.isLeaf()) {
			mNavigation.shiftNext(chapter);
			startActivity(getNewIntent(chapter));
			return;
		}
		
		// Trial chapters stay open even for a course that is not active; everything else needs
		// activation.
		if(!chapter.isTrial()&&!isActiveCourse){
			BaseUtils.alert(this.getString(R.string.practice_course_need_active));
			return;
		}

		// 底层子目录
		Intent intent = new Intent(this, PracticeRandomProfileActivity.class);
		intent.putExtra("chapter", chapter);
		startActivity(intent);
	}

	/**
	 * 初始化
	 */
	private void init() {
		Chapter parent = mNavigation.current;
		List<Chapter> chapters = null;
		String headTitle = getString(R.string.practice_random_title);
		// At the root the query passes a null parent code and level 0. Otherwise it passes the
		// parent's code and level + 1; for example, a level-1 parent asks for its level-2
		// children.
		if (parent.getCode().equals("top")) {
			Log.d(TAG, "节点: top top");
			chapters = mMtService.getChildChapterList2(mCurrentCourse.getId(),
					null, 0,0);
		} else {
			Log.d(TAG, "节点:" + parent.getCode() + " " + parent.getName());
			headTitle = parent.getName();
			chapters = mMtService.getChildChapterList2(mCurrentCourse.getId(),
					parent.getCode(), parent.getLevel() + 1,  0);
						
		}
		mChapterAdapter.setData(chapters);
		setHeadTitle(headTitle);
	}

	/**
	 * With a null parent the intent carries no "parent" extra.
	 */
	private Intent getNewIntent(Chapter parent) {
		Intent newIntent = new Intent(this, PracticeRandomActivity.class);
		if (parent != null) {
			newIntent.putExtra(INTENT_KEY_PARENT, parent);
		}
		return newIntent;
	}
}
