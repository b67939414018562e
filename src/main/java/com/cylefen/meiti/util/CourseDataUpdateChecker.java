package com.cylefen.meiti.util;

import android.content.Context;
import android.net.Uri;

import com.cylefen.meiti.App;

/**
 * Asks how many chapters, outlines and questions of the course changed since the local update
 * time: {"chapter": n, "outline": n, "question": n}.
 */
public class CourseDataUpdateChecker extends UpdateChecker {

    private final long mCourse;
    private final long mLastUpdateTime;

    public CourseDataUpdateChecker(Context context, long course, long lastUpdateTime) {
        super(context);
        mCourse = course;
        mLastUpdateTime = lastUpdateTime;
    }

    @Override
    public void check() {
        check(Uri.withAppendedPath(App.API_URI, "course/" + mCourse + "/change/count").buildUpon()
                .appendQueryParameter("last_change_time", String.valueOf(mLastUpdateTime)).build().toString());
    }
}
