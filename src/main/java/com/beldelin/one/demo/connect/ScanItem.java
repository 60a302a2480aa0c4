/*
 * Holds one scanned label's readings and flags, which ScanListAdapter renders as a row and matches
 * by labelId.
 */
package com.beldelin.one.demo.connect;

public class ScanItem {
    //标签ID
    String labelId;
    //搜索列表昵称
    String nickname = null;
    //电量
    float power = 0F;
    //是否开启警报
    boolean isWarnings = false;
    boolean isRecording = false;
    //是否LCD设备
    boolean isLcdDevice = true;
    //温度标志
    int tempMarkResource = 0;
    byte status;
    //是否单次启动模式
    boolean isOneOffLabel = false;
    //是否仅温度标签
    boolean isTempOnlyLabel = false;
    float temp = 0F;
    int hum = 0;
    /**
     * The bounds are inclusive: a temperature equal to either one shows as abnormal while
     * recording.
     */
    float min_temp = 0F;
    float max_temp = 0F;
}
