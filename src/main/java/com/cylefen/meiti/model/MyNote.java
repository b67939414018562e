package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 我的笔记（“我的笔记”列表的一项）
 */
public class MyNote implements Serializable {

    private String id;
    private long question; // 题目主键
    private String questionTitle;
    private String noteText;
    private String noteDate; // 毫秒数

    public String getId() {
        return id;
    }

    public long getQuestion() {
        return question;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public String getNoteDate() {
        return noteDate;
    }
}
