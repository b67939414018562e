package com.cylefen.meiti.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器的原始应答。成功时应答是 JSON 对象（如 {"result": true}），
 * 失败时是 {"errcode": N, "errmsg": "..."}（errcode 不为 -1）。
 * getError() 为 null 时 getJSON() 一定不为 null。
 */
public class JSONResult {

    private String error;
    private JSON json;

    public JSONResult(String raw) {
        if (raw == null || raw.trim().length() == 0) {
            error = "服务器没有返回数据";
            return;
        }
        try {
            JSON parsed = new JSON(raw);
            int errcode = parsed.optInt("errcode", -1);
            if (parsed.has("errcode") && errcode != -1) {
                String errmsg = parsed.optString("errmsg", "");
                error = errmsg.length() == 0 ? "操作失败(" + errcode + ")" : errmsg;
            } else {
                json = parsed;
            }
        } catch (JSONException e) {
            error = "服务器返回的数据格式不正确";
        }
    }

    /**
     * 错误信息；没有错误时为 null
     */
    public String getError() {
        return error;
    }

    /**
     * 应答的 JSON 对象；有错误时为 null
     */
    public JSON getJSON() {
        return json;
    }

    /**
     * 取值时不抛出受检异常的 JSONObject：键不存在或类型不符时返回默认值。
     */
    public static class JSON extends JSONObject {

        public JSON(String json) throws JSONException {
            super(json);
        }

        @Override
        public boolean getBoolean(String name) {
            return optBoolean(name);
        }
    }
}
