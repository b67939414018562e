package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 用户已购买或已激活的课程
 */
public class PurchasedCourse implements Serializable {

    private long course; // 课程主键
    private String name;

    public long getCourse() {
        return course;
    }

    public String getName() {
        return name;
    }
}
