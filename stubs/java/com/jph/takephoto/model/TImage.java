/*
 * Stand-in for TakePhoto's TImage (com.jph.takephoto, not served): the image that was taken,
 * here only its file path (for a content Uri without a file path: the Uri's text).
 */
package com.jph.takephoto.model;

public class TImage {

    private final String originalPath;

    private TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public static TImage of(String path) {
        return new TImage(path);
    }

    public String getOriginalPath() {
        return originalPath;
    }
}
