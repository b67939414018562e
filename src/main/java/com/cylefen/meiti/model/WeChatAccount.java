package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 微信授权得到的用户信息
 */
public class WeChatAccount implements Serializable {

    private String unionId;
    private String nickName;
    private String headImg;
    private String province;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
