/*
 * Stand-in for Umeng's ShareBoardlistener (com.umeng.socialize.utils): called when a platform is
 * picked on the share board that ShareAction.open() shows.
 */
package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public interface ShareBoardlistener {

    void onclick(SnsPlatform snsPlatform, SHARE_MEDIA media);
}
