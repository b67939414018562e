package com.cylefen.meiti.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checkers that ask the backend replacement what is newer. */
@RunWith(MeitiTestRunner.class)
public class UpdateCheckerTest {

    private static final long COURSE = TestSupport.COURSE;

    private Context context;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void dataCheckerCountsChangesAfterTheGivenTimeAndNoneAfterTheNewest() throws Exception {
        check(new CourseZipUpdateChecker(context, COURSE));
        long newest = new JSONObject(answers.remove(0)).getLong("lastUpdatetime");

        check(new CourseDataUpdateChecker(context, COURSE, 0));
        JSONObject all = new JSONObject(answers.remove(0));
        assertTrue(all.getInt("chapter") > 0);
        assertTrue(all.getInt("question") > 0);

        check(new CourseDataUpdateChecker(context, COURSE, newest));
        JSONObject none = new JSONObject(answers.remove(0));
        assertEquals(0, none.getInt("chapter") + none.getInt("outline") + none.getInt("question"));
    }

    @Test
    public void upgradeCheckerOffersANewerVersionAndSaysWhenCurrent() throws Exception {
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        new AppUpgradeChecker(context, handler).check(true);
        waitForSize(messages);
        assertEquals(2, messages.get(0).what);
        assertEquals("1.1", messages.get(0).getData().getString("lastVersion"));

        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionCode = 2;
        messages.clear();
        new AppUpgradeChecker(context, handler).check(true);
        waitForSize(messages);
        assertEquals(1, messages.get(0).what);
    }

    @Test
    public void activationIsRecordedOnlyForACourseTheServerListsAsBought() throws Exception {
        long buyer = new JSONObject(TestSupport.server("admin/user", "{\"password\":\"secret1\"}")).getLong("id");
        long other = new JSONObject(TestSupport.server("admin/user", "{\"password\":\"secret1\"}")).getLong("id");
        TestSupport.server("admin/order", "{\"user\":" + buyer + ",\"course\":" + COURSE + "}");
        final UserDataService service = new UserDataService(App.getUserSQLiteOpenHelper(context),
                new MtService(App.getCourseSQLiteOpenHelper(context, COURSE)));

        // the server answers one call at a time, in order: once the buyer's answer is in, so is the other's
        new CourseActivateSyncAssistant(context, other, COURSE).sync();
        Thread.sleep(300);
        new CourseActivateSyncAssistant(context, buyer, COURSE).sync();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isActiveCourse(buyer, COURSE);
            }
        });
        assertFalse(service.isActiveCourse(other, COURSE));
    }

    private void check(UpdateChecker checker) throws Exception {
        checker.setOnCheckingListener(new UpdateChecker.OnCheckingListener() {
            @Override
            public void onCheckingErrorResponse() {
                answers.add("error");
            }

            @Override
            public void onCheckingSuccessResponse(String jsonResult) {
                answers.add(jsonResult);
            }
        });
        checker.check();
        waitForSize(answers);
    }

    private static void waitForSize(final List<?> list) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isEmpty();
            }
        });
    }
}
