/*
 * Lists the logged-in user's orders and opens a detail screen for the tapped one. onCreate
 * connects the ListView to a UserOrderListAdapter and an empty-state view, then calls init. init
 * posts the user id, with the stored token, to the order-query endpoint. On a business success it
 * parses the JSON array into UserOrder objects and passes them to the adapter. Orders are fetched
 * only from onCreate, since onResume only calls the base class.
 */
package com.cylefen.meiti.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.UserOrder;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.adapter.UserOrderListAdapter;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单
 */
public class UserOrderActivity extends BaseActivity  implements AdapterView.OnItemClickListener {
    private static final String TAG = UserOrderActivity.class.getSimpleName();

    private ListView mOrderListView;
    private UserOrderListAdapter mOrderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_order_activity);
        setHeadTitle(R.string.order_title);

        mOrderListView = (ListView) findViewById(R.id.user_order_listview);
        mOrderAdapter = new UserOrderListAdapter(this);
        mOrderListView.setAdapter(mOrderAdapter);
        // The ListView shows this view while the adapter is empty. init later casts getEmptyView
        // to TextView, so the layout view must be a TextView.
        mOrderListView.setEmptyView(findViewById(R.id.user_order_empty_textview));
        mOrderListView.setOnItemClickListener(this);

        // init runs last because it reads the empty view and its callback fills mOrderAdapter, and
        // both must already be set up.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position maps straight to the adapter's data. The putExtra call compiles only
        // because UserOrder is Serializable or Parcelable.
        UserOrder order = mOrderAdapter.getItem(position);

        Intent startIntent = new Intent(this, UserOrderDetailActivity.class);
         startIntent.putExtra("order", order);
        startActivity(startIntent);
    }

    private void init() {
        BaseUtils.processing(this, R.string.order_detail_loading, true);
        final TextView emptyTextView = (TextView) mOrderListView.getEmptyView();
        // The text is set before the request starts, so any empty state shown, whether while
        // loading or after no results, carries the no-data message.
        emptyTextView.setText(R.string.order_no_data);
        BaseJsonStringAjaxCallback cb = new BaseJsonStringAjaxCallback(this) {
            @Override
            protected void businessCallback(String json) {
                BaseUtils.processed();
                // The TypeToken keeps the generic List<UserOrder> type for Gson. A body of "[]"
                // gives an empty list and "null" gives null, and the check below covers both.
                List<UserOrder> userOrders = gson.fromJson(json, new TypeToken<List<UserOrder>>() {}.getType());
                if (userOrders == null || userOrders.isEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    mOrderAdapter.setData(userOrders);
                }
            }
            @Override
            protected void businessFailCallback(Err error) {
                // Both failure paths only log and dismiss the indicator, leaving the list empty
                // with the no-data text.
                Log.e(TAG, "获取订单失败:" + error.getErrmsg());
                BaseUtils.processed();
            }
            @Override
            protected void failCallback() {
                Log.e(TAG, "获取订单失败:服务器错误");
                BaseUtils.processed();
            }
        };

        JSONObject jo = null;
        try {
            // The body is built by string concatenation, e.g. user id 42 gives {"user":42}. If
            // parsing throws, jo stays null and the check below shows a toast instead of posting.
            jo = new JSONObject("{\"user\":" + App.getLoginUser(this).getId() + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jo == null) {
            showToast(R.string.error_request_param);
        } else {
            AQueryWrapper.post(aQuery, Constant.API.ORDER_QUERY_URL, jo, cb, TokenPersistent.getToken(this));
        }
    }
}
