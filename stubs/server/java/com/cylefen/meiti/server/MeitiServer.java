// Part of the replacement of the vendor's backend of 美题 (meiti): the HTTP server, its routes and the admin API.
//
// Start: java -cp <classes>:gson-2.10.1.jar com.cylefen.meiti.server.MeitiServer [port] [dataDir]
// (defaults 8080 and stubs/server/data); tests call MeitiServer.start(0, dataDir) and stop().
// A success is the bare payload (object, array or plain string); a failure is {"errcode": N, "errmsg": "..."}
// sent with HTTP 200 (unknown paths and files: HTTP 404, errcode 404). errcode: 4000 bad or missing field,
// 4001 wrong password, 4003 refused (activation code, order state), 4004 no such user/course/question/note/
// order, 4009 already exists or bound, 4022 wrong or expired verification code. Requests are handled one at a
// time on the server's dispatcher thread. POST bodies are JSON (form-encoded is accepted too).
// The Authorization header, when it names a known token, only marks which courses the caller bought;
// users are identified by the body fields, as the app sends them.
//
// Admin API (for tests; changes live in memory only):
//   GET  /admin/code?to=<mobile or email>   -> {"to","code"}: the last verification code sent there
//   POST /admin/user {password, mobile?, name?, email?, nickname?} -> User (with a userToken)
//   POST /admin/order {user, course, status?="FINISHED"} -> UserOrder (FINISHED = paid)
//   POST /admin/chapter | /admin/outline | /admin/question {course?, id?, ...model fields, stopped?}
//        -> the row: changes the row with that id, or adds one (new id when absent); stamps its change time
//   GET  /admin/feedback -> {"question": [...], "app": [...]}
package com.cylefen.meiti.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MeitiServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpServer server;
    static Catalogue catalogue;
    static Accounts accounts;
    static Notes notes;
    static Orders orders;
    static Sync sync;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        int actual = start(port, data);
        System.out.println("meiti server listening on http://localhost:" + actual + "/ (data: " + data + ")");
    }

    /** Starts the server (port 0: a free loopback port) and returns the port it listens on. */
    public static synchronized int start(int port, File dataDir) throws IOException {
        stop();
        catalogue = new Catalogue(dataDir);
        accounts = new Accounts();
        notes = new Notes();
        orders = new Orders();
        sync = new Sync();
        server = HttpServer.create(port == 0 ? new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
                : new InetSocketAddress(port), 0);
        server.createContext("/", MeitiServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---------------------------------------------------------------- routes

    private static Object route(Req r) {
        String p = r.path;
        if (p.startsWith("api/")) return api(r, p.substring(4));
        if (p.startsWith("admin/")) return admin(r, p.substring(6));
        if (r.is("GET")) {
            if (p.startsWith("file/avatar/")) return accounts.avatar(p.substring(12));
            if (p.startsWith("file/") && p.endsWith(".zip")) return catalogue.zip(p.substring(5, p.length() - 4));
            if (p.startsWith("apk/")) return catalogue.apk(p.substring(4));
        }
        throw new Fail(404, "接口不存在: " + r.method + " /" + p);
    }

    private static Object api(Req r, String p) {
        switch (r.method + " " + p) {
            case "POST user/login": return accounts.login(r);
            case "POST user/wechat/isbind": return accounts.isBind(r);
            case "POST user/signup": return accounts.signUp(r);
            case "POST user/code/send": return accounts.sendCode(r);
            case "POST user/code/verify": return accounts.verifyCode(r);
            case "POST user/pwd/reset": return accounts.resetBySms(r);
            case "POST user/pwd/forget/email": return accounts.sendMailCode(r);
            case "POST user/pwd/forget/email/reset": return accounts.resetByMail(r);
            case "POST user/update": return accounts.update(r);
            case "POST user/pwd/change": return accounts.changePassword(r);
            case "POST user/mobile/change": return accounts.changeMobile(r);
            case "POST user/wechat/bind": return accounts.bindWeChat(r);
            case "POST user/wechat/unbind": return accounts.unbindWeChat(r);
            case "POST file/upload": return accounts.upload(r);
            case "GET category": return catalogue.categories(0);
            case "POST course": return catalogue.courses(r);
            case "POST notice/page": return catalogue.notices(r);
            case "GET app/version": return catalogue.version();
            case "POST course/activated": return orders.purchased(r);
            case "POST course/activate": return orders.activate(r);
            case "POST order/create": return orders.create(r);
            case "POST order/list": return orders.list(r);
            case "POST order/close": return orders.close(r);
            case "POST order/delete": return orders.delete(r);
            case "POST pay/alipay/payinfo": return orders.alipay(r);
            case "POST pay/wechat/payinfo": return orders.weChatPay(r);
            case "POST note/v2/save": return notes.save(r);
            case "POST note/v2/del": return notes.delete(r);
            case "POST note/v2/like": return notes.like(r, true);
            case "POST note/v2/unlike": return notes.like(r, false);
            case "POST feedback/question": return notes.questionFeedback(r);
            case "POST feedback/app": return notes.appFeedback(r);
            case "POST sync/upload": return sync.upload(r);
            case "POST sync/download": return sync.download(r);
            default: break;
        }
        Matcher m;
        if ((m = r.match("GET", "category/(\\d+)", p)) != null) return catalogue.categories(num(m, 1));
        if ((m = r.match("GET", "zip/(\\d+)/updatetime", p)) != null) return catalogue.lastUpdate(num(m, 1));
        if ((m = r.match("GET", "course/(\\d+)/change/download", p)) != null) return catalogue.changes(num(m, 1), r);
        if ((m = r.match("GET", "course/(\\d+)/change/count", p)) != null) return catalogue.changeCount(num(m, 1), r);
        if ((m = r.match("POST", "note/v2/question/(\\d+)", p)) != null) return notes.page(num(m, 1), r);
        if ((m = r.match("POST", "note/v2/question/(\\d+)/user/(\\d+)", p)) != null) return notes.mine(num(m, 1), num(m, 2));
        if ((m = r.match("POST", "note/v2/course/(\\d+)/user/(\\d+)", p)) != null) return notes.byCourse(num(m, 1), num(m, 2), r);
        if ((m = r.match("GET", "order/([^/]+)", p)) != null) return orders.detail(m.group(1));
        throw new Fail(404, "接口不存在: " + r.method + " /api/" + p);
    }

    private static Object admin(Req r, String p) {
        switch (r.method + " " + p) {
            case "GET code": return accounts.lastCode(r.query("to"));
            case "POST user": return accounts.adminCreate(r);
            case "POST order": return orders.adminCreate(r);
            case "POST chapter": return catalogue.upsert("chapters", r.json());
            case "POST outline": return catalogue.upsert("outlines", r.json());
            case "POST question": return catalogue.upsert("questions", r.json());
            case "GET feedback": return notes.allFeedback();
            default: throw new Fail(404, "接口不存在: " + r.method + " /admin/" + p);
        }
    }

    private static long num(Matcher m, int group) {
        return Long.parseLong(m.group(group));
    }

    // ---------------------------------------------------------------- shared helpers

    /** A business failure, answered as {"errcode", "errmsg"}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A file answer (zip, apk, avatar). */
    static final class Bin {
        final byte[] data;
        final String type;

        Bin(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    static Map<String, Object> result(boolean ok) {
        return Collections.<String, Object>singletonMap("result", ok);
    }

    /** DataPage: {"pageIndex" (0-based), "pageCount", "pageContent"}. */
    static Map<String, Object> page(List<?> all, Req r) {
        int size = (int) r.lng("pageSize", 8);
        if (size <= 0) size = 8;
        int index = Math.max(0, (int) r.lng("pageIndex", 0));
        int from = Math.min(all.size(), index * size);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("pageIndex", index);
        page.put("pageCount", (all.size() + size - 1) / size);
        page.put("pageContent", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        return page;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static void handle(HttpExchange ex) {
        try {
            Object out;
            int status = 200;
            try {
                out = route(new Req(ex));
            } catch (Fail f) {
                if (f.code == 404) status = 404;
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("errcode", f.code);
                err.put("errmsg", f.getMessage());
                out = err;
            }
            if (out instanceof Bin) {
                sendFile(ex, (Bin) out);
            } else {
                String text = out instanceof String ? (String) out : GSON.toJson(out);
                String type = out instanceof String ? "text/plain" : "application/json";
                send(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8",
                        "{\"errcode\":500,\"errmsg\":\"服务器内部错误\"}".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    private static void sendFile(HttpExchange ex, Bin bin) throws IOException {
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        }
        if (from > 0 && from < bin.data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bin.data.length - 1) + "/" + bin.data.length);
            byte[] rest = new byte[bin.data.length - from];
            System.arraycopy(bin.data, from, rest, 0, rest.length);
            send(ex, 206, bin.type, rest);
        } else {
            send(ex, 200, bin.type, bin.data);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** One request: method, path without the leading '/', query, headers and body. */
    static final class Req {
        final String method;
        final String path;
        final HttpExchange ex;
        final byte[] body;
        private final Map<String, String> query = new LinkedHashMap<>();
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath();
            path = p.startsWith("/") ? p.substring(1) : p;
            parsePairs(ex.getRequestURI().getRawQuery(), query);
            body = readAll(ex.getRequestBody());
        }

        boolean is(String m) {
            return method.equals(m) || ("GET".equals(m) && "HEAD".equals(method));
        }

        Matcher match(String m, String regex, String p) {
            if (!is(m)) return null;
            Matcher matcher = Pattern.compile(regex).matcher(p);
            return matcher.matches() ? matcher : null;
        }

        String query(String key) {
            return query.get(key);
        }

        String header(String key) {
            return ex.getRequestHeaders().getFirst(key);
        }

        String contentType() {
            String t = header("Content-Type");
            return t == null ? "" : t;
        }

        /** "http://host:port/" as the client addressed this server. */
        String base() {
            String host = header("Host");
            if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
            return "http://" + host + "/";
        }

        JsonObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (!text.startsWith("{") && contentType().startsWith("application/x-www-form-urlencoded")) {
                    Map<String, String> form = new LinkedHashMap<>();
                    parsePairs(text, form);
                    json = new JsonObject();
                    for (Map.Entry<String, String> e : form.entrySet()) json.addProperty(e.getKey(), e.getValue());
                } else if (text.isEmpty()) {
                    json = new JsonObject();
                } else {
                    try {
                        JsonElement e = JsonParser.parseString(text);
                        json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                    } catch (RuntimeException e) {
                        throw new Fail(4000, "请求格式错误");
                    }
                }
            }
            return json;
        }

        String str(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        String need(String key) {
            String v = str(key);
            if (v == null) throw new Fail(4000, "缺少参数: " + key);
            return v;
        }

        long lng(String key) {
            return toLong(key, need(key));
        }

        long lng(String key, long def) {
            String v = str(key);
            return v == null || v.isEmpty() ? def : toLong(key, v);
        }

        private static long toLong(String key, String v) {
            try {
                return new java.math.BigDecimal(v.trim()).longValueExact();
            } catch (RuntimeException e) {
                throw new Fail(4000, "参数错误: " + key);
            }
        }
    }

    static byte[] digest(String algorithm, String s) {
        try {
            return java.security.MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static void parsePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException ignored) {
                // a malformed pair is skipped
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private MeitiServer() {
    }
}
