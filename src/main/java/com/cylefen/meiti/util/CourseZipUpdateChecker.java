package com.cylefen.meiti.util;

import android.content.Context;
import android.net.Uri;

import com.cylefen.meiti.App;

/**
 * Asks for the time the course's question bank zip was last built: {"lastUpdatetime": ms}.
 */
public class CourseZipUpdateChecker extends UpdateChecker {

    private final long mCourse;

    public CourseZipUpdateChecker(Context context, long course) {
        super(context);
        mCourse = course;
    }

    @Override
    public void check() {
        check(Uri.withAppendedPath(App.API_URI, "zip/" + mCourse + "/updatetime").toString());
    }
}
