package com.cylefen.meiti.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Question;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.cylefen.meiti.TestSupport.COURSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course's question bank downloaded whole (CourseDownloadActivity2) and brought up to date (CourseUpdateActivity). */
@RunWith(MeitiTestRunner.class)
public class CourseBankTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void downloadAsksForStorageThenFetchesUnzipsAndImportsTheBank() throws Exception {
        final CourseDownloadActivity2 screen = Robolectric.buildActivity(CourseDownloadActivity2.class, new Intent(app, CourseDownloadActivity2.class)
                .putExtra("courseId", COURSE).putExtra("courseName", "初级会计实务")).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        final List<String> steps = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.current_step)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!steps.contains(s.toString())) steps.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });

        shadowOf(app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(screen::isFinishing);

        assertEquals("[初始化..., 正在下载..., 正在解压..., 数据写入...]", steps.toString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(COURSE, shadowOf(screen).getResultIntent().getLongExtra("courseId", -1));
        assertEquals("初级会计实务", shadowOf(screen).getResultIntent().getStringExtra("courseName"));
        long updated = new JSONObject(TestSupport.server("api/zip/" + COURSE + "/updatetime", null)).getLong("lastUpdatetime");
        assertEquals(updated, App.getLastUpdateTime(app, COURSE));

        MtService bank = new MtService(App.getCourseSQLiteOpenHelper(app, COURSE));
        assertEquals("第一节 会计概念与目标", bank.getChildChapterList2(COURSE, "01", 1).get(0).getName());
        assertEquals("考试大纲", bank.getCourseOutlineList(COURSE).get(0).getName());
        assertEquals("会计的基本职能是（　）。", new UserDataService(App.getUserSQLiteOpenHelper(app), bank)
                .loadQuestions(new String[]{"3001"}).get(0).getTitle());
    }

    @Test
    public void downloadStopsWhenStorageIsRefusedOrTheServerHasNoSuchCourse() throws Exception {
        CourseDownloadActivity2 refused = Robolectric.buildActivity(CourseDownloadActivity2.class, new Intent(app, CourseDownloadActivity2.class)
                .putExtra("courseId", COURSE).putExtra("courseName", "初级会计实务")).setup().get();
        refused.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        shadowOf(app).grantPermissions(STORAGE);
        Robolectric.buildActivity(CourseDownloadActivity2.class, new Intent(app, CourseDownloadActivity2.class)
                .putExtra("courseId", 999L).putExtra("courseName", "无此科目")).setup();
        TestSupport.waitFor(() -> "下载失败, 无法从服务器找到文件信息".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(App.isDownloadCourse(app, 999));
    }

    @Test
    public void aFailedDownloadIsToldAndLeavesTheCourseToDownloadAgain() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        App.setTempFileDir();
        new File(App.geTempFileDir(), COURSE + ".zip.tmp").mkdirs(); // the zip can't be written
        final CourseDownloadActivity2 screen = Robolectric.buildActivity(CourseDownloadActivity2.class, new Intent(app, CourseDownloadActivity2.class)
                .putExtra("courseId", COURSE).putExtra("courseName", "初级会计实务")).setup().get();
        TestSupport.waitFor(screen::isFinishing);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(App.isDownloadCourse(app, COURSE));
    }

    @Test
    public void updateMergesTheServersChangesAndAdvancesTheUpdateTime() throws Exception {
        String changed = question(null, "旧题干"), stopped = question(null, "将停用的题"), added = null;
        try {
            TestSupport.importBank(app);
            long before = App.getLastUpdateTime(app, COURSE);
            question(id(changed), "新题干");
            TestSupport.server("admin/question", "{\"id\":" + id(stopped) + ",\"stopped\":true}");
            added = question(null, "新增的题");

            CourseUpdateActivity screen = Robolectric.buildActivity(CourseUpdateActivity.class, new Intent(app, CourseUpdateActivity.class)
                    .putExtra("updateCourseId", COURSE).putExtra("lastUpdateTime", before).putExtra("updateCourseName", "初级会计实务")).setup().get();
            TestSupport.waitFor(screen::isFinishing);

            assertEquals("题库同步成功", ShadowToast.getTextOfLatestToast());
            assertTrue(App.getLastUpdateTime(app, COURSE) > before);
            List<Question> rows = new UserDataService(App.getUserSQLiteOpenHelper(app), new MtService(App.getCourseSQLiteOpenHelper(app, COURSE)))
                    .loadQuestions(new String[]{id(changed), id(stopped), id(added)});
            assertEquals(2, rows.size());
            assertEquals("新题干", rows.get(0).getTitle());
            assertEquals("新增的题", rows.get(1).getTitle());
        } finally {
            // the server is shared by all tests: withdraw what this one added
            for (String row : new String[]{changed, stopped, added}) {
                if (row != null) TestSupport.server("admin/question", "{\"id\":" + id(row) + ",\"stopped\":true}");
            }
        }
    }

    @Test
    public void updateOfACourseTheServerDoesNotKnowSaysWhy() throws Exception {
        Robolectric.buildActivity(CourseUpdateActivity.class, new Intent(app, CourseUpdateActivity.class)
                .putExtra("updateCourseId", 999L).putExtra("lastUpdateTime", 0L).putExtra("updateCourseName", "无此科目")).setup();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("题库同步失败:课程不存在", ShadowToast.getTextOfLatestToast());
    }

    /** adds (id null) or changes a single-choice question of chapter 0101 through the server's admin API */
    private static String question(String id, String title) throws Exception {
        return TestSupport.server("admin/question", "{" + (id == null ? "" : "\"id\":" + id + ",") + "\"course\":" + COURSE
                + ",\"chapter\":1002,\"type\":0,\"mytype\":\"单选题\",\"uindex\":90,\"answerCount\":2,\"title\":\"" + title
                + "\",\"question\":\"A. 是\\nB. 否\",\"answer\":\"A\",\"description\":\"略\"}");
    }

    private static String id(String row) throws Exception {
        return String.valueOf(new JSONObject(row).getLong("id"));
    }
}
