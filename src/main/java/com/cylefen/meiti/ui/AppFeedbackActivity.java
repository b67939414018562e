/*
 * Lets a logged-in user send written feedback with optional contact text. onCreate binds the views
 * and reads the login user's id, closing the screen at once when that id is the -1 sentinel. A tap
 * on submit, when the content is not empty, builds a JSON body of user id, trimmed content and
 * contact text, then posts it with the stored token. A true result clears both fields and closes
 * the screen, while a false result or a business error only shows a message and keeps the input.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFeedbackActivity extends BaseActivity {

    private Button mSubmit;
    private EditText mContent;
    private EditText mContact;
    /**
     * Cached once in onCreate and sent as the "user" field of every submission.
     */
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_feedback_activity);
        setHeadTitle(R.string.app_feedback_title);

        mSubmit = (Button) findViewById(R.id.app_feedback_submit);
        mContent = (EditText) findViewById(R.id.app_feedback_content);
        mContact = (EditText) findViewById(R.id.app_feedback_contact);

        mSubmit.setOnClickListener(this);

        User user = App.getLoginUser(this);
        userId = user.getId();
        // An id of -1 marks no logged-in user; finish() closes the screen, so the submit button is
        // never used without a real id.
        if (userId == -1l) {
            BaseUtils.alert(getString(R.string.app_feedback_require_login));

            this.finish();
        }
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    protected int getActionBtnResId() {
        return R.drawable.md_transparent;
    }

    /**
     * Only the submit button reaches the request; clicks from any other view do nothing here.
     */
    @Override
    public void onClick(View view) {
        if (view == mSubmit) {
            String content = mContent.getText().toString();
            String email = mContact.getText().toString();

            // Empty content stops here with a prompt and sends no request.
            if (TextUtils.isEmpty(content)) {
                BaseUtils.alert(getString(R.string.app_feedback_require_content));
            } else {
                JSONObject params = null;
                try {
                    params = new JSONObject();
                    params.put("user", userId);
                    params.put("content", content.trim());
                    params.put("email", email);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The body goes to the feedback endpoint together with the saved token, and the
                // response arrives in one of the callbacks below.
                AQueryWrapper.post(aQuery, Constant.API.APP_FEEDBACK, params, new BaseJsonStringAjaxCallback(this) {
                            @Override
                            protected void businessCallback(String json) {
                                SimpleResponse resp = gson.fromJson(json, SimpleResponse.class);
                                // The server's boolean result decides whether the screen closes;
                                // on failure the typed text stays for another try.
                                if (!resp.getResult()) {
                                    BaseUtils.alert(getString(R.string.app_feedback_tip_failed));
                                } else {
                                    BaseUtils.alert(getString(R.string.app_feedback_tip_success));

                                    // Empty contents.
                                    mContent.setText("");
                                    mContact.setText("");

                                    AppFeedbackActivity.this.finish();
                                }
                            }

                            @Override
                            protected void businessFailCallback(Err err) {
                                // Shows the server's own error message, and the screen stays open.
                                BaseUtils.alert(err.getErrmsg());
                            }
                        }, TokenPersistent.getToken(this));
            }
        }
    }
}
