/*
 * Shows an order for confirmation and lets the logged-in user pay it through Alipay or WeChat.
 * onCreate reads the order number and trade number from the launching intent, shows the user, and
 * starts an order-detail request; the pay button stays hidden until that response fills in the
 * course and user ids. A pay click asks the server for payment data for the chosen method. Alipay
 * runs on a worker thread and posts its result to a main-thread handler, while WeChat completion
 * arrives as a local broadcast. Both success paths end in reportResult, which hands the ids back
 * to the caller and finishes.
 */
package com.cylefen.meiti.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cylefen.meiti.App;
import com.cylefen.meiti.Constant;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.model.PayResult;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.model.UserOrder;
import com.cylefen.meiti.model.WeChatPay;
import com.cylefen.meiti.network.AQueryWrapper;
import com.cylefen.meiti.ui.base.BaseActivity;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;
import com.cylefen.meiti.util.BaseUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseBuyConfirmActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = CourseBuyConfirmActivity.class
			.getSimpleName();

	private TextView mPriceTextView;
	private LinearLayout mPayMethodAliLayout;
	private LinearLayout mPayMethodWxLayout;
	private RadioButton mAliPayCheckBox;
	private RadioButton mWxPayCheckBox;
	private View mPayButton;
	private TextView mCourseTextView;
	private TextView mUserTextView;
	private ImageView mUserHeadImageView;
	private TextView mOrderNoTextView;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
	 * this activity exists.
	 */
	private BroadcastReceiver mPayBroadcastReceiver;
	/**
	 * Trade number from the launching intent, and the only parameter sent when asking for payment
	 * data.
	 */
	private String mOutTradeNo;
	/**
	 * mUser and mCourse stay null until the order-detail response arrives; reportResult returns
	 * them as extras.
	 */
	private Long mUser;
	private Long mCourse;

	/**
	 * Marks Alipay result messages; mAliPayHandler ignores messages with any other what value.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;

	/**
	 * Serializes request parameter maps in generateRequestJsonParam.
	 */
	private Gson mGson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_buy_confirm_activity);
		setHeadTitle(R.string.course_buy_confirm_title);

		mOrderNoTextView = (TextView) findViewById(R.id.order_no_text_view);
		mCourseTextView = (TextView) findViewById(R.id.course_name_text_view);
		mUserTextView = (TextView) findViewById(R.id.user_name_text_view);
		mUserHeadImageView = (ImageView) findViewById(R.id.user_head_image_view);
		mPriceTextView = (TextView) findViewById(R.id.total_price_text_view);
		mPayMethodAliLayout = (LinearLayout) findViewById(R.id.pay_method_ali_layout);
		mPayMethodWxLayout = (LinearLayout) findViewById(R.id.pay_method_wx_layout);
		mPayMethodAliLayout.setOnClickListener(this);
		mPayMethodWxLayout.setOnClickListener(this);
		mAliPayCheckBox = (RadioButton) findViewById(R.id.pay_method_ali_checkbox);
		mWxPayCheckBox = (RadioButton) findViewById(R.id.pay_method_wx_checkbox);
		mPayButton = findViewById(R.id.pay_button);
		mPayButton.setOnClickListener(this);

		Intent intent = getIntent();
		mOutTradeNo = intent.getStringExtra("outTradeNo");
		String mOrderNo = intent.getStringExtra("orderNo");

		User user = App.getLoginUser(this);
		String headImg = user.getHeadImg();
		String name = user.getName();
		String mobile = user.getMobile();

		// 显示用户信息
		if (!TextUtils.isEmpty(headImg)) {
			// The avatar is decoded at about 40x40 pixels rather than full size, then set on the
			// image view when loading completes.
			ImageSize targetSize = new ImageSize(40, 40); // result Bitmap will be fit to this
											// size
			ImageLoader.getInstance().loadImage(headImg, targetSize,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							mUserHeadImageView.setImageBitmap(loadedImage);
						}
					});
		}

		// The mobile number is preferred, and the name is shown only when the mobile number is
		// empty.
		mUserTextView.setText(TextUtils.isEmpty(mobile) ? name : mobile);

		// The request is asynchronous, so the hide below runs before the response; the button
		// reappears only after the callback has set mCourse and mUser.
		getOrderDetail(mOrderNo);

		// 订单详情加载完成前先不显示
		mPayButton.setVisibility(View.GONE);

		// 默认支付宝
		mAliPayCheckBox.setChecked(true);
		mWxPayCheckBox.setChecked(false);

		// WeChat results come back as local broadcasts. Only "wxpay.finish" reports a result; the
		// cancel and other actions reach onReceive but change nothing.
		mPayBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("wxpay.finish".equals(action)) {
					reportResult();
				}
			}
		};

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		IntentFilter filter = new IntentFilter();

		filter.addAction("wxpay.finish");
		filter.addAction("wxpay.error.cancel");
		filter.addAction("wxpay.error.other");

		localBroadcastManager.registerReceiver(mPayBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		// Pairs with the registration in onCreate so no broadcast reaches a destroyed activity.
		localBroadcastManager.unregisterReceiver(mPayBroadcastReceiver);
	}

	@Override
	protected int getBackBtnResId() {
		return R.drawable.back_btn;
	}

	@Override
	public void onClick(View v) {
		// The radio state picks the method code passed on: 0 means Alipay and 1 means WeChat.
		if (mPayButton == v) {
			if (mAliPayCheckBox.isChecked()) {
				getPayInfoAndPay(mOutTradeNo, 0);
			} else {
				getPayInfoAndPay(mOutTradeNo, 1);
			}
		} else if (mPayMethodAliLayout == v) {
			mAliPayCheckBox.setChecked(true);
			mWxPayCheckBox.setChecked(false);
		} else if (mPayMethodWxLayout == v) {
			mAliPayCheckBox.setChecked(false);
			mWxPayCheckBox.setChecked(true);
		}
	}

	/**
	 * Returns the course and user ids as RESULT_OK extras and closes the screen. It is reached
	 * from an Alipay status of "9000" and from the "wxpay.finish" broadcast.
	 */
	private void reportResult() {
		Intent intent = new Intent();
		intent.putExtra("course", mCourse);
		intent.putExtra("user", mUser);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void getOrderDetail(String orderNo) {
		Uri uri = Uri.parse(Constant.API.ORDER_DETAIL_URL);
		// The order number becomes the last path segment; for example, base .../order with orderNo
		// "A1" gives .../order/A1.
		String url = uri.buildUpon().appendPath(orderNo).build().toString();
		AQueryWrapper.get(aQuery, url, new BaseJsonStringAjaxCallback(this) {
			@Override
			public void businessCallback(String json) {
				UserOrder userOrder = gson.fromJson(json, UserOrder.class);

				mCourse = userOrder.getPurchaseCourse();
				mUser = userOrder.getUserId();

				String format = getString(R.string.price_with_currency_symbol);
				// Fills the yuan price into the placeholder of the price_with_currency_symbol
				// pattern.
				String price = MessageFormat.format(format, userOrder
						.getPurchasePriceYuan().toString());
				mPriceTextView.setText(price);
				mCourseTextView.setText(userOrder.getPurchaseCourseName());
				mOrderNoTextView.setText(userOrder.getOrderNo());

				// 最后显示
				mPayButton.setVisibility(View.VISIBLE);
			}

			@Override
			protected void businessFailCallback(Err error) {
				BaseUtils.alert(error.getErrmsg());
			}
		}, TokenPersistent.getToken(this));
	}

	/**
	 * A method of 0 posts to the Alipay endpoint; any other value posts to the WeChat endpoint.
	 * Both requests carry the saved token.
	 */
	private void getPayInfoAndPay(String outTradeNo, int method) {
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("outTradeNo", outTradeNo);

		// The body is {"outTradeNo": ...}, and it is null if the Gson-to-JSONObject conversion
		// fails.
		JSONObject json = generateRequestJsonParam(param);
		if (method == 0) {
			AQueryWrapper.post(aQuery, Constant.API.ALIPAY_PAYINFO_URL, json,
					new BaseJsonStringAjaxCallback(this) {
						@Override
						public void businessCallback(String json) {
							// 支付宝返回的是一串字符串而已
							String payInfo = json;
							// The response body is used unparsed as the Alipay order string.
							payWithAlipay(payInfo);
						}

						@Override
						protected void businessFailCallback(Err error) {
							BaseUtils.alert(error.getErrmsg());
						}
					}, TokenPersistent.getToken(this));
		} else {
			AQueryWrapper.post(aQuery, Constant.API.WECHAT_PAYINFO_URL, json,
					new BaseJsonStringAjaxCallback(this) {
						@Override
						public void businessCallback(String json) {
							WeChatPay payInfo = gson.fromJson(json,
									WeChatPay.class);
							payWithWeChat(payInfo);
						}

						@Override
						protected void businessFailCallback(Err error) {
							BaseUtils.alert(error.getErrmsg());
						}
					}, TokenPersistent.getToken(this));
		}
	}

	/**
	 * 用服务端返回的支付字符串在后台线程调起支付宝，支付结果交给 mAliPayHandler 处理
	 * 
	 * @param payInfo
	 */
	private void payWithAlipay(final String payInfo) {
		// payV2 blocks until the Alipay flow ends, so it runs on a separate thread instead of the
		// UI thread.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(CourseBuyConfirmActivity.this);
				// 调用支付接口，获取支付结果
				Map<String, String> result = alipay.payV2(payInfo, true);

				// The result map goes to the handler so that the alerts and finish() run on the
				// main thread.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mAliPayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Created at field initialization, so it is bound to the looper of the thread that builds the
	 * activity, and handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mAliPayHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				Log.i(TAG, "支付宝支付通知结果：:" + resultInfo);
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					BaseUtils.alert(getString(R.string.pay_result_success));
					reportResult();
				} else {
					// 该笔订单真实的支付结果，需要依赖服务端的异步通知。
					if (TextUtils.equals(resultStatus, "6001")) {
						BaseUtils.alert(getString(R.string.pay_result_cancel));
					} else {
						BaseUtils.alert(getString(R.string.pay_result_failed));
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	private void payWithWeChat(WeChatPay payInfo) {
		// The API object is created and registered under the same app id before any request is
		// sent.
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");

		PayReq req = new PayReq();

		// Every PayReq field is copied from the server's WeChat payment response, including the
		// server-computed sign.
		req.appId = payInfo.getAppId();
		req.partnerId = payInfo.getPartnerId();
		req.prepayId = payInfo.getPrepayId();
		req.nonceStr = payInfo.getNonceStr();
		req.timeStamp = payInfo.getTimeStamp();
		req.packageValue = payInfo.getPackageValue();
		req.sign = payInfo.getSign();
		// sendReq only hands the request to WeChat. Completion is seen only through the
		// "wxpay.finish" broadcast that the receiver listens for.
		api.sendReq(req);
	}

	/**
	 * Converts the map to a JSON string with Gson and then parses it into an org.json JSONObject
	 * for AQueryWrapper. It logs the body at debug level, and on a JSONException it prints the
	 * trace and returns null.
	 */
	private JSONObject generateRequestJsonParam(HashMap<String, Object> param) {
		String json = mGson.toJson(param);
		Log.d(TAG, json + "");
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
