package com.beldelin.one.h7.utils;

import com.beldelin.one.demo.utils.Lg;

/**
 * The h7 screens' log calls under the names they use, carried out by demo.utils.Lg (the app's
 * log helper, with its on/off switch and tag).
 */
public class LogUtil {

    public static void logE(Object msg) {
        Lg.e(String.valueOf(msg));
    }

    public static void logTemp(String msg) {
        Lg.d(msg);
    }

    public static void log(String msg) {
        Lg.i(msg);
    }

    public static void e(String tag, String msg) {
        Lg.e(tag, msg);
    }
}
