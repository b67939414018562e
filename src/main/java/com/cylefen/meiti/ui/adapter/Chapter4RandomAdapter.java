/*
 * Renders Chapter rows for random practice: each chapter's name, with a red 20 px trial marker
 * appended when the chapter is a trial and the course is inactive, and its question count filled
 * into the practice_random_count template. Row views are recycled through a holder kept in the
 * view's tag.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Chapter;

import java.text.MessageFormat;

public class Chapter4RandomAdapter extends MyListAdapter<Chapter> {
	private String canTry = "";
	/**
	 * Set only in the constructor, with no setter here, so the flag stays the same for the
	 * adapter's whole life.
	 */
	private boolean isActiveCourse;

	public Chapter4RandomAdapter(Context c,boolean isActiveCourse) {
		super(c);
		this.isActiveCourse = isActiveCourse;
		canTry = mContext.getString(R.string.item_can_try);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.practice_random_chapter_list_item, null);
			holder.mChapterNameTextView = (TextView) convertView.findViewById(R.id.practice_random_chapter_list_item_name);
			holder.mChapterTrailTextView = (TextView) convertView.findViewById(R.id.practice_random_chapter_list_item_trail);
			holder.mCountTextView = (TextView) convertView.findViewById(R.id.practice_random_chapter_list_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Chapter chapter = mItems.get(position);
		String name = chapter.getName();
      //为试用课程添加文字
		if(chapter.isTrial() && !isActiveCourse) {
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
		// The template is fetched on each bind, and the chapter count is its first argument.
		String countStr = MessageFormat.format(mContext.getString(R.string.practice_random_count), chapter.getCount());
		holder.mCountTextView.setText(countStr);
		return convertView;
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
		/** 题目数量 */
		public TextView mCountTextView;
	}

}
