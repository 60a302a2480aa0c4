package com.beldelin.one.h7.common.bean;

import java.io.Serializable;

/**
 * The signed-in account as App.getUser_2() builds it from the stored credentials.
 */
public class User implements Serializable {
    private String username;
    private String psw;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPsw() {
        return psw;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }
}
