package com.cylefen.meiti.util;

import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.PurchasedCourse;
import com.cylefen.meiti.network.AQueryWrapper;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Records the course as activated for the user on this device when the server lists it among
 * the courses the user has bought.
 */
public class CourseActivateSyncAssistant {

    private static final String TAG = CourseActivateSyncAssistant.class.getSimpleName();

    /** the code recorded for a course that was bought */
    public static final String PAY_CODE = "MTPAYCODE";

    private final Context mContext;
    private final long mUser;
    private final long mCourse;

    public CourseActivateSyncAssistant(Context context, long user, long course) {
        mContext = context;
        mUser = user;
        mCourse = course;
    }

    public void sync() {
        JSONObject body = new JSONObject();
        try {
            body.put("user", mUser);
        } catch (JSONException e) {
            return;
        }
        AQueryWrapper.post(new AQuery(mContext), Constant.API.COURSE_ACTIVATED_LIST, body, new BaseJsonStringAjaxCallback(mContext) {
            @Override
            protected void businessCallback(String json) {
                List<PurchasedCourse> courses = gson.fromJson(json, new TypeToken<List<PurchasedCourse>>() {
                }.getType());
                if (courses == null) {
                    return;
                }
                for (PurchasedCourse course : courses) {
                    if (course.getCourse() == mCourse) {
                        UserDataService service = new UserDataService(App.getUserSQLiteOpenHelper(mContext),
                                new MtService(App.getCourseSQLiteOpenHelper(mContext, mCourse)));
                        if (!service.isActiveCourse(mUser, mCourse)) {
                            service.saveActivateCourse(mCourse, mUser, PAY_CODE);
                        }
                    }
                }
            }

            @Override
            protected void businessFailCallback(Err err) {
                Log.w(TAG, "sync course activation failed: " + err.getErrmsg());
            }

            @Override
            protected void failCallback() {
                Log.w(TAG, "sync course activation failed: network");
            }
        }, TokenPersistent.getToken(mContext));
    }
}
