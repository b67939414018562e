package com.cylefen.meiti;

import android.content.Context;
import android.os.Looper;

import com.cylefen.meiti.db.CourseSQLiteOpenHelper;
import com.cylefen.meiti.db.DbManager;
import com.cylefen.meiti.db.UserSQLiteOpenHelper;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share. */
public class TestSupport {

    /** each test gets a fresh application, so the app's singletons (and a load dialog left showing) start anew */
    public static void resetSingletons() {
        try {
            for (Class<?> c : new Class<?>[]{DbManager.class, CourseSQLiteOpenHelper.class, UserSQLiteOpenHelper.class, BaseUtils.class}) {
                Field f = c.getDeclaredField(c == BaseUtils.class ? "sLoadDialog" : "instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final long COURSE = 101;

    /**
     * Imports the example course of the backend replacement as the download screen does (the zip's
     * outlines, chapters, then questions through MtService) and makes it the current course.
     */
    public static void importBank(Context context) throws Exception {
        File dir = new File(context.getCacheDir(), "bank");
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new URL(App.FILE_URI + String.valueOf(COURSE) + ".zip").openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    File file = new File(dir, e.getName().replace('/', '_'));
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    files.add(file);
                }
            }
        }
        MtService service = new MtService(App.getCourseSQLiteOpenHelper(context, COURSE));
        String[] kinds = {"outlines_", "chapters_", "questions_"};
        for (int type = 0; type < kinds.length; type++) {
            for (File file : files) {
                if (file.getName().startsWith(kinds[type])) {
                    service.import2db(file, new GsonBuilder().create(), type);
                }
            }
        }
        long updated = new JSONObject(server("api/zip/" + COURSE + "/updatetime", null)).getLong("lastUpdatetime");
        App.saveCurrentCourse(context, COURSE, "初级会计实务");
        App.appendDownloadCourse(context, COURSE, updated);
    }

    /** signs a new user up on the server (its own API) and logs the app in as that user */
    public static User login(Context context) throws Exception {
        User user = new Gson().fromJson(server("admin/user", "{\"password\":\"secret1\",\"nickname\":\"小明\"}"), User.class);
        App.saveLoginUser(context, user);
        TokenPersistent.saveToken(context, user.getUserToken());
        return user;
    }

    /** records the current course as activated for the user, as an accepted code or a purchase would */
    public static void activate(Context context, long user) {
        new UserDataService(App.getUserSQLiteOpenHelper(context), new MtService(App.getCourseSQLiteOpenHelper(context, COURSE)))
                .saveActivateCourse(COURSE, user, "MTPAYCODE");
    }

    /** runs the main looper until the condition holds (the app's server calls answer on it) */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** calls the backend replacement directly (its admin API), with a JSON body or, if null, a GET */
    public static String server(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("meiti.server") + path).openConnection();
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            return body.toString("UTF-8");
        }
    }
}
