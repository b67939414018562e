/*
 * Base adapter for the list screens: it holds the item list, a layout inflater, the context and an
 * AQuery helper, and answers the list's count, item and id queries. Subclasses only build row
 * views. setData replaces the list and addData appends to it, and both refresh the list view.
 */
package com.cylefen.meiti.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public abstract class MyListAdapter<T> extends BaseAdapter implements IListAdapter<T> {

	protected AQuery aQuery;
	protected Context mContext;
	protected LayoutInflater mInflater = null;
	protected List<T> mItems;
	protected int mLayout = 0;

	protected MyListAdapter(Context context, int layout, LayoutInflater inflater, List<T> items) {
		mContext = context;
		mLayout = layout;
		mInflater = inflater;
		mItems = items;
		aQuery = new AQuery(mContext);
	}

	protected MyListAdapter(Context context) {
		this(context, 0, LayoutInflater.from(context), null);
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public void setData(List<T> item) {
		// Keeps the caller's list itself, so later addData calls append into that same list.
		mItems = item;
		notifyDataSetChanged();
	}

	public void addData(List<T> item) {
		if (mItems == null)
			mItems = new ArrayList<T>(item);
		else
			mItems.addAll(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mItems != null) ? mItems.size() : 0;
	}

	@Override
	public T getItem(int position) {
		return (mItems != null && mItems.size()>0) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
