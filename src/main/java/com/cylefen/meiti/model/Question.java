package com.cylefen.meiti.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 题目（表 course_data_question）。title、question、description 为 DES 加密后的文本。
 */
public class Question implements Serializable {

    private long id;
    private int type; // 0单选|1多选|2判断|3问答|4案例分析|5填空|6不定项选择
    private String title; // 题干
    private String question; // 选项
    private String answer; // 参考答案
    private String description; // 解析
    private int uindex; // 排序
    private int answerCount; // 选项个数
    private double score;
    private String mytype; // 题型名称
    private long course;
    private long chapter;
    private int chapterType;
    @SerializedName(value = "stopped", alternate = {"stopFlag"})
    private boolean stopped; // 题目是否暂停发布

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getUindex() {
        return uindex;
    }

    public void setUindex(int uindex) {
        this.uindex = uindex;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getMytype() {
        return mytype;
    }

    public void setMytype(String mytype) {
        this.mytype = mytype;
    }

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

    public int getChapterType() {
        return chapterType;
    }

    public void setChapterType(int chapterType) {
        this.chapterType = chapterType;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
