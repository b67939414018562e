/*
 * Shows one order from the server and lets the user cancel, delete or pay for it. onCreate reads
 * the order number, trade number, course id and user id from the UserOrder in the intent, then
 * getOrderDetail fetches the current order by number. render fills the text views and picks which
 * action buttons show from the order's status. Cancel and delete ask for confirmation, post the
 * order number and re-render with the order the server returns. Paying opens
 * CourseBuyConfirmActivity with request code 1; on RESULT_OK a local purchase record is saved and
 * the order is fetched again.
 */
package com.cylefen.meiti.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.db.DbManager;
import com.cylefen.meiti.db.dao.ActiveCodeDao;
import com.cylefen.meiti.model.ActiveCode;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.UserOrder;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.cylefen.meiti.util.DateUtils;

import java.text.MessageFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 */
public class UserOrderDetailActivity extends BaseActivity {
    private static final String TAG = UserOrderDetailActivity.class.getSimpleName();

    /**
     * Writes local activation/purchase records; built in onCreate only when an order was passed,
     * and used by saveActivateOrBuyStatus after a successful payment.
     */
    private ActiveCodeDao mActiveCodeDao;

    private String mOrderNo;
    private String mOutTradeNo;
    /**
     * Boxed ids taken from the intent order and overwritten by each successful detail fetch; they
     * are unboxed when passed to saveActivateOrBuyStatus, so a null here would throw
     * NullPointerException there.
     */
    private Long mCourseId;
    private Long mUserId;
    private TextView mOrderNoTextView;
    private TextView mCourseNameTextView;
    private TextView mUserNameTextView;
    private TextView mTotalPriceTextView;
    private TextView mOrderTimeTextView;
    private TextView mOrderStatusTextView;
    private View mCancelButton;
    private View mDeleteButton;
    private View mPayButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_order_detail_activity);
        setHeadTitle(R.string.order_detail_title);

        UserOrder order = (UserOrder) getIntent().getSerializableExtra("order");
        // Without an order there is no order number to request, so the activity finishes and skips
        // all view lookups and the fetch.
        if (order == null) {
            // provide data error
            this.finish();
        } else {
            mOrderNo = order.getOrderNo();
            mOutTradeNo = order.getOrderTradeNo();
            mCourseId = order.getPurchaseCourse();
            mUserId = order.getUserId();

            mOrderNoTextView = (TextView) findViewById(R.id.order_no_text_view);
            mCourseNameTextView = (TextView) findViewById(R.id.course_name_text_view);
            mUserNameTextView = (TextView) findViewById(R.id.user_name_text_view);
            mTotalPriceTextView = (TextView) findViewById(R.id.total_price_text_view);
            mOrderTimeTextView = (TextView) findViewById(R.id.order_time_text_view);
            mOrderStatusTextView = (TextView) findViewById(R.id.order_status_text_view);

            mCancelButton = findViewById(R.id.order_detail_cancel_button);
            mDeleteButton = findViewById(R.id.order_detail_delete_button);
            mPayButton = findViewById(R.id.order_detail_pay_button);
            mCancelButton.setOnClickListener(this);
            mDeleteButton.setOnClickListener(this);
            mPayButton.setOnClickListener(this);

            // FIXME 这里应该用DAO采用依赖注入的服务
            mActiveCodeDao = new ActiveCodeDao(DbManager.getInstance(this).getUserSQLiteOpenHelper());

            // Button visibility stays as laid out until the response arrives and render sets it
            // from the status.
            getOrderDetail();
        }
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

    @Override
    public void onClick(View view) {
        // The base handler runs first; ids not matched below fall through the switch with no
        // effect.
        super.onClick(view);
        int viewId = view.getId();
        switch (viewId) {
            case R.id.order_detail_cancel_button:
                AlertDialog.Builder cancelBuilder = new AlertDialog.Builder(this);
                cancelBuilder.setTitle(R.string.tip_title);
                cancelBuilder.setMessage(R.string.order_detail_tips_cancel);
                // Cancelling needs confirmation: only the positive button calls cancelOrder, and
                // the negative one just dismisses the dialog.
                cancelBuilder.setPositiveButton(R.string.main_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancelOrder();
                    }
                });
                cancelBuilder.setNegativeButton(R.string.main_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                cancelBuilder.show();
                break;
            case R.id.order_detail_delete_button:
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
                deleteBuilder.setTitle(R.string.tip_title);
                deleteBuilder.setMessage(R.string.order_detail_tips_delete);
                deleteBuilder.setPositiveButton(R.string.main_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteOrder();
                    }
                });
                deleteBuilder.setNegativeButton(R.string.main_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                deleteBuilder.show();
                break;
            case R.id.order_detail_pay_button:
                Intent intent = new Intent(this, CourseBuyConfirmActivity.class);
                // Both numbers go to the confirm screen; request code 1 is the value matched in
                // onActivityResult.
                intent.putExtra("outTradeNo", mOutTradeNo);
                intent.putExtra("orderNo", mOrderNo);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The purchase is stored locally under the fixed code "MTPAYCODE" before
                    // refetching, so the saved record uses the ids from the last successful fetch;
                    // the refetch then renders the server's current status.
                    saveActivateOrBuyStatus("MTPAYCODE", mCourseId, mUserId);
                    getOrderDetail();
                }
                break;
        }
    }

    /** 保存激活/购买编码（本地数据） */
    private void saveActivateOrBuyStatus(String code, long course, long user) {
        ActiveCode activeCode = new ActiveCode();
        activeCode.setActiveCode(code);
        activeCode.setCourse(course);
        activeCode.setUser(user);
        activeCode.setUpdatetime(System.currentTimeMillis());
        // A row id of -1 or less is only logged as a failure; nothing is returned to the caller or
        // shown to the user.
        long rowId = mActiveCodeDao.insert(activeCode);
        if (rowId > -1) {
            Log.d(TAG, "save active or buy code ok.");
        } else {
            Log.w(TAG, "save active or buy code fail.");
        }
    }

    private void render(UserOrder order) {
        final String orderStatus = order.getOrderStatus();
        mOrderNoTextView.setText(order.getOrderNo());
        mCourseNameTextView.setText(order.getPurchaseCourseName());
        mUserNameTextView.setText(order.getUserName());

        // The price is turned into a String first, so MessageFormat inserts it unchanged instead
        // of formatting it as a number; 1234.5 passed as a number would become 1,234.5 in an
        // English locale.
        String priceStr = MessageFormat.format(getString(R.string.price_with_currency_symbol),
                String.valueOf(order.getPurchasePriceYuan()));
        mTotalPriceTextView.setText(priceStr);

        // createTime is treated as milliseconds since the epoch and formatted with the shared full
        // date format.
        String orderTime = DateUtils.dfFull.format(new Date(order.getCreateTime()));
        mOrderTimeTextView.setText(orderTime);
        mOrderStatusTextView.setText(getOrderStatus(orderStatus));

        // FINISHED and CLOSED show only delete, and WAITPAY shows cancel and pay; any other
        // status, including DELETED or null, hides all three buttons.
        if ("FINISHED".equals(orderStatus)) {  //已完成
            mCancelButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.VISIBLE);
            mPayButton.setVisibility(View.GONE);
        } else if ("WAITPAY".equals(orderStatus)) { //待支付
            mCancelButton.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.GONE);
            mPayButton.setVisibility(View.VISIBLE);
        } else if ("CLOSED".equals(orderStatus)) {  //已取消
            mCancelButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.VISIBLE);
            mPayButton.setVisibility(View.GONE);
        } else {
            mCancelButton.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.GONE);
            mPayButton.setVisibility(View.GONE);
        }
    }

    /**
     * Calling equals on the literal keeps a null status safe; null and unrecognised values get the
     * unknown label. DELETED has a label here even though render hides every button for it.
     */
    private String getOrderStatus(String orderStatus) {
        return "FINISHED".equals(orderStatus) ? getString(R.string.order_status_finish) : (
                "WAITPAY".equals(orderStatus) ? getString(R.string.order_status_wait_pay) : (
                        "CLOSED".equals(orderStatus) ? getString(R.string.order_status_close) : (
                                "DELETED".equals(orderStatus) ? getString(R.string.order_status_delete)
                                : getString(R.string.order_status_unknown))));
    }

    private void getOrderDetail() {
        // The loading indicator opened here is closed by BaseUtils.processed in each of the three
        // callbacks.
        BaseUtils.processing(this, R.string.order_detail_loading, false);
        // The order number is appended as a path segment, which Uri.Builder percent-encodes; a
        // number "A 1" becomes the segment "A%201".
        String url = Uri.parse(Constant.API.ORDER_DETAIL_URL).buildUpon()
                .appendPath(mOrderNo).build().toString();
        AQueryWrapper.get(aQuery, url, new BaseJsonStringAjaxCallback(this) {
            @Override
            public void businessCallback(String json) {
                // The ids are refreshed from the response so that a later payment result records
                // the server's current course and user.
                UserOrder userOrder = gson.fromJson(json, UserOrder.class);
                mCourseId = userOrder.getPurchaseCourse();
                mUserId = userOrder.getUserId();
                render(userOrder);
                BaseUtils.processed();
            }
            @Override
            protected void businessFailCallback(Err error) {
                // On a business error or a server failure the screen keeps its previous content,
                // and the error is only logged.
                Log.e(TAG, "获取订单详情失败:" + error.getErrmsg());
                BaseUtils.processed();
            }
            @Override
            protected void failCallback() {
                Log.e(TAG, "获取订单详情失败:服务器错误");
                BaseUtils.processed();
            }
        }, TokenPersistent.getToken(this));
    }

    private void cancelOrder() {
        // Only success is overridden; failures use whatever BaseJsonStringAjaxCallback does by
        // default.
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                UserOrder canceledOrder = gson.fromJson(json, UserOrder.class);
                // Rendering the returned order switches the buttons to match its new status, so a
                // CLOSED order then shows only delete.
                render(canceledOrder);
            }
        };

        JSONObject jo = null;
        try {
            jo = new JSONObject();
            // The request body holds one field, for example {"order_no":"123"}, using the number
            // captured in onCreate.
            jo.put("order_no", mOrderNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jo == null) {
            showToast(R.string.error_request_param);
        } else {
            // The stored token is sent with the post, as with every request on this screen.
            AQueryWrapper.post(aQuery, Constant.API.ORDER_CLOSE_URL, jo, cb, TokenPersistent.getToken(this));
        }
    }

    private void deleteOrder() {
        // Mirrors cancelOrder but posts to the delete endpoint; rendering the returned order with
        // status DELETED hides every button and shows the deleted label.
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                UserOrder deletedOrder = gson.fromJson(json, UserOrder.class);
                render(deletedOrder);
            }
        };

        JSONObject jo = null;
        try {
            jo = new JSONObject();
            // Same single-field body as cancelOrder; the server picks the action by URL, not by
            // body.
            jo.put("order_no", mOrderNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jo == null) {
            showToast(R.string.error_request_param);
        } else {
            AQueryWrapper.post(aQuery, Constant.API.ORDER_DELETE_URL, jo, cb, TokenPersistent.getToken(this));
        }
    }
}
