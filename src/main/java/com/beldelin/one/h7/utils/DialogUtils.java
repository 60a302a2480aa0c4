package com.beldelin.one.h7.utils;

import android.content.Context;

import com.beldelin.one.demo.utils.ToastUtil;

/**
 * The h7 screens' toasts, shown through the app's ToastUtil (which uses the application context,
 * so the caller's context is not needed).
 */
public class DialogUtils {

    public static void showToast(Context context, String msg) {
        ToastUtil.toastShow(msg);
    }

    public static void showLongToast(Context context, String msg) {
        ToastUtil.toastShowLong(msg);
    }
}
