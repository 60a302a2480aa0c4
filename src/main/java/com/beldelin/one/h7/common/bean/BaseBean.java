/*
 * A Serializable base bean that carries one Serializable result, so a subclass and its result
 * serialize together.
 */
package com.beldelin.one.h7.common.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
    private Serializable result;

    public Serializable getResult () {
        return result;
    }

    public void setResult (Serializable serializable) {
        result = serializable;
    }
}
