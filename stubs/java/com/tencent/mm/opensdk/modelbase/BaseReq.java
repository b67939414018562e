/*
 * Stand-in for the WeChat OpenSDK's BaseReq (com.tencent.mm.opensdk, a billing service): the base of
 * the requests IWXAPI.sendReq takes.
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
