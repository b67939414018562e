/*
 * Links a WeChat identity, passed in as the "wechat" intent extra, to an existing account.
 * onCreate shows the WeChat avatar and nickname. The button then runs two chained requests: a
 * login with account key and password, and, only if that succeeds, a bind post carrying the WeChat
 * fields plus the logged-in user's id. The User returned by login is saved, with its token, only
 * after the bind succeeds, and then the app moves to the main screen. Each request opens a
 * progress indicator that all three of its callbacks close.
 */
package com.cylefen.meiti.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.AppManager;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.model.WeChatAccount;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.MainActivity;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWeChatBindAccountActivity extends BaseActivity {
	private static final String TAG = LoginWeChatBindAccountActivity.class.getSimpleName();

	private EditText auth;
	private EditText password;
	private View mLoginAndBind;
	/**
	 * Set in onCreate from the extra. onCreate calls its getters directly, so the activity needs
	 * this extra to start.
	 */
	private WeChatAccount wechat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_wechat_bind_activity);
		setHeadTitle(R.string.login_wechat_bind_title);
		// Declared final because the image listener uses it after onCreate has returned.
		final CircleImageView mHeadImageView = (CircleImageView) findViewById(R.id.wechat_head);
		TextView mNickNameTextView = (TextView) findViewById(R.id.wechat_nickname);
		auth = (EditText) findViewById(R.id.bind_auth);
		password = (EditText) findViewById(R.id.bind_pwd);
        mLoginAndBind = findViewById(R.id.login_and_bind);
		mLoginAndBind.setOnClickListener(this);

		wechat = (WeChatAccount) getIntent().getSerializableExtra("wechat");
		String headImg = wechat.getHeadImg();
		String nickName = wechat.getNickName();
		if (TextUtils.isEmpty(headImg)) {
			mHeadImageView.setImageResource(R.drawable.ic_account_circle2);
		} else {
			// The avatar is decoded at an 80×80 target size and set only on completion; if loading
			// fails, nothing is set.
			ImageSize targetSize = new ImageSize(80, 80);
			ImageLoader.getInstance().loadImage(headImg, targetSize, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mHeadImageView.setImageBitmap(loadedImage);
				}
			});
		}
		// A null or empty nickname is shown as an empty string.
		if (TextUtils.isEmpty(nickName)) {
			nickName = "";
		}
		mNickNameTextView.setText(nickName);


	}

	@Override
	public void onClick(View v) {
		// BaseActivity's handling runs first; only the bind button triggers a login here.
		super.onClick(v);
		if (v == mLoginAndBind) {
			loginAndBind();
		}
	}

	@Override
	protected int getBackBtnResId() {
		return R.drawable.back_btn;
	}

	private void loginAndBind() {
		String authStr = auth.getText().toString();
		String pwdStr = password.getText().toString();

		// These are plain length checks with no trimming, so input of only spaces passes.
		if (authStr.length() == 0) {
			BaseUtils.alert(getString(R.string.login_tips_need_auth));
		} else if (pwdStr.length() == 0) {
			BaseUtils.alert(getString(R.string.login_tips_need_pwd));
		} else {
			BaseUtils.processing(this, R.string.logining, true);
			// The callback is built before the request so it can be handed to post. A successful
			// login chains straight into doBind.
			final BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
				@Override
				protected void businessCallback(String json) {
					BaseUtils.processed();
					// This user is not saved yet; if the bind fails, nothing about this login is
					// kept.
					User user = gson.fromJson(json, User.class);
					doBind(wechat, user);
				}

				@Override
				protected void businessFailCallback(Err error) {
					BaseUtils.processed();
					Log.e(TAG, error.getErrmsg());
					BaseUtils.alert(getString(R.string.login_tips_login_failed) + " " + error.getErrmsg(), 1000);
				}

				@Override
				protected void failCallback() {
					BaseUtils.processed();
				}
			};
			try {
				JSONObject input = new JSONObject();
				input.putOpt("authkey", authStr);
				input.putOpt("password", pwdStr);
				AQueryWrapper.post(aQuery, Constant.API.LOGIN_URL, input, cb, TokenPersistent.getToken(this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The wechat parameter shadows the field; the only caller passes the field.
	 */
	private void doBind(WeChatAccount wechat, final User user) {
		BaseUtils.processing(this, R.string.binding, true);
		BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
			@Override
			protected void businessCallback(String json) {
				BaseUtils.processed();
				SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
				// Saving happens only on a true bind result: the user first, then the token taken
				// from that user, and then navigation.
				if (response.getResult()) {
					App.saveLoginUser(LoginWeChatBindAccountActivity.this, user);
					TokenPersistent.saveToken(LoginWeChatBindAccountActivity.this, user.getUserToken());
					goMainActivityAfterFinishOthers();
				} else {
					BaseUtils.alert(getString(R.string.login_wechat_bind_tips_bind_failed));
				}
			}

			@Override
			protected void businessFailCallback(Err error) {
				BaseUtils.processed();
				Log.e(TAG, error.getErrmsg());
				BaseUtils.alert(getString(R.string.login_wechat_bind_tips_bind_failed) + " " + error.getErrmsg(), 1000);
			}

			@Override
			protected void failCallback() {
				BaseUtils.processed();
			}
		};

		try {
			JSONObject input = new JSONObject();
			input.putOpt("unionid", wechat.getUnionId());
			input.putOpt("headimg", wechat.getHeadImg());
			input.putOpt("nickname", wechat.getNickName());
			input.putOpt("province", wechat.getProvince());
			// The account id comes from the login response, which ties the WeChat unionid to that
			// account.
			input.putOpt("user", user.getId());
			// The new user's token has not been saved yet, so this request still sends the
			// previously stored token.
			AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_BIND_WECHAT, input, cb, TokenPersistent.getToken(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A welcome alert is shown, every other tracked activity is finished, and the main screen is
	 * started. This activity is excluded from the bulk finish and finishes itself last.
	 */
	private void goMainActivityAfterFinishOthers() {
		BaseUtils.alert(getString(R.string.login_tips_welcome), 1000);
		AppManager.getAppManager().finishOtherActivity(LoginWeChatBindAccountActivity.class);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		this.finish();
	}

}
