/*
 * Lets the logged-in user change their nickname: onCreate fills the field from the cached login
 * user, and the submit button runs submit. submit rejects an empty entry and closes with RESULT_OK
 * when the name is unchanged. Otherwise it posts the user id and new nickname, with the stored
 * token, to the account-update endpoint. A success response updates and saves the cached login
 * user before closing with RESULT_OK, so screens reading that cache see the new name. The progress
 * indicator shown before the request is dismissed in each of the three callbacks.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.ui.listener.NoDoubleClickListener;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑昵称
 */
public class UserEditNickNameActivity extends BaseActivity {
    private static final String TAG = UserEditNickNameActivity.class.getSimpleName();

    private EditText mNickname;
    /**
     * Holds the nickname loaded in onCreate; submit compares the typed text against it to skip the
     * request when nothing changed. onCreate overwrites the "" default with getNickName, which may
     * be null, so every use checks for null.
     */
    private String oldNickName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_edit_nickname_activity);
        setHeadTitle(R.string.user_edit_nickname_title);

        View mOkButton = findViewById(R.id.edit_nickname_submit_button);
        mOkButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                submit();
            }
        });

        mNickname = (EditText) findViewById(R.id.user_edit_nickname);

        // set oldNickName
        User user = App.getLoginUser(this);
        oldNickName = user.getNickName();
        mNickname.setText(oldNickName);
        // The null check falls back to position 0 when the cached user has no nickname, instead of
        // calling length on null.
        mNickname.setSelection(oldNickName != null ? oldNickName.length() : 0);	//将光标追踪到内容的最后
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
        final String newNickName = mNickname.getText().toString();

        // Only a zero-length entry is rejected, so a whitespace-only name such as "   " (length 3)
        // is still sent to the server.
        if (newNickName.length() == 0) {
            Toast.makeText(this, R.string.user_edit_nickname_tips_require_nickname, Toast.LENGTH_LONG).show();
        } else if (oldNickName != null && oldNickName.equals(newNickName)) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Every callback below calls processed, so the indicator is dismissed however the
            // request ends.
            BaseUtils.processing(this, R.string.doing, true);

            BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
                @Override
                protected void businessCallback(String json) {
                    BaseUtils.processed();

                    SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
                    // When result is false, no message is shown and the screen stays open with the
                    // typed name.
                    if (response.getResult()) {
                        BaseUtils.alert(getString(R.string.user_edit_nickname_tips_success));
                        // Update cache User
                        User user = App.getLoginUser(UserEditNickNameActivity.this);
                        user.setNickName(newNickName);
                        App.saveLoginUser(UserEditNickNameActivity.this, user);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                @Override
                protected void businessFailCallback(Err error) {
                    BaseUtils.processed();
                    Log.e(TAG, error.getErrmsg());
                    BaseUtils.alert(getString(R.string.user_edit_nickname_tips_failed));
                }
                @Override
                protected void failCallback() {
                    BaseUtils.processed();
                }
            };

            // The body looks like {"user":42,"nickname":"Amy"}, and the token from TokenPersistent
            // is passed along with it to the post.
            try {
                User user = App.getLoginUser(this);
                long userId = user.getId();
                JSONObject jo = new JSONObject();
                jo.putOpt("user", userId);
                jo.putOpt("nickname", newNickName);
                AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_UPDATE_URL, jo, cb, TokenPersistent.getToken(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
