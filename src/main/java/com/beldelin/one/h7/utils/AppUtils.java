package com.beldelin.one.h7.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * App facts (version, language), the temperature display rules (values kept in °C, shown in °C or
 * °F with one decimal) and the logger's value and time formats.
 */
public class AppUtils {

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /** The versionName of the installed app, "" if the package manager does not know it. */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A °C value in the chosen unit. */
    public static float getTem(float tem, boolean isC) {
        return isC ? tem : tem * 1.8f + 32;
    }

    public static String getTemUnit(boolean isC) {
        return isC ? "℃" : "℉";
    }

    /** A °C value as text in the chosen unit, e.g. 25 with isC false gives "77.0℉". */
    public static String getTemAndUnit(float tem, boolean isC) {
        return String.format(Locale.US, "%.1f", getTem(tem, isC)) + getTemUnit(isC);
    }

    /**
     * Whole part of a logger value from its sign-and-magnitude byte (bit 7 the sign, bits 0-6 the
     * size): 0x05 gives 5, 0x85 gives -5.
     */
    public static int getTemHeight(byte value) {
        return (value & 0x80) != 0 ? -(value & 0x7F) : value;
    }

    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /** Date and time as shown to the user: "yyyy-MM-dd HH:mm:ss" in Chinese, "MM/dd/yyyy HH:mm:ss" otherwise. */
    public static SimpleDateFormat getLocalFormat() {
        return new SimpleDateFormat(isChinese() ? "yyyy-MM-dd HH:mm:ss" : "MM/dd/yyyy HH:mm:ss", Locale.US);
    }

    /** A "yyyy-MM-dd HH:mm:ss" time in the local format (date, a space, time); unparsable text is returned as it is. */
    public static String convertFormat(String time) {
        try {
            return getLocalFormat().format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time));
        } catch (ParseException e) {
            return time;
        }
    }
}
