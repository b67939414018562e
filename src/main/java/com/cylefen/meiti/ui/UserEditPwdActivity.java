/*
 * Lets the logged-in user change their password. submit checks the old, new and confirmation
 * fields in that order, then whether new and confirmation match, and shows a toast for the first
 * check that fails. Only when all checks pass does it post the user id, old password and new
 * password, with the stored token, to the change-password endpoint. A success response clears the
 * fields and removes the cached login user. It then finishes the activities through AppManager and
 * opens LoginActivity, so the user has to sign in again. A business failure is logged and shown as
 * a fixed alert; any other failure only dismisses the progress indicator.
 */
package com.cylefen.meiti.ui;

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
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.listener.NoDoubleClickListener;
import com.cylefen.meiti.ui.login.LoginActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
public class UserEditPwdActivity extends BaseActivity {
    private static final String TAG = UserEditPwdActivity.class.getSimpleName();

    private EditText mOldPwd;
    private EditText mNewPwd;
    /**
     * The confirmation field is only compared with mNewPwd on the device and is never sent to the
     * server.
     */
    private EditText mConPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_edit_pwd_activity);
        setHeadTitle(R.string.user_edit_pwd_title);

        View mOkButton = findViewById(R.id.edit_pwd_submit_button);
        mOkButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                submit();
            }
        });

        mOldPwd = (EditText) findViewById(R.id.edit_pwd_old);
        mNewPwd = (EditText) findViewById(R.id.edit_pwd_new);
        mConPwd = (EditText) findViewById(R.id.edit_pwd_confirm);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void submit() {
        final String oldPwd = mOldPwd.getText().toString();
        final String newPwd = mNewPwd.getText().toString();
        final String conPwd = mConPwd.getText().toString();

        // Because the checks are chained with else-if, only the first problem is reported. For
        // example, an empty old password together with mismatched new passwords shows only the
        // require_old toast.
        if (oldPwd.length() == 0) {
            Toast.makeText(this, R.string.user_edit_pwd_tips_require_old, Toast.LENGTH_LONG).show();
        } else if (newPwd.length() == 0) {
            Toast.makeText(this, R.string.user_edit_pwd_tips_require_new, Toast.LENGTH_LONG).show();
        } else if (conPwd.length() == 0) {
            Toast.makeText(this, R.string.user_edit_pwd_tips_require_confirm, Toast.LENGTH_LONG).show();
        } else if (!newPwd.equals(conPwd)) {
            Toast.makeText(this, R.string.user_edit_pwd_tips_not_equal_twice, Toast.LENGTH_LONG).show();
        } else {
            // Each of the three callbacks calls processed, so the indicator is dismissed on every
            // response path.
            BaseUtils.processing(this, R.string.doing, true);

            BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
                @Override
                protected void businessCallback(String json) {
                    BaseUtils.processed();

                    SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
                    // On a false result, nothing is shown and the typed passwords stay in the
                    // fields.
                    if (response.getResult()) {
                        BaseUtils.alert(getString(R.string.user_edit_pwd_tips_success));
                        // clear password input
                        mOldPwd.setText("");
                        mNewPwd.setText("");
                        mConPwd.setText("");
                        // Logout, should input password.
                        App.removeLoginUser(UserEditPwdActivity.this);
                        AppManager.getAppManager().finishAllActivity();
                        Intent intent = new Intent(UserEditPwdActivity.this, LoginActivity.class);
                        intent.putExtra("boot_mode", "normal_mode");
                        startActivity(intent);
                    }
                }
                @Override
                protected void businessFailCallback(Err error) {
                    BaseUtils.processed();
                    // The server's errmsg goes only to the log; the user sees the fixed failure
                    // string.
                    Log.e(TAG, error.getErrmsg());
                    BaseUtils.alert(getString(R.string.user_edit_pwd_tips_failed));
                }
                @Override
                protected void failCallback() {
                    BaseUtils.processed();
                }
            };

            try {
                User user = App.getLoginUser(this);
                long userId = user.getId();
                // The body looks like {"user":42,"oldpwd":"...","newpwd":"..."}, and the
                // confirmation value is left out.
                JSONObject json = new JSONObject();
                json.putOpt("user", userId);
                json.putOpt("oldpwd", oldPwd);
                json.putOpt("newpwd", newPwd);
                AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_CHANGE_PWD_URL, json, cb, TokenPersistent.getToken(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
