/*
 * Serializable record of one favorited question, linking a course, a chapter given both by id and
 * by code, and a question id with an update time. Fields are stored as given, with no checks.
 */
package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 收藏的题目
 */
public class Favorite implements Serializable{

    private long course;
    private long chapter;
    /**
     * chapterCode is held alongside the numeric chapter, and nothing here keeps the two
     * consistent.
     */
    private String chapterCode;
    private long question;
    /**
     * updatetime defaults to 0 when unset, and this class fixes no unit for it.
     */
    private long updatetime;

    public long getCourse() {
        return course;
    }

    public void setCourse(long course) {
        this.course = course;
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

    public long getQuestion() {
        return question;
    }

    public void setQuestion(long question) {
        this.question = question;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }
}
