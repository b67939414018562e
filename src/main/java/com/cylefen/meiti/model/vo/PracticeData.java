/*
 * Holds one practice record for a single question: its chapter (by id and code), the question id,
 * whether it was answered right, a favorite flag, the answers given, the score, how many times it
 * was answered wrong and an update time. Fields start at sentinel values (correct at NONE,
 * favorite at UNFAVORITE, both time fields at -1) until a setter replaces them, and no setter
 * checks its input.
 */
package com.cylefen.meiti.model.vo;

import java.io.Serializable;

public class PracticeData implements Serializable {

    /**
     * Values for the correct field; a new record holds NONE until a result is set.
     */
    public static final int NONE = -1;
    public static final int WRONG = 0;
    public static final int RIGHT = 1;

    /**
     * Values for the favorite field; a new record starts as UNFAVORITE.
     */
    public static final int FAVORITE = 1;
    public static final int UNFAVORITE = 0;

    // chapter
    private long chapter;
    // chapter code
    private String chapterCode;

    // question
    private long question;

    // correct
    private int correct = NONE;

    private int favorite = UNFAVORITE;

    // answer time
    private long myAnswerTime = -1l;

    // my single choice
    // my multiple choices
    // my fill blank
    private String myAnswers;

    // score
    private double myScore;

    // wrong times
    private int wrongTimes;

    /**
     * Stays -1 until setUpdateTime is called, like myAnswerTime.
     */
    private long updateTime = -1l;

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

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getWrongTimes() {
        return wrongTimes;
    }

    public void setWrongTimes(int wrongTimes) {
        this.wrongTimes = wrongTimes;
    }

    public String getMyAnswers() {
        return myAnswers;
    }

    public void setMyAnswers(String myAnswers) {
        this.myAnswers = myAnswers;
    }

    public long getMyAnswerTime() {
        return myAnswerTime;
    }

    public void setMyAnswerTime(long myAnswerTime) {
        this.myAnswerTime = myAnswerTime;
    }

    public double getMyScore() {
        return myScore;
    }

    public void setMyScore(double myScore) {
        this.myScore = myScore;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

}
