/*
 * Stand-in for Umeng's SnsPlatform (com.umeng.socialize.shareboard): the platform picked on the share
 * board; the app reads mPlatform.
 */
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SnsPlatform {

    public SHARE_MEDIA mPlatform;

    public SnsPlatform(SHARE_MEDIA platform) {
        this.mPlatform = platform;
    }
}
