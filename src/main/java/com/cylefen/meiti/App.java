package com.cylefen.meiti;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.cylefen.meiti.db.DbManager;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * The application: global state, and the settings kept in SharedPreferences.
 */
public class App extends Application {

    /** the server's base address, from the system property meiti.server */
    private static final String SERVER = server();

    public static final Uri API_URI = Uri.parse(SERVER + "api/");
    public static final Uri FILE_URI = Uri.parse(SERVER + "file/");
    public static final Uri APK_URI = Uri.parse(SERVER + "apk/");

    public static DisplayMetrics dm;

    private static final String PREFS = "meiti";
    private static final float[] TEXT_SIZES = {14f, 16f, 18f, 20f};
    private static final int DEFAULT_TEXT_SIZE_MODE = 1;

    private static Context sContext;
    private static File sTempFileDir;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        dm = getResources().getDisplayMetrics();
        BaseUtils.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    private static String server() {
        String server = System.getProperty("meiti.server", "http://localhost:8080/");
        return server.endsWith("/") ? server : server + "/";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------------- databases ----------------

    public static SQLiteOpenHelper getCourseSQLiteOpenHelper(Context context, long course) {
        return DbManager.getInstance(context.getApplicationContext()).useCourseDatabase(course).getCourseSQLiteOpenHelper();
    }

    public static SQLiteOpenHelper getUserSQLiteOpenHelper(Context context) {
        return DbManager.getInstance(context.getApplicationContext()).getUserSQLiteOpenHelper();
    }

    // ---------------- login user ----------------

    public static void saveLoginUser(Context context, User user) {
        prefs(context).edit().putString("login_user", new Gson().toJson(user)).apply();
    }

    public static User getLoginUser(Context context) {
        User user = new Gson().fromJson(prefs(context).getString("login_user", null), User.class);
        if (user == null) {
            user = new User();
            user.setId(-1);
        }
        return user;
    }

    public static void removeLoginUser(Context context) {
        prefs(context).edit().remove("login_user").apply();
    }

    public static boolean isFirstLogin(Context context, long user) {
        return user != -1 && prefs(context).getBoolean("first_login_" + user, true);
    }

    public static void setFirstLogin(Context context, boolean first, long user) {
        prefs(context).edit().putBoolean("first_login_" + user, first).apply();
    }

    // ---------------- current course ----------------

    public static void saveCurrentCourse(Context context, long courseId, String courseName) {
        prefs(context).edit().putLong("course_id", courseId).putString("course_name", courseName).apply();
    }

    public static Course getCurrentCourse(Context context) {
        Course course = new Course();
        course.setId(prefs(context).getLong("course_id", -1));
        course.setName(prefs(context).getString("course_name", ""));
        return course;
    }

    public static void removeCurrentCourse(Context context) {
        prefs(context).edit().remove("course_id").remove("course_name").apply();
    }

    // ---------------- downloaded courses ----------------

    public static void appendDownloadCourse(Context context, long course, long updatetime) {
        prefs(context).edit().putLong("download_" + course, updatetime).apply();
    }

    public static void removeDownloadCourse(Context context, long course) {
        prefs(context).edit().remove("download_" + course).apply();
    }

    public static boolean isDownloadCourse(Context context, long course) {
        return prefs(context).contains("download_" + course);
    }

    public static long getLastUpdateTime(Context context, long course) {
        return prefs(context).getLong("download_" + course, 0);
    }

    // ---------------- exam deadline ----------------

    public static long getDeadLine(Context context, long course) {
        return prefs(context).getLong("deadline_" + course, -1);
    }

    public static void saveOrUpdateDeadLine(Context context, long course, long endMillis) {
        prefs(context).edit().putLong("deadline_" + course, endMillis).apply();
    }

    // ---------------- last viewed question ----------------

    public static void saveLastViewPosition(Context context, long chapter, int position, int mode) {
        prefs(context).edit().putInt("position_" + mode + "_" + chapter, position).apply();
    }

    public static int getLastViewPosition(Context context, long chapter, int mode) {
        return prefs(context).getInt("position_" + mode + "_" + chapter, 0);
    }

    public static void removeLastViewPosition(Context context, long chapter, int mode) {
        prefs(context).edit().remove("position_" + mode + "_" + chapter).apply();
    }

    // ---------------- answer settings ----------------

    public static int getTextSizeMode(Context context) {
        return prefs(context).getInt("text_size_mode", DEFAULT_TEXT_SIZE_MODE);
    }

    public static void setTextSizeMode(Context context, int mode) {
        prefs(context).edit().putInt("text_size_mode", mode).apply();
    }

    public static float getPrimaryTextSize(Context context) {
        int mode = getTextSizeMode(context);
        float sp = TEXT_SIZES[mode >= 0 && mode < TEXT_SIZES.length ? mode : DEFAULT_TEXT_SIZE_MODE];
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int getViewThem(Context context) {
        return prefs(context).getInt("view_theme", 0);
    }

    public static void setViewThem(Context context, int theme) {
        prefs(context).edit().putInt("view_theme", theme).apply();
    }

    public static boolean isVibrate(Context context) {
        return prefs(context).getBoolean("vibrate", true);
    }

    public static void setVibrate(Context context, boolean vibrate) {
        prefs(context).edit().putBoolean("vibrate", vibrate).apply();
    }

    public static void vibrate(Context context, Vibrator vibrator, boolean correct) {
        if (vibrator == null || !isVibrate(context)) {
            return;
        }
        if (correct) {
            vibrator.vibrate(100);
        } else {
            vibrator.vibrate(new long[]{0, 150, 100, 150}, -1);
        }
    }

    public static boolean getScreenLight(Context context) {
        return prefs(context).getBoolean("screen_light", false);
    }

    public static void setScreenLight(Context context, boolean light) {
        prefs(context).edit().putBoolean("screen_light", light).apply();
    }

    public static boolean isFullscreen(Context context) {
        return prefs(context).getBoolean("fullscreen", false);
    }

    public static void setFullscreen(Context context, boolean fullscreen) {
        prefs(context).edit().putBoolean("fullscreen", fullscreen).apply();
    }

    public static boolean isAutoNext(Context context) {
        return prefs(context).getBoolean("auto_next", false);
    }

    public static void setAutoNext(Context context, boolean autoNext) {
        prefs(context).edit().putBoolean("auto_next", autoNext).apply();
    }

    // ---------------- system settings ----------------

    public static boolean isDownloadOnlyWifi(Context context) {
        return prefs(context).getBoolean("download_only_wifi", false);
    }

    public static void setDownloadOnlyWifi(Context context, boolean onlyWifi) {
        prefs(context).edit().putBoolean("download_only_wifi", onlyWifi).apply();
    }

    public static boolean isDevelop(Context context) {
        return prefs(context).getBoolean("develop", false);
    }

    public static void setDevelop(Context context, boolean develop) {
        prefs(context).edit().putBoolean("develop", develop).apply();
    }

    // ---------------- files ----------------

    public static void setTempFileDir() {
        File root = sContext.getExternalFilesDir(null);
        sTempFileDir = new File(root != null ? root : sContext.getFilesDir(), "tmp");
        sTempFileDir.mkdirs();
    }

    public static File geTempFileDir() {
        if (sTempFileDir == null) {
            setTempFileDir();
        }
        return sTempFileDir;
    }

    public static File getApkFile() {
        return new File(geTempFileDir(), "meiti.apk");
    }

    public static File getHeadImgTmpFile() {
        return new File(geTempFileDir(), "head.jpg");
    }

    public static Uri getHeadImgTmpFileUri(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.cylefen.meiti.fileprovider", getHeadImgTmpFile());
        }
        return Uri.fromFile(getHeadImgTmpFile());
    }
}
