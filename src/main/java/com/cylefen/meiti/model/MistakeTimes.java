package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 按做错次数统计的错题数量
 */
public class MistakeTimes implements Serializable {

    public enum Times {
        ONCE, // 错一次
        TWICE, // 错两次
        MORE_TWICE // 错两次以上
    }

    private Times times;
    private int count;

    public Times getTimes() {
        return times;
    }

    public void setTimes(Times times) {
        this.times = times;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
