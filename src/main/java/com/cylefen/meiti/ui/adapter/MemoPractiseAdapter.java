/*
 * Adapter that lists practice notes, one row per item, showing the user name and the note text,
 * with row views recycled through a ViewHolder kept in the view tag.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.vo.MemoPractise;

public class MemoPractiseAdapter extends MyListAdapter<MemoPractise> {

	public MemoPractiseAdapter(Context context) {
		super(context);
	}

	@Override
	public int getId() {
		return 0;
	}

	public final class ViewHolder {
		public TextView name;
		public TextView content;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_memopractise, null);
			holder.name = (TextView) convertView.findViewById(R.id.item_memopractise_name);
			holder.content = (TextView) convertView.findViewById(R.id.item_memopractise_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// getCount is 0 while mItems is null, so the list asks for no rows until data has been
		// set.
		MemoPractise obj = mItems.get(position);
		holder.name.setText(obj.getUserName());
		holder.content.setText(obj.getNoteText());
		return convertView;
	}
}
