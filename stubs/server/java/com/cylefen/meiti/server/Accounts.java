// Part of the replacement of the vendor's backend of 美题 (meiti): accounts kept in memory — sign-up, login
// with a token, profile, avatar upload, password change and reset, WeChat binding. The SMS and e-mail
// verification codes are printed on the console (standing in for the gateways) and kept for /admin/code.
package com.cylefen.meiti.server;

import com.cylefen.meiti.server.MeitiServer.Bin;
import com.cylefen.meiti.server.MeitiServer.Fail;
import com.cylefen.meiti.server.MeitiServer.Req;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Accounts {

    private static final long CODE_LIFETIME = 10 * 60 * 1000L;
    private static final int MAX_AVATAR = 2 * 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The User model as the app reads it; transient fields stay on the server. */
    static final class User {
        long id;
        String name, nickName, mobile, headImg, userToken;
        transient String email, password, unionid;
    }

    private static final class Code {
        String code;
        long time;
        boolean verified;
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>(); // by mobile or e-mail
    private final Map<String, byte[]> avatars = new HashMap<>();
    private long nextId = 10001;

    // ---------------------------------------------------------------- lookups used by the other parts

    User get(long id) {
        User u = users.get(id);
        if (u == null) throw new Fail(4004, "用户不存在");
        return u;
    }

    User byName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u;
        throw new Fail(4004, "用户不存在");
    }

    User byToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private User find(String key) {
        for (User u : users.values()) {
            if (key.equals(u.mobile) || key.equals(u.name) || (u.email != null && key.equalsIgnoreCase(u.email))) return u;
        }
        return null;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) if (mobile.equals(u.mobile)) return u;
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (email.equals(u.email)) return u;
        throw new Fail(4004, "该邮箱未绑定账号");
    }

    private User loggedIn(User u) {
        u.userToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.userToken, u.id);
        return u;
    }

    private static String hash(String password) {
        return MeitiServer.hex(MeitiServer.digest("SHA-256", "meiti:" + password));
    }

    private static String mobile(Req r) {
        String m = r.need("mobile").trim();
        if (!m.matches("1\\d{10}")) throw new Fail(4000, "手机号格式不正确");
        return m;
    }

    private static String password(Req r, String key) {
        String p = r.need(key);
        if (p.length() < 6) throw new Fail(4000, "密码至少6位");
        return p;
    }

    private User create(String mobile, String name, String email, String password, String nickname, String head) {
        User u = new User();
        u.id = nextId++;
        u.name = MeitiServer.blank(name) ? "meiti" + u.id : name;
        u.mobile = mobile;
        u.email = email == null ? null : email.trim().toLowerCase();
        u.password = hash(password);
        u.nickName = MeitiServer.blank(nickname) ? "美题用户" + u.id : nickname;
        u.headImg = MeitiServer.blank(head) ? null : head;
        users.put(u.id, u);
        return u;
    }

    // ---------------------------------------------------------------- verification codes

    private void send(String to, String how) {
        Code c = new Code();
        c.code = String.format("%06d", RANDOM.nextInt(1000000));
        c.time = System.currentTimeMillis();
        codes.put(to, c);
        System.out.println("[" + how + "] to " + to + ": 美题验证码 " + c.code + "，10分钟内有效");
    }

    /** The live code sent to that address, checked against the given one, or a failure. */
    private Code check(String to, String code) {
        Code c = codes.get(to);
        if (c == null || code == null || !c.code.equals(code.trim())
                || System.currentTimeMillis() - c.time > CODE_LIFETIME) {
            throw new Fail(4022, "验证码错误或已过期");
        }
        return c;
    }

    /** user/code/send {mobile, intent: 0 sign-up, 1 password reset}. */
    Map<String, Object> sendCode(Req r) {
        String mobile = mobile(r);
        boolean registered = byMobile(mobile) != null;
        if (r.lng("intent", 0) == 0 && registered) throw new Fail(4009, "该手机号已注册");
        if (r.lng("intent", 0) == 1 && !registered) throw new Fail(4004, "该手机号未注册");
        send(mobile, "SMS");
        return MeitiServer.result(true);
    }

    /** user/code/verify {code}: the app sends no mobile, so the code itself names the number it was sent to. */
    Map<String, Object> verifyCode(Req r) {
        String code = r.need("code").trim();
        for (Map.Entry<String, Code> e : codes.entrySet()) {
            Code c = e.getValue();
            if (!e.getKey().contains("@") && c.code.equals(code) && System.currentTimeMillis() - c.time <= CODE_LIFETIME) {
                c.verified = true;
                return MeitiServer.result(true);
            }
        }
        throw new Fail(4022, "验证码错误或已过期");
    }

    Map<String, Object> lastCode(String to) {
        Code c = to == null ? null : codes.get(to.contains("@") ? to.trim().toLowerCase() : to.trim());
        if (c == null) throw new Fail(4004, "没有发给 " + to + " 的验证码");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("to", to);
        m.put("code", c.code);
        return m;
    }

    // ---------------------------------------------------------------- sign-up and login

    /** user/signup {mobile, password, nickname, head?}: the mobile must have passed user/code/verify. */
    User signUp(Req r) {
        String mobile = mobile(r);
        if (byMobile(mobile) != null) throw new Fail(4009, "该手机号已注册");
        Code c = codes.get(mobile);
        if (c == null || !c.verified || System.currentTimeMillis() - c.time > CODE_LIFETIME) {
            throw new Fail(4022, "请先验证手机号");
        }
        User u = create(mobile, null, null, password(r, "password"), r.str("nickname"), r.str("head"));
        codes.remove(mobile);
        return loggedIn(u);
    }

    /** user/login {authkey: mobile, name or e-mail, password}. */
    User login(Req r) {
        User u = find(r.need("authkey").trim());
        if (u == null) throw new Fail(4004, "用户不存在");
        if (!u.password.equals(hash(r.need("password")))) throw new Fail(4001, "密码错误");
        return loggedIn(u);
    }

    /** admin/user {password, mobile?, name?, email?, nickname?}: an account without the SMS steps. */
    User adminCreate(Req r) {
        String mobile = r.str("mobile") == null ? null : mobile(r);
        for (String key : new String[]{mobile, r.str("name"), r.str("email")}) {
            if (key != null && find(key) != null) throw new Fail(4009, "账号已存在: " + key);
        }
        return loggedIn(create(mobile, r.str("name"), r.str("email"), password(r, "password"), r.str("nickname"), null));
    }

    // ---------------------------------------------------------------- profile

    /** user/update {user, nickname?, head?}: only the fields sent change. */
    Map<String, Object> update(Req r) {
        User u = get(r.lng("user"));
        String nickname = r.str("nickname"), head = r.str("head");
        if (nickname == null && head == null) throw new Fail(4000, "缺少参数: nickname 或 head");
        if (nickname != null && MeitiServer.blank(nickname)) throw new Fail(4000, "昵称不能为空");
        if (nickname != null) u.nickName = nickname.trim();
        if (head != null) u.headImg = head.isEmpty() ? null : head;
        return MeitiServer.result(true);
    }

    /** user/pwd/change {user, oldpwd, newpwd}: signs the user out everywhere. */
    Map<String, Object> changePassword(Req r) {
        User u = get(r.lng("user"));
        if (!u.password.equals(hash(r.need("oldpwd")))) throw new Fail(4001, "原密码错误");
        u.password = hash(password(r, "newpwd"));
        tokens.values().removeIf(id -> id == u.id);
        return MeitiServer.result(true);
    }

    /** user/mobile/change {user, mobile}. */
    Map<String, Object> changeMobile(Req r) {
        User u = get(r.lng("user"));
        String mobile = mobile(r);
        User other = byMobile(mobile);
        if (other != null && other != u) throw new Fail(4009, "该手机号已被其他账号使用");
        u.mobile = mobile;
        return MeitiServer.result(true);
    }

    /** user/pwd/reset {mobile, code, pwd, pwdconfirm}: with the SMS code sent for intent 1. */
    Map<String, Object> resetBySms(Req r) {
        String mobile = mobile(r);
        User u = byMobile(mobile);
        if (u == null) throw new Fail(4004, "该手机号未注册");
        check(mobile, r.need("code"));
        String pwd = password(r, "pwd");
        if (!pwd.equals(r.str("pwdconfirm"))) throw new Fail(4000, "两次输入的密码不一致");
        u.password = hash(pwd);
        codes.remove(mobile);
        return MeitiServer.result(true);
    }

    /** user/pwd/forget/email {email}: mails a code to the account's address. */
    Map<String, Object> sendMailCode(Req r) {
        String email = r.need("email").trim().toLowerCase();
        byEmail(email);
        send(email, "MAIL");
        return MeitiServer.result(true);
    }

    /** user/pwd/forget/email/reset {email, code, pwd}. */
    Map<String, Object> resetByMail(Req r) {
        String email = r.need("email").trim().toLowerCase();
        User u = byEmail(email);
        check(email, r.need("code"));
        u.password = hash(password(r, "pwd"));
        codes.remove(email);
        return MeitiServer.result(true);
    }

    // ---------------------------------------------------------------- WeChat

    /** user/wechat/isbind {unionid}: the bound user (signed in), or a failure when none is bound. */
    User isBind(Req r) {
        String unionid = r.need("unionid");
        for (User u : users.values()) if (unionid.equals(u.unionid)) return loggedIn(u);
        throw new Fail(4004, "该微信尚未绑定账号");
    }

    /** user/wechat/bind {unionid, user, headimg?, nickname?, province?}. */
    Map<String, Object> bindWeChat(Req r) {
        User u = get(r.lng("user"));
        String unionid = r.need("unionid");
        for (User other : users.values()) {
            if (other != u && unionid.equals(other.unionid)) throw new Fail(4009, "该微信已绑定其他账号");
        }
        if (u.unionid != null && !u.unionid.equals(unionid)) throw new Fail(4009, "该账号已绑定其他微信");
        u.unionid = unionid;
        if (u.headImg == null && !MeitiServer.blank(r.str("headimg"))) u.headImg = r.str("headimg");
        return MeitiServer.result(true);
    }

    /** user/wechat/unbind {user, unionid}. */
    Map<String, Object> unbindWeChat(Req r) {
        User u = get(r.lng("user"));
        if (u.unionid == null || !u.unionid.equals(r.need("unionid"))) throw new Fail(4004, "该账号未绑定此微信");
        u.unionid = null;
        return MeitiServer.result(true);
    }

    // ---------------------------------------------------------------- avatars

    /** file/upload, multipart with a part "file": keeps the image and answers {"url"}. */
    Map<String, Object> upload(Req r) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType());
        if (!r.contentType().startsWith("multipart/form-data") || !b.find()) throw new Fail(4000, "请使用 multipart 上传");
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*")) continue;
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            file = content.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (file == null || file.length == 0) throw new Fail(4000, "缺少上传文件");
        if (file.length > MAX_AVATAR) throw new Fail(4000, "文件过大");
        String id = UUID.randomUUID().toString().replace("-", "");
        avatars.put(id, file);
        return java.util.Collections.<String, Object>singletonMap("url", r.base() + "file/avatar/" + id + ".jpg");
    }

    Bin avatar(String name) {
        byte[] data = name.endsWith(".jpg") ? avatars.get(name.substring(0, name.length() - 4)) : null;
        if (data == null) throw new Fail(404, "文件不存在");
        return new Bin(data, "image/jpeg");
    }
}
