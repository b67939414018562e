/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app, a billing service). It talks to no
 * Alipay app and no network: payV2 answers as when the user cancels, resultStatus "6001". Only a
 * test's own call setPaid(true) makes it answer paid, resultStatus "9000". The order string passed
 * to payV2 is kept; getLastOrderInfo() returns the last one.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean sPaid;
    private static volatile String sLastOrderInfo;

    public PayTask(Activity activity) {
    }

    /** For tests: whether the payments asked from now on are paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** For tests: the last order string passed to payV2, or null. */
    public static String getLastOrderInfo() {
        return sLastOrderInfo;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        sLastOrderInfo = orderInfo;
        Map<String, String> result = new HashMap<>();
        if (sPaid) {
            result.put("resultStatus", "9000");
            result.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\"}}");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
