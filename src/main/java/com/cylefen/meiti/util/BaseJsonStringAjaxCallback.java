package com.cylefen.meiti.util;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cylefen.meiti.R;
import com.cylefen.meiti.model.Err;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.Charset;

/**
 * The callback of every server call: the server answers a success with its bare payload, and a
 * failure with {"errcode": N, "errmsg": "..."}.
 */
public abstract class BaseJsonStringAjaxCallback extends AjaxCallback<byte[]> {

    protected Context mContext;
    protected Gson gson = new Gson();

    public BaseJsonStringAjaxCallback(Context context) {
        mContext = context;
    }

    @Override
    public void callback(String url, byte[] data, AjaxStatus status) {
        String body = data != null ? new String(data, Charset.forName("UTF-8")) : status.getError();
        Err err = body == null ? null : toErr(body);
        if (err != null && err.getErrcode() != -1) {
            businessFailCallback(err);
        } else if (data == null) {
            failCallback();
        } else {
            businessCallback(body);
        }
    }

    private Err toErr(String body) {
        if (!body.trim().startsWith("{")) {
            return null;
        }
        try {
            return gson.fromJson(body, Err.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    protected abstract void businessCallback(String json);

    protected void businessFailCallback(Err err) {
        BaseUtils.alert(err.getErrmsg());
    }

    protected void failCallback() {
        BaseUtils.alert(mContext.getString(R.string.failed_network));
    }
}
