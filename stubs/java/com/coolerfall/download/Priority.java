/*
 * Stand-in for the coolerfall download manager's Priority (com.coolerfall:android-http-download-manager,
 * not served): the order in which DownloadManager starts queued requests (higher first).
 */
package com.coolerfall.download;

public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
