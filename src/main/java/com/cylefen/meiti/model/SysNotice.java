package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 系统公告
 */
public class SysNotice implements Serializable {

    private long id;
    private String title;
    private String content;
    private long publishTime; // 发布时间（毫秒）

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getPublishTime() {
        return publishTime;
    }
}
