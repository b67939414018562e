/*
 * Lets the user pick how many questions of a chapter to practise at random, then opens the random
 * question screen with that choice. The chapter comes in as the serializable extra "chapter". Its
 * count sets both the seek bar maximum and the starting choice, so by default all questions are
 * selected. The seek bar callbacks keep the progress field current. The OK button sends a copy of
 * the chapter plus that number as "limit".
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Chapter;
import com.cylefen.meiti.model.ChapterView4Practice;
import com.cylefen.meiti.ui.base.BaseActivity;

public class PracticeRandomProfileActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

	private static final String TAG = PracticeRandomProfileActivity.class.getSimpleName();

	private Chapter chapter;
	
	private long chapterId;

	private TextView mTotalCount, mLimitCount;
	private TextView mPercent;
	private SeekBar mSeekBar;
	
	//总题目数量
	private int totalCount;
	//最终结果
	private int progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.practice_random_profile_activity);
		setHeadTitle(R.string.practice_random_title);

		mTotalCount = (TextView) findViewById(R.id.practice_random_profile_total_count);
		mLimitCount = (TextView) findViewById(R.id.practice_random_profile_limit_count);
		mPercent = (TextView) findViewById(R.id.practice_random_profile_percent);
		
		mSeekBar = (SeekBar) findViewById(R.id.practice_random_profile_seekbar);
		
		findViewById(R.id.practice_random_profile_ok).setOnClickListener(this);
		
		// The intent must carry a Chapter under "chapter"; its count drives every value set below.
		chapter = (Chapter) getIntent().getSerializableExtra("chapter");
		chapterId = chapter.getId();
		
		totalCount = chapter.getCount();
		progress = totalCount;
		mTotalCount.setText("" + totalCount);
		mLimitCount.setText("" + progress);
		mPercent.setText("" + getPercent());
		// The maximum equals the question count, so the limit the user can pick runs from 0 to
		// totalCount.
		mSeekBar.setMax(totalCount);
		mSeekBar.setProgress(progress);
		// The listener is attached after setProgress, so the initial value does not pass through
		// onProgressChanged.
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected int getBackBtnResId() {
		return R.drawable.back_btn;
	}

	@Override
	public void onClick(View v) {
		//继续练习
		Intent intent = new Intent(this, PracticeRandomQuestionActivity2.class);
		// The chapter's fields are copied one by one into a ChapterView4Practice, which is what
		// the next screen receives under "chapter".
		ChapterView4Practice chapterView=new ChapterView4Practice();
		chapterView.setId(chapter.getId());
		chapterView.setCode(chapter.getCode());
		chapterView.setName(chapter.getName());
		chapterView.setLevel(chapter.getLevel());
		chapterView.setLeaf(chapter.isLeaf());
		chapterView.setCount(chapter.getCount());
		chapterView.setLimitTime(chapter.getLimitTime());
		chapterView.setTrial(chapter.isTrial());
		chapterView.setType(chapter.getType());
		
		intent.putExtra("chapter", chapterView);
		intent.putExtra("limit", progress);
		startActivity(intent);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Stored on every step so onClick always sends the latest value, even while the labels
		// still show the old one.
		this.progress = progress;
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// The labels refresh only once the drag ends.
		mLimitCount.setText("" + progress);
		mPercent.setText("" + getPercent());
	}

	private String getPercent() {
		// Rounded share of the chapter: 7 of 20 gives 700/20 = 35, shown as "35 %", and 1 of 3
		// gives 33.3, shown as "33 %". With totalCount 0 the float division gives NaN, which
		// Math.round turns into 0.
		int percent = Math.round(progress * 100f / totalCount);
		return percent + " %";
	}
}
