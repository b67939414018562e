/*
 * Signs the user in by one of two paths: an account and password posted to the login endpoint, or
 * WeChat authorization through UMShareAPI. The WeChat path runs authorization, then reads the
 * profile, then asks the server whether that unionid is already bound. On success, both paths save
 * the returned User and its token. The user then goes to MainActivity after the other activities
 * are finished, unless the activity was started in result mode. In result mode it hands the User
 * back to the caller instead. onActivityResult must keep forwarding to the share SDK for the
 * WeChat callbacks to arrive.
 */
package com.cylefen.meiti.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.cylefen.meiti.App;
import com.cylefen.meiti.AppManager;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.model.WeChatAccount;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.MainActivity;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.signup.SignupActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.ScreenUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Intent extra key read in login() after a successful password login; an absent or empty value
     * behaves like BOOT_IN_NORMAL_MODE.
     */
    public static final String BOOT_MODE = "boot_mode";
    public static final String BOOT_IN_NORMAL_MODE = "normal_mode";
    public static final String BOOT_IN_RESULT_MODE = "result_mode";

    private View loginWithWeixin;
    private View logoutWithWeixin;
    private View register;
    private View forgetPwd;
    private EditText auth;
    private EditText password;
    private View login;

    private UMShareAPI mShareAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity2);
        setHeadTitle(R.string.login_title);
        auth = (EditText) findViewById(R.id.login_auth);
        password = (EditText) findViewById(R.id.login_pwd);
        register = findViewById(R.id.login_to_register);
        forgetPwd = findViewById(R.id.login_forgot_pwd);
        login = findViewById(R.id.login_login);
        loginWithWeixin = findViewById(R.id.third_party_login_weixin);
        logoutWithWeixin = findViewById(R.id.third_party_logout_weixin);
        // This activity is the click listener for all five views, and onClick dispatches on the
        // view id.
        login.setOnClickListener(this);
        register.setOnClickListener(this);
        forgetPwd.setOnClickListener(this);
        loginWithWeixin.setOnClickListener(this);
        logoutWithWeixin.setOnClickListener(this);

        mShareAPI = UMShareAPI.get(this);
        // The WeChat logout button is only shown when App.isDevelop reports a development build;
        // otherwise it is removed from layout with GONE.
        if (App.isDevelop(this)) {
            logoutWithWeixin.setVisibility(View.VISIBLE);
        } else {
            logoutWithWeixin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; ids not matched by the switch get no further
        // handling here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.third_party_login_weixin:
                login(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.third_party_logout_weixin:
                logout(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.login_to_register:
                startActivity(new Intent(this, SignupActivity.class));
                break;
            case R.id.login_forgot_pwd:
                startActivity(new Intent(this, ForgotPwdQuickActivity.class));
                break;
            case R.id.login_login:
                login();
                break;

        }
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each result on to the share SDK so it can finish the authorization and profile
        // requests started by login(SHARE_MEDIA) and getUserInfo.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts OAuth for the platform; on completion it chains into getUserInfo, and the token map
     * returned by the SDK is not used.
     */
    private void login(final SHARE_MEDIA platform) {
        mShareAPI.doOauthVerify(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                BaseUtils.processing(LoginActivity.this, "授权中...", true);
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> stringStringMap) {
                // getUserInfo is called before processed() closes this progress dialog; its own
                // onStart then opens the next one.
                getUserInfo(platform);
                BaseUtils.processed();
            }

            @Override
            public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
                BaseUtils.alert("授权 失败");
                BaseUtils.processed();
                if (App.isDevelop(LoginActivity.this)) {
                    ScreenUtils.showDebugDialog(LoginActivity.this, throwable.getMessage());
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int i) {
                BaseUtils.alert("授权 取消");
                BaseUtils.processed();
            }
        });
    }

    /**
     * Removes the stored authorization for the platform; every stage only shows an alert and
     * nothing in the app's login state changes.
     */
    private void logout(final SHARE_MEDIA platform) {
        mShareAPI.deleteOauth(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                BaseUtils.alert("注销登录 开始");
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> stringStringMap) {
                BaseUtils.alert("注销登录 成功");
            }

            @Override
            public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
                BaseUtils.alert("注销登录 失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int i) {
                BaseUtils.alert("注销登录 取消");
            }
        });
    }

    /**
     * Reads the WeChat profile and builds a WeChatAccount from it; keys missing from the SDK map
     * come out as null fields.
     */
    private void getUserInfo(final SHARE_MEDIA platform) {
        mShareAPI.getPlatformInfo(this, platform, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                // 获取用户信息开始
                BaseUtils.processing(LoginActivity.this, "获取用户信息...", true);
            }
            @Override
            public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> map) {
                // 获取用户信息
                BaseUtils.processed();
                String unionid = map.get("unionid");
                String headimg = map.get("iconurl");
                String nickname = map.get("name");
                String province = map.get("province");

                WeChatAccount weChatAccount = new WeChatAccount();
                weChatAccount.setUnionId(unionid);
                weChatAccount.setNickName(nickname);
                weChatAccount.setHeadImg(headimg);
                weChatAccount.setProvince(province);
                // The server check in preLogin decides whether this account logs in directly or
                // goes on to LoginWeChatMainActivity.
                preLogin(weChatAccount);
                Log.e(TAG, "unionid：" + unionid);
            }

            @Override
            public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {
                BaseUtils.alert("获取微信用户信息  失败");
                BaseUtils.processed();
                if (App.isDevelop(LoginActivity.this)) {
                    ScreenUtils.showDebugDialog(LoginActivity.this, throwable.getMessage());
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int i) {
                BaseUtils.alert("获取用户信息 取消");
                BaseUtils.processed();
            }
        });
    }

    private void login() {
        String authStr = auth.getText().toString();
        String pwdStr = password.getText().toString();

        // Only empty input is rejected, so whitespace-only text is still sent; with both fields
        // empty, only the account tip is shown because it is checked first.
        if (authStr.length() == 0) {
            BaseUtils.alert(getString(R.string.login_tips_need_auth));
        } else if (pwdStr.length() == 0) {
            BaseUtils.alert(getString(R.string.login_tips_need_pwd));
        } else {
            // Each of the three callbacks below calls processed(), so the dialog closes on
            // success, on a business error and on a request failure.
            BaseUtils.processing(this, R.string.logining, true);
            BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
                @Override
                protected void businessCallback(String json) {
                    BaseUtils.processed();
                    // The token is saved separately from the User so that later requests can send
                    // it through TokenPersistent.getToken.
                    User user = gson.fromJson(json, User.class);
                    App.saveLoginUser(LoginActivity.this, user);
                    TokenPersistent.saveToken(LoginActivity.this, user.getUserToken());
                    Intent intent = getIntent();
                    // Example: an extra of "result_mode" sets RESULT_OK with the User and
                    // finishes; "normal_mode", no extra or an empty one opens the main screen. Any
                    // other non-empty value also takes the result path, because only normal mode
                    // is tested explicitly.
                    if (intent != null && !TextUtils.isEmpty(intent.getStringExtra(BOOT_MODE))) {
                        if (BOOT_IN_NORMAL_MODE.equals(intent.getStringExtra(BOOT_MODE))) {
                            goMainActivityAfterFinishOthers();
                        } else {
                            intent = new Intent();
                            // This compiles only because User is Parcelable or Serializable, which
                            // lets the caller read it back from the result Intent under the "user"
                            // key.
                            intent.putExtra("user", user);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        goMainActivityAfterFinishOthers();
                    }
                }

                @Override
                protected void businessFailCallback(Err error) {
                    BaseUtils.processed();
                    Log.e(TAG, error.getErrmsg());
                    // Shows the server's errmsg after the localized failure tip, with 1000 passed
                    // as the alert's second argument.
                    BaseUtils.alert(getString(R.string.login_tips_login_failed) + " " + error.getErrmsg(), 1000);
                }

                @Override
                protected void failCallback() {
                    BaseUtils.processed();
                }
            };
            try {
                // Request body has two fields, authkey and password; a JSONException here is only
                // printed and no request is sent.
                JSONObject input = new JSONObject();
                input.putOpt("authkey", authStr);
                input.putOpt("password", pwdStr);
                // Any token already stored is sent with the login request, as with other calls
                // through AQueryWrapper.post.
                AQueryWrapper.post(aQuery, Constant.API.LOGIN_URL, input, cb, TokenPersistent.getToken(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server whether the WeChat unionid is bound. A success response is treated as a
     * completed login, and any business error is treated as not bound, which hands the account to
     * LoginWeChatMainActivity. No failCallback is overridden and no progress dialog is opened
     * here.
     */
    private void preLogin(final WeChatAccount weChatAccount) {
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(LoginActivity.this) {
            @Override
            protected void businessCallback(String json) {
                User user = gson.fromJson(json, User.class);
                App.saveLoginUser(LoginActivity.this, user);
                TokenPersistent.saveToken(LoginActivity.this, user.getUserToken());
                // Same completion as a normal-mode password login; result mode is not checked on
                // this path.
                goMainActivityAfterFinishOthers();
            }

            @Override
            protected void businessFailCallback(Err error) {
                Log.e(TAG, error.getErrmsg());
                Intent intent = new Intent(LoginActivity.this, LoginWeChatMainActivity.class);
                intent.putExtra("wechat", weChatAccount);
                startActivity(intent);
            }
        };

        try {
            JSONObject input = new JSONObject();
            // putOpt leaves the key out entirely when the unionid is null.
            input.putOpt("unionid", weChatAccount.getUnionId());
            AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_IS_BIND_WECHAT, input, cb, TokenPersistent.getToken(this));
        } catch (JSONException e) {
            // Unlike login(), a JSONException here is rethrown unchecked, not printed.
            throw new RuntimeException(e);
        }
    }

    private void goMainActivityAfterFinishOthers() {
        BaseUtils.alert(getString(R.string.login_tips_welcome), 1000);
        // AppManager is asked to finish the other activities it tracks, with LoginActivity.class
        // passed in. Then MainActivity is started and this activity finishes, so Back does not
        // return to the login screen.
        AppManager.getAppManager().finishOtherActivity(LoginActivity.class);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }
}
