package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylefen.meiti.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of question pages: one view a question, built by the subclass.
 */
public abstract class QuestionPagerAdapter<T> extends PagerAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected int mLayout;
    protected List<View> mViews;
    protected String mCounterTemplate;
    protected String mAnalysisTemple;

    public QuestionPagerAdapter(Context context, int layout, LayoutInflater inflater) {
        mContext = context;
        mLayout = layout;
        mInflater = inflater;
        mViews = new ArrayList<View>();
        mCounterTemplate = mContext.getString(R.string.text_indicator);
        mAnalysisTemple = mContext.getString(R.string.text_description);
    }

    public abstract T getItem(int position);

    public abstract View instantiateView(T item, int position);

    protected void addView(View view, int position) {
        mViews.add(position, view);
        notifyDataSetChanged();
    }

    protected void removeView(int position) {
        mViews.remove(position);
        notifyDataSetChanged();
    }

    public void removeAllView() {
        mViews.clear();
        notifyDataSetChanged();
    }

    protected View getCurrentView(int position) {
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** a page removed or replaced: the pager shows the pages anew */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
