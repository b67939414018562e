package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 课程
 */
public class Course implements Serializable {

    private long id = -1L; // -1 表示没有课程
    private String name;
    private int uindex; // 排序
    private boolean activated; // 是否已激活
    private boolean trial; // 是否试用

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUindex() {
        return uindex;
    }

    public void setUindex(int uindex) {
        this.uindex = uindex;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }
}
