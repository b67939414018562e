package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 文件上传结果：{"url": "..."}
 */
public class UploadResult implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }
}
