package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Category;

public class CategorySubSelectAdapter extends MyListAdapter<Category> {

	public CategorySubSelectAdapter(Context context) {
		super(context);
	}

	public final class ViewHolder {
		public TextView mCategoryNameTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.category_list_item, null);
			holder.mCategoryNameTextView = (TextView) convertView.findViewById(R.id.category_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Category category = getItem(position);
		holder.mCategoryNameTextView.setText(category.getName());
		return convertView;
	}
}
