/*
 * Adapter that lists mistake statistics: each row names how often questions were answered wrong
 * (once, twice or more than twice) and shows that group's count, reusing row views through a
 * ViewHolder kept in the view tag.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.MistakeTimes;
import com.cylefen.meiti.model.MistakeTimes.Times;

import java.text.MessageFormat;

public class FaultTimesAdapter extends MyListAdapter<MistakeTimes> {

	public FaultTimesAdapter(Context context) {
		super(context);
	}

	@Override
	public int getId() {
		return 0;
	}

	public final class ViewHolder {
		public TextView mTimesTextView;
		public TextView mCountTextView;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fault_list_item, null);
			holder.mTimesTextView = (TextView) convertView.findViewById(R.id.fault_list_item_name);
			holder.mCountTextView = (TextView) convertView.findViewById(R.id.fault_list_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MistakeTimes mistakeTimes = getItem(position);
		// Holds the string resource chosen for the Times value; it keeps -1 only when the value
		// matches none of the three cases.
		int timesResId = -1;

		Times time = mistakeTimes.getTimes();
		if (Times.ONCE == time) {
			timesResId = R.string.fault_once;
		} else if (Times.TWICE == time) {
			timesResId = R.string.fault_twice;
		} else if (Times.MORE_TWICE == time) {
			timesResId = R.string.fault_more_twice;
		}
		holder.mTimesTextView.setText(timesResId);

		// Fills {0} in the fault_count pattern with the count; MessageFormat formats numbers by
		// locale, so 1234 shows as 1,234 in an English locale.
		String countStr = MessageFormat.format(mContext.getString(R.string.fault_count), mistakeTimes.getCount());
		holder.mCountTextView.setText(countStr);

		return convertView;
	}

}
