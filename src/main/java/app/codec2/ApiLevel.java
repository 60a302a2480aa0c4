/*
 * Keeps a static level (default 23) that setApiLevel replaces and two getters offset; getMaxLevel
 * ignores it and checks the device SDK instead.
 */
package app.codec2;

import android.os.Build;

public class ApiLevel {

    private static int apiLevel = 23;

    public static void setApiLevel(int level) {
        apiLevel = level;
    }

    public static int getBaseVersion() {
        return apiLevel - 6;
    }

    public static int getCappedLevel() {
        int cappedApiLevel = apiLevel - 9;
        // A level of 250 gives 241, capped to 232.
        return cappedApiLevel <= 232 ? cappedApiLevel : 232;
    }

    private static int getSdkInt(){
        return Build.VERSION.SDK_INT;
    }

    public static boolean isAtLeastApi16() {
        return getSdkInt() >= 16;
    }

    public static final int getMaxLevel() {
        return isAtLeastApi16() ? 251 : 23;
    }
}
