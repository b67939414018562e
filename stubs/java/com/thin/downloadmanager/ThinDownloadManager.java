/*
 * Stand-in for ThinDownloadManager (com.mani:ThinDownloadManager 1.x, not served).
 * Here real HTTP downloads: add() queues the request (higher priority first) on a pool of
 * threadPoolSize worker threads; a worker GETs the Uri with HttpURLConnection and writes the body
 * to the destination file. As in the library, the listener is called on the main Looper:
 * onProgress(id, totalBytes, percent) whenever the percentage changes (the last one is 100 when the
 * size is known), then onDownloadComplete(id), or onDownloadFailed(id, errorCode, message) on an
 * HTTP status other than 200 (1002), a short body (1004), a file error (1001) or a network error (1009).
 * query(id) answers the request's status while it is queued or running, and STATUS_NOT_FOUND (32,
 * the value ApkDownloadService2 checks for) for an id that is not (or no longer) known.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_CONNECTING = 1 << 1;
    public static final int STATUS_RUNNING = 1 << 2;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    public static final int STATUS_FAILED = 1 << 4;
    public static final int STATUS_NOT_FOUND = 1 << 5;

    private static final int ERROR_FILE_ERROR = 1001;
    private static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    private static final int ERROR_HTTP_DATA_ERROR = 1004;
    private static final int ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES = 1009;

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private final AtomicInteger mSequence = new AtomicInteger();
    private final Map<Integer, Task> mTasks = new ConcurrentHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor mExecutor;

    public ThinDownloadManager(int threadPoolSize) {
        int size = Math.max(1, threadPoolSize);
        mExecutor = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "ThinDownloadManager-" + THREAD_NUMBER.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    public int add(DownloadRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("DownloadRequest cannot be null");
        }
        int id = mSequence.incrementAndGet();
        request.id = id;
        Task task = new Task(request);
        mTasks.put(id, task);
        mExecutor.execute(task);
        return id;
    }

    public int query(int downloadId) {
        Task task = mTasks.get(downloadId);
        return task == null ? STATUS_NOT_FOUND : task.status;
    }

    private class Task implements Runnable, Comparable<Task> {
        private final DownloadRequest request;
        private volatile int status = STATUS_PENDING;
        private int lastProgress = -1;

        Task(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.request.priority.ordinal() - request.priority.ordinal();
            return byPriority != 0 ? byPriority : request.id - other.request.id;
        }

        @Override
        public void run() {
            status = STATUS_CONNECTING;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setInstanceFollowRedirects(true);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    failed(ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response:" + code
                            + " message:" + connection.getResponseMessage());
                    return;
                }
                status = STATUS_RUNNING;
                transfer(connection, connection.getContentLengthLong());
            } catch (IOException e) {
                failed(ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES, "Network error: " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void transfer(HttpURLConnection connection, long total) throws IOException {
            File destination = new File(request.destinationUri.getPath());
            File dir = destination.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            long written = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out;
                try {
                    out = new FileOutputStream(destination);
                } catch (IOException e) {
                    failed(ERROR_FILE_ERROR, "Error in creating destination file: " + e);
                    return;
                }
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        try {
                            out.write(buffer, 0, n);
                        } catch (IOException e) {
                            failed(ERROR_FILE_ERROR, "Failed writing file: " + e);
                            return;
                        }
                        written += n;
                        progress(total, written);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (total > 0 && written != total) {
                failed(ERROR_HTTP_DATA_ERROR, "Failed reading response: " + written + " of " + total + " bytes");
                return;
            }
            status = STATUS_SUCCESSFUL;
            mTasks.remove(request.id);
            final DownloadStatusListener listener = request.listener;
            if (listener != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadComplete(request.id);
                    }
                });
            }
        }

        private void progress(final long total, long written) {
            if (total <= 0) {
                return;
            }
            final int percent = (int) (written * 100 / total);
            if (percent == lastProgress) {
                return;
            }
            lastProgress = percent;
            final DownloadStatusListener listener = request.listener;
            if (listener != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(request.id, total, percent);
                    }
                });
            }
        }

        private void failed(final int errorCode, final String message) {
            status = STATUS_FAILED;
            mTasks.remove(request.id);
            final DownloadStatusListener listener = request.listener;
            if (listener != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadFailed(request.id, errorCode, message);
                    }
                });
            }
        }
    }
}
