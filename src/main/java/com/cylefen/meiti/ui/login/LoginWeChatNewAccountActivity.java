/*
 * Handles the step of account sign-up where a new user binds a mobile number. It shows the avatar
 * and nickname of the account passed in the intent, requests a verification code, and checks that
 * code before opening the next screen. One shared text watcher enables the next button only while
 * both fields hold valid input. Requesting a code posts to the server and starts a 60-second
 * countdown that hides the get-code button. Failure callbacks and the end of the countdown both
 * call stopCountdown, which shows the button again as a retry; the ticks pass between a runnable
 * and a main-looper handler through the countdown field.
 */
package com.cylefen.meiti.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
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
import com.cylefen.meiti.model.WeChatAccount;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录注册页面
 *
 */
public class LoginWeChatNewAccountActivity extends BaseActivity {

    private final static String TAG = LoginWeChatNewAccountActivity.class.getSimpleName();

    /**
     * Same hue as ENABLE_COLOR with an alpha byte of 0x80, so the disabled next button looks about
     * half transparent.
     */
    private static final int DISABLE_COLOR = Color.parseColor("#80FF5600");
    private static final int ENABLE_COLOR = Color.parseColor("#FF5600");

    private EditText mMobileEditText;
    private EditText mCodeEditText;
    private View mNextButton;
    private TextView mCountdownButton;
    private TextView mCountdownSecond;
    private TextView mGetCodeButton;
    /**
     * Read from the launching intent under "wechat" and forwarded unchanged to the next screen
     * once the code is verified.
     */
    private WeChatAccount weChatAccount;

    private CountdownHandler mCountdownHandler;
    private CountdownRunnable mCountdownRunnable;

    /**
     * Seconds left to display; each CountdownRunnable tick decrements it, and only stopCountdown
     * sets it back to COUNTDOWN_FROM.
     */
    private int countdown = COUNTDOWN_FROM;
    private static final int COUNTDOWN_FROM = 60;
    private static final int COUNTDOWN_INTERVAL_MILLIS = 1000;
    private static final int MSG_WHAT_COUNTDOWN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_wechat_regist_activity);

        setHeadTitle(R.string.login_wechat_register_title);

        CircleImageView mHeadImageView = (CircleImageView) findViewById(R.id.wechat_head);
        TextView mNickNameTextView = (TextView) findViewById(R.id.wechat_nickname);
        mMobileEditText = (EditText) findViewById(R.id.register_mobile);
        mCodeEditText = (EditText) findViewById(R.id.register_code);
        mMobileEditText.addTextChangedListener(mTextWatcher);
        mCodeEditText.addTextChangedListener(mTextWatcher);
        mNextButton = findViewById(R.id.register_next_btn);
        mNextButton.setOnClickListener(this);
        mGetCodeButton = (TextView) findViewById(R.id.login_wechat_register_get_code);
        mGetCodeButton.setOnClickListener(this);
        mCountdownButton = (TextView) findViewById(R.id.login_wechat_register_countdown);
        mCountdownSecond = (TextView) findViewById(R.id.login_wechat_register_countdown_second);

        // The caller must supply a serializable WeChatAccount under "wechat"; if the extra is
        // missing this is null and the next line throws.
        weChatAccount = (WeChatAccount) getIntent().getSerializableExtra("wechat");
        String headImg = weChatAccount.getHeadImg();
        String nickName = weChatAccount.getNickName();
        if(TextUtils.isEmpty(headImg)) {
            mHeadImageView.setImageResource(R.drawable.ic_account_circle2);
        } else {
            // Requests the remote avatar at about 80 by 80 pixels; the view changes only in
            // onLoadingComplete, so after a failed load it keeps the image from the layout.
            ImageSize targetSize = new ImageSize(80, 80);
            ImageLoader.getInstance().loadImage(headImg, targetSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mHeadImageView.setImageBitmap(loadedImage);
                }
            });
        }

        mNickNameTextView.setText(TextUtils.isEmpty(nickName) ? "" : nickName);

        //next button初始时需要设置为不可用的状态，否则表单为空的时候可以进行提交的
        mNextButton.setEnabled(false);
        mNextButton.setClickable(false);
        mNextButton.setBackgroundColor(DISABLE_COLOR);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // A code is requested only after the mobile passes the empty check and then the
        // phone-format check, and each failure shows its own long toast.
        if(view == mGetCodeButton) {
            String mobile = mMobileEditText.getText().toString();
            if (StringUtils.isEmpty(mobile)) {
                Toast.makeText(this, R.string.login_wechat_register_require_mobile, Toast.LENGTH_LONG).show();
            } else if (!StringUtils.isPhoneNum(mobile)) {
                Toast.makeText(this, R.string.login_wechat_register_wrong_mobile, Toast.LENGTH_LONG).show();
            } else {
                getCode(mobile);
            }
        } else if(view == mNextButton) {
            // The code is not checked here because mTextWatcher enables the next button only once
            // both fields are valid.
            String code = mCodeEditText.getText().toString();
            verifyCode(code);
        }
    }

    /**
     * One watcher serves both fields and rereads both on every change, so editing either field
     * re-evaluates the whole form; for example, a valid mobile with an empty code keeps the button
     * disabled.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            String mobile = mMobileEditText.getText().toString();
            String code = mCodeEditText.getText().toString();

            if (StringUtils.isEmpty(mobile) || StringUtils.isEmpty(code) ||
                    !StringUtils.isPhoneNum(mobile)) {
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
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    private void getCode(String mobile) {
        JSONObject request = new JSONObject();
        try {
            request.putOpt("mobile", mobile);
            request.putOpt("intent", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The success callback does nothing because the countdown is already running; on failure,
        // stopCountdown brings the get-code button back labelled as a retry.
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
            }

            @Override
            protected void businessFailCallback(Err error) {
                Log.e(TAG, error.getErrmsg());
                BaseUtils.alert(getString(R.string.login_wechat_register_tips_get_code_failed)
                        + " " + error.getErrmsg(), 1000);
                stopCountdown();
            }

            @Override
            protected void failCallback() {
                BaseUtils.alert(getString(R.string.login_wechat_register_tips_get_code_error), 1000);
                stopCountdown();
            }
        };
        AQueryWrapper.post(aQuery, Constant.API.GET_CODE_URL, request,
                cb, TokenPersistent.getToken(this));
        // The countdown starts as soon as the request is posted, not when the reply arrives, so
        // the get-code button is hidden while the request is in flight.
        startCountdown();
    }

    private void verifyCode(String code) {
        JSONObject request = new JSONObject();
        try {
            // Only the code goes in this request; the mobile is read later, when the next screen's
            // intent is built.
            request.putOpt("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
                // A reply whose result is false keeps the user on this screen; only a true result
                // opens the next step.
                if (response.getResult()) {
                    Intent intent = new Intent(LoginWeChatNewAccountActivity.this,
                            LoginWeChatNewAccountMoreActivity.class);
                    intent.putExtra("wechat", weChatAccount);
                    // The mobile is read from the field when the reply arrives, so an edit made
                    // during the request is the value forwarded.
                    intent.putExtra("mobile", mMobileEditText.getText().toString());
                    startActivity(intent);
                }
            }

            @Override
            protected void businessFailCallback(Err error) {
                Log.e(TAG, error.getErrmsg());
                BaseUtils.alert(getString(R.string.login_wechat_register_tips_verify_code_failed)
                        + " " + error.getErrmsg(), 1000);
            }

            @Override
            protected void failCallback() {
                BaseUtils.alert(getString(R.string.login_wechat_register_tips_verify_code_error), 1000);
            }
        };
        AQueryWrapper.post(aQuery, Constant.API.VERIFY_CODE_URL, request,
                cb, TokenPersistent.getToken(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, so no tick is handled after
        // destruction; the handler is already null if the last countdown was stopped.
        if (mCountdownHandler != null) {
            mCountdownHandler.removeCallbacksAndMessages(null);
        }
    }

    //倒计时
    private void startCountdown() {
        mCountdownButton.setVisibility(View.VISIBLE);
        mCountdownButton.setText(getCountDownStr(COUNTDOWN_FROM));
        mCountdownSecond.setVisibility(View.VISIBLE);
        mGetCodeButton.setVisibility(View.GONE);
        // stopCountdown nulls both the handler and the runnable, so a restart after a stop creates
        // fresh ones.
        if(mCountdownHandler == null) {
            mCountdownHandler = new CountdownHandler(getMainLooper(), this);
        }

        if(mCountdownRunnable == null) {
            mCountdownRunnable = new CountdownRunnable();
        }

        // Clearing any queued tick message and runnable before posting leaves this call with a
        // single pending tick.
        if (mCountdownHandler.hasMessages(MSG_WHAT_COUNTDOWN)) {
            mCountdownHandler.removeMessages(MSG_WHAT_COUNTDOWN);
        }
        mCountdownHandler.removeCallbacks(mCountdownRunnable);
        // The first tick comes after one second. Trace: the text shows 60; the first tick leaves
        // countdown at 59 and the handler shows 59. The tick that leaves it at 0 makes the handler
        // call stopCountdown, so a full run lasts 60 seconds.
        mCountdownHandler.postDelayed(mCountdownRunnable, COUNTDOWN_INTERVAL_MILLIS);
    }

    private void stopCountdown() {
        if(mCountdownHandler != null && mCountdownRunnable != null) {
            mCountdownHandler.removeCallbacks(mCountdownRunnable);
            mCountdownHandler.removeMessages(MSG_WHAT_COUNTDOWN);
        }

        // Dropping both references makes a running tick skip its send through its null check, and
        // makes the next startCountdown build new instances.
        mCountdownHandler = null;
        mCountdownRunnable = null;

        // The reset happens only here, so the next run starts again from 60.
        countdown = COUNTDOWN_FROM;
        mCountdownButton.setVisibility(View.GONE);
        mCountdownButton.setText(getCountDownStr(COUNTDOWN_FROM));
        mCountdownSecond.setVisibility(View.GONE);
        mGetCodeButton.setVisibility(View.VISIBLE);
        mGetCodeButton.setText(R.string.login_wechat_register_retry);
    }

    /**
     * Passes the number already turned into a string, so MessageFormat applies no number
     * formatting; for example, 59 fills the pattern's first argument as "59".
     */
    private String getCountDownStr(int countdown) {
        String tmp = getString(R.string.login_wechat_register_countdown_left);
        return MessageFormat.format(tmp, String.valueOf(countdown));
    }

    private class CountdownRunnable implements Runnable {

        @Override
        public void run() {
            if (mCountdownHandler != null) {
                Message msg = mCountdownHandler.obtainMessage();
                Bundle bundle = new Bundle();
                // Stores the current value and then decrements the field; the handler reads the
                // field rather than this bundle, so it shows the decremented number.
                bundle.putInt("com.meiti.widget.countdown", countdown--);
                msg.what = MSG_WHAT_COUNTDOWN;
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity
     * strongly reachable; a message that arrives after the activity is collected is ignored.
     */
    private static class CountdownHandler extends Handler {

        private final WeakReference<Activity> mActivityRef;

        CountdownHandler(Looper looper, Activity activity) {
            super(looper);
            mActivityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivityRef.get() != null) {
                LoginWeChatNewAccountActivity activity = (LoginWeChatNewAccountActivity)
                        mActivityRef.get();
                // Zero means the last second has passed, so the run ends here instead of showing
                // 0.
                if (activity.countdown == 0) {
                    activity.stopCountdown();
                } else {
                    activity.mCountdownButton.setText(activity.getCountDownStr(activity.countdown));
                    // Each handled tick schedules the next one a second later; this chain is what
                    // keeps the countdown going.
                    activity.mCountdownHandler.postDelayed(
                            activity.mCountdownRunnable, COUNTDOWN_INTERVAL_MILLIS);
                }
            }
        }
    }
}
