/*
 * Stand-in for Umeng's ShareAction (com.umeng.socialize; sharing through Umeng). Nothing here
 * reaches a network or another app. open() shows the share board as an android.app.AlertDialog
 * listing the display list; picking a platform calls the board callback (or shares to it when
 * there is none); close() dismisses the board. share() gives onStart at once, then its answer on
 * the main Looper: onCancel, unless a test has set another outcome with setOutcome
 * (RESULT: onResult, ERROR: onError).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareAction {

    /** For tests: how a share ends. */
    public enum Outcome {
        CANCEL,
        RESULT,
        ERROR
    }

    private static volatile Outcome sOutcome = Outcome.CANCEL;

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SHARE_MEDIA[] mDisplayList = SHARE_MEDIA.values();
    private ShareBoardlistener mBoardListener;
    private SHARE_MEDIA mPlatform;
    private UMWeb mWeb;
    private UMShareListener mListener;
    private AlertDialog mBoard;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    /** For tests: how every later share ends; null = CANCEL. */
    public static void setOutcome(Outcome outcome) {
        sOutcome = outcome == null ? Outcome.CANCEL : outcome;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        mDisplayList = list;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        mBoardListener = listener;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        mWeb = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public void open() {
        CharSequence[] names = new CharSequence[mDisplayList.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = nameOf(mDisplayList[i]);
        }
        mBoard = new AlertDialog.Builder(mActivity)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SHARE_MEDIA media = mDisplayList[which];
                        if (mBoardListener != null) {
                            mBoardListener.onclick(new SnsPlatform(media), media);
                        } else {
                            setPlatform(media).share();
                        }
                    }
                })
                .create();
        mBoard.show();
    }

    public void close() {
        if (mBoard != null && mBoard.isShowing()) {
            mBoard.dismiss();
        }
    }

    public void share() {
        final SHARE_MEDIA platform = mPlatform;
        final UMShareListener listener = mListener;
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        final Outcome outcome = sOutcome;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (outcome == Outcome.RESULT) {
                    listener.onResult(platform);
                } else if (outcome == Outcome.ERROR) {
                    listener.onError(platform, new Throwable("share failed"));
                } else {
                    listener.onCancel(platform);
                }
            }
        });
    }

    private static String nameOf(SHARE_MEDIA media) {
        switch (media) {
            case WEIXIN:
                return "微信";
            case WEIXIN_CIRCLE:
                return "微信朋友圈";
            case SINA:
                return "新浪微博";
            case QQ:
                return "QQ";
            case QZONE:
                return "QQ空间";
            default:
                return "腾讯微博";
        }
    }
}
