package com.cylefen.meiti.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a pull-to-refresh header above its first row (so the rows of its adapter start at
 * position 1) that shows the time of the last refresh while pulling down is enabled.
 */
public class XListView extends ListView {

    private final TextView mHeaderTime;
    private boolean mPullLoadEnable;
    private boolean mAutoLoadEnable;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout header = new LinearLayout(context);
        mHeaderTime = new TextView(context);
        mHeaderTime.setGravity(Gravity.CENTER);
        header.addView(mHeaderTime, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addHeaderView(header, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        mHeaderTime.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
    }

    public void setAutoLoadEnable(boolean enable) {
        mAutoLoadEnable = enable;
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }
}
