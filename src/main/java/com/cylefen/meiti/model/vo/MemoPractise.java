package com.cylefen.meiti.model.vo;

/**
 * 题目笔记列表的一项
 */
public class MemoPractise {

    private String userName;
    private String noteText;

    public String getUserName() {
        return userName;
    }

    public String getNoteText() {
        return noteText;
    }
}
