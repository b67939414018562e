/*
 * Serializable holder for the number of questions counted under one chapter, identified by numeric
 * id, code and type, with plain accessors and no validation.
 */
package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * Description: 知识点的题目计数
 */
public class ChapterCounter implements Serializable {

    private long chapter;
    private String chapterCode;
    private int chapterType;
    private int count;

    public ChapterCounter() {
        // chapter starts at -1 instead of 0, so a counter whose chapter was never set can be told
        // apart from one assigned id 0; the other fields keep Java defaults (null, 0).
        this.chapter = -1L;
    }

    public long getChapter() {
        return chapter;
    }

    public void setChapter(long chapter) {
        this.chapter = chapter;
    }

    public String getChapterCode() {
        return chapterCode;
    }

    public void setChapterCode(String chapterCode) {
        this.chapterCode = chapterCode;
    }

    public int getChapterType() {
        return chapterType;
    }

    public void setChapterType(int chapterType) {
        this.chapterType = chapterType;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
