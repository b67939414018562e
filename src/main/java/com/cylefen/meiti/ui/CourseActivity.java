/*
 * Lists the courses a logged-in user can switch to. It shows the locally stored list at once, then
 * posts the user id to the activated-course endpoint, merges the purchased courses into the local
 * ones, stores the result and redraws. Tapping a course that is not yet downloaded opens a
 * download screen and waits for its result. Tapping a downloaded course saves it as the current
 * course and returns to MainActivity. Two refresh layouts swap visibility depending on whether the
 * list is empty, and pulling either one fetches again. Deleting removes the course from storage
 * and redraws from storage.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.CourseSwitchPersistent;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.PurchasedCourse;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.adapter.CourseAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseActivity extends BaseActivity implements AdapterView.OnItemClickListener, OnRefreshListener, CourseAdapter.OnItemDeleteClickListener {
    /**
     * Tags the download screen's result so onActivityResult can recognise it.
     */
    private static final int REQUEST_CODE_DOWNLOAD_COURSE = 1;
    private static final String TAG = CourseActivity.class.getSimpleName();
    private CourseAdapter mCourseAdapter;

    /**
     * Set once in onCreate; fetchAndMergePurchasedCourses skips the request when it is -1.
     */
    private long user;
    private RefreshLayout mRefreshLayout;
    /**
     * Shown in place of the list when there are no courses, so pull-to-refresh still works on an
     * empty screen.
     */
    private RefreshLayout mRefreshLayoutEmpty;
    /**
     * Holds the local list until a non-empty response replaces it with the merged list.
     */
    private List<Course> mergedCourse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_activity);
        setHeadTitle(R.string.course_switch_title);

        mRefreshLayout = (RefreshLayout) this.findViewById(R.id.refresh_layout);
        mRefreshLayoutEmpty = (RefreshLayout) this.findViewById(R.id.refresh_layout_empty);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayoutEmpty.setOnRefreshListener(this);
        mRefreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));
        mRefreshLayout.setEnableHeaderTranslationContent(false);
        mRefreshLayoutEmpty.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));
        mRefreshLayoutEmpty.setEnableHeaderTranslationContent(false);

        ListView mCourseListView = (ListView) findViewById(R.id.list);
        mCourseAdapter = new CourseAdapter(this);
        mCourseAdapter.setOnItemDeleteClickListener(this);
        mCourseListView.setAdapter(mCourseAdapter);
        mCourseListView.setOnItemClickListener(this);

        user = App.getLoginUser(this).getId();
        List<Course> courses = CourseSwitchPersistent.getCourses(this, user);
        // The stored list is drawn before the network call, so the screen has content while the
        // request runs.
        updateListView(courses);

        fetchAndMergePurchasedCourses(user);
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    protected String getActionBtnText() {
        return getString(R.string.course_add);
    }

    @Override
    protected View.OnClickListener getActionBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CourseActivity.this, CategorySelectActivity.class);
                startActivity(intent);
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Course course = (Course) parent.getAdapter().getItem(position);
        // Downloading comes first; switchCourse is reached here only when the course is already on
        // the device.
        if (!App.isDownloadCourse(this, course.getId())) {
            Intent intent = new Intent(this, CourseDownloadActivity2.class);
            intent.putExtra("courseId", course.getId());
            intent.putExtra("courseName", course.getName());
            startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_COURSE);
        } else {
            switchCourse(course.getId(), course.getName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_DOWNLOAD_COURSE:
                // Only RESULT_OK switches courses; a cancelled download leaves the user on this
                // list.
                if (resultCode == RESULT_OK) {
                    long courseId = data.getLongExtra("courseId", -1);
                    String courseName = data.getStringExtra("courseName");
                    switchCourse(courseId, courseName);
                }
                break;
            default:
        }
    }

    @Override
    public void onItemDeleteClick(int position) {
        Course course = mCourseAdapter.getItem(position);
        long courseId = course.getId();
        // The course is removed from storage and the list is re-read from storage, so the adapter
        // shows what was actually saved.
        CourseSwitchPersistent.removeCourse(this, courseId, user);
        List<Course> courses = CourseSwitchPersistent.getCourses(this, user);
        updateListView(courses);

    }

    @Override
    public void onRefresh(final RefreshLayout refreshlayout) {
        // The header closes after a fixed 2000 ms delay, not when the request finishes.
        refreshlayout.finishRefresh(2000);
        fetchAndMergePurchasedCourses(user);
    }


    /**
     * finish() takes this screen off the back stack, so Back from MainActivity does not return to
     * the course list.
     */
    private void switchCourse(long courseId, String courseName) {
        App.saveCurrentCourse(this, courseId, courseName);
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    /**
     * The local list is re-read on each call, so the merge sees deletions made since onCreate.
     */
    private void fetchAndMergePurchasedCourses(final long user) {
        if (user != -1) {
            final List<Course> courses = CourseSwitchPersistent.getCourses(this, user);
            mergedCourse = courses;
            BaseJsonStringAjaxCallback ajaxCallback = new BaseJsonStringAjaxCallback(this) {
                @Override
                protected void businessCallback(String jsonResponse) {
                    Type type = new TypeToken<List<PurchasedCourse>>() {
                    }.getType();
                    List<PurchasedCourse> pcs = gson.fromJson(jsonResponse, type);
                    // A null or empty response leaves both storage and the displayed list
                    // unchanged and only logs a warning.
                    if (pcs != null && pcs.size() > 0) {
                        mergedCourse = mergeCourse(courses, pcs);
                        // Storing the merged list means later getCourses calls, including after a
                        // delete, start from it.
                        CourseSwitchPersistent.initWithCourses(CourseActivity.this, mergedCourse, user);
                        updateListView(mergedCourse);
                    } else {
                        Log.w(TAG, "没有任何激活科目数据");
                    }
                }

                @Override
                protected void businessFailCallback(Err error) {
                    Log.e(TAG, "获取激活科目失败:" + error.getErrmsg());
                }

                @Override
                protected void failCallback() {
                    Log.e(TAG, "获取激活科目失败:服务器错误");
                }
            };

            // The request body is {"user": id}; if building it throws, jo is set back to null and
            // no request is sent.
            JSONObject jo = null;
            try {
                jo = new JSONObject();
                jo.putOpt("user", user);
            } catch (JSONException e) {
                e.printStackTrace();
                jo = null;
            }
            if (jo == null) {
                Log.e(TAG, getString(R.string.error_request_param));
            } else {
                AQueryWrapper.post(aQuery, Constant.API.COURSE_ACTIVATED_LIST, jo, ajaxCallback, TokenPersistent.getToken(this));
            }
        }
    }

    /**
     * Builds a map keyed by course id, with local courses added first and purchased ones second,
     * so a purchase overwrites a local entry with the same id. Example: local {id 5, "Math", not
     * activated, trial} plus purchased {course 5, "Math"} gives one entry {5, "Math", activated,
     * uindex 0, not trial}. Local courses with no matching purchase keep their own fields. Null
     * lists count as empty.
     */
    private List<Course> mergeCourse(List<Course> localCourseList, List<PurchasedCourse> pcCourseList) {
        int pcCount = 0;
        int shCount = 0;
        if (pcCourseList != null) {
            pcCount = pcCourseList.size();
        }
        if (localCourseList != null) {
            shCount = localCourseList.size();
        }


        List<Course> mergeCourseList = new ArrayList<>();

        HashMap<Long, Course> activeCourseMap = new HashMap<>();

        // New Course objects are built, so the stored local instances are not modified by the
        // merge.
        for (int i = 0; i < shCount; i++) {
            Course showCourse = localCourseList.get(i);
            Course res = new Course();
            res.setId(showCourse.getId());
            res.setName(showCourse.getName());
            res.setActivated(showCourse.isActivated());
            res.setUindex(showCourse.getUindex());
            res.setTrial(showCourse.isTrial());
            activeCourseMap.put(res.getId(), res);
        }
        for (int i = 0; i < pcCount; i++) {
            Course res = new Course();
            PurchasedCourse pcCourse = pcCourseList.get(i);
            res.setId(pcCourse.getCourse());
            res.setName(pcCourse.getName());
            res.setActivated(true);
            res.setUindex(0);
            res.setTrial(false);
            activeCourseMap.put(res.getId(), res);
        }
        // HashMap iteration order is unspecified, so the sort below sets the final order.
        mergeCourseList.addAll(activeCourseMap.values());

        // Non-activated courses sort before activated ones, and each group is ordered by name
        // ignoring case. Example: [B activated, a not activated, C not activated] becomes a, C, B.
        Collections.sort(mergeCourseList, new Comparator<Course>() {
            @Override
            public int compare(Course course, Course course2) {
                boolean leftAct = course.isActivated();
                boolean rightAct = course2.isActivated();
                return (leftAct == rightAct) ?
                        course.getName().compareToIgnoreCase(course2.getName()) : (leftAct ? 1 : -1);
            }
        });
        return mergeCourseList;
    }

    private void updateListView(List<Course> courses) {
        // For null or empty input the empty layout replaces the list, but the adapter still
        // receives the value as given.
        if(courses == null || courses.size() == 0){
            mRefreshLayout.getLayout().setVisibility(View.GONE);
            mRefreshLayoutEmpty.getLayout().setVisibility(View.VISIBLE);
        }else{
            mRefreshLayout.getLayout().setVisibility(View.VISIBLE);
            mRefreshLayoutEmpty.getLayout().setVisibility(View.GONE);
        }
        mCourseAdapter.setData(courses);
    }
}
