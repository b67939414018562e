/*
 * Downloads question-bank changes for one course and merges them into that course's local
 * database. onCreate reads the course id, last update time and name from the intent, opens an
 * MtService on that course's SQLite helper, and calls downloadUpdateData at once. That method
 * shows a blocking progress indicator and sends a GET with the login token. The callback parses
 * the reply and merges chapters, outlines and questions. Only after every merge succeeds does it
 * rewrite the course's recorded download time and close the screen, and every outcome dismisses
 * the progress indicator and shows an alert.
 */
package com.cylefen.meiti.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.model.Chapter4Update;
import com.cylefen.meiti.model.Course4Update;
import com.cylefen.meiti.model.CourseOutline4Update;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.Question4Update;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;

import java.util.List;

/**
 * 题库更新
 */
public class CourseUpdateActivity extends BaseActivity {

    private static final String TAG = CourseUpdateActivity.class.getSimpleName();

    private TextView mCourseName;

    private MtService mMtService;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_update_activity);
        setHeadTitle("题库更新");
        mCourseName = (TextView) findViewById(R.id.course_name);

        // Missing extras fall back to -1, which then flows unchanged into the database helper and
        // the request URL.
        long updateCourseId = getIntent().getLongExtra("updateCourseId", -1);
        long lastUpdateTime = getIntent().getLongExtra("lastUpdateTime", -1);
        String updateCourseName = getIntent().getStringExtra("updateCourseName");

        // The service is bound to this course's database, so the merges below touch only that
        // course.
        this.mMtService = new MtService(App.getCourseSQLiteOpenHelper(this, updateCourseId));

        mCourseName.setText(updateCourseName);

        // 后台开始自动下载更新
        downloadUpdateData(updateCourseId, lastUpdateTime);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId() {
        return R.drawable.md_transparent;
    }

    // 补充逻辑下载.
    private void downloadUpdateData(long course, long lastUpdateTime) {

        BaseUtils.processing(this, R.string.updating, false);
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String responseStr) {
                BaseUtils.processed();

                // 解析出系统更新数据
                Course4Update update = gson.fromJson(responseStr, Course4Update.class);

                // 保存到数据库中
                try {
                    // Chapters are merged before outlines and questions, and each list is skipped
                    // when the reply lacks it, so a partial update merges only what the server
                    // sent.
                    List<Chapter4Update> chapters = update.getChapters();
                    if (chapters != null) {
                        mMtService.mergeChapter(chapters);
                    }
                    List<CourseOutline4Update> outlines = update.getOutlines();
                    if (outlines != null) {
                        mMtService.mergeOutline(outlines);
                    }
                    List<Question4Update> questions = update.getQuestions();
                    if (questions != null) {
                        mMtService.mergeQuestion(questions);
                    }
                } catch (Exception e) {
                    // Returning here leaves the recorded update time untouched and keeps the
                    // screen open.
                    e.printStackTrace();
                    BaseUtils.alert("题库同步失败:" + e.getMessage());
                    return;
                }

                // 保存最后更新的题库
                long course = update.getCourse();
                // The course id comes from the parsed reply, not from the method parameter, which
                // this local variable shadows; the server's response time is what gets stored as
                // the new update time.
                long updateTime = update.getResponseTime();
                // The pair of calls replaces the course's stored download record with updateTime.
                App.removeDownloadCourse(CourseUpdateActivity.this, course);
                App.appendDownloadCourse(CourseUpdateActivity.this, course, updateTime);

                // 提示用户完成更新
                BaseUtils.alert("题库同步成功");
                CourseUpdateActivity.this.finish();
            }

            @Override
            protected void businessFailCallback(Err error) {
                // Business errors reported by the server and transport failures only show an
                // alert; unlike success, the activity stays open.
                BaseUtils.processed();
                BaseUtils.alert("题库同步失败:" + error.getErrmsg());
            }

            @Override
            protected void failCallback() {
                BaseUtils.processed();
                BaseUtils.alert("题库同步失败:服务器错误");
            }
        };

        // The request carries the saved login token, and the callback runs the merges when the
        // reply arrives.
        AQueryWrapper.get(aQuery, getDownloadUpdateDataUrl(course, lastUpdateTime), cb,
                TokenPersistent.getToken(this));
    }

    /**
     * 题库补充逻辑下载出入口.
     * 
     * @param course 课程编号
     * @param lastUpdateTime 最后更新时间
     * @return
     */
    private String getDownloadUpdateDataUrl(long course, long lastUpdateTime) {

        // Example: course 12 with lastUpdateTime 1500 gives API_URI followed by
        // /course/12/change/download?last_change_time=1500.
        return Uri.withAppendedPath(App.API_URI, "course/" + course + "/change/download")
                .buildUpon().appendQueryParameter("last_change_time", lastUpdateTime + "").build()
                .toString();
    }

}
