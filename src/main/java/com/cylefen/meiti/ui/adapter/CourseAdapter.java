/*
 * List adapter that draws one row per course, showing the name in black for the course that was
 * current when the adapter was built and in grey for the others. Rows reuse recycled views through
 * a ViewHolder kept in the view's tag. Each row's delete icon reports its position to an optional
 * listener, which decides what deleting means.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Course;

public class CourseAdapter extends MyListAdapter<Course> {

	/**
	 * Id of the current course, read once in the constructor; later changes to the current course
	 * are not picked up by this adapter.
	 */
	private long mCurrentCourseId;

	private OnItemDeleteClickListener listener;

	public interface OnItemDeleteClickListener {
		void onItemDeleteClick(int position);
	}

	public void setOnItemDeleteClickListener(OnItemDeleteClickListener listener) {
		this.listener = listener;
	}

	public CourseAdapter(Context context) {
		super(context);
		mCurrentCourseId = App.getCurrentCourse(context).getId();
	}
	@Override
	public int getId() {
		return 0;
	}

	public final class ViewHolder {
		public TextView mCourseNameTextView;
		public TextView mCourseTrialTextView;
		public ImageView mCourseDelButton;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.course_list_item, null);
			holder.mCourseNameTextView = (TextView) convertView.findViewById(R.id.item_name);
			holder.mCourseTrialTextView = (TextView) convertView.findViewById(R.id.item_can_try);
			holder.mCourseDelButton = (ImageView) convertView.findViewById(R.id.item_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Course course = mItems.get(position);
		long courseId = course.getId();
		if (courseId == mCurrentCourseId) {
			holder.mCourseNameTextView.setTextColor(mContext.getResources().getColor(R.color.black));
		} else {
			holder.mCourseNameTextView.setTextColor(mContext.getResources().getColor(R.color.common_grey_word));
		}
		holder.mCourseNameTextView.setText(course.getName());
		// Set again on every bind, because a recycled row may now show another position; with no
		// listener set, the click is ignored.
		holder.mCourseDelButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (listener != null)
					listener.onItemDeleteClick(position);
			}
		});

		return convertView;
	}
}
