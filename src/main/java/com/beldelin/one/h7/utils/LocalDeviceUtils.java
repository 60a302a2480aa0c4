package com.beldelin.one.h7.utils;

import android.os.Build;

import com.beldelin.one.utils.StringUtil;

/**
 * This phone as the web service knows it: model, Android version and network address, read once
 * at start (App.onCreate) and sent with every upload (NetUtils.getDataBaseMap).
 */
public class LocalDeviceUtils {
    public static String model;
    public static String osVersion;
    public static String macAddress;

    public static void init() {
        model = Build.MANUFACTURER + " " + Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        macAddress = StringUtil.getMacAddress();
    }
}
