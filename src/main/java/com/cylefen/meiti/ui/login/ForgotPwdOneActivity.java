/*
 * First step of password recovery by email. The entered address is checked for emptiness and
 * format, then posted as JSON to the reset endpoint. On a true result the next step opens with the
 * address passed as the "email" extra. A progress indicator is shown before the post and dismissed
 * in each of the three callbacks. The action button switches to the mobile-based recovery screen
 * instead.
 */
package com.cylefen.meiti.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过邮件找回密码
 */
public class ForgotPwdOneActivity extends BaseActivity {
	private static final String TAG = ForgotPwdOneActivity.class.getSimpleName();
	/**
	 * Built once from App.API_URI with the reset path appended.
	 */
	private static final String SEND_EMAIL_URL = Uri.withAppendedPath(App.API_URI, "user/pwd/forget/email").toString();
	private EditText mEmail;
	private View mSendButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pwd_step1_activity);
		setHeadTitle(R.string.forgot_pwd_title);
		mEmail = (EditText) findViewById(R.id.forgot_pwd_email);
		mSendButton = findViewById(R.id.forgot_pwd_send);
		// The activity's own onClick below handles this button.
		mSendButton.setOnClickListener(this);
	}
	
	@Override
	protected int getBackBtnResId() {
		return R.drawable.back_btn;
	}
	
	@Override
	protected int getActionBtnResId() {
		return R.drawable.md_transparent;
	}
	
	@Override
	protected String getActionBtnText() {
		return getString(R.string.forgot_pwd_getback_with_mobile_title);
	}
	
	@Override
	protected View.OnClickListener getActionBtnOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ForgotPwdOneActivity.this, ForgotPwdQuickActivity.class));
				// Finishing here removes this screen, so Back from the mobile flow does not return
				// to it.
				finish();
			}
		};
	}
	
	@Override
	public void onClick(View v) {
		
		// The text is not trimmed, so surrounding spaces are validated as typed.
		final String email = mEmail.getText().toString();
		// Empty input gets a "required" message and a malformed address gets a "wrong email"
		// message; no request is sent in either case.
		if (StringUtils.isEmpty(email)) {
			Toast.makeText(this, R.string.forgot_pwd_require_email, Toast.LENGTH_LONG).show();
		} else if (!StringUtils.isEmail(email)) {
			Toast.makeText(this, R.string.forgot_pwd_wrong_email, Toast.LENGTH_LONG).show();
		} else {
			// Each callback below calls processed() to dismiss this indicator once the request
			// ends.
			BaseUtils.processing(this, R.string.doing, true);
			try {
				JSONObject request = new JSONObject();
				request.putOpt("email", email);
				AQueryWrapper.post(aQuery, SEND_EMAIL_URL, request, new BaseJsonStringAjaxCallback(this) {
					@Override
					protected void businessCallback(String json) {
						BaseUtils.processed();
						SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
						// Only a true result proceeds; this activity is not finished, so Back from
						// the next step returns here.
						if (!response.getResult()) {
							// 发送 email失败
							BaseUtils.alert(ForgotPwdOneActivity.this.getString(R.string.forgot_pwd_send_sms_error));
						} else {
							Intent intent = new Intent(ForgotPwdOneActivity.this, ForgotPwdTwoActivity.class);
							intent.putExtra("email", email);
							startActivity(intent);
						}
					}
					
					@Override
					protected void businessFailCallback(Err error) {
						BaseUtils.processed();
						// Logged as "errcode:errmsg", and the server's message is appended to the
						// alert shown to the user.
						Log.e(TAG, error.getErrcode() + ":" + error.getErrmsg());
						BaseUtils.alert(
								ForgotPwdOneActivity.this.getString(R.string.forgot_pwd_send_sms_error) + "," + error.getErrmsg());
					}
					
					@Override
					protected void failCallback() {
						// Only the indicator is dismissed here; this callback shows no message of
						// its own.
						BaseUtils.processed();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
