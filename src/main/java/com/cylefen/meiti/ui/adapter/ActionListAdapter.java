/*
 * Turns two parallel arrays of resource ids into list rows, one icon and one description per
 * index. Each row is rendered with the setting_list_item layout, and row views are recycled
 * through a HolderView kept in the view's tag.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylefen.meiti.R;

import java.util.ArrayList;
import java.util.List;

public class ActionListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Action> mActions;
	
	/**
	 * One row: id is its index in the input arrays, icon is a drawable resource id and desc is a
	 * string resource id.
	 */
	public class Action {
		public int id;
		public int icon;
		public int desc;
	}

	public ActionListAdapter(Context context, int[] icons, int[] descs) {
		this.mContext = context;

		mActions = new ArrayList<Action>();

		// Only as many rows as the shorter array holds. For example, 3 icons and 2 descriptions
		// give 2 rows, and the third icon is ignored.
		int len = icons.length >= descs.length ? descs.length : icons.length;
		for (int i = 0; i < len; i++) {
			Action action = new Action();
			action.id = i;
			action.icon = icons[i];
			action.desc = descs[i];
			mActions.add(action);
		}

	}

	public int getCount() {
		return mActions == null ? 0 : mActions.size();
	}

	public Action getItem(int position) {
		return mActions.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HolderView holderView = null;
		if (convertView == null) {
			// A new row is inflated with attachToRoot false so the ListView can attach it itself.
			// Its child views are then cached in a HolderView, so recycled rows skip findViewById.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.setting_list_item, parent, false);
			holderView = new HolderView();
			holderView.mActionTextView = (TextView) convertView
					.findViewById(R.id.action_textview);
			holderView.mActionIcon = (ImageView) convertView
					.findViewById(R.id.action_icon);
			convertView.setTag(holderView);
		} else {
			holderView = (HolderView) convertView.getTag();
		}
		Action action = mActions.get(position);

		holderView.mActionIcon.setImageResource(action.icon);
		// Passing an int to setText makes the TextView treat desc as a string resource id, not as
		// a number.
		holderView.mActionTextView.setText(action.desc);

		return convertView;
	}

	private class HolderView {
		ImageView mActionIcon;
		TextView mActionTextView;
	}

}
