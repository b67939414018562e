package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.db.service.MtService;
import com.cylefen.meiti.db.service.UserDataService;
import com.cylefen.meiti.model.Course;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.SimpleResponse;
import com.cylefen.meiti.model.UserOrder;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.CourseActivateSyncAssistant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激活或购买当前科目
 */
public class CourseActivateOrBuyActivity extends BaseActivity {
    private static final String TAG = CourseActivateOrBuyActivity.class.getSimpleName();

    private static final int REQUEST_CODE_BUY = 1;

    private EditText mActivateCode;
    private View mActivateButton;
    private View mBuyButton;

    private long mCourse;
    private long mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_activate_or_buy_activity);
        setHeadTitle(R.string.course_activate_title);

        Course course = App.getCurrentCourse(this);
        mCourse = course.getId();
        mUser = App.getLoginUser(this).getId();

        ((TextView) findViewById(R.id.course_name)).setText(course.getName());
        mActivateCode = (EditText) findViewById(R.id.activate_code);
        mActivateButton = findViewById(R.id.activate_btn);
        mBuyButton = findViewById(R.id.buy_btn);
        mActivateButton.setOnClickListener(this);
        mBuyButton.setOnClickListener(this);
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onClick(View v) {
        if (v == mActivateButton) {
            String code = mActivateCode.getText().toString().trim();
            if (code.length() == 0) {
                BaseUtils.alert(getString(R.string.course_activate_require_code));
            } else {
                activate(code);
            }
        } else if (v == mBuyButton) {
            createOrder();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BUY && resultCode == RESULT_OK) {
            saveActivateCourse(CourseActivateSyncAssistant.PAY_CODE);
            setResult(RESULT_OK);
            finish();
        }
    }

    /** 激活码由服务端校验，通过后保存在本地 */
    private void activate(final String code) {
        BaseUtils.processing(this, R.string.doing, true);
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                BaseUtils.processed();
                SimpleResponse response = gson.fromJson(json, SimpleResponse.class);
                if (response.getResult()) {
                    saveActivateCourse(code);
                    BaseUtils.alert(getString(R.string.course_activate_ok));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    BaseUtils.alert(getString(R.string.course_activate_failed));
                }
            }

            @Override
            protected void businessFailCallback(Err error) {
                BaseUtils.processed();
                Log.e(TAG, error.getErrmsg());
                BaseUtils.alert(getString(R.string.course_activate_failed) + " " + error.getErrmsg(), 1000);
            }

            @Override
            protected void failCallback() {
                BaseUtils.processed();
                super.failCallback();
            }
        };
        try {
            JSONObject jo = new JSONObject();
            jo.putOpt("user", mUser);
            jo.putOpt("course", mCourse);
            jo.putOpt("code", code);
            AQueryWrapper.post(aQuery, Constant.API.COURSE_ACTIVATE, jo, cb, TokenPersistent.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 创建订单，再去支付 */
    private void createOrder() {
        BaseUtils.processing(this, R.string.doing, true);
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                BaseUtils.processed();
                UserOrder order = gson.fromJson(json, UserOrder.class);
                Intent intent = new Intent(CourseActivateOrBuyActivity.this, CourseBuyConfirmActivity.class);
                intent.putExtra("outTradeNo", order.getOrderTradeNo());
                intent.putExtra("orderNo", order.getOrderNo());
                startActivityForResult(intent, REQUEST_CODE_BUY);
            }

            @Override
            protected void businessFailCallback(Err error) {
                BaseUtils.processed();
                Log.e(TAG, error.getErrmsg());
                BaseUtils.alert(getString(R.string.course_buy_create_order_failed) + " " + error.getErrmsg(), 1000);
            }

            @Override
            protected void failCallback() {
                BaseUtils.processed();
                super.failCallback();
            }
        };
        try {
            JSONObject jo = new JSONObject();
            jo.putOpt("user", mUser);
            jo.putOpt("course", mCourse);
            AQueryWrapper.post(aQuery, Constant.API.ORDER_CREATE_URL, jo, cb, TokenPersistent.getToken(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveActivateCourse(String code) {
        UserDataService userDataService = new UserDataService(App.getUserSQLiteOpenHelper(this),
                new MtService(App.getCourseSQLiteOpenHelper(this, mCourse)));
        userDataService.saveActivateCourse(mCourse, mUser, code);
    }
}
