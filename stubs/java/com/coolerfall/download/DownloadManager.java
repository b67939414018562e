/*
 * Stand-in for the coolerfall download manager's DownloadManager
 * (com.coolerfall:android-http-download-manager, not served).
 * Here real HTTP downloads: add() queues the request (higher priority first) on a pool of
 * threadPoolSize worker threads; a worker GETs the url through the URLDownloader, writes the body to
 * "<destinationFilePath>.tmp" and renames it to destinationFilePath when the whole body has arrived.
 * As in the library, the callback is called on the main Looper: onStart(id, totalBytes), onProgress
 * (id, bytesWritten, totalBytes) at most every 100 ms and once at the end, then onSuccess(id, path);
 * on a network error or a short body it calls onRetry(id) and tries again, up to retryTime times,
 * one second apart; then onFailure(id, -1, message). An HTTP status other than 200 gives
 * onFailure(id, status, message) at once. isDownloading(id) is true while the request is queued
 * or running; cancel(id) stops it without a callback and removes its temporary file; release()
 * cancels all and stops the workers.
 */
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager {

    private static final long PROGRESS_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(100);
    private static final long RETRY_INTERVAL_MILLIS = 1000;
    private static final int ERROR_NETWORK = -1;
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private final Context context;
    private final URLDownloader downloader;
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger sequence = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private DownloadManager(Builder builder) {
        context = builder.context;
        downloader = builder.downloader != null ? builder.downloader : URLDownloader.create();
        int size = Math.max(1, builder.threadPoolSize);
        executor = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "DownloadManager-" + THREAD_NUMBER.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    /** Queues the request; returns its id, or -1 when the same url and file are already queued. */
    public int add(DownloadRequest request) {
        for (Task task : tasks.values()) {
            if (task.request.url.equals(request.url)
                    && task.request.destinationFilePath.equals(request.destinationFilePath)) {
                return -1;
            }
        }
        int id = sequence.incrementAndGet();
        Task task = new Task(id, request);
        tasks.put(id, task);
        executor.execute(task);
        return id;
    }

    public boolean isDownloading(int downloadId) {
        return tasks.containsKey(downloadId);
    }

    public boolean cancel(int downloadId) {
        Task task = tasks.remove(downloadId);
        if (task == null) {
            return false;
        }
        task.cancelled = true;
        executor.remove(task);
        return true;
    }

    public void release() {
        for (Integer id : tasks.keySet()) {
            cancel(id);
        }
        executor.shutdownNow();
    }

    private class Task implements Runnable, Comparable<Task> {
        private final int id;
        private final DownloadRequest request;
        private volatile boolean cancelled;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.request.priority.ordinal() - request.priority.ordinal();
            return byPriority != 0 ? byPriority : id - other.id;
        }

        @Override
        public void run() {
            for (int attempt = 0; !cancelled; attempt++) {
                try {
                    download();
                    return;
                } catch (IOException e) {
                    if (cancelled) {
                        return;
                    }
                    if (attempt >= request.retryTime) {
                        finish();
                        deliverFailure(ERROR_NETWORK, e.toString());
                        return;
                    }
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onRetry(id);
                        }
                    });
                    try {
                        Thread.sleep(RETRY_INTERVAL_MILLIS);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }

        private void download() throws IOException {
            File destination = new File(request.destinationFilePath);
            File temp = new File(request.destinationFilePath + ".tmp");
            HttpURLConnection connection = downloader.open(request.url);
            try {
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    finish();
                    deliverFailure(code, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                final long total = connection.getContentLengthLong();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        request.callback.onStart(id, total);
                    }
                });
                File dir = temp.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                long written = 0;
                long lastProgress = System.nanoTime();
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (cancelled) {
                                break;
                            }
                            out.write(buffer, 0, n);
                            written += n;
                            if (System.nanoTime() - lastProgress >= PROGRESS_INTERVAL_NANOS) {
                                lastProgress = System.nanoTime();
                                deliverProgress(written, total);
                            }
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                if (cancelled) {
                    temp.delete();
                    return;
                }
                if (total > 0 && written != total) {
                    throw new IOException("short body: " + written + " of " + total + " bytes");
                }
                deliverProgress(written, total);
                if (destination.exists()) {
                    destination.delete();
                }
                if (!temp.renameTo(destination)) {
                    finish();
                    deliverFailure(ERROR_NETWORK, "cannot rename " + temp + " to " + destination);
                    return;
                }
                finish();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        request.callback.onSuccess(id, request.destinationFilePath);
                    }
                });
            } finally {
                connection.disconnect();
            }
        }

        private void finish() {
            tasks.remove(id);
        }

        private void deliverProgress(final long written, final long total) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    request.callback.onProgress(id, written, total);
                }
            });
        }

        private void deliverFailure(final int statusCode, final String message) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    request.callback.onFailure(id, statusCode, message);
                }
            });
        }

        private void deliver(final Runnable call) {
            if (request.callback == null || cancelled) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        call.run();
                    }
                }
            });
        }
    }

    public static class Builder {
        private Context context;
        private URLDownloader downloader;
        private int threadPoolSize = 3;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder downloader(URLDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
