package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Course;

public class CourseSelectAdapter extends MyListAdapter<Course> {

	public CourseSelectAdapter(Context context) {
		super(context);
	}

	public final class ViewHolder {
		public TextView mCourseNameTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.course_select_list_item, null);
			holder.mCourseNameTextView = (TextView) convertView.findViewById(R.id.course_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Course course = getItem(position);
		holder.mCourseNameTextView.setText(course.getName());
		return convertView;
	}
}
