/*
 * Resets a password using a mobile number and a verification code. A watcher on the mobile field
 * turns on the get-code button only at exactly 11 characters; tapping it validates the number,
 * posts a code request and starts a 60-second countdown that takes the button's place. The
 * countdown is a Runnable that sends Handler messages and decrements the shared countdown field,
 * while the Handler updates the label and reposts the Runnable until the field reaches zero. After
 * that, or when the code request fails, stopCountdown restores the button. The reset button checks
 * all four fields and posts them; on success it clears the stored login user, asks AppManager to
 * finish all activities and opens the login screen.
 */
package com.cylefen.meiti.ui.login;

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

import com.cylefen.meiti.App;
import com.cylefen.meiti.AppManager;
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

/**
 * 快速找回密码
 */
public class ForgotPwdQuickActivity extends BaseActivity {
	private static final String TAG = ForgotPwdQuickActivity.class.getSimpleName();
	private static final int COUNTDOWN_INTERVAL_MILLIS = 1000;// 1 seconds
	private static final int COUNTDOWN_FROM = 60;// 60 seconds
	private static final int MSG_WHAT_COUNTDOWN = 1;
	/**
	 * Same orange as ENABLE_COLOR with an 80 alpha byte in front, so it is drawn about half
	 * transparent.
	 */
	private static final int DISABLE_COLOR = Color.parseColor("#80FF5600");
	private static final int ENABLE_COLOR = Color.parseColor("#FF5600");
	private EditText mMobile;
	private EditText mCode;
	private EditText mPwd;
	private EditText mConfirmPwd;
	private TextView mGetCodeButton;
	private TextView mCountdownButton;
	private TextView mCountdownSecond;
	private View mOkButton;
	private CountdownHandler mCountdownHandler;
	private CountdownRunnable mCountdownRunnable;
	/**
	 * Shared by the runnable, which decrements it each time it sends a message, and the handler,
	 * which reads it; stopCountdown resets it to COUNTDOWN_FROM.
	 */
	private int countdown = COUNTDOWN_FROM;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pwd_quick_activity);
		setHeadTitle(R.string.forgot_pwd_title);
		mMobile = (EditText) findViewById(R.id.forgot_pwd_mobile);
		mCode = (EditText) findViewById(R.id.forgot_pwd_code);
		mPwd = (EditText) findViewById(R.id.forgot_pwd_new);
		mConfirmPwd = (EditText) findViewById(R.id.forgot_pwd_new_confirm);
		mGetCodeButton = (TextView) findViewById(R.id.forgot_pwd_get_code);
		mCountdownButton = (TextView) findViewById(R.id.forgot_pwd_countdown);
		mCountdownSecond = (TextView) findViewById(R.id.forgot_pwd_countdown_second);
		mOkButton = findViewById(R.id.forgot_pwd_reset);
		mOkButton.setOnClickListener(this);
		
		// The get-code button starts greyed and has no click listener, so taps do nothing until
		// the watcher sees 11 characters.
		mCountdownButton.setEnabled(false);
		mGetCodeButton.setTextColor(DISABLE_COLOR);
		mCountdownSecond.setVisibility(View.GONE);
		// the get-code button is only active for an 11-digit mobile number
		mMobile.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Only the length is checked here; onClick checks the digits with
				// StringUtils.isPhoneNum.
				if (s.length() == 11) {
					mGetCodeButton.setEnabled(true);
					mGetCodeButton.setTextColor(ENABLE_COLOR);
					mGetCodeButton.setOnClickListener(ForgotPwdQuickActivity.this);
				} else {
					mGetCodeButton.setEnabled(false);
					mGetCodeButton.setTextColor(DISABLE_COLOR);
					mGetCodeButton.setOnClickListener(null);
				}
			}
		});
		
	}
	
	@Override
	protected int getBackBtnResId() {
		return R.drawable.back_btn;
	}
	
	@Override
	protected int getActionBtnResId() {
		// Because getActionBtnText returns text, BaseActivity uses this drawable as the button
		// background rather than as an icon.
		return R.drawable.md_transparent;
	}
	
	@Override
	protected String getActionBtnText() {
		return getString(R.string.forgot_pwd_getback_with_email_title);
	}
	
	@Override
	protected View.OnClickListener getActionBtnOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ForgotPwdQuickActivity.this, ForgotPwdOneActivity.class));
				// Finishing makes the email flow replace this screen rather than stack on top of
				// it.
				finish();
			}
		};
	}
	
	@Override
	public void onClick(View v) {
		// Clicks from mGetCodeButton only arrive while the mobile field holds 11 characters,
		// because the watcher removes the listener otherwise.
		if (v == mGetCodeButton) {
			String mobile = mMobile.getText().toString();
			if (StringUtils.isEmpty(mobile)) {
				Toast.makeText(this, R.string.forgot_pwd_require_mobile, Toast.LENGTH_LONG).show();
			} else if (!StringUtils.isPhoneNum(mobile)) {
				Toast.makeText(this, R.string.forgot_pwd_wrong_mobile, Toast.LENGTH_LONG).show();
			} else {
				getCode(mobile);
			}
		} else if (v == mOkButton) {
			resetPwd();
		}
	}
	
	private void getCode(String mobile) {
		JSONObject request = new JSONObject();
		try {
			request.putOpt("mobile", mobile);
			request.putOpt("intent", 1); // 1.找回密码
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
			@Override
			protected void businessCallback(String json) {
			}
			
			@Override
			protected void businessFailCallback(Err error) {
				Log.e(TAG, error.getErrmsg());
				BaseUtils.alert(ForgotPwdQuickActivity.this.getString(R.string.forgot_pwd_get_code_failed) + " " + error.getErrmsg(), 1000);
				stopCountdown();
			}
			
			@Override
			protected void failCallback() {
				stopCountdown();
			}
		};
		
		// The countdown starts right after posting, without waiting for a reply; both failure
		// callbacks stop it, and the empty success callback leaves it running.
		AQueryWrapper.post(aQuery, Constant.API.GET_CODE_URL, request, cb, TokenPersistent.getToken(this));
		
		startCountdown();
	}
	
	private void resetPwd() {
		String mobile = mMobile.getText().toString().trim();
		String code = mCode.getText().toString().trim();
		String newPwd = mPwd.getText().toString();
		String conPwd = mConfirmPwd.getText().toString();
		
		if (StringUtils.isEmpty(mobile)) {
			Toast.makeText(this, R.string.forgot_pwd_reset_require_mobile, Toast.LENGTH_LONG).show();
		} else if (StringUtils.isEmpty(code)) {
			Toast.makeText(this, R.string.forgot_pwd_reset_require_code, Toast.LENGTH_LONG).show();
		} else if (StringUtils.isEmpty(newPwd)) {
			Toast.makeText(this, R.string.forgot_pwd_reset_require_new_pwd, Toast.LENGTH_LONG).show();
		} else if (StringUtils.isEmpty(conPwd)) {
			Toast.makeText(this, R.string.forgot_pwd_reset_require_con_pwd, Toast.LENGTH_LONG).show();
		} else if (!newPwd.equals(conPwd)) {
			Toast.makeText(this, R.string.forgot_pwd_reset_new_pwd_not_equal_con_pwd, Toast.LENGTH_LONG).show();
		} else {
			// Each callback below calls BaseUtils.processed, so the indicator closes on success,
			// on a business error or on a request failure.
			BaseUtils.processing(this, R.string.doing, true);
			
			JSONObject request = new JSONObject();
			try {
				request.putOpt("mobile", mobile);
				request.putOpt("code", code);
				request.putOpt("pwd", newPwd);
				request.putOpt("pwdconfirm", conPwd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			AQueryWrapper.post(aQuery, Constant.API.RESET_PWD_URL, request, new BaseJsonStringAjaxCallback(this) {
				@Override
				protected void businessCallback(String json) {
					BaseUtils.processed();
					SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
					// When result is false, nothing more happens: the indicator is already closed
					// and no message is shown.
					if (response.getResult()) {
						BaseUtils.alert(ForgotPwdQuickActivity.this.getString(R.string.forgot_pwd_reset_ok));
						mMobile.setText("");
						mCode.setText("");
						mPwd.setText("");
						mConfirmPwd.setText("");
						// clear login user info.
						App.removeLoginUser(ForgotPwdQuickActivity.this);
						
						// Remove all activity
						AppManager.getAppManager().finishAllActivity();
						
						Intent intent = new Intent(ForgotPwdQuickActivity.this, LoginActivity.class);
						intent.putExtra("boot_mode", "normal_mode");
						startActivity(intent);
					}
				}
				
				@Override
				protected void businessFailCallback(Err error) {
					BaseUtils.processed();
					Log.e(TAG, error.getErrmsg());
					BaseUtils.alert(ForgotPwdQuickActivity.this.getString(R.string.forgot_pwd_reset_failed));
				}
				
				@Override
				protected void failCallback() {
					BaseUtils.processed();
				}
			}, TokenPersistent.getToken(this));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing every pending callback and message stops the countdown chain from touching this
		// activity's views after it is destroyed; the handler is null if no countdown ran or after
		// stopCountdown.
		if (mCountdownHandler != null) {
			mCountdownHandler.removeCallbacksAndMessages(null);
		}
	}
	
	private void startCountdown() {
		mCountdownButton.setVisibility(View.VISIBLE);
		mCountdownSecond.setVisibility(View.VISIBLE);
		mCountdownButton.setText(getCountDownStr(COUNTDOWN_FROM));
		mCountdownSecond.setVisibility(View.VISIBLE);
		mGetCodeButton.setVisibility(View.GONE);
		
		// The handler and runnable are created on demand and dropped by stopCountdown, so each
		// countdown after a stop gets new ones.
		if (mCountdownHandler == null) {
			mCountdownHandler = new CountdownHandler(getMainLooper(), this);
		}
		
		if (mCountdownRunnable == null) {
			mCountdownRunnable = new CountdownRunnable();
		}
		
		// Clearing pending messages and the runnable first keeps a repeated start from running two
		// tick chains at once.
		if (mCountdownHandler.hasMessages(MSG_WHAT_COUNTDOWN)) {
			mCountdownHandler.removeMessages(MSG_WHAT_COUNTDOWN);
		}
		mCountdownHandler.removeCallbacks(mCountdownRunnable);
		// The first tick comes one interval later; the label already reads COUNTDOWN_FROM, so the
		// first message takes the field from 60 to 59.
		mCountdownHandler.postDelayed(mCountdownRunnable, COUNTDOWN_INTERVAL_MILLIS);
	}
	
	private void stopCountdown() {
		mCountdownButton.setVisibility(View.GONE);
		mGetCodeButton.setVisibility(View.VISIBLE);
		
		// Both are null if no countdown was started, so only the views are reset in that case.
		if (mCountdownHandler != null && mCountdownRunnable != null) {
			mCountdownHandler.removeCallbacks(mCountdownRunnable);
			mCountdownHandler.removeMessages(MSG_WHAT_COUNTDOWN);
		}
		
		// Nulling the handler makes any later CountdownRunnable.run send nothing.
		mCountdownHandler = null;
		mCountdownRunnable = null;
		countdown = COUNTDOWN_FROM;
		mCountdownButton.setVisibility(View.GONE);
		mCountdownButton.setText(getCountDownStr(COUNTDOWN_FROM));
		mCountdownSecond.setVisibility(View.GONE);
		mGetCodeButton.setVisibility(View.VISIBLE);
		// The button shows the retry text after any stop, including the normal end of the
		// countdown.
		mGetCodeButton.setText(R.string.forgot_pwd_retry);
	}
	
	/**
	 * Substitutes the seconds as argument 0 of the resource pattern; passing a String keeps
	 * MessageFormat from applying number formatting.
	 */
	private String getCountDownStr(int from) {
		String tmp = getString(R.string.forgot_pwd_countdown_left);
		return MessageFormat.format(tmp, String.valueOf(from));
	}
	
	private class CountdownRunnable implements Runnable {
		@Override
		public void run() {
			// The handler may have been cleared by stopCountdown after this runnable was posted.
			if (mCountdownHandler != null) {
				Message msg = mCountdownHandler.obtainMessage();
				Bundle data = new Bundle();
				// Post-decrement: the message carries the old value while the field drops by one.
				data.putInt("com.meiti.widget.countdown", countdown--);
				msg.what = MSG_WHAT_COUNTDOWN;
				msg.setData(data);
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * Static, holding only a weak reference, so queued messages do not keep a destroyed activity
	 * reachable; once the reference is cleared, messages do nothing.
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
				ForgotPwdQuickActivity activity = (ForgotPwdQuickActivity) mActivityRef.get();
				// Reads the field the runnable has already decremented: starting from 60 the label
				// shows 59, 58 … 1, and when the field hits 0, about 60 seconds after the start,
				// the countdown stops.
				if (activity.countdown <= 0) {
					activity.stopCountdown();
				} else {
					activity.mCountdownButton.setText(activity.getCountDownStr(activity.countdown));
					// Reposts the same runnable one interval later to continue the chain.
					activity.mCountdownHandler.postDelayed(activity.mCountdownRunnable, COUNTDOWN_INTERVAL_MILLIS);
				}
			}
		}
	}
}
