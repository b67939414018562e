/*
 * Shows the WeChat account passed in through the intent extra "wechat", loading its avatar and
 * nickname, and offers two ways forward: creating a new account or binding an existing one. Each
 * path hands the same account to the next screen and closes this one. In develop mode a third
 * button opens a numeric input dialog. The entered user ID and the account's union ID are then
 * posted to the unbind API, and the outcome is shown as an alert.
 */
package com.cylefen.meiti.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.model.WeChatAccount;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录主页面
 *
 */
public class LoginWeChatMainActivity extends BaseActivity {

    /**
     * Log tag used only by the unbind callbacks' error logging.
     */
    private final static String TAG = LoginWeChatMainActivity.class.getSimpleName();

    private CircleImageView mHeadImageView;
    private TextView mNickNameTextView;
    /**
     * Set in init from the intent and read later by onClick, both for forwarding and for its union
     * ID when unbinding.
     */
    private WeChatAccount weChatAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_wechat_main_activity);

        setHeadTitle(R.string.login_wechat_main_title);

        mHeadImageView = (CircleImageView) findViewById(R.id.wechat_head);
        mNickNameTextView = (TextView) findViewById(R.id.wechat_nickname);
        findViewById(R.id.create_account).setOnClickListener(this);
        findViewById(R.id.bind_account).setOnClickListener(this);

        View unbindAccountButton = findViewById(R.id.unbind_account);

        // The unbind button is reachable only in develop mode; otherwise it is hidden and its
        // listener cleared, so it cannot trigger a click.
        if(App.isDevelop(this)) {
            unbindAccountButton.setVisibility(View.VISIBLE);
            unbindAccountButton.setOnClickListener(this);
        } else {
            unbindAccountButton.setVisibility(View.GONE);
            unbindAccountButton.setOnClickListener(null);
        }

        // Runs after the view lookups above because it writes into those views.
        init();
    }

    private void init() {
        // The intent must carry a WeChatAccount under "wechat"; if it is absent this is null and
        // the next line throws a NullPointerException.
        weChatAccount = (WeChatAccount) getIntent().getSerializableExtra("wechat");
        String headImg = weChatAccount.getHeadImg();
        String nickName = weChatAccount.getNickName();
        // A null or empty avatar URL falls back to the bundled default drawable.
        if(TextUtils.isEmpty(headImg)) {
            mHeadImageView.setImageResource(R.drawable.ic_account_circle2);
        } else {
            // Loading is asynchronous with an 80x80 target size. The bitmap is set only on
            // successful completion, so a failed load leaves the view's current image.
            ImageSize targetSize = new ImageSize(80, 80);
            ImageLoader.getInstance().loadImage(headImg, targetSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mHeadImageView.setImageBitmap(loadedImage);
                }
            });
        }

        // A null nickname is shown as an empty string rather than the text "null".
        mNickNameTextView.setText(TextUtils.isEmpty(nickName) ? "" : nickName);

    }

    @Override
    public void onClick(View view) {
        // The base class sees every click first; the switch then handles this screen's three
        // buttons.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.create_account:
                // Both forward branches pass the account under the same "wechat" key and call
                // finish, so going back does not return to this screen.
                Intent intent = new Intent(this, LoginWeChatNewAccountActivity.class);
                intent.putExtra("wechat", weChatAccount);
                startActivity(intent);
                finish();
                break;

            case R.id.bind_account:
                intent = new Intent(this, LoginWeChatBindAccountActivity.class);
                intent.putExtra("wechat", weChatAccount);
                startActivity(intent);
                finish();
                break;

            case R.id.unbind_account:
                // The input accepts a number of 1 to 10 characters and disallows empty input,
                // keeping the value within the range Long.valueOf can parse.
                new MaterialDialog.Builder(this)
                        .title("开发模式")
                        .iconRes(R.drawable.about_logo)
                        .content("微信用户解绑")
                        .inputType(InputType.TYPE_CLASS_NUMBER)
                        .inputRange(1,10)
                        .input("输入要与此微信绑定的用户ID", "", false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                // Keeps the positive button disabled while the field is empty.
                                if (input.length() <= 0) {
                                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                                } else {
                                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                                }
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // For example, input "123" is parsed to 123L and sent with the
                                // current account's union ID.
                                String userid = dialog.getInputEditText().getText().toString();
                                unbind(Long.valueOf(userid), weChatAccount.getUnionId());
                            }
                        })
                        .show();
                break;
        }
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    /**
     * Sends a body of the form {"user":123,"unionid":"..."}; putOpt leaves out a key whose value
     * is null.
     */
    private void unbind(long user, String unionid) {
        JSONObject request = new JSONObject();
        try {
            request.putOpt("user", user);
            request.putOpt("unionid", unionid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A parsed result of true or false picks the success or failure alert. A business error
        // logs its message and alerts failure. A transport failure is only logged, with no alert.
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
                if (response.getResult()) {
                    BaseUtils.alert("解绑成功");
                } else {
                    BaseUtils.alert("解绑失败");
                }
            }

            @Override
            protected void businessFailCallback(Err error) {
                Log.e(TAG, error.getErrmsg());
                BaseUtils.alert("解绑失败");
            }

            @Override
            protected void failCallback() {
                Log.e(TAG, "解绑失败");
            }
        };
        // The request is authorised with the token stored for this context.
        AQueryWrapper.post(aQuery, Constant.API.ACCOUNT_UNBIND_WECHAT, request,
                cb, TokenPersistent.getToken(this));
    }
}
