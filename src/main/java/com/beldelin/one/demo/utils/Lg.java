/*
 * Logging wrapper over android.util.Log. The isDebug switch gates every call, and the one-argument
 * overloads use the fixed tag "Demo". With isDebug false, every method returns without logging.
 */
package com.beldelin.one.demo.utils;

import android.util.Log;

/**
 * Log Utils
 */
public class Lg{

    /**
     * Throwing here blocks creation even through reflection, so the class serves only as a holder
     * of static methods.
     */
    private Lg(){
        /* cannot be instantiated */
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 是否需要打印日志
     */
    private static final boolean isDebug = false;
    private static final String TAG = "Demo";

    /**
     * The single-argument forms log under TAG; the two-argument forms below take a caller-supplied
     * tag.
     */
    public static void i(String msg){
        if(isDebug) Log.i(TAG, msg);
    }

    public static void d(String msg){
        if(isDebug) Log.d(TAG, msg);
    }

    public static void e(String msg){
        if(isDebug) Log.e(TAG, msg);
    }

    public static void v(String msg){
        if(isDebug) Log.v(TAG, msg);
    }

    public static void w(String msg){
        if(isDebug) Log.w(TAG, msg);
    }

    /**
     * These pass the given tag straight to Log, so its value is not checked here.
     */
    public static void i(String tag, String msg){
        if(isDebug) Log.i(tag, msg);
    }

    public static void d(String tag, String msg){
        if(isDebug) Log.d(tag, msg);
    }

    public static void e(String tag, String msg){
        if(isDebug) Log.e(tag, msg);
    }

    public static void v(String tag, String msg){
        if(isDebug) Log.v(tag, msg);
    }

    public static void w(String tag, String msg){
        if(isDebug) Log.w(tag, msg);
    }
}
