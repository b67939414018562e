package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 做错的题目（表 user_data_mistake）
 */
public class Mistake implements Serializable {

    private long course;
    private long chapter;
    private String chapterCode;
    private long question;
    private int times; // 做错次数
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

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }
}
