package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 服务器返回的业务错误：{"errcode": N, "errmsg": "..."}。
 * 没有 errcode 的应答解析后 errcode 为 -1，即不是错误。
 */
public class Err implements Serializable {

    private int errcode = -1;
    private String errmsg;

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
