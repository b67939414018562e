package com.cylefen.meiti.model;

import java.io.Serializable;

/**
 * 只有结果的应答：{"result": true|false}
 */
public class SimpleResponse implements Serializable {

    private boolean result;

    public boolean getResult() {
        return result;
    }
}
