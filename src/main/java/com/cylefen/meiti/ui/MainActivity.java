/*
 * Serves as the home screen: it wires a set of menu buttons to other screens and gates each tap on
 * whether a current course is chosen, whether a user is logged in and whether the course is
 * activated. On creation it starts an app-version check whose result comes back through
 * ApkUpdateCheckHandler and can lead to a storage permission request and an APK download service.
 * For a known course it asks the server about a newer course zip and changed course data, and
 * syncs the course's activation state. mCurrentCourseId and mCurrentCourseName cache the course
 * last seen, so onResume reruns those checks only when the current course has changed. On a user's
 * first login it clears the current course and offers to restore purchased courses fetched from
 * the server.
 */
package com.cylefen.meiti.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.CourseSwitchPersistent;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.PurchasedCourse;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.service.ApkDownloadService2;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.AppUpgradeChecker;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.CourseActivateSyncAssistant;
import com.cylefen.meiti.util.CourseDataUpdateChecker;
import com.cylefen.meiti.util.CourseZipUpdateChecker;
import com.cylefen.meiti.util.UpdateChecker;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements
        View.OnClickListener,
        EasyPermissions.PermissionCallbacks {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code for the CourseDownloadActivity2 launch in onCreate; onActivityResult matches on
     * it.
     */
    private static final int REQUEST_CODE_DOWNLOAD_COURSE = 1;

    /**
     * Static, so it is shared by every instance. It is true for one second after a first back
     * press, and a second press inside that window finishes the activity.
     */
    private static Boolean isExit = false;

    /**
     * Checked and requested through EasyPermissions before the APK download service is started.
     */
    private static final String[] PERMISSIONS_WRITE_EXTERNAL_STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * -1 means no course is chosen. onResume compares the current course's id against this to
     * detect a switch.
     */
    private long mCurrentCourseId;

    private String mCurrentCourseName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        findViewById(R.id.main_practise).setOnClickListener(this);
        findViewById(R.id.main_exam).setOnClickListener(this);
        findViewById(R.id.main_practise_random).setOnClickListener(this);
        findViewById(R.id.main_fav).setOnClickListener(this);
        findViewById(R.id.main_fault).setOnClickListener(this);
        findViewById(R.id.main_memo).setOnClickListener(this);
        findViewById(R.id.main_tips).setOnClickListener(this);
        findViewById(R.id.main_note).setOnClickListener(this);
        findViewById(R.id.main_sync).setOnClickListener(this);
        findViewById(R.id.main_sys).setOnClickListener(this);
        findViewById(R.id.main_my).setOnClickListener(this);
        findViewById(R.id.main_activation).setOnClickListener(this);

        findViewById(R.id.title_tv).setOnClickListener(this);

        // The handler holds the activity only weakly. It is handed to the checker, and message
        // code 2 leads to showUpdateDialog.
        Handler apkUpdateCheckHandler = new ApkUpdateCheckHandler(this);
        AppUpgradeChecker checker = new AppUpgradeChecker(this, apkUpdateCheckHandler);
        checker.check(false);

        // Both App getters are dereferenced without a null check, so onCreate relies on App
        // returning objects here. An id of -1 stands for no user or no course.
        final long userId = App.getLoginUser(MainActivity.this).getId();

        Course course = App.getCurrentCourse(MainActivity.this);

        mCurrentCourseId = course.getId();
        mCurrentCourseName = course.getName();

        // First login for this user: the flag is cleared first, so this branch runs once per user.
        if (App.isFirstLogin(this, userId)) {
            // 登录后清空当前课程
            App.setFirstLogin(this, false, userId);
            App.removeCurrentCourse(this);
            // Keeps the cached fields in line with the cleared course. If App then reports id -1,
            // onResume sees no change and shows the app name as title.
            mCurrentCourseId = -1L;
            mCurrentCourseName = "";
            // Asynchronous; the restore dialog appears later from the network callback.
            fetchPurchasedCourses(userId);
        } else {
            // With no course chosen, the course picker opens and the update checks are skipped,
            // since they ignore id -1 anyway.
            if (mCurrentCourseId == -1L) {
                startActivity(new Intent(MainActivity.this, CourseActivity.class));
            } else {
                // 弹出课程下载的页面
                if (!App.isDownloadCourse(MainActivity.this, mCurrentCourseId)) {
                    // startActivityForResult returns at once, so the update checks below still
                    // start while the download screen is up.
                    Intent intent = new Intent(MainActivity.this, CourseDownloadActivity2.class);
                    intent.putExtra("courseId", course.getId());
                    intent.putExtra("courseName", course.getName());
                    startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_COURSE);
                }
                // One local timestamp feeds both checks. The zip check compares it with the
                // server's lastUpdatetime, and the data check passes it to its checker.
                final long lastUpdateTimeInLocal = App.getLastUpdateTime(MainActivity.this, mCurrentCourseId);
                checkCourseZip(mCurrentCourseId, mCurrentCourseName, lastUpdateTimeInLocal);
                checkCourseData(mCurrentCourseId, mCurrentCourseName, lastUpdateTimeInLocal);
                // Skipped inside syncCourseActivated when either id is -1.
                syncCourseActivated(userId, mCurrentCourseId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs right after onCreate, when the ids already match, so the checks are not
        // repeated. Example: the user switches from course 5 to course 8 in CourseActivity; on
        // return 8 != 5, the fields take course 8 and all three checks run for it.
        Course course = App.getCurrentCourse(MainActivity.this);
        long cId = course.getId();
        String cName = course.getName();
        if (cId != mCurrentCourseId) {
            mCurrentCourseId = cId;
            mCurrentCourseName = cName;
            final long lastUpdateTimeInLocal = App.getLastUpdateTime(MainActivity.this, mCurrentCourseId);
            Log.w(TAG, "get last updatetime:" + lastUpdateTimeInLocal);
            checkCourseZip(mCurrentCourseId, mCurrentCourseName, lastUpdateTimeInLocal);
            checkCourseData(mCurrentCourseId, mCurrentCourseName, lastUpdateTimeInLocal);

            final long userId = App.getLoginUser(MainActivity.this).getId();
            syncCourseActivated(userId, mCurrentCourseId);
        }

        // Falls back to the app name when no course name is cached, such as after a first-login
        // reset.
        if (TextUtils.isEmpty(mCurrentCourseName)) {
            setHeadTitle(R.string.app_name);
        } else {
            setHeadTitle(mCurrentCourseName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        // Nothing is added to the bundle; after recreation onCreate reloads the course fields from
        // App.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // In this activity, only the APK download requests a permission (code 2), so requestCode
        // is not inspected. The URL comes from mApkDownloadUrl, stored by showUpdateDialog when
        // the request was made.
        Intent intent = new Intent(MainActivity.this, ApkDownloadService2.class);
        intent.putExtra("url",  mApkDownloadUrl);
        startService(intent);
    }

    /**
     * On denial no download starts; the user can accept the next update dialog to be asked again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Back presses go to exitBy2Click. Every key returns false and super is never called.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // The gates run in order as an else-if chain. A course is required first, then login for
        // seven ids, then activation for four ids, so a later gate is reached only when the
        // earlier ones pass.
        if (requireCourse()) { // 需要选择课程
            startActivity(new Intent(this, CourseActivity.class));
        } else if ((R.id.main_practise_random == id
                || R.id.main_memo == id
                || R.id.main_tips == id
                || R.id.main_note == id
                || R.id.main_sync == id
                || R.id.main_my == id
                || R.id.main_activation == id)
                && requireLogin()) { // 需要登录
            // The positive button opens MeActivity to log in; the negative button only dismisses
            // the dialog.
            BaseUtils.showDialog(
                    MainActivity.this,
                    getString(R.string.tip_title),
                    getString(R.string.main_need_login),
                    getString(R.string.main_login),
                    getString(R.string.main_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(MainActivity.this, MeActivity.class));
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else if ((R.id.main_practise_random == id
                || R.id.main_memo == id
                || R.id.main_tips == id
                || R.id.main_sync == id)
                && requireActive()) { // 需要激活当前课程
            BaseUtils.showDialog(
                    MainActivity.this,
                    getString(R.string.tip_title),
                    getString(R.string.main_need_active),
                    getString(R.string.main_activate),
                    getString(R.string.main_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(MainActivity.this, CourseActivateOrBuyActivity.class));
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            // Reached when every applicable gate passes. Practise, exam, fav, fault, sys and the
            // title need only a course; for example main_fav opens FavActivity even with no login.
            switch (id) {
                case R.id.main_practise:
                    startActivity(new Intent(MainActivity.this, PracticeActivity.class));
                    break;
                case R.id.main_exam:
                    startActivity(new Intent(MainActivity.this, ExamActivity.class));
                    break;
                case R.id.main_practise_random:
                    startActivity(new Intent(MainActivity.this, PracticeRandomActivity.class));
                    break;
                case R.id.main_fav:
                    startActivity(new Intent(MainActivity.this, FavActivity.class));
                    break;
                case R.id.main_fault:
                    startActivity(new Intent(MainActivity.this, FaultActivity.class));
                    break;
                case R.id.main_memo:
                    startActivity(new Intent(MainActivity.this, MemoActivity.class));
                    break;
                case R.id.main_tips:
                    startActivity(new Intent(MainActivity.this, TipsActivity.class));
                    break;
                case R.id.main_note:
                    startActivity(new Intent(MainActivity.this, MyNoteActivity2.class));
                    break;
                case R.id.main_sync:
                    startActivity(new Intent(MainActivity.this, SyncActivity.class));
                    break;
                case R.id.main_sys:
                    startActivity(new Intent(MainActivity.this, SysActivity.class));
                    break;
                case R.id.main_my:
                    startActivity(new Intent(MainActivity.this, MeActivity.class));
                    break;
                case R.id.main_activation:
                    startActivity(new Intent(MainActivity.this, CourseActivateOrBuyActivity.class));
                    break;
                case R.id.title_tv:
                    startActivity(new Intent(MainActivity.this, CourseActivity.class));
                    break;
            }
        }
    }

    /**
     * Two-press exit. Example: a press at 0 s shows the toast, a press at 0.6 s finishes the
     * activity, and a press at 1.2 s shows the toast again.
     */
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            String mes = this.getString(R.string.finish_app) + this.getString(R.string.app_name);
            Toast.makeText(this, mes, Toast.LENGTH_SHORT).show();

            // The TimerTask runs on the Timer's own thread after 1000 ms and only resets the flag.
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 1000);
        } else {
            finish();
        }
    }

    /**
     * Only the course-download result is handled, and it is only logged; no field or screen
     * changes.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_DOWNLOAD_COURSE:
                if (resultCode == RESULT_OK) {
                    // Falls back to -1 when the result carries no courseId extra.
                    long id = data.getLongExtra("courseId", -1L);
                    String name = data.getStringExtra("courseName");
                    Log.w(TAG, "download ok. name= " + name + ",id=" +id);
                }
                break;
        }
    }

    private boolean requireCourse() {
        // True when there is no current course object or its id is -1. App.getCurrentCourse is
        // called twice.
        return App.getCurrentCourse(MainActivity.this) == null || App.getCurrentCourse(MainActivity.this).getId() == -1;
    }

    private boolean requireLogin() {
        User user = App.getLoginUser(MainActivity.this);
        // True when no user object exists or its id is -1.
        return user == null || user.getId() == -1;
    }

    private boolean requireActive() {
        Course course = App.getCurrentCourse(MainActivity.this);
        User user = App.getLoginUser(MainActivity.this);
        // New service objects are built on each call: a course database opened for this course id,
        // and the user database, which uses the course service.
        MtService mtService = new MtService(App.getCourseSQLiteOpenHelper(MainActivity.this, course.getId()));
        UserDataService userDataService = new UserDataService(App.getUserSQLiteOpenHelper(MainActivity.this),
                mtService);
        // Negated, so true means the user has not activated this course and the activation dialog
        // should show.
        return !userDataService.isActiveCourse(user.getId(), course.getId());
    }

    private void showCourseZipUpdateDialog(final long courseId, final String courseName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.main_tip_title_new_course_data);
        builder.setPositiveButton(R.string.main_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Started without a result, unlike the launch in onCreate, so onActivityResult
                // logs nothing for this download.
                Intent intent = new Intent(MainActivity.this, CourseDownloadActivity2.class);
                intent.putExtra("courseId", courseId);
                intent.putExtra("courseName", courseName);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.main_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Holds the APK URL between the permission request and onPermissionsGranted, which reads it.
     */
    private Uri mApkDownloadUrl;

    private void showUpdateDialog(final Uri url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.main_tip_title_new_version_app);
        builder.setPositiveButton(R.string.main_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Without the permission, the request goes out with code 2 and the URL is kept for
                // the grant callback. With it, the download service starts at once with the URL.
                if (!EasyPermissions.hasPermissions(MainActivity.this, PERMISSIONS_WRITE_EXTERNAL_STORAGE)) {
                    EasyPermissions.requestPermissions(MainActivity.this, "Download need external permission",
                            2, PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                    mApkDownloadUrl = url;
                } else {
                    Intent intent = new Intent(MainActivity.this, ApkDownloadService2.class);
                    intent.putExtra("url", url);
                    startService(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.main_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Static with a weak reference, so pending messages do not keep the activity alive. Messages
     * that arrive after it is collected are dropped.
     */
    private static class ApkUpdateCheckHandler extends Handler {

        private WeakReference<MainActivity> mActivityReference;

        ApkUpdateCheckHandler(MainActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        public void handleMessage(Message message) {
            MainActivity activity = mActivityReference.get();
            if (activity != null) {
                switch (message.what) {
                    case 2: // 有新版本
                        String latestVersionName = message.getData().getString("lastVersion");
                        // The APK URL is App.APK_URI plus a file name made from a prefix, the
                        // version name from the message and ".apk".
                        Uri apkUrl = Uri.withAppendedPath(App.APK_URI, "meiti_" + latestVersionName + ".apk");
                        activity.showUpdateDialog(apkUrl);
                        break;
                }
            }
        }
    }

    /**
     * Does nothing for id -1. Otherwise the checker's listener decides from the server's timestamp
     * whether to offer a new zip download.
     */
    private void checkCourseZip(final long courseId, final String courseName, final long lastUpdateTimeInLocal) {
        if (courseId != -1) {
            CourseZipUpdateChecker zipUpdateChecker = new CourseZipUpdateChecker(MainActivity.this, courseId);
            zipUpdateChecker.setOnCheckingListener(new UpdateChecker.OnCheckingListener() {

                @Override
                public void onCheckingErrorResponse() {
                    Log.d(TAG, "题库zip包更新检查失败。");
                }

                @Override
                public void onCheckingSuccessResponse(String jsonResult) {
                    try {
                        JSONObject json = new JSONObject(jsonResult);
                        // Example: a server value of 1500 against a local 1200 shows the download
                        // dialog; equal or smaller values show nothing.
                        long lastUpdateTimeInServer = (long) json.get("lastUpdatetime");
                        if (lastUpdateTimeInServer > lastUpdateTimeInLocal) {
                            showCourseZipUpdateDialog(courseId, courseName);
                        }
                    } catch (JSONException e) {
                        // A malformed response is only printed; no dialog appears.
                        e.printStackTrace();
                    }
                }
            });
            zipUpdateChecker.check();
        }
    }

    private void checkCourseData(final long courseId, final String courseName, final long lastUpdateTimeInLocal) {
        if (courseId != -1) {
            // The local timestamp goes to the checker. The response is read as counts of changed
            // chapters, outlines and questions.
            CourseDataUpdateChecker dataUpdateChecker = new CourseDataUpdateChecker(MainActivity.this, courseId, lastUpdateTimeInLocal);
            dataUpdateChecker.setOnCheckingListener(new UpdateChecker.OnCheckingListener() {

                @Override
                public void onCheckingErrorResponse() {
                    Log.d(TAG, "题库数据更新检查失败。");
                }

                @Override
                public void onCheckingSuccessResponse(String jsonResult) {
                    try {
                        JSONObject json = new JSONObject(jsonResult);
                        int chapterChangeTotal = (int) json.get("chapter");
                        int outlineChangeTotal = (int) json.get("outline");
                        int questionChangeTotal = (int) json.get("question");
                        // Any positive count triggers an update, for example chapter 0, outline 0,
                        // question 3.
                        if (chapterChangeTotal > 0 || outlineChangeTotal > 0 || questionChangeTotal > 0) {
                            boolean download = true;
                            // With the wifi-only setting on and no wifi connection, the update
                            // screen is not opened; nothing is queued, and the next check decides
                            // again.
                            if (App.isDownloadOnlyWifi(MainActivity.this)) {
                                download = BaseUtils.checkIsOnLineByWifi(MainActivity.this);
                            }
                            if (download) {
                                // CourseUpdateActivity gets the course id, the local timestamp and
                                // the name, so it can fetch the changes since that time.
                                Intent intent = new Intent(MainActivity.this, CourseUpdateActivity.class);
                                intent.putExtra("updateCourseId", courseId);
                                intent.putExtra("lastUpdateTime", lastUpdateTimeInLocal);
                                intent.putExtra("updateCourseName", courseName);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            dataUpdateChecker.check();
        }
    }

    private void syncCourseActivated(long userId, long courseId) {
        // Activation sync needs both a known user and a known course; either id at -1 skips it.
        if (userId != -1L && courseId != -1L) {
            CourseActivateSyncAssistant assistant = new CourseActivateSyncAssistant(MainActivity.this, userId, courseId);
            assistant.sync();
        }
    }

    private void fetchPurchasedCourses(final long user) {
        if (user != -1L) {
            // A progress indicator is shown here, and each callback below closes it with
            // BaseUtils.processed.
            BaseUtils.processing(MainActivity.this, R.string.loading, true);
            BaseJsonStringAjaxCallback ajaxCallback = new BaseJsonStringAjaxCallback(MainActivity.this) {
                @Override
                protected void businessCallback(String json) {
                    BaseUtils.processed();
                    Type type = new TypeToken<List<PurchasedCourse>>(){}.getType();
                    // Parses the response body as a list of purchased courses.
                    final List<PurchasedCourse> pcs = gson.fromJson(json, type);
                    // With nothing purchased, only a log line is written and the current course
                    // stays cleared.
                    if (pcs == null || pcs.size() == 0) {
                        Log.e(TAG, "没有检测到购买科目数据");
                    } else {
                        new MaterialDialog.Builder(MainActivity.this)
                                .title(R.string.tip_title)
                                .content(R.string.main_tip_fetch_purchased_course)
                                .positiveText(R.string.main_button_recovery)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        Log.e(TAG, "恢复购买");
                                        // Restoring writes the purchased courses for this user
                                        // through CourseSwitchPersistent, then opens the course
                                        // picker to choose one.
                                        CourseSwitchPersistent.initWithPurchasedCourses(MainActivity.this, pcs, user);
                                        startActivity(new Intent(MainActivity.this, CourseActivity.class));
                                    }
                                })
                                .show();
                    }
                }

                @Override
                protected void businessFailCallback(Err error) {
                    // Server-side business errors are only logged, with the server's message.
                    Log.e(TAG, "获取激活科目失败:" + error.getErrmsg());
                    BaseUtils.processed();
                }

                @Override
                protected void failCallback() {
                    Log.e(TAG, "获取激活科目失败:服务器错误");
                    BaseUtils.processed();
                }
            };

            // The request body is a JSON object with a single "user" key holding the user id.
            JSONObject jo = null;
            try {
                jo = new JSONObject();
                jo.putOpt("user", user);
            } catch (JSONException e) {
                e.printStackTrace();
                jo = null;
            }

            // jo is null only after a JSONException, in which case no request is sent.
            if (jo == null) {
                Log.e(TAG, getString(R.string.error_request_param));
            } else {
                // The request is posted with the stored login token to the activated-course list
                // endpoint.
                AQueryWrapper.post(aQuery, Constant.API.COURSE_ACTIVATED_LIST, jo, ajaxCallback,
                        TokenPersistent.getToken(MainActivity.this));
            }
        }
    }
}
