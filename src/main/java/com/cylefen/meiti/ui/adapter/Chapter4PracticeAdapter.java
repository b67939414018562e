/*
 * Renders practice chapter rows showing each chapter's name, completed count, progress and correct
 * rate. The three templates are loaded once in the constructor. When a chapter is a trial and the
 * course is not active, a red marker is appended to the name. Rows are recycled through holders
 * kept in their tags, and setActiveCourse updates the flag and redraws the list so the markers
 * change at once.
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
import com.cylefen.meiti.model.ChapterView4Practice;

import java.text.MessageFormat;

/**
 * 练习的chapter列表的适配器
 */
public class Chapter4PracticeAdapter extends MyListAdapter<ChapterView4Practice> {

    /**
     * Read in the constructor after super(c), which supplies mContext.
     */
    private String completedTem;
    private String progressTem;
    private String correctRateTem;
    private boolean isActiveCourse;
    private String canTry = "";
    public Chapter4PracticeAdapter(Context c, boolean isActiveCourse) {
        super(c);
        this.isActiveCourse = isActiveCourse;
        completedTem = mContext.getString(R.string.practice_completed_tmp);
        progressTem = mContext.getString(R.string.practice_progress_tmp);
        correctRateTem = mContext.getString(R.string.practice_correct_rate_tmp);
        canTry = mContext.getString(R.string.item_can_try);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.practice_chapter_list_item, null);
            holder.mChapterNameTextView = (TextView) convertView
                    .findViewById(R.id.practice_chapter_list_item_name);
            holder.mCompleteCountTextView = (TextView) convertView
                    .findViewById(R.id.practice_chapter_list_item_completed);
            holder.mCompleteProgressTextView = (TextView) convertView
                    .findViewById(R.id.practice_chapter_list_item_progress);
            holder.mCorrectRateTextView = (TextView) convertView
                    .findViewById(R.id.practice_chapter_list_item_correct_rate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChapterView4Practice chapterView4Practice = mItems.get(position);
        
        // The completed template takes two arguments, the completed count then the total. The
        // progress and correct-rate templates take one each.
        String completedStr = MessageFormat.format(
                completedTem,
                chapterView4Practice.getCompletedCount(),
                chapterView4Practice.getCount());
        String progressStr =
                MessageFormat.format(progressTem, chapterView4Practice.getCompletedProgress());
        String correctRateStr = MessageFormat.format(correctRateTem,
                chapterView4Practice.getCompletedCorrectRate());
        String name = chapterView4Practice.getName();
        
      //为试用课程添加文字
		if(chapterView4Practice.isTrial() && !isActiveCourse) {
			// The span covers only the appended marker. For a 5-character name and a 3-character
			// marker, start is 5 and end is 8, so characters 5 to 7 turn red at 20 px. With
			// SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the end would take the style but text
			// inserted at the start would not.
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

        // These are set on every bind so a recycled row never keeps figures from another chapter.
        holder.mCompleteCountTextView.setText(completedStr);
        holder.mCompleteProgressTextView.setText(progressStr);
        holder.mCorrectRateTextView.setText(correctRateStr);
        return convertView;
    }
    
    public void setActiveCourse(boolean isActiveCourse) {
    	this.isActiveCourse = isActiveCourse;
    	// notifyDataSetChanged makes visible rows rebind through getView, so trial markers follow
    	// the new flag without the caller refreshing the list.
    	this.notifyDataSetChanged();
    }

    /**
     * 单元格
     */
    public final class ViewHolder {
        /** 章节名称 */
        public TextView mChapterNameTextView;
        /** 完成数量 */
        public TextView mCompleteCountTextView;
        /** 完成进度 */
        public TextView mCompleteProgressTextView;
        /** 正确率 */
        public TextView mCorrectRateTextView;
    }

}
