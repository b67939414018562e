package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.model.SysNotice;
import com.cylefen.meiti.util.DateUtils;

import java.util.Date;

public class SysNoticeAdapter extends MyListAdapter<SysNotice> {

    public SysNoticeAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sys_notice_list_item, null);
            holder.mTitleTextView = (TextView) convertView.findViewById(R.id.notice_title);
            holder.mTimeTextView = (TextView) convertView.findViewById(R.id.notice_time);
            holder.mContentTextView = (TextView) convertView.findViewById(R.id.notice_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SysNotice notice = mItems.get(position);
        holder.mTitleTextView.setText(notice.getTitle());
        holder.mTimeTextView.setText(DateUtils.dfFull.format(new Date(notice.getPublishTime())));
        holder.mContentTextView.setText(notice.getContent());
        return convertView;
    }

    public final class ViewHolder {
        public TextView mTitleTextView;
        public TextView mTimeTextView;
        public TextView mContentTextView;
    }
}
