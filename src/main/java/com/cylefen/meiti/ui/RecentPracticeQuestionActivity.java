/*
 * Shows one chapter's questions together with their practice records, reusing the parent answer
 * screen. The Chapter comes from the "chapter" extra; runInitTask then loads questions through the
 * overridden loadQuestions.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.view.View;

import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.question.QuestionPagerAdapter;

import java.util.List;

public class RecentPracticeQuestionActivity extends QuestionAnswerActivity {

	private static final String TAG = RecentPracticeQuestionActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mChapter = (Chapter) getIntent().getSerializableExtra("chapter");

		mPagerAdapter = new QuestionPagerAdapter(this, null, mChapter, false, mUserDataService);
		mPagerAdapter.setStatusListener(this);
		mLastPosition = 0;
		mViewPager.setAdapter(mPagerAdapter);

		setHeadTitle(mChapter.getName());
		runInitTask(mChapter.getId());

		// Viewing past practice does not store a resume position, and deleting is hidden.
		mNeedSavePosition = false;

		mDeleteButton.setVisibility(View.GONE);
	}

	@Override
	protected List<QuestionView> loadQuestions(long chapter) {
		return mUserDataService.loadQuestionWithPracticeRecord(chapter);
	}

}
