/*
 * Stand-in for the coolerfall download manager's URLDownloader (not served): the downloader that
 * opens the HTTP connection (java.net.HttpURLConnection, redirects followed) for DownloadManager.
 */
package com.coolerfall.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLDownloader {

    private static final int TIMEOUT_MILLIS = 20000;

    private URLDownloader() {
    }

    public static URLDownloader create() {
        return new URLDownloader();
    }

    HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }
}
