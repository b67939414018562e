/*
 * Lists favorite chapters, showing each ChapterView4Favorite's name and its count formatted
 * through the favorite_count template. Row views are recycled through a holder kept in the view's
 * tag.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.ChapterView4Favorite;

import java.text.MessageFormat;

public class Chapter4FavoriteAdapter extends MyListAdapter<ChapterView4Favorite> {
	
	

	public Chapter4FavoriteAdapter(Context c) {
		super(c);
	}

	/**
	 * Overrides the MyListAdapter method and returns 0 for every instance.
	 */
	@Override
	public int getId() {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.favorite_list_item, null);
			holder.mChapterNameTextView = (TextView) convertView.findViewById(R.id.favorite_list_item_name);
			holder.mFavoriteCountTextView = (TextView) convertView.findViewById(R.id.favorite_list_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChapterView4Favorite chapterView4Favorite = mItems.get(position);
		holder.mChapterNameTextView.setText(chapterView4Favorite.getName());
		
		// The template is fetched on each bind, and the count is its first argument. MessageFormat
		// formats numbers by locale, so 1234 may appear as "1,234".
		String countStr = MessageFormat.format(mContext.getString(R.string.favorite_count), chapterView4Favorite.getCount());
		holder.mFavoriteCountTextView.setText(countStr);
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
		public TextView mFavoriteCountTextView;
	}

}
