/*
 * Runs a random practice session using the chapter and limit chosen on the previous screen. It
 * asks the service for up to that many random questions and turns them into decrypted QuestionView
 * items for the question pager. onCreate reuses the answering screen from its parent class but
 * switches off saving practice records and the answer position, and it hides the delete button.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.view.View;

import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.Question;
import com.cylefen.meiti.model.QuestionView;
import com.cylefen.meiti.ui.adapter.question.QuestionPagerAdapter;
import com.cylefen.meiti.util.DES;
import com.cylefen.meiti.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 随机做题的activity类
 */
public class PracticeRandomQuestionActivity2 extends QuestionAnswerActivity {

	private static final String TAG = PracticeRandomQuestionActivity2.class.getSimpleName();
	
	//要加载的题目数量
	private int mLimit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		mChapter = (Chapter) getIntent().getSerializableExtra("chapter");
		// Defaults to 0 when no "limit" extra is present; loadQuestions passes this value to the
		// service unchanged.
		mLimit = getIntent().getIntExtra("limit", 0);
		// The adapter starts with a null question list and the chapter read just above, so
		// mChapter must be set first.
		mPagerAdapter = new QuestionPagerAdapter(this, null, mChapter, false, mUserDataService);
		mPagerAdapter.setStatusListener(this);
		mLastPosition = 0;
		mViewPager.setAdapter(mPagerAdapter);
		mPagerAdapter.setSavePracticeRecord(false);
		setHeadTitle(mChapter.getName());
		runInitTask(mChapter.getId());		
		mNeedSavePosition = false;//屏蔽保存答题位置的功能
		mDeleteButton.setVisibility(View.GONE);
	}

	protected List<QuestionView> loadQuestions(long chapterId) {
		List<Question> questionList = mMtService.getRandomQuestions(chapterId, mLimit);
		List<QuestionView> list = null;
		// A null result from the service is passed on as null, not turned into an empty list.
		if(questionList == null) {
			return list;
		}
		
		list = new ArrayList<QuestionView>();
		for(Question q : questionList) {
			QuestionView qv = new QuestionView();
			
			long id = q.getId();
			String title = q.getTitle();
			String question = q.getQuestion();
			String description = q.getDescription();
			
			// Empty or null fields become "" without decryption. If one decryption throws, the
			// fields already decrypted keep their plain text and the remaining ones keep their
			// stored form.
			try {
				title = StringUtils.isEmpty(title) ? "" : DES.decryptDES(title);
				question = StringUtils.isEmpty(question) ? "" : DES.decryptDES(question);
				description = StringUtils.isEmpty(description) ? "" : DES.decryptDES(description);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			qv.setId(id);
			qv.setType(q.getType());
			qv.setTitle(title);
			qv.setQuestion(question);
			qv.setDescription(description);
			qv.setAnswer(q.getAnswer());
			qv.setAnswerCount(q.getAnswerCount());
			qv.setChapter(q.getChapter());
			qv.setChapterType(q.getChapterType());
			qv.setCourse(q.getCourse());
			qv.setMytype(q.getMytype());
			qv.setScore(q.getScore());
			qv.setStopped(q.isStopped());
			qv.setUindex(q.getUindex());
			
			list.add(qv);
		}
		
		return list;
	}
}
