package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 课程激活码（表 user_data_active_code）
 */
public class ActiveCode implements Serializable {

    private long user;
    private long course;
    private String activeCode;
    private long updatetime;

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public long getCourse() {
        return course;
    }

    public void setCourse(long course) {
        this.course = course;
    }

    public String getActiveCode() {
        return activeCode;
    }

    public void setActiveCode(String activeCode) {
        this.activeCode = activeCode;
    }

    public long getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(long updatetime) {
        this.updatetime = updatetime;
    }
}
