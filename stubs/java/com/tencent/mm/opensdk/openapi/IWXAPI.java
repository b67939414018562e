/*
 * Stand-in for the WeChat OpenSDK's IWXAPI (com.tencent.mm.opensdk, a billing service); made by
 * WXAPIFactory. Only the members the app calls.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
