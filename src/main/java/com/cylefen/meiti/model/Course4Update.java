/*
 * Serializable update package for one course, holding lists of changed chapters, outlines and
 * questions plus a response time. Only responseTime carries Gson annotations; the other fields are
 * mapped by their field names.
 */
package com.cylefen.meiti.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Course4Update implements Serializable {

    private long course;
    @Expose
    @SerializedName("response_time")
    private long responseTime;

    /**
     * The lists stay null until set, and the getters return the stored list itself rather than a
     * copy, so changes made by callers show up here.
     */
    private List<Chapter4Update> chapters;
    private List<CourseOutline4Update> outlines;
    private List<Question4Update> questions;

    public long getCourse() {
        return course;
    }

    public void setCourse(long course) {
        this.course = course;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public List<Chapter4Update> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter4Update> chapters) {
        this.chapters = chapters;
    }

    public List<CourseOutline4Update> getOutlines() {
        return outlines;
    }

    public void setOutlines(List<CourseOutline4Update> outlines) {
        this.outlines = outlines;
    }

    public List<Question4Update> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question4Update> questions) {
        this.questions = questions;
    }
}
