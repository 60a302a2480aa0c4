package com.beldelin.one.utils;

import android.os.Handler;

import com.beldelin.one.App;

/**
 * UI helpers for the NFC screens: the handler that receives the worker's replies is the one App
 * keeps (App.setHandler/getHandler), and texts come from the application's resources.
 */
public class UIUtils {

    public static void setHandler(Handler handler) {
        App.setHandler(handler);
    }

    public static String getString(int resId) {
        return App.getmContext().getString(resId);
    }
}
