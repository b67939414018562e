/*
 * Stand-in for TakePhoto's TResult (com.jph.takephoto, not served): the result handed to
 * TakePhoto.TakeResultListener, holding one TImage.
 */
package com.jph.takephoto.model;

public class TResult {

    private final TImage image;

    private TResult(TImage image) {
        this.image = image;
    }

    public static TResult of(TImage image) {
        return new TResult(image);
    }

    public TImage getImage() {
        return image;
    }
}
