/*
 * Shows the courses for the category and subcategory passed in the launching intent. It gets them
 * by posting both values to the course API with the user's token and decoding the JSON array into
 * the list adapter. Tapping a course records it for the logged-in user. If the course is not yet
 * downloaded, it opens the download screen and waits for its result; otherwise it switches at
 * once. Both paths end in switchCourse, which saves the current course, opens the main screen and
 * closes this one.
 */
package com.cylefen.meiti.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.CourseSwitchPersistent;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.adapter.CourseSelectAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选课
 */
public class CourseSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = CourseSelectActivity.class.getSimpleName();

    /**
     * Matched in onActivityResult to recognise the reply from the download screen.
     */
    private static final int REQUEST_CODE_DOWNLOAD_COURSE = 1;

    private ListView mCategoryListView;
    private CourseSelectAdapter mCourseAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Window features have to be requested before any content view is set, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.course_select_course_activity);

        setHeadTitle(R.string.course_select_title);

        mCategoryListView = (ListView) findViewById(R.id.list);
        mCourseAdapter = new CourseSelectAdapter(this);
        mCategoryListView.setAdapter(mCourseAdapter);

        mCategoryListView.setOnItemClickListener(this);

        // 加载数据
        Intent intent = getIntent();
        // Missing extras fall back to -1, and that value is still sent in the payload unchanged.
        long category = intent.getLongExtra("category", -1);
        long subcategory = intent.getLongExtra("subcategory", -1);

        // Shows a progress indicator; each of the three callbacks below dismisses it with
        // processed(), so any new outcome path must do the same or it stays up.
        BaseUtils.processing(this, R.string.loading, false);
        JSONObject payload = null;
        // The object is assigned before putOpt runs, so a JSONException leaves a partly filled
        // payload rather than null.
        try {
            payload = new JSONObject();
            payload.putOpt("category", category);
            payload.putOpt("subcategory", subcategory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AQueryWrapper.post(aQuery, Constant.API.COURSE, payload,
                new BaseJsonStringAjaxCallback(this) {
                    @Override
                    protected void businessCallback(String responseStr) {
                        BaseUtils.processed();
                        Gson gson = new Gson();
                        // The response must be a JSON array of courses; the TypeToken carries the
                        // generic element type so Gson builds Course objects.
                        List<Course> data = gson.fromJson(responseStr,
                                new TypeToken<ArrayList<Course>>() {
                                }.getType());
                        mCourseAdapter.setData(data);
                    }

                    @Override
                    protected void businessFailCallback(Err error) {
                        BaseUtils.processed();
                        // A business error from the server: its message is shown to the user.
                        BaseUtils.alert(error.getErrmsg());
                    }

                    @Override
                    protected void failCallback() {
                        // A transport failure only dismisses the progress indicator, so the list
                        // keeps whatever data it already had.
                        BaseUtils.processed();
                    }
                }, TokenPersistent.getToken(this));

    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId() {
        return R.drawable.md_transparent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up by position in the adapter, so it is one of the courses set from
        // the response.
        Course course = (Course) parent.getAdapter().getItem(position);

        // 持久化选择的信息
        final long userId = App.getLoginUser(this).getId();
        // This is recorded before the download check, so the course is appended even if the user
        // later leaves the download screen without finishing.
        CourseSwitchPersistent.appendCourse(this, course, userId);

        // The download screen receives the id and name here, and its RESULT_OK reply carries them
        // back to onActivityResult.
        if (!App.isDownloadCourse(this, course.getId())) {
            Intent intent = new Intent(this, CourseDownloadActivity2.class);
            intent.putExtra("courseId", course.getId());
            intent.putExtra("courseName", course.getName());
            this.startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_COURSE);
        } else {
            switchCourse(course.getId(), course.getName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_DOWNLOAD_COURSE:
                // Any other result, such as a cancel, keeps the user on this list; if the id extra
                // is missing, it falls back to -1.
                if (resultCode == Activity.RESULT_OK) {
                    long courseId = data.getLongExtra("courseId", -1);
                    String courseName = data.getStringExtra("courseName");
                    switchCourse(courseId, courseName);
                }
        }

    }

    /**
     * 切换课程.
     * 
     * @param courseId
     * @param courseName
     */
    private void switchCourse(long courseId, String courseName) {

        // 切换当前课程
        App.saveCurrentCourse(this, courseId, courseName);

        // Finishing after starting the main screen keeps course selection off the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);

        this.finish();
    }
}
