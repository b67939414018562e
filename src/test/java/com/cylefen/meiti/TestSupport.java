package com.cylefen.meiti;

import com.cylefen.meiti.db.CourseSQLiteOpenHelper;
import com.cylefen.meiti.db.DbManager;
import com.cylefen.meiti.db.UserSQLiteOpenHelper;

import java.lang.reflect.Field;

/** What the tests share: each test gets a fresh application, so the app's singletons start anew. */
public class TestSupport {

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
}
