/*
 * Stand-in for the WeChat OpenSDK's WXAPIFactory (com.tencent.mm.opensdk, a billing service).
 * The IWXAPI it makes talks to no WeChat app and no network: it answers as when WeChat is not
 * there, registerApp and sendReq return false and nothing is paid. Only a test's own call
 * setPaid(true) makes them return true (the request is then taken as sent and paid). Every
 * request passed to sendReq is kept; getLastRequest() returns the last one.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static volatile boolean sPaid;
    private static volatile BaseReq sLastRequest;

    private WXAPIFactory() {
    }

    /** For tests: whether WeChat takes and pays the requests sent from now on. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** For tests: the last request passed to sendReq, or null. */
    public static BaseReq getLastRequest() {
        return sLastRequest;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return sPaid;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                sLastRequest = req;
                return sPaid;
            }
        };
    }
}
