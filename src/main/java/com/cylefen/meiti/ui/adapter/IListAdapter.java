/*
 * Contract the list adapters here share: an item id and a replaceable data source.
 */
package com.cylefen.meiti.ui.adapter;

import java.util.List;

public interface IListAdapter<T> {

	/** 返回相应item的id*/
	public int getId();

	/** item数据源*/
	public void setData(List<T> list);

}
