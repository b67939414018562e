package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 考试分类（一级分类和二级分类）
 */
public class Category implements Serializable {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
