/*
 * String constants whose values equal their own field names, plus two mutable static fields shared
 * across the app.
 */
package com.beldelin.one.utils;

public class MyConstant {
    public static String delayTime = "delayTime";
    public static String intervalTime = "intervalTime";
    public static String tpCount = "tpCount";
    public static int MEASURETYPE;

    public static boolean ISREALTIME;

    public static String tpMax = "tpMax";
    public static String tpMin = "tpMin";
}
