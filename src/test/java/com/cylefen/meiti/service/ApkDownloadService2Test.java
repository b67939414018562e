package com.cylefen.meiti.service;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade service downloads the newer APK from the server and hands it to the installer. */
@RunWith(MeitiTestRunner.class)
public class ApkDownloadService2Test {

    @Test
    public void downloadsTheApkAndStartsTheInstaller() throws Exception {
        TestSupport.resetSingletons();
        final Application app = RuntimeEnvironment.getApplication();
        // as MainActivity and SysActivity start it for the server's newer version 1.1
        Intent intent = new Intent(app, ApkDownloadService2.class)
                .putExtra("url", Uri.withAppendedPath(App.APK_URI, "meiti_1.1.apk"));
        Robolectric.buildService(ApkDownloadService2.class, intent).create().startCommand(0, 1);

        final Intent[] install = new Intent[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                install[0] = shadowOf(app).getNextStartedActivity();
                return install[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(FileProvider.getUriForFile(app, "com.cylefen.meiti.fileprovider", App.getApkFile()), install[0].getData());
        byte[] served = TestSupport.server("apk/meiti_1.1.apk", null).getBytes("UTF-8");
        assertArrayEquals(served, Files.readAllBytes(App.getApkFile().toPath()));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity()); // the installer is started once, when the file is complete
    }

    @Test
    public void aFailedDownloadIsToldAndTheServiceStops() throws Exception {
        TestSupport.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ApkDownloadService2.class)
                .putExtra("url", Uri.withAppendedPath(App.APK_URI, "meiti_9.9.apk"));
        final ApkDownloadService2 service = Robolectric.buildService(ApkDownloadService2.class, intent).create().startCommand(0, 1).get();

        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        assertEquals("新版本下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
