/*
 * Stand-in for Umeng's UMImage (com.umeng.socialize.media): an image to share, here a drawable
 * resource id, kept only (nothing is sent anywhere).
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }
}
