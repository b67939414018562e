/*
 * Settings screen that sends taps on its rows to other screens, a course re-download prompt, a
 * Wi-Fi-only download switch, a share board and an app update check. onCreate wires each row to
 * onClick and builds the share board once. Picking a platform in the board calls shareMedia, and
 * the share outcome reaches CustomShareListener. When sharing or the APK download lacks a runtime
 * permission, the request is sent with code 1 or 2 and onPermissionsGranted resumes the matching
 * action. The update check reports back through MyHandler, which shows an alert or the download
 * dialog.
 */
package com.cylefen.meiti.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.service.ApkDownloadService2;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.AppUpgradeChecker;
import com.cylefen.meiti.util.BaseUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SysActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Full set checked before the share board opens; if any one is missing, the share row asks for
     * all of them under request code 1.
     */
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_LOGS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_APN_SETTINGS};
    /**
     * The only permission the APK download waits for; the update dialog requests it under code 2.
     */
    private static final String[] PERMISSIONS_WRITE_EXTERNAL_STORAGE = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Built once in onCreate, opened from onClick or onPermissionsGranted, and closed when the
     * configuration changes.
     */
    private ShareAction mShareAction;
    private UMShareListener mShareListener;
    /**
     * APK address kept while the storage permission request is pending, so onPermissionsGranted
     * can start the download with it once the user agrees.
     */
    private Uri mApkDownloadUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sys_activity);
        this.setHeadTitle(R.string.item11_title);

        // The activity itself listens to every row, and onClick tells the rows apart by view id.
        this.findViewById(R.id.sys_share_layout).setOnClickListener(this);
        this.findViewById(R.id.sys_update_layout).setOnClickListener(this);
        this.findViewById(R.id.sys_about_layout).setOnClickListener(this);
        this.findViewById(R.id.sys_redownload_layout).setOnClickListener(this);
        this.findViewById(R.id.sys_wifi_layout).setOnClickListener(this);
        this.findViewById(R.id.sys_settings_layout).setOnClickListener(this);
        this.findViewById(R.id.sys_feedback_layout).setOnClickListener(this);
        ((ToggleButton) findViewById(R.id.auto_download_only_wifi_btn)).setChecked(App.isDownloadOnlyWifi(this));

        // Held as a field so each share started in shareMedia reports to the same listener.
        mShareListener = new CustomShareListener(this);
        /*分享面板*/
        mShareAction = new ShareAction(this)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT)
                .setShareboardclickCallback(new ShareBoardlistener() {
                    @Override
                    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                        // The board only picks the platform; shareMedia builds the share content
                        // on each click.
                        shareMedia(snsPlatform.mPlatform);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent i;
        switch (v.getId()) {
            case R.id.sys_about_layout: {
                i = new Intent(this, AboutActivity.class);
                SysActivity.this.startActivity(i);
                break;
            }
            case R.id.sys_feedback_layout: {
                i = new Intent(this, AppFeedbackActivity.class);
                SysActivity.this.startActivity(i);
                break;
            }
            case R.id.sys_redownload_layout: {
                final Course course = App.getCurrentCourse(this);
                // A missing course or the id -1 means no course has been chosen, so the user is
                // told to pick one and nothing else happens.
                if (course == null || course.getId() == -1L) {
                    BaseUtils.alert(getString(R.string.main_need_course));
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.settings_course_reload_title);
                builder.setMessage(R.string.settings_course_reload_msg);
                builder.setPositiveButton(R.string.settings_course_reload_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The course's id and name go to the download screen as extras; course is
                        // final so this callback can read it after onClick has returned.
                        Intent i = new Intent(SysActivity.this, CourseDownloadActivity2.class);
                        i.putExtra("courseId", course.getId());
                        i.putExtra("courseName", course.getName());
                        SysActivity.this.startActivity(i);
                    }
                });
                builder.setNegativeButton(R.string.settings_course_reload_cancle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.show();

                break;
            }
            case R.id.sys_settings_layout: {
                Intent intent = new Intent(this, SettingAnswerActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.sys_share_layout: {
                // Sharing waits for every entry of PERMISSIONS; if any is missing, the request is
                // sent and onPermissionsGranted opens the board later.
                if (!EasyPermissions.hasPermissions(this, PERMISSIONS)) {
                    EasyPermissions.requestPermissions(this, "Share need external permission",
                            1, PERMISSIONS);
                    return;
                }
                mShareAction.open();
                break;
            }
            case R.id.sys_update_layout: {
                // The progress indicator stays up until MyHandler receives the checker's reply and
                // calls BaseUtils.processed.
                BaseUtils.processing(this, getString(R.string.settings_new_version_checking), true);
                // The check result does not come back as a return value; it arrives later as a
                // message to MyHandler.
                new AppUpgradeChecker(this, new MyHandler(this)).check(true);
                break;
            }
            case R.id.sys_wifi_layout: {
                ToggleButton toggleButton = (ToggleButton) findViewById(R.id.auto_download_only_wifi_btn);
                // Clicking the row flips the switch, and the new checked state is then saved
                // through App.setDownloadOnlyWifi, which onCreate reads back to set the switch.
                toggleButton.toggle();
                boolean isSelect = toggleButton.isChecked();
                Log.w("download_in_wifi", isSelect + "");
                App.setDownloadOnlyWifi(this, isSelect);
                break;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system's answer to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Request code 1 comes from the share row and code 2 from the update dialog; each code
        // resumes the action that was waiting for permission.
        if (requestCode == 1) {
            mShareAction.open();
        } else if (requestCode == 2) {
            Intent intent = new Intent(this, ApkDownloadService2.class);
            intent.putExtra("url", mApkDownloadUrl);
            startService(intent);
        }
    }

    /**
     * When a request is refused, nothing further happens: the share board stays closed and no
     * download starts.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    /**
     * 检测更新处理器
     */
    private static class MyHandler extends Handler {

        /**
         * Weak reference so pending messages don't keep a finished activity in memory; once the
         * activity has been collected, the message is ignored.
         */
        private WeakReference<SysActivity> mActivityReference;

        MyHandler(SysActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SysActivity ctx = mActivityReference.get();
            if (ctx != null) {
                BaseUtils.processed();
                // A what of 0 means the check failed, 1 means no newer version exists, and 2 means
                // one exists, with its name in the message's data bundle.
                switch (msg.what) {
                    case 0: {
                        BaseUtils.alert(ctx, R.string.settings_new_version_check_error);

                        break;
                    }
                    case 1: {
                        BaseUtils.alert(ctx, R.string.settings_new_version_no_upgrade);

                        break;
                    }
                    case 2: {
                        Bundle data = msg.getData();
                        String latestVersionName = data.getString("lastVersion");
                        // The file name is built from the version name: for lastVersion "2.1" the
                        // address is App.APK_URI followed by the segment meiti_2.1.apk.
                        final Uri apkUrl = Uri.withAppendedPath(App.APK_URI, "meiti_" + latestVersionName + ".apk");
                        ctx.showUpdateDialog(apkUrl);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks whether to download the new APK; ApkDownloadService2 does the download and receives the
     * address as the url extra.
     */
    private void showUpdateDialog(final Uri url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SysActivity.this);
        builder.setTitle(R.string.settings_new_version_find);
        builder.setPositiveButton(R.string.settings_new_version_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!EasyPermissions.hasPermissions(SysActivity.this, PERMISSIONS_WRITE_EXTERNAL_STORAGE)) {
                    EasyPermissions.requestPermissions(SysActivity.this, "Download need external permission",
                            2, PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                    // The address is stored for onPermissionsGranted, because the permission
                    // answer arrives later in a separate callback.
                    mApkDownloadUrl = url;
                } else {
                    Intent intent = new Intent(SysActivity.this, ApkDownloadService2.class);
                    intent.putExtra("url", url);
                    startService(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.settings_new_version_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shows a short toast for each share outcome and holds the activity weakly, for the same
     * reason as MyHandler.
     */
    private static class CustomShareListener implements UMShareListener {

        private WeakReference<SysActivity> mActivity;

        private CustomShareListener(SysActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.settings_share_success), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.settings_share_failed), Toast.LENGTH_SHORT).show();
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(mActivity.get(), mActivity.get().getString(R.string.settings_share_cancled), Toast.LENGTH_SHORT).show();
        }
    }

    private void shareMedia(final SHARE_MEDIA media) {
        // Builds a web link share from string resources, uses the launcher icon as its thumbnail,
        // and sends it straight to the chosen platform.
        UMImage image = new UMImage(SysActivity.this, R.drawable.ic_launcher);

        UMWeb web = new UMWeb(getString(R.string.settings_share_url));
        web.setTitle(getString(R.string.settings_share_title));//标题
        web.setThumb(image);
        web.setDescription(getString(R.string.settings_share_content));//描述
        new ShareAction(SysActivity.this).withMedia(web)
                .setPlatform(media)
                .setCallback(mShareListener)
                .share();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results from the platform apps to the share SDK so it can deliver them to
        // CustomShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes the share board when the screen configuration changes, such as on rotation.
        mShareAction.close();
    }
}
