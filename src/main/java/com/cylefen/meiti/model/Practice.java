/*
 * Serializable answer record for one question in a course chapter: whether it was correct, the
 * answer text given, when it was answered, the score and an update time. Correctness is a plain
 * boolean here, unlike the three-state int in QuestionView, so this record cannot mark a question
 * as unanswered.
 */
package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 题目的作答记录
 */
public class Practice implements Serializable {

    private long course;
    private long chapter;
    private String chapterCode;
    private long question;
    /**
     * Reads false both for a wrong answer and for a record whose correctness was never set,
     * because boolean fields default to false.
     */
    private boolean correct;
    /**
     * The answer is kept as free text with no format enforced here, and it is null until set.
     */
    private String myanswer;
    private long myanswerTime;
    /**
     * The score is a double and reads 0.0 when unset, which is the same value a scored zero would
     * have.
     */
    private double myscore;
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

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public String getMyanswer() {
        return myanswer;
    }

    public void setMyanswer(String myanswer) {
        this.myanswer = myanswer;
    }

    public long getMyanswerTime() {
        return myanswerTime;
    }

    public void setMyanswerTime(long myanswerTime) {
        this.myanswerTime = myanswerTime;
    }

    public double getMyscore() {
        return myscore;
    }

    public void setMyscore(double myscore) {
        this.myscore = myscore;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }
}
