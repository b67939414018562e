/*
 * Stand-in for the coolerfall download manager's DownloadRequest (not served): url, destination file
 * path, number of retries, priority and callback, built with DownloadRequest.Builder.
 */
package com.coolerfall.download;

public class DownloadRequest {

    final String url;
    final String destinationFilePath;
    final int retryTime;
    final Priority priority;
    final DownloadCallback callback;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        destinationFilePath = builder.destinationFilePath;
        retryTime = builder.retryTime;
        priority = builder.priority;
        callback = builder.callback;
    }

    public static class Builder {
        private String url;
        private String destinationFilePath;
        private int retryTime = 1;
        private Priority priority = Priority.NORMAL;
        private DownloadCallback callback;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder destinationFilePath(String destinationFilePath) {
            this.destinationFilePath = destinationFilePath;
            return this;
        }

        public Builder retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder downloadCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public DownloadRequest build() {
            if (url == null || destinationFilePath == null) {
                throw new IllegalArgumentException("url and destinationFilePath are required");
            }
            return new DownloadRequest(this);
        }
    }
}
