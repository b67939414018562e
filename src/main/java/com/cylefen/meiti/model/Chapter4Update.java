/*
 * Chapter variant that adds a stop flag, which Gson reads from and writes to the JSON field
 * "stopFlag".
 */
package com.cylefen.meiti.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Chapter4Update extends Chapter {

    @Expose
    @SerializedName("stopFlag")
    private boolean stopped; // 知识点是否暂停发布

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
