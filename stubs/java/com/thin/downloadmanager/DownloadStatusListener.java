/*
 * Stand-in for ThinDownloadManager's DownloadStatusListener (com.mani:ThinDownloadManager 1.x, not
 * served), in the shape the app implements: progress is a percentage. ThinDownloadManager calls it
 * on the main Looper.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListener {

    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, int progress);
}
