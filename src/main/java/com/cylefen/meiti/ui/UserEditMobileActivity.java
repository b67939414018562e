/*
 * Lets the logged-in user record a mobile number once. onCreate reads the stored user. If a number
 * already exists, the field is locked and the button just closes the screen. Otherwise the button
 * checks the input, asks for confirmation, and then submit posts the user id and the new number
 * with the saved token. On success the stored login user gets the new number and the activity
 * finishes with RESULT_OK. Server errors show a toast, and transport failures only dismiss the
 * progress indicator.
 */
package com.cylefen.meiti.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

public class UserEditMobileActivity extends BaseActivity {

    private final static String TAG = UserEditMobileActivity.class.getSimpleName();
    private EditText mMobile;
    private View mOkButton;
    /**
     * Replaced in onCreate by the stored user's mobile, which may be null; submit checks for null
     * before comparing.
     */
    private String oldMobile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_edit_mobile_activity);
        setHeadTitle(R.string.user_edit_mobile_title);


        mMobile = (EditText) findViewById(R.id.edit_mobile_mobile);
        mOkButton = findViewById(R.id.edit_mobile_submit_button);

        // Expects a stored login user, since the result is used without a null check.
        User user = App.getLoginUser(UserEditMobileActivity.this);

        oldMobile = user.getMobile();
        mMobile.setText(TextUtils.isEmpty(oldMobile) ? "" : oldMobile);

        // A number already on record is treated as final, so the field is disabled and no request
        // can be made from this screen.
        if (!TextUtils.isEmpty(oldMobile)) {
            // to disable
            mMobile.setBackgroundResource(R.color.disable_color);
            mMobile.setEnabled(false);

            // Closes without calling setResult, so the caller gets the default cancelled result.
            mOkButton.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    finish();
                }
            });

        } else {
            //enable

            mMobile.setBackgroundResource(R.color.white_normal);
            mMobile.setEnabled(true);

            mOkButton.setOnClickListener(new NoDoubleClickListener() {
                @Override
                protected void onNoDoubleClick(View v) {
                    final String newMobile = mMobile.getText().toString();

                    // Empty input is rejected before the dialog opens. submit repeats the check
                    // because it reads the field again.
                    if (newMobile.length() == 0) {
                        Toast.makeText(UserEditMobileActivity.this, R.string.user_edit_mobile_tips_require_mobile, Toast.LENGTH_LONG).show();
                    } else {

                        // The dialog only asks for confirmation. The positive button dismisses it
                        // before submit runs, and the negative button just dismisses it.
                        new MaterialDialog.Builder(UserEditMobileActivity.this)
                                .title(R.string.tip_title)
                                .content(R.string.user_edit_mobile_tips_no_change)
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        submit();
                                    }
                                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                                .show();
                    }
                }
            });
        }
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so going back reports a cancelled result to the caller.
        super.onBackPressed();
        finish();
    }

    private void submit() {
        final String newMobile = mMobile.getText().toString();

        // Three outcomes: empty input shows a toast; unchanged input (old "555", new "555")
        // finishes with RESULT_OK and sends no request; anything else goes to the server.
        if (newMobile.length() == 0) {
            Toast.makeText(UserEditMobileActivity.this, R.string.user_edit_mobile_tips_require_mobile, Toast.LENGTH_LONG).show();
        } else if (oldMobile != null && oldMobile.equals(newMobile)) {
            // need back
            setResult(RESULT_OK);
            finish();
        } else {


            // Each of the three callbacks below calls processed, so the progress indicator is
            // dismissed on any reply.
            BaseUtils.processing(this, R.string.doing, true);

            BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
                @Override
                protected void businessCallback(String json) {
                    BaseUtils.processed();

                    SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
                    // When result is false, no message is shown and the screen stays open for
                    // another try.
                    if (response.getResult()) {
                        // mobile more not to be modified from now on
                        BaseUtils.alert(UserEditMobileActivity.this.getString(R.string.user_edit_mobile_tips_success));
                        // Locks the field and rebinds the button the same way onCreate does for an
                        // existing number, so the screen matches the new stored state.
                        mMobile.setBackgroundResource(R.color.disable_color);
                        mMobile.setEnabled(false);
                        mOkButton.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            protected void onNoDoubleClick(View v) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        // Writes the number into the saved login user, so the next time this
                        // screen opens it takes the locked branch.
                        User user = App.getLoginUser(UserEditMobileActivity.this);
                        user.setMobile(newMobile);
                        App.saveLoginUser(UserEditMobileActivity.this, user);

                        setResult(RESULT_OK);
                        finish();

                    }
                }

                @Override
                protected void businessFailCallback(Err err) {
                    BaseUtils.processed();
                    Log.e(TAG, err.getErrmsg());
                    showToast(err.getErrmsg());
                }

                @Override
                protected void failCallback() {
                    BaseUtils.processed();
                }
            };

            try {
                User user = App.getLoginUser(UserEditMobileActivity.this);

                long userId = user.getId();

                // The body looks like {"user": 42, "mobile": "<input>"}. newMobile comes from
                // toString and is never null here, so putOpt always adds it.
                JSONObject params = new JSONObject();
                params.putOpt("user", userId);
                params.putOpt("mobile", newMobile);

                // Sends the saved token with the request, and the reply is handled by cb.
                AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_CHANGE_MOBILE_URL, params, cb, TokenPersistent.getToken(UserEditMobileActivity.this));

            } catch (JSONException e) {
                // Reached only if building the JSON fails. In that case no request is sent.
                e.printStackTrace();
            }

        }
    }

}
