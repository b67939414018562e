/*
 * Runs the first sign-up step: the user enters a phone number, requests a verification code, then
 * submits the code and moves on to the next sign-up screen with the number. Requesting a code
 * posts to the server and at once starts a 60-second on-screen countdown that hides the get-code
 * button. The countdown ends by itself after 60 ticks, or early when the request fails; either way
 * it restores the button with retry text. It is driven by a runnable and a main-looper handler
 * that trigger each other once a second and share the countdown field. A text watcher on both
 * fields keeps the next button enabled only while the input looks complete.
 */
package com.cylefen.meiti.ui.signup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.StringUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {

    private static final String TAG = SignupActivity.class.getSimpleName();

    private EditText mMobileEditText;
    private EditText mCodeEditText;

    private TextView mGetCodeButton;
    private View mNextButton;
    //倒计时秒数
    private int countdown = COUNTDOWN_FROM;
    //倒计时几次后恢复成之前的状态
    private static final int COUNTDOWN_FROM = 60;
    //倒计时消息标识
    private static final int MSG_WHAT_COUNTDOWN = 1;
    //倒计时间隔
    private static final int COUNTDOWN_INTERVAL_MILLIS = 1000;

    /**
     * mCountdownButton shows the remaining-seconds text while counting; mCountdownSecond is only
     * shown and hidden alongside it.
     */
    private TextView mCountdownButton;
    private TextView mCountdownSecond;

    /**
     * Same RGB as ENABLE_COLOR but with alpha 0x80, about half opacity, used while the next button
     * is disabled.
     */
    private static final int DISABLE_COLOR = Color.parseColor("#80FF5600");
    private static final int ENABLE_COLOR = Color.parseColor("#FF5600");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);
        setHeadTitle(R.string.signup_title);

        mMobileEditText = (EditText) findViewById(R.id.signup_mobile);
        mCodeEditText = (EditText) findViewById(R.id.signup_code);
        mMobileEditText.addTextChangedListener(mTextWatcher);
        mCodeEditText.addTextChangedListener(mTextWatcher);

        mNextButton = findViewById(R.id.signup_next_btn);
        mNextButton.setOnClickListener(this);
        mGetCodeButton = (TextView) findViewById(R.id.signup_getcode);
        mGetCodeButton.setOnClickListener(this);
        mCountdownButton = (TextView) findViewById(R.id.signup_countdown);
        mCountdownSecond = (TextView) findViewById(R.id.signup_countdown_second);
        mCountdownSecond.setVisibility(View.GONE);

        // The next button starts disabled; only the text watcher turns it on.
        mNextButton.setEnabled(false);
        mNextButton.setClickable(false);
        mNextButton.setBackgroundColor(DISABLE_COLOR);
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        // An empty number and a malformed number each get their own toast and send no request.
        if (view == mGetCodeButton) {
            String mobile = mMobileEditText.getText().toString();
            if (StringUtils.isEmpty(mobile)) {
                Toast.makeText(this, R.string.signup_require_mobile, Toast.LENGTH_LONG).show();
            } else if (!StringUtils.isPhoneNum(mobile)) {
                Toast.makeText(this, R.string.signup_wrong_mobile, Toast.LENGTH_LONG).show();
            } else {
                getCode(mobile);
            }
        } else if (view == mNextButton) {
            String code = mCodeEditText.getText().toString();
            // No check here, because the watcher only enables this button when both fields are
            // filled and the number passes isPhoneNum.
            verifyCode(code);
        }
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }


    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            // Both fields share this watcher, so it rereads both fields instead of using
            // charSequence, which holds only the field that changed.
            String mobile = mMobileEditText.getText().toString();
            String code = mCodeEditText.getText().toString();
            if (StringUtils.isEmpty(mobile) || StringUtils.isEmpty(code) || !StringUtils.isPhoneNum(mobile)) {
                mNextButton.setEnabled(false);
                mNextButton.setClickable(false);
                mNextButton.setBackgroundColor(DISABLE_COLOR);
            } else {
                mNextButton.setEnabled(true);
                mNextButton.setClickable(true);
                mNextButton.setBackgroundColor(ENABLE_COLOR);
            }
        }

        @Override
        public void afterTextChanged(final Editable editable) {
        }
    };


    private void getCode(final String mobile) {
        JSONObject request = new JSONObject();
        try {
            request.putOpt("mobile", mobile);
            request.putOpt("intent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Success needs no action because the countdown is already running; either kind of failure
        // stops it so the user can request again at once.
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(final String json) {
                //no cb
            }

            @Override
            protected void businessFailCallback(final Err error) {
                Log.e(TAG, error.getErrmsg());
                BaseUtils.alert(getString(R.string.signup_tips_get_code_failed) + " " + error.getErrmsg(), 1000);
                stopCountdown();
            }

            @Override
            protected void failCallback() {
                stopCountdown();
            }
        };
        AQueryWrapper.post(aQuery, Constant.API.GET_CODE_URL, request, cb, TokenPersistent.getToken(this));
        // The countdown starts right after posting, without waiting for the reply, so the get-code
        // button is hidden while the request is pending.
        startCountdown();
    }

    private void verifyCode(final String code) {
        JSONObject request = new JSONObject();
        try {
            request.putOpt("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(final String json) {
                SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
                // Only a true result moves on; a false result in a successful reply changes
                // nothing on screen.
                if (response.getResult()) {
                    Intent intent = new Intent(SignupActivity.this, SignupMoreActivity.class);
                    // The number passed on is read from the field when the reply arrives, not the
                    // one used to request the code.
                    intent.putExtra("mobile", mMobileEditText.getText().toString());
                    startActivity(intent);
                }
            }

            @Override
            protected void businessFailCallback(final Err error) {
                Log.e(TAG, error.getErrmsg());
                BaseUtils.alert(getString(R.string.signup_tips_verify_code_failed) + " " + error.getErrmsg(), 1000);
            }

            @Override
            protected void failCallback() {

            }
        };
        AQueryWrapper.post(aQuery, Constant.API.VERIFY_CODE_URL, request, cb, TokenPersistent.getToken(this));
    }

    //倒计时60秒钟
    private void startCountdown() {
        // countdown is not reset here; stopCountdown resets it to 60, so each run starts from 60
        // when the previous run ended through stopCountdown.
        mCountdownButton.setVisibility(View.VISIBLE);
        mCountdownButton.setText(getCountDownStr(COUNTDOWN_FROM));
        mCountdownSecond.setVisibility(View.VISIBLE);
        mGetCodeButton.setVisibility(View.GONE);
        if (mCountdownHandler == null) {
            mCountdownHandler = new CountdownHandler(getMainLooper(), this);
        }
        if (mCountdownRunnable == null) {
            mCountdownRunnable = new CountdownRunnable();
        }
        // Clearing pending ticks and the queued runnable first keeps a second start from running
        // two chains, which would lower countdown twice per second.
        if (mCountdownHandler.hasMessages(MSG_WHAT_COUNTDOWN)) {
            mCountdownHandler.removeMessages(MSG_WHAT_COUNTDOWN);
        }
        mCountdownHandler.removeCallbacks(mCountdownRunnable);
        // The first tick fires one second after 60 is shown.
        mCountdownHandler.postDelayed(mCountdownRunnable, COUNTDOWN_INTERVAL_MILLIS);
    }

    private void stopCountdown() {
        if (mCountdownHandler != null && mCountdownRunnable != null) {
            mCountdownHandler.removeCallbacks(mCountdownRunnable);
        }
        // Nulling both makes the next startCountdown build fresh ones, and makes CountdownRunnable
        // send nothing if it still runs.
        mCountdownHandler = null;
        mCountdownRunnable = null;
        countdown = COUNTDOWN_FROM;
        mCountdownButton.setVisibility(View.GONE);
        mCountdownButton.setText(getCountDownStr(COUNTDOWN_FROM));
        mCountdownSecond.setVisibility(View.GONE);
        mGetCodeButton.setVisibility(View.VISIBLE);
        // The get-code button comes back with retry text whether the countdown ran out or the
        // request failed.
        mGetCodeButton.setText(R.string.signup_retry);
    }

    private String getCountDownStr(final int countdown) {
        String tmp = getString(R.string.signup_countdown_left);
        // The number is passed as a String, so MessageFormat puts its digits into the resource's
        // pattern as they are, without locale number formatting.
        return MessageFormat.format(tmp, String.valueOf(countdown));
    }

    private CountdownRunnable mCountdownRunnable;
    private CountdownHandler mCountdownHandler;

    /**
     * Each run sends one tick message to the handler, and the handler reposts this runnable, so
     * the two alternate once per second.
     */
    private class CountdownRunnable implements Runnable {

        @Override
        public void run() {
            if (mCountdownHandler != null) {
                Message msg = mCountdownHandler.obtainMessage();
                Bundle bundle = new Bundle();
                // Post-decrement: the bundle gets the old value, but the field is already lowered,
                // and the handler reads the field rather than the bundle. Starting from 60, the
                // first tick shows 59, and the tick that lowers 1 to 0 stops the countdown, about
                // 60 seconds after the start.
                bundle.putInt("com.meiti.widget.countdown", countdown--);
                msg.what = MSG_WHAT_COUNTDOWN;
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a finished activity alive;
     * once that activity has been collected, a message does nothing.
     */
    private static class CountdownHandler extends Handler {

        private final WeakReference<Activity> mActivityRef;

        CountdownHandler(final Looper looper, final Activity activity) {
            super(looper);
            mActivityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (mActivityRef.get() != null) {
                SignupActivity activity = ((SignupActivity) mActivityRef.get());
                // Reaching 0 ends the chain, because nothing is reposted on this branch.
                if (activity.countdown <= 0) {//倒计时结束
                    activity.stopCountdown();
                } else {
                    activity.mCountdownButton.setText(activity.getCountDownStr(activity.countdown));
                    activity.mCountdownHandler.postDelayed(activity.mCountdownRunnable, COUNTDOWN_INTERVAL_MILLIS);
                }
            }
        }
    }

}
