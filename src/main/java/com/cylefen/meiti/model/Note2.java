package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 题目下的笔记
 */
public class Note2 implements Serializable {

    private long id;
    private String noteText;
    private String noteDate; // 毫秒数
    private int likeCount; // 点赞数
    private boolean like; // 当前用户是否点赞
    private String userName;
    private String userHead; // 头像地址

    public long getId() {
        return id;
    }

    public String getNoteText() {
        return noteText;
    }

    public String getNoteDate() {
        return noteDate;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserHead() {
        return userHead;
    }
}
