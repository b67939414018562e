package com.cylefen.meiti.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ToggleButton;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.umeng.socialize.ShareAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings hub: wifi-only, re-download, answer settings, share, and the upgrade check. */
@RunWith(MeitiTestRunner.class)
public class SysActivityTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void wifiOnlyIsKeptAndReadBack() {
        SysActivity activity = Robolectric.buildActivity(SysActivity.class).setup().get();
        activity.findViewById(R.id.sys_wifi_layout).performClick();
        assertTrue(App.isDownloadOnlyWifi(context));

        activity = Robolectric.buildActivity(SysActivity.class).setup().get();
        ToggleButton toggle = activity.findViewById(R.id.auto_download_only_wifi_btn);
        assertTrue(toggle.isChecked());
        activity.findViewById(R.id.sys_wifi_layout).performClick();
        assertFalse(App.isDownloadOnlyWifi(context));
    }

    @Test
    public void redownloadNeedsACourseThenOpensTheDownloadAndAnswerSettingsOpen() {
        SysActivity activity = Robolectric.buildActivity(SysActivity.class).setup().get();
        activity.findViewById(R.id.sys_redownload_layout).performClick();
        assertEquals(context.getString(R.string.main_need_course), ShadowToast.getTextOfLatestToast());

        App.saveCurrentCourse(context, TestSupport.COURSE, "初级会计实务");
        activity.findViewById(R.id.sys_redownload_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseDownloadActivity2.class.getName(), download.getComponent().getClassName());
        assertEquals(TestSupport.COURSE, download.getLongExtra("courseId", -1));

        activity.findViewById(R.id.sys_settings_layout).performClick();
        assertEquals(SettingAnswerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareGoesThroughTheBoardAndReportsItsOutcome() {
        SysActivity activity = Robolectric.buildActivity(SysActivity.class).setup().get();
        activity.findViewById(R.id.sys_share_layout).performClick();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.settings_share_cancled), ShadowToast.getTextOfLatestToast());

        ShareAction.setOutcome(ShareAction.Outcome.RESULT);
        try {
            activity.findViewById(R.id.sys_share_layout).performClick();
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(context.getString(R.string.settings_share_success), ShadowToast.getTextOfLatestToast());
        } finally {
            ShareAction.setOutcome(null);
        }
    }

    @Test
    public void upgradeCheckOffersTheNewerVersion() throws Exception {
        SysActivity activity = Robolectric.buildActivity(SysActivity.class).setup().get();
        activity.findViewById(R.id.sys_update_layout).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        assertEquals(context.getString(R.string.settings_new_version_find),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
