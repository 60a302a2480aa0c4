/*
 * Shows short or long toasts through the application context App.mContext, taking either plain
 * text or a string resource id.
 */
package com.beldelin.one.demo.utils;

import android.widget.Toast;

import com.beldelin.one.App;

public class ToastUtil {

    public static void toastShow(String text) {
        Toast.makeText(App.mContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The int overloads treat the argument as a string resource id, which Toast resolves to its
     * text.
     */
    public static void toastShow(int text) {
        Toast.makeText(App.mContext, text, Toast.LENGTH_SHORT).show();
    }

    public static void toastShowLong(String text) {
        Toast.makeText(App.mContext, text, Toast.LENGTH_LONG).show();
    }

    public static void toastShowLong(int text) {
        Toast.makeText(App.mContext, text, Toast.LENGTH_LONG).show();
    }
}
