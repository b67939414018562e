package com.cylefen.meiti.util;

import android.content.Context;

import com.androidquery.AQuery;
import com.cylefen.meiti.TokenPersistent;
import com.cylefen.meiti.model.Err;
import com.cylefen.meiti.network.AQueryWrapper;

/**
 * Asks the server whether something newer than what the app has is there, and tells the listener.
 */
public abstract class UpdateChecker {

    public interface OnCheckingListener {
        void onCheckingErrorResponse();

        void onCheckingSuccessResponse(String jsonResult);
    }

    protected final Context mContext;
    private OnCheckingListener mListener;

    public UpdateChecker(Context context) {
        mContext = context;
    }

    public void setOnCheckingListener(OnCheckingListener listener) {
        mListener = listener;
    }

    public abstract void check();

    /** GETs the url and hands the answer to the listener */
    protected void check(String url) {
        AQueryWrapper.get(new AQuery(mContext), url, new BaseJsonStringAjaxCallback(mContext) {
            @Override
            protected void businessCallback(String json) {
                if (mListener != null) {
                    mListener.onCheckingSuccessResponse(json);
                }
            }

            @Override
            protected void businessFailCallback(Err err) {
                failCallback();
            }

            @Override
            protected void failCallback() {
                if (mListener != null) {
                    mListener.onCheckingErrorResponse();
                }
            }
        }, TokenPersistent.getToken(mContext));
    }
}
