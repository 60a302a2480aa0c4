package com.beldelin.one.h7.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.beldelin.one.App;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
        return getFloatStr(getTem(tem, isC)) + getTemUnit(isC);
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

    /** The unit the app shows temperatures in: the "sp_tem_unit_c" setting, Celsius unless set otherwise. */
    public static boolean isC() {
        return App.getInstance().mSp.getBoolean("sp_tem_unit_c", true);
    }

    public static String getTemUnit() {
        return getTemUnit(isC());
    }

    public static String getTemAndUnit(float tem) {
        return getTemAndUnit(tem, isC());
    }

    /** A °C value given as text (as the server sends it). */
    public static String getTemAndUnit(String tem) {
        return getTemAndUnit(Float.parseFloat(tem));
    }

    /** A °C value in the app's unit, with one decimal and no unit. */
    public static String getTemStr(float tem) {
        return getFloatStr(getTem(tem, isC()));
    }

    public static String getFloatStr(float value) {
        // From the float's own decimal text, so that a half such as 0.35 rounds up.
        return new BigDecimal(Float.toString(value)).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    /** A °F value in °C. */
    public static float getTemFromF(float temF) {
        return (temF - 32) / 1.8f;
    }

    /** The logger's sign-and-magnitude byte for a whole part, the inverse of getTemHeight: -5 gives 0x85. */
    public static byte toTemHeight(byte value) {
        return value < 0 ? (byte) (0x80 | -value) : value;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
