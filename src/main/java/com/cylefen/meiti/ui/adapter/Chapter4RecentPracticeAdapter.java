/*
 * Lists recently practised chapters with each name and its count. It reuses the favorite row
 * layout and the favorite_count template, so these rows look like favorite rows.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Chapter;

import java.text.MessageFormat;

public class Chapter4RecentPracticeAdapter extends MyListAdapter<Chapter> {

	public Chapter4RecentPracticeAdapter(Context c) {
		super(c);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Uses the same layout and view ids as Chapter4FavoriteAdapter, so any change to
			// favorite_list_item affects both lists.
			convertView = mInflater.inflate(R.layout.favorite_list_item, null);
			holder.mChapterNameTextView = (TextView) convertView.findViewById(R.id.favorite_list_item_name);
			holder.mCountTextView = (TextView) convertView.findViewById(R.id.favorite_list_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Chapter chapter = mItems.get(position);
		holder.mChapterNameTextView.setText(chapter.getName());

		// The count is the template's first argument, formatted by MessageFormat according to the
		// locale.
		String countStr = MessageFormat.format(mContext.getString(R.string.favorite_count), chapter.getCount());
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
		/** 收藏数量 */
		public TextView mCountTextView;
	}

}
