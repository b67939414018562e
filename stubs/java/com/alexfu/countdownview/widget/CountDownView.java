/*
 * Stand-in for alexfu's CountDownView (com.alexfu:countdownview, not served).
 * Here a TextView that shows the time left as HH:MM:SS and counts it down with an
 * android.os.CountDownTimer while running: setInitialTime sets (and shows) the time, start() counts
 * down from the time left, stop() pauses and keeps the time left, getCurrentMillis() answers the
 * time left (0 once it has run out), isTimerRunning() whether it is counting.
 */
package com.alexfu.countdownview.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class CountDownView extends TextView {

    private static final long TICK_MILLIS = 1000;

    private CountDownTimer mTimer;
    private long mCurrentMillis;
    private long mEndTime;
    private boolean mRunning;

    public CountDownView(Context context) {
        super(context);
        show();
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        show();
    }

    public void setInitialTime(long millis) {
        stop();
        mCurrentMillis = Math.max(0, millis);
        show();
    }

    public void start() {
        if (mRunning || mCurrentMillis <= 0) {
            return;
        }
        mRunning = true;
        mEndTime = SystemClock.elapsedRealtime() + mCurrentMillis;
        mTimer = new CountDownTimer(mCurrentMillis, TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCurrentMillis = millisUntilFinished;
                show();
            }

            @Override
            public void onFinish() {
                mRunning = false;
                mCurrentMillis = 0;
                show();
            }
        };
        mTimer.start();
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mRunning) {
            mRunning = false;
            mCurrentMillis = Math.max(0, mEndTime - SystemClock.elapsedRealtime());
            show();
        }
    }

    public boolean isTimerRunning() {
        return mRunning;
    }

    public long getCurrentMillis() {
        if (mRunning) {
            return Math.max(0, mEndTime - SystemClock.elapsedRealtime());
        }
        return mCurrentMillis;
    }

    private void show() {
        long seconds = (mCurrentMillis + 999) / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }
}
