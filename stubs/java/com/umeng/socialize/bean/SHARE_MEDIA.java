/*
 * Stand-in for Umeng's SHARE_MEDIA (com.umeng.socialize, a sign-in and share service): the platforms
 * the app names. Nothing here reaches a network.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    SINA,
    QQ,
    QZONE,
    TENCENT
}
