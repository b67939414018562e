package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 用户
 */
public class User implements Serializable {

    private long id = -1L; // -1 表示未登录
    private String name; // 登录名
    private String nickName;
    private String mobile;
    private String headImg; // 头像地址
    private String userToken;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getUserToken() {
        return userToken;
    }
}
