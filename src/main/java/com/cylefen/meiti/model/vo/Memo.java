package com.cylefen.meiti.model.vo;

/**
 * 记忆周期列表的一项：周期名称和该周期内要复习的题数
 */
public class Memo {

    private String title;
    private String count;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
