package com.cylefen.meiti;

import android.os.Looper;

import com.cylefen.meiti.db.CourseSQLiteOpenHelper;
import com.cylefen.meiti.db.DbManager;
import com.cylefen.meiti.db.UserSQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share. */
public class TestSupport {

    /** each test gets a fresh application, so the app's singletons start anew */
    public static void resetSingletons() {
        try {
            for (Class<?> c : new Class<?>[]{DbManager.class, CourseSQLiteOpenHelper.class, UserSQLiteOpenHelper.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
