package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 知识点（表 course_data_chapter）
 */
public class Chapter implements Serializable {

    private long id;
    private String code; // 层级编码，子知识点以父编码开头
    private String name;
    private long course;
    private int type; // 0练习|1考试
    private boolean trial; // 是否免费试用
    private int level; // 层级，0为顶层
    private boolean leaf; // 是否叶子节点
    private int count; // 知识点题量
    private int limitTime; // 考试时长（分钟）

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCourse() {
        return course;
    }

    public void setCourse(long course) {
        this.course = course;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(int limitTime) {
        this.limitTime = limitTime;
    }
}
