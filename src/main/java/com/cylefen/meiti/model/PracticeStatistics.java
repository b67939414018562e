/*
 * Serializable per-chapter tally of practice results: how many questions were completed and how
 * many of those were correct, keyed by chapter id, code and type.
 */
package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * Description: 测试统计
 */
public class PracticeStatistics implements Serializable {
    /**
     * chapter defaults to 0 here, not -1 as in ChapterCounter.
     */
    private long chapter;
    private String chapterCode;
    private int chapterType;
    /**
     * No check ties the two counts together, so nothing here stops correctCount from exceeding
     * completedCount. A rate such as 4 correct of 5 completed (80%) is left for the caller to
     * compute.
     */
    private int completedCount;
    private int correctCount;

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

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }
}
