package com.beldelin.one.h7.detail.bean;

import com.beldelin.one.h7.common.bean.BaseBean;

/**
 * Answer of "getGeneratePdf": code "0" when the report was made, and data, the address to
 * download it from.
 */
public class ResultPdf extends BaseBean {
    private String code;
    private String data;

    public String getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
