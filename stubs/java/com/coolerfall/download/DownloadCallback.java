/*
 * Stand-in for the coolerfall download manager's DownloadCallback (not served). DownloadManager
 * calls it on the main Looper; each method does nothing unless overridden.
 */
package com.coolerfall.download;

public abstract class DownloadCallback {

    public void onStart(int downloadId, long totalBytes) {
    }

    public void onRetry(int downloadId) {
    }

    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
    }

    public void onSuccess(int downloadId, String filePath) {
    }

    public void onFailure(int downloadId, int statusCode, String errMsg) {
    }
}
