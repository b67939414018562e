package com.cylefen.meiti.model.base;

import java.util.List;

/**
 * 分页数据：pageIndex 从0开始，pageCount 为总页数，pageContent 为本页内容
 */
public class DataPage<T> {

    private int pageIndex;
    private int pageCount;
    private List<T> pageContent;

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<T> getPageContent() {
        return pageContent;
    }
}
