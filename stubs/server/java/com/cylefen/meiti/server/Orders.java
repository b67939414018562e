// Part of the replacement of the vendor's backend of 美题 (meiti): course orders kept in memory, the pay
// information handed to Alipay and WeChat Pay, the purchased-course list and the activation-code check.
// No call of the app marks an order paid (only /admin/order makes a paid one), and every code is refused.
package com.cylefen.meiti.server;

import com.cylefen.meiti.server.MeitiServer.Fail;
import com.cylefen.meiti.server.MeitiServer.Req;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Orders {

    static final String FINISHED = "FINISHED", WAITPAY = "WAITPAY", CLOSED = "CLOSED", DELETED = "DELETED";
    // merchant identities of the stand-in (no real payment account exists here)
    private static final String ALIPAY_APP_ID = "2021000000000000", WECHAT_APP_ID = "wx0000000000000000",
            WECHAT_PARTNER_ID = "1900000000", WECHAT_KEY = "meiti-stand-in-key";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The UserOrder model as the app reads it. */
    static final class Order {
        String orderNo, orderTradeNo;
        long userId;
        String orderStatus, userName;
        long purchaseCourse;
        String purchaseCourseName;
        BigDecimal purchasePrice, purchasePriceYuan;
        long createTime;
        transient boolean paid;
    }

    private final List<Order> orders = new ArrayList<>(); // newest first
    private int seq;

    boolean paid(long user, long course) {
        for (Order o : orders) if (o.paid && o.userId == user && o.purchaseCourse == course) return true;
        return false;
    }

    private Order make(long userId, long courseId, String status) {
        Accounts.User u = MeitiServer.accounts.get(userId);
        JsonObject course = MeitiServer.catalogue.course(courseId);
        if (paid(userId, courseId)) throw new Fail(4009, "您已购买该课程");
        Order o = new Order();
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++seq % 10000);
        o.orderNo = "MT" + stamp;
        o.orderTradeNo = "MTT" + stamp;
        o.userId = u.id;
        o.userName = u.name;
        o.orderStatus = status;
        o.paid = FINISHED.equals(status);
        o.purchaseCourse = courseId;
        o.purchaseCourseName = course.get("name").getAsString();
        o.purchasePriceYuan = course.has("price") ? course.get("price").getAsBigDecimal().setScale(2, java.math.RoundingMode.HALF_UP) : new BigDecimal("0.00");
        o.purchasePrice = o.purchasePriceYuan.movePointRight(2).setScale(0);
        o.createTime = System.currentTimeMillis();
        orders.add(0, o);
        return o;
    }

    /** order/create {user, course}: a new order waiting for payment (or the one already waiting). */
    Order create(Req r) {
        long user = r.lng("user"), course = r.lng("course");
        for (Order o : orders) {
            if (o.userId == user && o.purchaseCourse == course && WAITPAY.equals(o.orderStatus)) return o;
        }
        return make(user, course, WAITPAY);
    }

    /** admin/order {user, course, status? = FINISHED}. */
    Order adminCreate(Req r) {
        String status = r.str("status") == null ? FINISHED : r.str("status");
        if (!status.matches(FINISHED + "|" + WAITPAY + "|" + CLOSED)) throw new Fail(4000, "参数错误: status");
        return make(r.lng("user"), r.lng("course"), status);
    }

    /** order/list {user}: the user's orders, newest first, deleted ones left out. */
    List<Order> list(Req r) {
        long user = MeitiServer.accounts.get(r.lng("user")).id;
        List<Order> out = new ArrayList<>();
        for (Order o : orders) if (o.userId == user && !DELETED.equals(o.orderStatus)) out.add(o);
        return out;
    }

    Order detail(String no) {
        for (Order o : orders) if (o.orderNo.equals(no) || o.orderTradeNo.equals(no)) return o;
        throw new Fail(4004, "订单不存在");
    }

    /** order/close {order_no}: cancels an order waiting for payment. */
    Order close(Req r) {
        Order o = detail(r.need("order_no"));
        if (!WAITPAY.equals(o.orderStatus)) throw new Fail(4003, "该订单不能取消");
        o.orderStatus = CLOSED;
        return o;
    }

    /** order/delete {order_no}: removes a finished or cancelled order from the list (a purchase stays paid). */
    Order delete(Req r) {
        Order o = detail(r.need("order_no"));
        if (!FINISHED.equals(o.orderStatus) && !CLOSED.equals(o.orderStatus)) throw new Fail(4003, "请先取消订单");
        o.orderStatus = DELETED;
        return o;
    }

    private Order payable(Req r) {
        Order o = detail(r.need("outTradeNo"));
        if (!WAITPAY.equals(o.orderStatus)) throw new Fail(4003, "该订单不能支付");
        return o;
    }

    /** pay/alipay/payinfo {outTradeNo}: the signed order string handed to PayTask.payV2 (plain text). */
    String alipay(Req r) {
        Order o = payable(r);
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", o.orderTradeNo);
        biz.addProperty("total_amount", o.purchasePriceYuan.toPlainString());
        biz.addProperty("subject", o.purchaseCourseName);
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> p = new TreeMap<>();
        p.put("app_id", ALIPAY_APP_ID);
        p.put("biz_content", biz.toString());
        p.put("charset", "utf-8");
        p.put("method", "alipay.trade.app.pay");
        p.put("sign_type", "RSA2");
        p.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        p.put("version", "1.0");
        StringBuilder plain = new StringBuilder(), encoded = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            plain.append(plain.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            encoded.append(encoded.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        String sign = Base64.getEncoder().encodeToString(MeitiServer.digest("SHA-256", plain.toString()));
        return encoded + "&sign=" + encode(sign);
    }

    /** pay/wechat/payinfo {outTradeNo}: the WeChatPay fields for PayReq, signed the WeChat way (MD5). */
    Map<String, String> weChatPay(Req r) {
        Order o = payable(r);
        Map<String, String> p = new TreeMap<>();
        p.put("appid", WECHAT_APP_ID);
        p.put("noncestr", MeitiServer.hex(MeitiServer.digest("MD5", o.orderTradeNo + RANDOM.nextLong())));
        p.put("package", "Sign=WXPay");
        p.put("partnerid", WECHAT_PARTNER_ID);
        p.put("prepayid", "wx" + MeitiServer.hex(MeitiServer.digest("MD5", o.orderTradeNo)).substring(0, 28));
        p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('&');
        Map<String, String> pay = new LinkedHashMap<>();
        pay.put("appId", p.get("appid"));
        pay.put("partnerId", p.get("partnerid"));
        pay.put("prepayId", p.get("prepayid"));
        pay.put("nonceStr", p.get("noncestr"));
        pay.put("timeStamp", p.get("timestamp"));
        pay.put("packageValue", p.get("package"));
        pay.put("sign", MeitiServer.hex(MeitiServer.digest("MD5", s + "key=" + WECHAT_KEY)).toUpperCase());
        return pay;
    }

    /** course/activated {user}: [{course, name}] of the courses the user has paid for. */
    List<Map<String, Object>> purchased(Req r) {
        long user = MeitiServer.accounts.get(r.lng("user")).id;
        Map<Long, Map<String, Object>> out = new LinkedHashMap<>();
        for (Order o : orders) {
            if (o.paid && o.userId == user && !out.containsKey(o.purchaseCourse)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("course", o.purchaseCourse);
                m.put("name", o.purchaseCourseName);
                out.put(o.purchaseCourse, m);
            }
        }
        return new ArrayList<>(out.values());
    }

    /** course/activate {user, course, code}: the licence check stays in force, so no code passes. */
    Object activate(Req r) {
        throw new Fail(4003, "激活码无效");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
