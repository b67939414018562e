package com.cylefen.meiti.ui.adapter;

import android.content.Context;

/**
 * 子类别列表：与类别列表的显示相同
 */
public class CategorySubSelectAdapter extends CategorySelectAdapter {

	public CategorySubSelectAdapter(Context context) {
		super(context);
	}
}
