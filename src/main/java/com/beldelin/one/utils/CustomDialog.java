package com.beldelin.one.utils;

import android.content.Context;

import com.beldelin.one.h7.common.views.LoadingDialog;

/**
 * The demo screens' progress dialog: h7's LoadingDialog (spinner and message) under the name and
 * calls those screens use.
 */
public class CustomDialog extends LoadingDialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setMessages(String message) {
        setMessage(message);
    }
}
