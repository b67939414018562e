/*
 * Renders ChapterView4Practice rows with completed count, progress and correct rate filled into
 * string templates. A trial marker is added to the name when the course is not active, and each
 * row has a hidden action bar holding exam and practice buttons. expend records the expanded row
 * view and position, and getView shows the bar only at that position and only for leaf chapters.
 * clearExpend forgets the row. The buttons open the exam or practice activity with the chapter as
 * an extra when the chapter is a trial or the course is active, and show a toast otherwise.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.ChapterView4Practice;
import com.cylefen.meiti.ui.ExamQuestionInExamActivity2;
import com.cylefen.meiti.ui.ExamQuestionInPracticeActivity2;

import java.text.MessageFormat;

public class Chapter4ExamAdapter extends MyListAdapter<ChapterView4Practice> {

	/**
	 * Position of the row whose action bar is open, or -1 for none. It is kept together with
	 * mLastExpendItem.
	 */
	private int mLastExpendItemPosition = -1;
	private String canTry = "";
	/**
	 * These initializers run after the MyListAdapter constructor returns, so they rely on mContext
	 * having been set there.
	 */
	private String completedTem = mContext
			.getString(R.string.practice_completed_tmp);
	private String progressTem = mContext
			.getString(R.string.practice_progress_tmp);
	private String correctRateTem = mContext
			.getString(R.string.practice_correct_rate_tmp);
	/**
	 * Row view last expanded, used to hide its bar when another row expands. Because rows are
	 * recycled, it may by then be bound to a different position.
	 */
	private View mLastExpendItem;
	
	private boolean isActiveCourse = false;

	public Chapter4ExamAdapter(Context c) {
		super(c);
		mLastExpendItemPosition = -1;
		mLastExpendItem = null;
		canTry = mContext.getString(R.string.item_can_try);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.exam_chapter_list_item,
					null);
			holder.mChapterNameTextView = (TextView) convertView
					.findViewById(R.id.exam_chapter_list_item_name);
			holder.mChapterTrailTextView = (TextView) convertView
					.findViewById(R.id.exam_chapter_list_item_trail);
			holder.mCompleteCountTextView = (TextView) convertView
					.findViewById(R.id.exam_chapter_list_item_completed);
			holder.mCompleteProgressTextView = (TextView) convertView
					.findViewById(R.id.exam_chapter_list_item_progress);
			holder.mCorrectRateTextView = (TextView) convertView
					.findViewById(R.id.exam_chapter_list_item_correct_rate);
			holder.mActionView = convertView
					.findViewById(R.id.exam_chapter_list_item_action_layout);
			holder.mExamButton = (Button) convertView
					.findViewById(R.id.exam_chapter_list_item_start_exam);
			holder.mPracticeButton = (Button) convertView
					.findViewById(R.id.exam_chapter_list_item_start_practice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ChapterView4Practice chapter = mItems.get(position);
		
		// MessageFormat fills the template's arguments in order: the completed count, then the
		// total. A template of "{0}/{1}" with 3 and 10 would give "3/10".
		String completedStr = MessageFormat.format(completedTem,
				chapter.getCompletedCount(), chapter.getCount());
		String progressStr = MessageFormat.format(progressTem,
				chapter.getCompletedProgress());
		String correctRateStr = MessageFormat.format(correctRateTem,
				chapter.getCompletedCorrectRate());
		
		String name = chapter.getName();
		
		//为试用课程添加文字
		if(chapter.isTrial() && !isActiveCourse) {
			// start and end bracket only the appended marker. For a 4-character name and a
			// 2-character marker, the span is [4, 6), drawn red at 20 px.
			int start = name.length();
			int end = name.length() + canTry.length();
			name = name + canTry;
			SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(name);
			mSpannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);  
			mSpannableStringBuilder.setSpan(new AbsoluteSizeSpan(20), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			holder.mChapterNameTextView.setText(mSpannableStringBuilder);
		} else {
			holder.mChapterNameTextView.setText(name);
		}

		holder.mCompleteCountTextView.setText(completedStr);
		holder.mCompleteProgressTextView.setText(progressStr);
		holder.mCorrectRateTextView.setText(correctRateStr);
		// Visibility is set in both branches because a recycled view may still show the bar it had
		// for another position.
		if ((mLastExpendItemPosition == position) && (chapter.isLeaf())) {
			holder.mActionView.setVisibility(View.VISIBLE);
		} else {
			holder.mActionView.setVisibility(View.GONE);
		}
		// Listeners are replaced on every bind so the captured chapter matches this row.
		// isActiveCourse is read when the button is clicked, not when the row is bound.
		holder.mExamButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Trial chapters open even without activation. The name marker, though, appears
				// only while the course is inactive.
				if(chapter.isTrial() || isActiveCourse) {
					Intent startIntent = new Intent(mContext,
							ExamQuestionInExamActivity2.class);
					startIntent.putExtra("chapter", chapter);
					mContext.startActivity(startIntent);
				} else {
					Toast.makeText(mContext, R.string.exam_course_need_active, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		holder.mPracticeButton
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if(chapter.isTrial() || isActiveCourse) {
							Intent startIntent = new Intent(mContext,
									ExamQuestionInPracticeActivity2.class);
							startIntent.putExtra("chapter", chapter);
							mContext.startActivity(startIntent);
						} else {
							Toast.makeText(mContext, R.string.exam_course_need_active, Toast.LENGTH_SHORT).show();
				        }
					}
				});
		return convertView;
	}
	
	/**
	 * Only stores the flag. Rows already on screen keep their markers until getView binds them
	 * again.
	 */
	public void setActiveCourse(boolean isActiveCourse) {
		this.isActiveCourse = isActiveCourse;
	}

	/**
	 * 展开某一行
	 * 
	 * @param position
	 */
	public void expend(View view, int position) {
		// When a different position was expanded earlier, its bar is hidden through the cached
		// holder. Expanding the same position again just keeps it open. Unlike getView, this
		// method does not check isLeaf.
		if ((mLastExpendItem != null) && (mLastExpendItemPosition != position)) {
			ViewHolder holder = (ViewHolder) mLastExpendItem.getTag();
			holder.mActionView.setVisibility(View.GONE);
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.mActionView.setVisibility(View.VISIBLE);
		mLastExpendItem = view;
		mLastExpendItemPosition = position;
	}

	/**
	 * Clears the record without touching any view. Bars already visible stay shown until getView
	 * rebinds their rows, which then hides them.
	 */
	public void clearExpend() {
		mLastExpendItemPosition = -1;
		mLastExpendItem = null;
	}

	/**
	 * 单元格
	 * 
	 */
	public final class ViewHolder {
		/** 章节名称 */
		public TextView mChapterNameTextView;
		/** 章节路径 */
		public TextView mChapterTrailTextView;
		/** 完成数量 */
		public TextView mCompleteCountTextView;
		/** 完成进度 */
		public TextView mCompleteProgressTextView;
		/** 正确率 */
		public TextView mCorrectRateTextView;
		/** 点击后的操作布局 */
		public View mActionView;
		/** 考试按钮 */
		public Button mExamButton;
		/** 练习按钮 */
		public Button mPracticeButton;
	}

}
