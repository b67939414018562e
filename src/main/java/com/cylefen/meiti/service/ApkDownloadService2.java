/*
 * Downloads an APK from the Uri in the starting intent to App.getApkFile(), shows its progress in
 * an ongoing notification, and opens the package installer once the file is complete.
 * onStartCommand creates the listener, handler and notification builder, then download() deletes
 * any old file and enqueues a ThinDownloadManager request. Listener callbacks for the current
 * download id feed updateNotification. At 100 it cancels the notification, posts a message to
 * MyHandler and stops the service, and the handler then launches install. A failed download
 * cancels the notification, shows a toast and stops the service.
 */
package com.cylefen.meiti.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.util.FileUtils;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Download APK background service.
 *
 */
public class ApkDownloadService2 extends Service {
    private static final String TAG = "ApkDownloadService2";

    /**
     * Passed to the ThinDownloadManager constructor as its thread pool size.
     */
    private static final int DOWNLOAD_THREAD_POOL_SIZE = 4;

    /**
     * A single fixed id, so each progress update replaces the same notification instead of adding
     * a new one.
     */
    private static final int NOTIFICATION_ID = 1001;
    private MyHandler mHandler;

    private ThinDownloadManager mDownloadManager;
    private MyDownloadStatusListener mDownloadStatusListener;
    private NotificationManager mNotificationManager;
    private Notification.Builder mBuilder;

    /**
     * Holds the id returned by the manager's add. download() queries it to decide whether to
     * enqueue, and every listener callback ignores other ids.
     */
    private int mDownloadId = 0;
    private Uri mDownloadUrl;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "url" extra is read as a Parcelable Uri, so the caller must put a Uri, not a String.
        mDownloadUrl = intent.getParcelableExtra("url");

        // The manager survives repeated starts while the service is alive, but the listener and
        // handler are recreated on every start.
        if (mDownloadManager == null) {
            mDownloadManager = new ThinDownloadManager(DOWNLOAD_THREAD_POOL_SIZE);
        }
        mDownloadStatusListener = new MyDownloadStatusListener();
        mHandler = new MyHandler(this);

        initNotification();
        download();
        return super.onStartCommand(intent, flags, startId);
    }

    private void initNotification() {
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingintent)
                .setTicker(getString(R.string.settings_new_version_downloading)); // ticker-text
    }

    /**
     * progress is a percentage against a maximum of 100. For example, 42 draws the bar at 42 of
     * 100 and shows "42%" as the content info.
     */
    private void updateNotification(int progress) {
        mBuilder.setProgress(100, progress, false)
                .setContentText(getString(R.string.settings_new_version_downloading))
                .setContentInfo(progress + "%") ;

        Notification notification = mBuilder.build();
        // Assigning the field replaces all flags with FLAG_ONGOING_EVENT, which keeps the
        // notification from being swiped away during the download.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        mNotificationManager.notify(NOTIFICATION_ID, notification);

        // This branch is reached only through onDownloadComplete, because onProgress passes only
        // values below 100. mHandler was created in onStartCommand on the service's main thread,
        // so install runs there whichever thread delivered the callback.
        if (progress >= 100) {
            mNotificationManager.cancel(NOTIFICATION_ID);
            mHandler.sendEmptyMessage(0);
            stopSelf();
        }
    }

    private void download() {
        // The old APK is deleted first so the new download starts from an empty destination rather
        // than an earlier file.
        App.setTempFileDir();
        FileUtils.deleteFile(App.getApkFile());

        Uri destinationUri = Uri.fromFile(App.getApkFile());

        DownloadRequest downloadRequest = new DownloadRequest(mDownloadUrl)
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(mDownloadStatusListener);
        // only enqueue when no download with this id is known yet
        if (ThinDownloadManager.STATUS_NOT_FOUND == mDownloadManager.query(mDownloadId)) {
            // The id returned by add is kept so that the listener can match callbacks to this
            // request.
            mDownloadId = mDownloadManager.add(downloadRequest);
        }
    }

    private static void install(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri apkUri = Uri.fromFile(apkFile);    //通过Uri.fromFile转换
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(context, "com.cylefen.meiti.fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private class MyDownloadStatusListener implements DownloadStatusListener {
        @Override
        public void onDownloadComplete(int id) {
            if (id == mDownloadId) {
                updateNotification(100);
            }
        }

        @Override
        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
            // Only failures of the current request are handled: the notification is removed, a
            // toast is shown and the service stops, with no retry.
            if (id == mDownloadId) {
                mNotificationManager.cancel(NOTIFICATION_ID);
                Toast.makeText(ApkDownloadService2.this, R.string.settings_new_version_download_failed, Toast.LENGTH_SHORT).show();
                stopSelf();
            }
        }

        @Override
        public void onProgress(int id, long totalBytes, int progress) {
            // 100% 由 onDownloadComplete 处理: 文件写完后才安装
            if (id == mDownloadId && progress < 100) {
                updateNotification(progress);
            }
        }
    }

    /**
     * The handler is static and holds the service through a WeakReference, so a queued message
     * does not keep the service object alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ApkDownloadService2> service;

        public MyHandler(ApkDownloadService2 service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The notification is cancelled again before the installer is opened.
            service.get().mNotificationManager.cancel(NOTIFICATION_ID);
            install(service.get().getApplicationContext(), App.getApkFile());
        }
    }

}
