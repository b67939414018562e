/*
 * Course outline variant that adds a stop flag, which Gson reads from and writes to the JSON field
 * "stopFlag".
 */
package com.cylefen.meiti.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CourseOutline4Update extends CourseOutline {

    @Expose
    @SerializedName("stopFlag")
    private boolean stopped; // 目录是否暂停发布

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
