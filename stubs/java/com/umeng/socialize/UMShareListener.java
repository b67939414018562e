/*
 * Stand-in for Umeng's UMShareListener (com.umeng.socialize): the answer to a share, given by the
 * stand-in ShareAction on the main Looper.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {

    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
