/*
 * Adapter that shows each memo as a row with its title and a question-count line, reusing row
 * views through a ViewHolder stored in the view tag.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.vo.Memo;

import java.text.MessageFormat;

public class MemoAdapter extends MyListAdapter<Memo> {

	public MemoAdapter(Context context) {
		super(context);
	}

	@Override
	public int getId() {
		return 0;
	}

	public final class ViewHolder {
		public TextView title;
		public TextView count;
		private View temp;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.item_ques_title);
			holder.count = (TextView) convertView.findViewById(R.id.item_ques_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Memo obj = mItems.get(position);
		// Set visible on every bind, so every row built from the shared list_item layout shows its
		// count line.
		holder.count.setVisibility(View.VISIBLE);
		holder.title.setText(obj.getTitle());
		// {0} takes the memo's count, for example 12 gives 共12题.
		holder.count.setText(MessageFormat.format("共{0}题", obj.getCount()));
		return convertView;
	}
}
