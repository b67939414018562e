/*
 * Question with the learner's answer state attached: correctness as NONE, WRONG or RIGHT, the
 * answer given, its answer time and a score.
 */
package com.cylefen.meiti.model;

public class QuestionView extends Question{

    public final static int NONE = -1; // 未答
    public final static int WRONG = 0; // 错误
    public final static int RIGHT = 1; // 正确

    private int correct = NONE; // -1未答|0错误|1正确
    private String myanswer;
    /**
     * -1 means no answer time has been recorded; isPractice counts any value of 0 or more as set.
     */
    private long myanswerTime = -1L;
    private double myscore;

    // 是否做过
    public boolean isPractice(){
        // Both conditions must hold: correct must be WRONG or RIGHT and an answer time must be
        // set. For example, correct=1 with myanswerTime=-1 returns false.
        return correct > NONE && myanswerTime > -1L;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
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
}
