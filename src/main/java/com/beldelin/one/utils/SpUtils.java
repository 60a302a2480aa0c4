package com.beldelin.one.utils;

import com.beldelin.one.App;

/**
 * Reads of the app's default preferences (App.prefer) by key.
 */
public class SpUtils {

    public static int getIntValue(String key, int defValue) {
        return App.prefer.getInt(key, defValue);
    }
}
