/*
 * Collects a correction report for one question and posts it as JSON to the feedback endpoint.
 * onCreate reads the question id from the intent and closes the screen if it is missing. The
 * action button's listener checks the text and the chosen radio button, then builds the request
 * body and posts it with the stored token. On a successful result the form is cleared; otherwise
 * an alert shows.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

    private RadioButton title;
    private RadioButton answer;
    private EditText input;
    /**
     * Question id from the "question" intent extra; -1 means the extra was absent.
     */
    private long question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        setHeadTitle("我要纠错");

        title = (RadioButton) findViewById(R.id.feedback_title);
        answer = (RadioButton) findViewById(R.id.feedback_answer);
        input = (EditText) findViewById(R.id.feedback_input);

        question = getIntent().getLongExtra("question", -1);
        // finish() only schedules closing, so onCreate still returns normally; nothing follows
        // this check to skip.
        if (question == -1) {
            BaseUtils.alert("请选择一个题目进行反馈");
            finish();
        }
    }

    @Override
    protected int getActionBtnResId() {
        // A transparent drawable lets the action button show only the submit text from
        // getActionBtnText.
        return R.drawable.md_transparent;
    }

    @Override
    protected String getActionBtnText() {
        return "提交";
    }

    @Override
    protected View.OnClickListener getActionBtnOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimming makes whitespace-only input count as empty, so no request is sent.
                if (TextUtils.isEmpty(input.getText().toString().trim())) {
                    BaseUtils.alert("请输入反馈信息！");
                    return;
                }

                // The title button maps to type 1 and the answer button to 0. With neither
                // checked, an alert shows and the method returns before posting.
                int type = 0;
                if (title.isChecked()) {
                    type = 1;
                } else {
                    if (answer.isChecked()) {
                        type = 0;
                    } else {
                        BaseUtils.alert("请选择反馈类型！");
                        return;
                    }
                }
                // If a put throws, params keeps the fields added before the failure and is still
                // posted.
                JSONObject params = null;
                try {
                    params = new JSONObject();
                    params.put("question", question);
                    params.put("content", input.getText().toString().trim());
                    params.put("type", type);
                    params.put("auditing", "0");
                    params.put("user", App.getLoginUser(FeedbackActivity.this).getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The token read from TokenPersistent is passed as the last argument alongside the
                // JSON body.
                AQueryWrapper.post(aQuery, Constant.API.FEEDBACK, params, new BaseJsonStringAjaxCallback(FeedbackActivity.this) {
                    @Override
                    protected void businessCallback(String json) {
                        SimpleResponse simpleResponse = gson.fromJson(json, SimpleResponse.class);
                        if (!simpleResponse.getResult()) {
                            BaseUtils.alert("反馈失败");
                        } else {
                            BaseUtils.alert("反馈成功");
                            // Unchecking both radio buttons forces the user to choose a type again
                            // before the next submission.
                            input.setText("");
                            answer.setChecked(false);
                            title.setChecked(false);
                        }
                    }

                    @Override
                    protected void businessFailCallback(Err err) {
                        BaseUtils.alert(err.getErrmsg());
                    }

                }, TokenPersistent.getToken(FeedbackActivity.this));
            }
        };
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }
}
