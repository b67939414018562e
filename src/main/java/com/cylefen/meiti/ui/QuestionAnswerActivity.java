/*
 * Pages through a list of QuestionView items in a ViewPager, with previous, next and favorite
 * toolbar buttons and a popup menu. runInitTask calls loadQuestions on a background thread, hands
 * the result to the pager adapter and opens the page at mLastPosition. onPageSelected refreshes
 * the favorite label for each page shown. When mNeedSavePosition is set, it also saves or clears
 * the resume point. mLastPosition is captured in onPause. onResume uses it to restore the page
 * after the answer-settings screen sets mNeedRefresh. The answer card is opened for a result and
 * returns a page index to jump to.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.ActionListAdapter;
import com.cylefen.meiti.ui.adapter.question.QuestionPagerAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.popup.Settings;
import com.cylefen.meiti.util.BaseUtils;

import java.util.List;

public class QuestionAnswerActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
		Settings.OnPopupActionClickListener, QuestionPagerAdapter.OnStatusListener {

	private static final String TAG = QuestionAnswerActivity.class.getSimpleName();
	
	/**
	 * onActivityResult matches this code to handle the position returned by CardActivity.
	 */
	private static final int REQUEST_CODE_CARD = 1;//答题卡
	/** 逻辑数据 **/
	protected MtService mMtService;
	protected UserDataService mUserDataService;

	/** Data **/
	protected Chapter mChapter;
	protected QuestionPagerAdapter mPagerAdapter;
	protected Settings mSettingPopup;

	/** Data flag **/
	protected boolean mNeedRefresh = false;// 用于答题设置页面是否需要刷新
	protected boolean mNeedSavePosition = false;// 是否保存答题位置

	/** UI **/
	protected ViewPager mViewPager;
	protected View mPreviousButton, mNextButton;
	protected TextView mFavoriteButton, mDeleteButton;
	/**
	 * Written in onPause. onResume and runInitTask use it as the page to open.
	 */
	protected int mLastPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vm_question_answer_activity);

		// init data
		mMtService = new MtService(App.getCourseSQLiteOpenHelper(this, App.getCurrentCourse(this).getId()));
		mUserDataService = new UserDataService(App.getUserSQLiteOpenHelper(this), mMtService);

		// init UI
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setOnPageChangeListener(this);
		mPreviousButton = findViewById(R.id.toolbar_previous_button);
		mNextButton = findViewById(R.id.toolbar_next_button);
		mFavoriteButton = (TextView) findViewById(R.id.toolbar_favorite_button);
		mDeleteButton = (TextView) findViewById(R.id.toolbar_delete_button);

		mPreviousButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		mFavoriteButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);

		// settings popup
		mSettingPopup = new Settings(this);
		mSettingPopup.setOnPopupActionClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// True only after menu action 4 opened the answer settings. It is cleared before the
		// refresh so the refresh runs once.
		if (!mNeedRefresh) {
			return;
		}
		mNeedRefresh = false;

		List<QuestionView> oldData = mPagerAdapter.getData();
		if (oldData == null) {
			return;
		}

		// Passing the same list back in makes the adapter rebuild its pages under the new
		// settings. Then the page saved in onPause is restored.
		mPagerAdapter.setData(oldData);
		mViewPager.setCurrentItem(mLastPosition, true);
	}

	public void onPause() {
		super.onPause();
		mLastPosition = mViewPager.getCurrentItem();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mViewPager.setOnPageChangeListener(null);
	}

	protected int getBackBtnResId() {
		return R.drawable.back_btn;
	}

	protected int getActionBtnResId() {
		return R.drawable.abc_ic_menu_overflow_material;
	}

	protected String getActionBtnText() {
		return "更多";
	}

	protected View.OnClickListener getActionBtnOnClickListener() {
		return this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_btn:
			mSettingPopup.popup(v);
			break;

		case R.id.toolbar_previous_button:
			previous();
			break;

		case R.id.toolbar_next_button:
			next();
			break;

		case R.id.toolbar_favorite_button:
			favorite();
			break;

		case R.id.toolbar_delete_button:
			delete();
			break;

		default:
			break;
		}
	}

	@Override
	public void onPopupActionClick(ActionListAdapter.Action action) {
		// Menu ids map 0 to feedback, 1 to note, 2 to answer card, 3 to reset and 4 to answer
		// settings. Any other id is ignored.
		switch (action.id) {
		case 0: // 反馈
			startFeedback();
			break;

		case 1: // 笔记
			startNote();
			break;

		case 2: // 答题卡
			startCard();
			break;

		case 3: // 重置
			reset();
			break;

		case 4: // 答题设置
			// Set before leaving so that onResume, on return, rebinds the pages.
			mNeedRefresh = true;
			startActivity(new Intent(this, SettingAnswerActivity.class));
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		QuestionView q = mPagerAdapter.getItem(position);
		long questionId = q.getId();
		long course = q.getCourse();
		long chapter = q.getChapter();

		// 初始化工具栏按钮
		initToolbar(course, chapter, questionId);

		// 保存答题进度
		if (position > 0) {
			if (mNeedSavePosition) {
				App.saveLastViewPosition(this, chapter, position, 0);//保存最后答题位置
			}
		} else {
			if (mNeedSavePosition) {
				App.removeLastViewPosition(this, chapter , 0);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_CARD:
			if(RESULT_OK == resultCode){
				int currentPosition = mViewPager.getCurrentItem();
				// If the card returns no "position" extra, the pager stays on the current page.
				int position = data.getIntExtra("position", currentPosition);
				mViewPager.setCurrentItem(position, true);
			}
			break;
		}
	}
	
	/** UI operation **/
	private void previous() {
		if (mViewPager == null || mViewPager.getCurrentItem() <= 0) {
			Toast.makeText(this, R.string.tips_is_first, Toast.LENGTH_SHORT).show();
			return;
		}
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
	}

	private void next() {
		// The last index is count - 1; with 10 questions, page 9 shows the "last" toast instead of
		// moving.
		if (mViewPager == null || mViewPager.getCurrentItem() >= (mViewPager.getAdapter().getCount() - 1)) {
			Toast.makeText(this, R.string.tips_is_last, Toast.LENGTH_SHORT).show();
			return;
		}
		mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
	}

	private void favorite() {
		int position = mViewPager.getCurrentItem();
		QuestionView q = mPagerAdapter.getItem(position);
		final long questionId = q.getId();
		final long course = q.getCourse();
		final long chapter = q.getChapter();
		final String chapterCode = mChapter.getCode();

		// Disabling the button and dropping its listener stops repeated taps from starting a
		// second task. onPostExecute turns both back on.
		mFavoriteButton.setClickable(false);
		mFavoriteButton.setOnClickListener(null);

		new AsyncTask<Void, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean result = false;
				try {
					// Any exception is printed and leaves result false, so the label does not
					// change.
					result = mUserDataService.favoriteOrNot(course, chapter, chapterCode, questionId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				mFavoriteButton.setClickable(true);
				mFavoriteButton.setOnClickListener(QuestionAnswerActivity.this);

				// On success the label toggles. If it currently reads the favorite text it becomes
				// the cancel text, and the other way round.
				if (result) {
					String cancelFavorite = getString(R.string.toolbar_favorite_button);
					String buttonText = mFavoriteButton.getText().toString();
					mFavoriteButton.setText(buttonText.equals(cancelFavorite) ? R.string.toolbar_favorite_cancel_button
							: R.string.toolbar_favorite_button);
				}
			}
		}.execute();
	}

	private void delete() {

	}

	/** 答题设置操作 **/
	private void startFeedback() {
		Intent intent = new Intent(this, FeedbackActivity.class);

		int currentIndex = mViewPager.getCurrentItem();
		QuestionView q = mPagerAdapter.getItem(currentIndex);
		long questionId = q.getId();
		intent.putExtra("question", questionId);

		startActivity(intent);
	}

	private void startNote() {
		Intent intent = new Intent(this, QuestionNoteActivity2.class);

		long questionId = mPagerAdapter.getItem(mViewPager.getCurrentItem()).getId();
		intent.putExtra("question", questionId);

		startActivity(intent);
	}

	private void startCard() {
		Intent intent = new Intent(this, CardActivity.class);
		CardActivity.generateDataList(mPagerAdapter.getData());
		startActivityForResult(intent, REQUEST_CODE_CARD);
	}

	public void reset() {
		List<QuestionView> oldList = mPagerAdapter.getData();
		if (oldList == null || oldList.size() == 0) {
			return;
		}

		// Clears each question's answer state: null answer, time -1, score 0 and correct -1.
		int len = oldList.size();
		for (int i = 0; i < len; i++) {
			QuestionView qv = oldList.get(i);
			qv.setMyanswer(null);
			qv.setMyanswerTime(-1);
			qv.setMyscore(0f);
			qv.setCorrect(-1);
		}

		// remove pool
		mPagerAdapter.removeAllView();
		// clear answer
		mPagerAdapter.setData(oldList);
		// show first item
		mViewPager.setCurrentItem(0, true);
		mPagerAdapter.notifyDataSetChanged();
	}

	/** toolbar button status operation **/
	private void initToolbar(long course, long chapter, long question) {
		if (mUserDataService.isFavoriteQuestion(course, chapter, question)) {
			mFavoriteButton.setText(R.string.toolbar_favorite_cancel_button);
		} else {
			mFavoriteButton.setText(R.string.toolbar_favorite_button);
		}
	}

	/** asyn task2load data **/
	protected void runInitTask(final long chapterId) {
		// onPreExecute shows the loading dialog, and both onPostExecute and onCancelled close it.
		new AsyncTask<Void, Integer, List<QuestionView>>() {
			@Override
			protected List<QuestionView> doInBackground(Void... params) {
				return loadQuestions(chapterId);
			}

			@Override
			protected void onPreExecute() {
				BaseUtils.processing(QuestionAnswerActivity.this, "加载中...", true);
			}

			@Override
			protected void onPostExecute(List<QuestionView> result) {
				BaseUtils.processed();

				// A null or empty load leaves the pager untouched.
				if (result == null || result.isEmpty()) {
					return;
				}
				mPagerAdapter.setData(result);
				mViewPager.setCurrentItem(mLastPosition, true);

				// mLastPosition must be a valid index into the loaded list.
				QuestionView q = mPagerAdapter.getItem(mLastPosition);
				long question = q.getId();
				long course = q.getCourse();
				long chapter = q.getChapter();
				// At page 0 the toolbar is set here directly. Other start positions leave it to
				// onPageSelected.
				if (mLastPosition == 0) {
					initToolbar(course, chapter, question);
				}
			}

			@Override
			protected void onCancelled(List<QuestionView> result) {
				BaseUtils.processed();
			}
		}.execute();
	}

	/**
	 * Returns null as written, so runInitTask's onPostExecute stops at its empty-result check.
	 */
	protected List<QuestionView> loadQuestions(long chapterId) {
		return null;
	}

	/**
	 * 回调接口：答题结果回调方法
	 */
	@Override
	public void onStatusChange(boolean correct) {
		// Advances only when the auto-next setting is on and the answer is correct. On the last
		// page next() just shows the "last" toast.
		if (App.isAutoNext(this) && correct) {
			next();
		}
	}
}
