/*
 * Sends messages to Logger under TAG at error, debug or info level, but only while isDebug is
 * true; its initial value is false.
 */
package com.beldelin.one.utils;

import com.orhanobut.logger.Logger;

public class LogUtil {
     public static String TAG = "LogUtil";

    private static boolean isDebug=false;

    public static void e(String values) {
        // The "" + values turns a null message into the text "null".
        if (isDebug)
            Logger.t(TAG).e("" + values);
    }


    public static void d(String values) {
        if (isDebug)
            Logger.t(TAG).d("" + values);
    }


    public static void i(String values) {
        if (isDebug)
            Logger.t(TAG).i("" + values);
    }
}
