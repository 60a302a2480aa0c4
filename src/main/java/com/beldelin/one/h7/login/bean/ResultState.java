package com.beldelin.one.h7.login.bean;

import com.beldelin.one.h7.common.bean.BaseBean;

/**
 * Answer of the service methods that only report whether they worked; NetUtils.isSuccess reads
 * the state.
 */
public class ResultState extends BaseBean {
    private String state;

    public String getState() {
        return state;
    }
}
