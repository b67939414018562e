/*
 * Second step of a password reset. The email comes from the launching intent's "email" extra, and
 * the user types the verification code and the new password twice. The inputs are checked locally
 * first; then the email, code and password are posted to the change-password endpoint along with
 * the stored token. On success the saved login user is removed, all tracked activities are
 * finished and the login screen is opened. A progress indicator is opened before the post and
 * closed in each of the three callbacks.
 */
package com.cylefen.meiti.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPwdTwoActivity extends BaseActivity {

	private static final String TAG = ForgotPwdTwoActivity.class.getSimpleName();
	
	/**
	 * All three fields are assigned in onCreate, so onClick depends on onCreate having run.
	 */
	private EditText mCode, mNewPwd, mConPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pwd_step2_activity);
		setHeadTitle(R.string.forgot_pwd_title);
		mCode = (EditText) findViewById(R.id.forgot_pwd_code);
		mNewPwd = (EditText) findViewById(R.id.forgot_pwd_new);
		mConPwd = (EditText) findViewById(R.id.forgot_pwd_new_confirm);
		// Only the reset button is given this listener, so onClick treats every click as a reset
		// request without checking the view.
		findViewById(R.id.forgot_pwd_reset).setOnClickListener(this);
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
	public void onClick(View v) {
		// The email is read at click time, and putOpt skips a null value, so a missing extra means
		// no "email" key is sent.
		final String email = getIntent().getStringExtra("email");
		final String code = mCode.getText().toString();
		String newPwd = mNewPwd.getText().toString();
		String conPwd = mConPwd.getText().toString();
		// Checks run in a fixed order: new password, confirmation, code, then equality. Only the
		// first failure is toasted; for example, an empty code together with mismatched passwords
		// reports only the missing code.
		if (StringUtils.isEmpty(newPwd)) {
			Toast.makeText(this, R.string.forgot_pwd_reset_require_new_pwd, Toast.LENGTH_LONG).show();
		} else if (StringUtils.isEmpty(conPwd)) {
			Toast.makeText(this, R.string.forgot_pwd_reset_require_con_pwd, Toast.LENGTH_LONG).show();
		} else if (StringUtils.isEmpty(code)){
			Toast.makeText(this, R.string.forgot_pwd_reset_require_code, Toast.LENGTH_LONG).show();
		} else if (!newPwd.equals(conPwd)){
			Toast.makeText(this, R.string.forgot_pwd_reset_new_pwd_not_equal_con_pwd, Toast.LENGTH_LONG).show();
		} else {
			BaseUtils.processing(this, R.string.doing, true);
			JSONObject request = null;
			try {
				request = new JSONObject();
				request.putOpt("email", email);
				request.putOpt("code", code);
				request.putOpt("pwd", newPwd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AQueryWrapper.post(aQuery, Constant.API.CHANGE_PWD_URL, request, new BaseJsonStringAjaxCallback(this) {
				@Override
				protected void businessCallback(String json) {
					BaseUtils.processed();
					SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
					// When result is false, only the failure alert is shown, and the typed fields
					// and this screen stay as they are.
					if (!response.getResult()){
						BaseUtils.alert(getString(R.string.forgot_pwd_reset_failed));
					} else {
						BaseUtils.alert(getString(R.string.forgot_pwd_reset_ok));
						mNewPwd.setText("");
						mConPwd.setText("");
						// The old session is dropped and the activity stack is torn down before
						// the login screen is started from this activity's context.
						App.removeLoginUser(ForgotPwdTwoActivity.this);
						AppManager.getAppManager().finishAllActivity();
						Intent intent = new Intent(ForgotPwdTwoActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				}
				@Override
				protected void businessFailCallback(Err error) {
					BaseUtils.processed();
					Log.e(TAG, error.getErrcode() + ", " + error.getErrmsg());
					BaseUtils.alert(getString(R.string.forgot_pwd_reset_failed));
				}
				@Override
				protected void failCallback() {
					// On a transport failure no alert is shown; the indicator is just dismissed.
					BaseUtils.processed();
				}
			}, TokenPersistent.getToken(this));
		}
	}
}
