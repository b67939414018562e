package com.cylefen.meiti.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cylefen.meiti.App;
import com.cylefen.meiti.MeitiTestRunner;
import com.cylefen.meiti.R;
import com.cylefen.meiti.TestSupport;
import com.cylefen.meiti.db.dao.ActiveCodeDao;
import com.cylefen.meiti.model.ActiveCode;
import com.cylefen.meiti.model.User;
import com.cylefen.meiti.util.DateUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My orders, an order's detail (cancel, delete, pay) and paying it through the billing stand-ins. */
@RunWith(MeitiTestRunner.class)
public class UserOrderActivityTest {

    private Context context;
    private User user;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        user = TestSupport.login(context);
    }

    private JsonObject order(String status) throws Exception {
        return JsonParser.parseString(TestSupport.server("admin/order",
                "{\"user\":" + user.getId() + ",\"course\":" + TestSupport.COURSE + ",\"status\":\"" + status + "\"}")).getAsJsonObject();
    }

    private String status(String orderNo) throws Exception {
        return JsonParser.parseString(TestSupport.server("api/order/" + orderNo, null)).getAsJsonObject().get("orderStatus").getAsString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** opens the list and waits for its n orders */
    private static UserOrderActivity openList(int n) throws Exception {
        UserOrderActivity list = Robolectric.buildActivity(UserOrderActivity.class).setup().get();
        final ListView listView = list.findViewById(R.id.user_order_listview);
        TestSupport.waitFor(() -> listView.getAdapter().getCount() == n);
        return list;
    }

    /** opens the detail of the list's row `row` */
    private static UserOrderDetailActivity openDetail(UserOrderActivity list, int row) throws Exception {
        ((ListView) list.findViewById(R.id.user_order_listview)).performItemClick(null, row, row);
        Intent next = shadowOf(list).getNextStartedActivity();
        final UserOrderDetailActivity detail = Robolectric.buildActivity(UserOrderDetailActivity.class, next).setup().get();
        TestSupport.waitFor(() -> text(detail, R.id.order_status_text_view).length() > 0);
        return detail;
    }

    /** clicks a detail button and answers its confirmation */
    private static void confirm(Activity detail, int button, int which) {
        detail.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(button == R.id.order_detail_cancel_button
                ? R.string.order_detail_tips_cancel : R.string.order_detail_tips_delete), shadowOf(dialog).getMessage().toString());
        dialog.getButton(which).performClick();
    }

    private static CourseBuyConfirmActivity openPay(UserOrderDetailActivity detail) throws Exception {
        detail.findViewById(R.id.order_detail_pay_button).performClick();
        Intent pay = shadowOf(detail).getNextStartedActivityForResult().intent;
        final CourseBuyConfirmActivity confirm = Robolectric.buildActivity(CourseBuyConfirmActivity.class, pay).setup().get();
        TestSupport.waitFor(() -> shown(confirm, R.id.pay_button));
        return confirm;
    }

    private ActiveCode activation() {
        return new ActiveCodeDao(App.getUserSQLiteOpenHelper(context)).load(user.getId(), TestSupport.COURSE);
    }

    @Test
    public void ordersListedCancelledDeletedAndPaidUnpaid() throws Exception {
        JsonObject waiting = order("WAITPAY");
        order("CLOSED");
        JsonObject finished = order("FINISHED");

        // the list, newest first: course, time, price and status of each
        UserOrderActivity list = openList(3);
        ListView listView = list.findViewById(R.id.user_order_listview);
        String[] statuses = {"已完成", "已关闭", "待支付"};
        for (int i = 0; i < 3; i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            assertEquals("初级会计实务", text(row, R.id.user_order_list_item_course));
            assertEquals(statuses[i], text(row, R.id.user_order_list_item_status));
            assertTrue(text(row, R.id.user_order_list_item_total_price).matches("￥98(\\.00)?"));
        }
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals(finished.get("orderNo").getAsString(), text(first, R.id.user_order_list_item_no));
        assertEquals(DateUtils.dfFull.format(new Date(finished.get("createTime").getAsLong())), text(first, R.id.user_order_list_item_time));

        // a finished order may only be deleted
        UserOrderDetailActivity done = openDetail(list, 0);
        assertTrue(shown(done, R.id.order_detail_delete_button));
        assertFalse(shown(done, R.id.order_detail_cancel_button) || shown(done, R.id.order_detail_pay_button));

        // a waiting one may be paid or cancelled
        final UserOrderDetailActivity detail = openDetail(list, 2);
        assertEquals(waiting.get("orderNo").getAsString(), text(detail, R.id.order_no_text_view));
        assertEquals("￥98.00", text(detail, R.id.total_price_text_view));
        assertTrue(shown(detail, R.id.order_detail_pay_button) && shown(detail, R.id.order_detail_cancel_button));
        assertFalse(shown(detail, R.id.order_detail_delete_button));

        // Alipay (the default): the server's order string goes to the stand-in, which answers unpaid
        final CourseBuyConfirmActivity pay = openPay(detail);
        assertEquals("初级会计实务", text(pay, R.id.course_name_text_view));
        pay.findViewById(R.id.pay_button).performClick();
        TestSupport.waitFor(() -> "支付已取消".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PayTask.getLastOrderInfo().contains(waiting.get("orderTradeNo").getAsString()));
        // WeChat: the server's pay fields go into the request; nothing is paid
        final Object before = WXAPIFactory.getLastRequest();
        pay.findViewById(R.id.pay_method_wx_layout).performClick();
        pay.findViewById(R.id.pay_button).performClick();
        TestSupport.waitFor(() -> WXAPIFactory.getLastRequest() != before);
        assertEquals("Sign=WXPay", ((PayReq) WXAPIFactory.getLastRequest()).packageValue);
        assertFalse(pay.isFinishing());
        assertNull(activation());

        // cancelling asks first: "取消" keeps the order, "确定" closes it; then it may be deleted
        confirm(detail, R.id.order_detail_cancel_button, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("WAITPAY", status(waiting.get("orderNo").getAsString()));
        confirm(detail, R.id.order_detail_cancel_button, DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> "已关闭".equals(text(detail, R.id.order_status_text_view)));
        assertTrue(shown(detail, R.id.order_detail_delete_button));
        assertFalse(shown(detail, R.id.order_detail_pay_button));
        confirm(detail, R.id.order_detail_delete_button, DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> "已删除".equals(text(detail, R.id.order_status_text_view)));
        assertFalse(shown(detail, R.id.order_detail_delete_button));

        openList(2); // the deleted order has left the list
    }

    @Test
    public void alipayPaidRecordsTheCourseActivated() throws Exception {
        order("WAITPAY");
        UserOrderDetailActivity detail = openDetail(openList(1), 0);
        final CourseBuyConfirmActivity pay = openPay(detail);
        assertNull(activation());
        PayTask.setPaid(true);
        try {
            pay.findViewById(R.id.pay_button).performClick();
            TestSupport.waitFor(pay::isFinishing);
        } finally {
            PayTask.setPaid(false);
        }
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // the detail screen records the purchase
        shadowOf(detail).receiveResult(pay.getIntent(), Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertEquals("MTPAYCODE", activation().getActiveCode());
        // recreated by the system while paying, the screen gets the result before the order's detail: recorded too
        UserOrderDetailActivity recreated = Robolectric.buildActivity(UserOrderDetailActivity.class, detail.getIntent()).create().start().get();
        recreated.onActivityResult(1, Activity.RESULT_OK, shadowOf(pay).getResultIntent());
        assertEquals(2, new ActiveCodeDao(App.getUserSQLiteOpenHelper(context)).count("course=?", new String[]{String.valueOf(TestSupport.COURSE)}, null));
    }
}
