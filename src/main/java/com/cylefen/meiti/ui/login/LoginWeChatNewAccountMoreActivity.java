/*
 * Registers a new account for a WeChat user who has none yet, then links the WeChat identity to it
 * and signs the user in. The WeChat profile arrives in the starting intent and is kept in a field,
 * while the mobile number and the nickname are prefilled from the intent. A button click validates
 * the form and calls registerAndBind. Only a successful sign-up response leads to bind. Only a
 * true bind result saves the user and moves to the main screen.
 */
package com.cylefen.meiti.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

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
import com.cylefen.meiti.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录 - 未注册用户
 * 填写更多资料
 */
public class LoginWeChatNewAccountMoreActivity extends BaseActivity {

    private static final String TAG = LoginWeChatNewAccountMoreActivity.class.getSimpleName();

    private EditText mMobileEditText;
    private EditText mNicknameEditText;
    private EditText mPwdEditText;
    private EditText mConPwdEditText;

    private View mRegisterAndBindButton;

    /**
     * Set once in onCreate from the "wechat" extra; registerAndBind reads its head image and hands
     * it to bind, which sends its union id, head image, nickname and province.
     */
    private WeChatAccount weChatAccount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_wechat_regist_more_activity);
        setHeadTitle(R.string.login_wechat_register_more_title);

        mMobileEditText = (EditText) findViewById(R.id.register_mobile);
        mNicknameEditText = (EditText) findViewById(R.id.register_nickname);
        mPwdEditText = (EditText) findViewById(R.id.register_pwd);
        mConPwdEditText = (EditText) findViewById(R.id.register_confirm_pwd);

        mRegisterAndBindButton = findViewById(R.id.register_and_bind_btn);
        mRegisterAndBindButton.setOnClickListener(this);

        Intent intent = getIntent();
        // The starting intent must carry a WeChatAccount under "wechat", because the lines below
        // call its getter without a null check.
        weChatAccount = (WeChatAccount) intent.getSerializableExtra("wechat");
        String mobile = intent.getStringExtra("mobile");
        mMobileEditText.setText(mobile);
        String nickname = weChatAccount.getNickName();
        // A null or empty WeChat nickname leaves the field blank, so the user must type one before
        // the nickname check passes.
        mNicknameEditText.setText(StringUtils.isEmpty(nickname) ? "" : nickname);
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        // Fields are checked top to bottom and the first failing check stops the click, so only
        // one alert shows at a time.
        if (view == mRegisterAndBindButton) {
            // 1. 手机号
            String mobile = mMobileEditText.getText().toString().trim();
            // An empty mobile number returns without any alert, unlike the other fields.
            if (StringUtils.isEmpty(mobile)) return;
            // 2. 昵称
            String nickname = mNicknameEditText.getText().toString().trim();
            if (StringUtils.isEmpty(nickname)) {
                BaseUtils.alert(getString(R.string.login_wechat_register_more_require_nickname));
                return;
            }
            // 3. 密码
            String pwd = mPwdEditText.getText().toString();
            if (StringUtils.isEmpty(pwd)) {
                BaseUtils.alert(getString(R.string.login_wechat_register_more_require_pwd));
                return;
            }
            // 4. 确认密码
            String confirmPwd = mConPwdEditText.getText().toString();
            if (StringUtils.isEmpty(confirmPwd)) {
                BaseUtils.alert(getString(R.string.login_wechat_register_more_require_pwd_confirm));
                return;
            }
            // 5. 确认密码和密码一致性
            if (!confirmPwd.equals(pwd)) {
                BaseUtils.alert(getString(R.string.login_wechat_register_more_not_equal_two_pwd));
                return;
            }

            // 6. 请求服务端注册+绑定
            registerAndBind(mobile, nickname, pwd);
        }
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }


    /**
     * 请求服务端注册+绑定
     *
     * @param mobile   手机号
     * @param nickname 昵称
     * @param pwd      密码
     */
    private void registerAndBind(final String mobile, final String nickname, final String pwd) {
        // The progress dialog is closed by either failure callback below, or on success by bind's
        // own callbacks.
        BaseUtils.processing(this, R.string.registering, true);
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(final String json) {
                // The parsed user's id is what bind sends as "user" to link the WeChat identity to
                // the new account.
                User user = gson.fromJson(json, User.class);
                bind(weChatAccount, user);
            }

            @Override
            protected void businessFailCallback(final Err error) {
                BaseUtils.processed();
                Log.e(TAG, error.getErrmsg());
                BaseUtils.alert(getString(R.string.login_wechat_register_more_tips_register_failed) + " " + error.getErrmsg(), 1000);
            }

            @Override
            protected void failCallback() {
                BaseUtils.processed();
            }
        };

        JSONObject jo = new JSONObject();
        try {
            // putOpt skips null values, so a null head image simply leaves "head" out of the
            // request.
            jo.putOpt("mobile", mobile);
            jo.putOpt("password", pwd);
            jo.putOpt("nickname", nickname);
            jo.putOpt("head", weChatAccount.getHeadImg());
            // On a JSONException the request is never sent, and the progress dialog opened above
            // stays up.
            AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_SIGN_UP_URL, jo, cb, TokenPersistent.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void bind(final WeChatAccount wechat, final User user) {
        // A second progress dialog is shown while the bind request runs, and each callback below
        // closes it.
        BaseUtils.processing(this, R.string.binding, true);
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(final String json) {
                BaseUtils.processed();
                SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
                // Only a true result logs the user in; false shows the bind-failed alert and
                // leaves the user on this screen with the account already created.
                if (response.getResult()) {
                    // The user is saved and the current course is cleared before the main screen
                    // opens, so the main screen starts with the new login and no course carried
                    // over.
                    App.saveLoginUser(LoginWeChatNewAccountMoreActivity.this, user);
                    App.removeCurrentCourse(LoginWeChatNewAccountMoreActivity.this);
                    goMainActivityAfterFinishOthers();
                } else {
                    BaseUtils.alert(getString(R.string.login_wechat_bind_tips_bind_failed));
                }
            }

            @Override
            protected void businessFailCallback(final Err error) {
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
            JSONObject jo = new JSONObject();
            jo.putOpt("unionid", wechat.getUnionId());
            jo.putOpt("headimg", wechat.getHeadImg());
            jo.putOpt("nickname", wechat.getNickName());
            jo.putOpt("province", wechat.getProvince());
            jo.putOpt("user", user.getId());
            AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_BIND_WECHAT, jo, cb, TokenPersistent.getToken(LoginWeChatNewAccountMoreActivity.this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭其他相关界面
     * 进入主界面
     */
    private void goMainActivityAfterFinishOthers() {
        // The welcome alert uses the same 1000 value as the failure alerts.
        BaseUtils.alert(getString(R.string.login_tips_welcome), 1000);
        // All other activities are finished first, so Back from the main screen cannot return to
        // the login flow. This activity then finishes itself after starting the main screen.
        AppManager.getAppManager().finishOtherActivity(LoginWeChatNewAccountMoreActivity.class);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
