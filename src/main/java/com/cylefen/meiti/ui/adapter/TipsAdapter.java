package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.CourseOutline;

public class TipsAdapter extends MyListAdapter<CourseOutline> {

	public TipsAdapter(Context context) {
		super(context);
	}

	public final class ViewHolder {
		public TextView mNameTextView;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.tips_list_item, null);
			holder.mNameTextView = (TextView) convertView.findViewById(R.id.tips_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mNameTextView.setText(getItem(position).getName());
		return convertView;
	}
}
