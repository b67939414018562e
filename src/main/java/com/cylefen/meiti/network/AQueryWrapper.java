/*
 * Sends JSON POST and plain GET requests through AQuery, with the response delivered as a byte
 * array to a BaseJsonStringAjaxCallback. The static post and get methods write the response type,
 * URL, method, body entity and headers straight onto the caller's callback, then hand that
 * callback to aQuery.ajax, so the callback object carries the whole request. The nested builder
 * gathers the same values into an AQueryWrapper instance. Its getInstance returns one shared
 * builder that is reset on each call, so a chain must reach build() before anyone calls
 * getInstance again.
 */
package com.cylefen.meiti.network;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.cylefen.meiti.util.BaseJsonStringAjaxCallback;

import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class AQueryWrapper {
    private static final String TAG = AQueryWrapper.class.getSimpleName();

    private AQuery aQuery;
    private String url;
    private String content;
    private String token;
    private Class type;
    private AjaxCallback<?> callback;

    private AQueryWrapper() {
    }

    /**
     * Takes the same values that build() copies in, except type, which stays null on this path.
     */
    private AQueryWrapper(AQuery aQuery, String url, String token, String content, AjaxCallback<byte[]> callback) {
        this.aQuery = aQuery;
        this.url = url;
        this.token = token;
        this.content = content;
        this.callback = callback;
    }

    /**
     * Sends without an Authorization header. The JSON is serialized with toString, so a null
     * content throws NullPointerException before any request is made.
     */
    public static void post(AQuery aQuery, String url, JSONObject content, BaseJsonStringAjaxCallback callback) {
        post(aQuery, url, content.toString(), callback, null);
    }

    public static void post(AQuery aQuery, String url, JSONObject content, BaseJsonStringAjaxCallback callback, String token) {
        post(aQuery, url, content.toString(), callback, token);
    }

    /**
     * Both token overloads end here. Authorization is added only when the token is neither null
     * nor empty, and it is sent exactly as given, with no scheme prefix added.
     */
    public static void post(AQuery aQuery, String url, String content, BaseJsonStringAjaxCallback callback, String token) {
        Log.d(TAG, "request url: " + url );
        Log.d(TAG, "request content: " + content);

        HashMap<String, String> header = new HashMap<>();
        // The body is JSON text, so Content-Type is always set on POST, whether or not a token is
        // present.
        header.put("Content-Type", "application/json");
        if (token != null && !"".equals(token)) {
            header.put("Authorization", token);
        }

        // If StringEntity throws UnsupportedCharsetException, the exception is only printed and
        // aQuery.ajax is skipped, so the callback never fires.
        StringEntity entity = null;
        try {
            entity = new StringEntity(content, HTTP.UTF_8);
            // These calls configure the caller's own callback object. The byte[] type means the
            // callback receives raw response bytes, and the UTF-8 entity is passed to AQuery as
            // the POST body.
            callback
                    .type(byte[].class)
                    .url(url)
                    .method(AQuery.METHOD_POST)
                    .param(AQuery.POST_ENTITY, entity);
            // Copies each collected header onto the callback. Building a map first keeps the token
            // rule in one place before the headers are applied.
            for (Map.Entry<String, String> h : header.entrySet()) callback.header(h.getKey(), h.getValue());

            aQuery.ajax(callback);
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }

    }

    public static void get(AQuery aQuery, String url, BaseJsonStringAjaxCallback callback) {
        get(aQuery, url, callback, null);
    }

    /**
     * Only Authorization may be added here; with no body there is no Content-Type. No method is
     * set, so the request uses the callback's default method.
     */
    public static void get(AQuery aQuery, String url, BaseJsonStringAjaxCallback callback, String token) {
        Log.d(TAG, "request url: " + url );

        HashMap<String, String> header = new HashMap<>();
        if (token != null && !"".equals(token)) {
            header.put("Authorization", token);
        }
        callback
                .type(byte[].class)
                .url(url);
        for (Map.Entry<String, String> h : header.entrySet()) callback.header(h.getKey(), h.getValue());

        aQuery.ajax(callback);
    }

    public static class AQueryWrapperBuilder {
        private AQuery aQuery;
        private String url;
        private String token;
        private String content;
        private Class type;
        private AjaxCallback<?> callback;

        /**
         * A single builder is shared by all callers of getInstance.
         */
        private static AQueryWrapperBuilder builder;

        private AQueryWrapperBuilder(AQuery aQuery) {
            this.aQuery = aQuery;
        }

        /**
         * The class lock stops two threads from each creating a builder, but they still share the
         * one instance. A second getInstance clears url, token, content, type and callback even
         * while another caller is still setting them.
         */
        public static AQueryWrapperBuilder getInstance(AQuery aQuery) {
            synchronized (AQueryWrapperBuilder.class) {
                if (builder == null) {
                    builder = new AQueryWrapperBuilder(aQuery);
                }
                builder.clear();
                // The builder is created only once, with the first caller's AQuery, so each call
                // swaps in the current caller's AQuery.
                builder.aQuery = aQuery;
                return builder;
            }
        }

        private void clear() {
            this.url = null;
            this.token = null;
            this.content = null;
            this.type = null;
            this.callback = null;
        }

        /**
         * Only url and callback are required, and url is checked only for null. Content, token and
         * type may stay null on the built wrapper.
         */
        public AQueryWrapper build() {
            if (this.url == null){
                throw new IllegalArgumentException("url is empty or null.");
            }

            if (this.callback == null) {
                throw new IllegalArgumentException("no callback is specified.");
            }

            // The values are copied into a fresh wrapper, so a later getInstance that clears the
            // shared builder leaves this wrapper unchanged.
            AQueryWrapper wrapper = new AQueryWrapper();
            wrapper.aQuery = this.aQuery;
            wrapper.url = this.url;
            wrapper.content = this.content;
            wrapper.token = this.token;
            wrapper.callback = this.callback;
            wrapper.type = this.type;

            return wrapper;
        }

        public AQueryWrapperBuilder url(String url) {
            this.url = url;
            return this;
        }

        public AQueryWrapperBuilder token(String token) {
            this.token = token;
            return this;
        }

        public AQueryWrapperBuilder content(String content) {
            this.content = content;
            return this;
        }

        /**
         * The JSON is serialized right away, so changes made to the JSONObject afterwards are not
         * seen.
         */
        public AQueryWrapperBuilder content(JSONObject content) {
            this.content = content.toString();
            return this;
        }

        public AQueryWrapperBuilder type(Class<?> type) {
            this.type = type;
            return this;
        }

        public AQueryWrapperBuilder callback(AjaxCallback<?> callback) {
            this.callback = callback;
            return this;
        }
    }

}
