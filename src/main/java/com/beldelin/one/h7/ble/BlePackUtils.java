/*
 * Builds command packets for a BLE device and writes them through a shared BleHelper that init
 * supplies. Each sender method fills a small payload, wraps it with BlePack.buildPack under one of
 * the MSG_ type codes, and passes the result to writeDate. writeDate drops the pack when no helper
 * is connected; otherwise it sends the pack and records its type byte in sendMsgType. parseTime
 * works in the other direction, turning the device's six-byte time layout into a formatted string.
 * sendMsgType and receiveMsgType are static, so every caller shares them until clearMsgType
 * empties them.
 */
package com.beldelin.one.h7.ble;

import android.os.SystemClock;

import com.beldelin.one.h7.ble.bean.BlePack;
import com.beldelin.one.h7.utils.LogUtil;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class BlePackUtils {
    /**
     * Null until init runs, and while it is null writeDate only logs.
     */
    private static BleHelper sBleHelper;
    public static final byte MSG_START_RECORD = (byte) 0;
    public static final byte MSG_SET_RECORD_RANGE = (byte) 1;
    public static final byte MSG_SET_WARN_MAX = (byte) 3;
    public static final byte MSG_SET_WARN_MIN = (byte) 2;
    public static final byte MSG_GET_TEM = (byte) 4;
    public static final byte MSG_SET_TIME = (byte) 5;
    public static final byte MSG_STOP_RECORD = (byte) 6;
    public static final byte MSG_STOP_BUTTON_SHUT_DOWN = (byte) 7;
    public static final byte MSG_SET_BROCAST_TIME_RANGE = (byte) 8;
    public static final byte MSG_SET_WARN_TYPE = (byte) 9;
    public static final byte MSG_SET_DELAY_RECODE_TIME = (byte) 10;
    public static final byte MSG_SET_SYSTEM_CONFIG = (byte) 11;
    public static final byte MSG_SET_GOOD_INFO = (byte) 12;
    public static final byte MSG_GET_CONFIG_AND_TEM = (byte) 13;
    public static final byte MSG_GET_GOOG_INFO = (byte) 14;
    public static final byte MSG_GET_TEM_DETAIL = (byte) 15;
    public static final byte MSG_SET_HUM_WARN_MAX = (byte) 17;
    public static final byte MSG_SET_HUM_WARN_MIN = (byte) 16;
    public static final byte MSG_GET_HUM = (byte) 18;


    /**
     * Codes above 127 wrap when cast, so 136 is stored as -120, 130 as -126 and 128 as -128;
     * compare them as bytes, not ints.
     */
    public static final byte MSG_END_DATA = (byte) 136;
    public static final byte MSG_ANSER = (byte) 130;
    public static final byte MSG_ERROR = (byte) 128;

    /**
     * Holds each distinct type byte that writeDate has sent, in the order each was first sent.
     */
    public static ArrayList<Byte> sendMsgType = new ArrayList<>();
    public static HashMap<Byte,BlePack> receiveMsgType = new HashMap<>();

    public static void init(BleHelper bleHelper) {
        sBleHelper = bleHelper;
    }

    public static void clearMsgType() {
        sendMsgType.clear();
        receiveMsgType.clear();
    }

    /**
     * Sends the phone's current local time in this order: second, minute, hour, day, month counted
     * from 1, year minus 2000, then a timezone byte.
     */
    public static void setTime() {
        byte[] data = new byte[7];
        Calendar calendar = Calendar.getInstance();

        data[0] = (byte) calendar.get(Calendar.SECOND);
        data[1] = (byte) calendar.get(Calendar.MINUTE);
        data[2] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        data[3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        data[4] = (byte) (calendar.get(Calendar.MONTH) + 1);
        data[5] = (byte) (calendar.get(Calendar.YEAR) - 2000);

        // Whole hours only: integer division truncates, so a +5:30 offset gives 5. A negative
        // offset is stored as 12 minus the offset, so -5 becomes 17, the same rule
        // BleConfigBean.parseConfigPack decodes.
        int tz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        if (tz < 0) {
            tz = 12 - tz;
        }
        data[6] = (byte) tz;

        byte[] pack = BlePack.buildPack(MSG_SET_TIME, data);
        writeDate(pack);
    }

    public static void getRealTimeData() {
        byte[] data = new byte[1];
        data[0] = (byte) 0;
        byte pack[] = BlePack.buildPack(MSG_GET_TEM, data);
        writeDate(pack);
    }

    public static void startRecord() {
        byte[] bArr = new byte[]{(byte) 0, (byte) 1};
        byte[] pack = BlePack.buildPack(MSG_START_RECORD, bArr);
        writeDate(pack);
    }

    public static void startRecord2() {
        byte[] bArr = new byte[]{(byte) 0, (byte) 1};
        // Uses the buildPack overload that takes an extra trailing byte, here 0, with the same
        // payload as startRecord.
        byte[] pack = BlePack.buildPack(MSG_START_RECORD, bArr, (byte) 0);
        writeDate(pack);
    }

    public static void getConfigs() {
        byte[] temp = new byte[]{(byte) 15};
        byte[] pack = BlePack.buildPack(MSG_GET_CONFIG_AND_TEM, temp);
        writeDate(pack);
    }

    public static void getGoodInfos() {
        byte[] temp = new byte[]{(byte) 15};
        byte[] pack = BlePack.buildPack(MSG_GET_GOOG_INFO, temp);
        writeDate(pack);
    }

    public static void getTemDetail() {
        byte[] data = new byte[1];
        data[0] = (byte) 15;
        byte pack[] = BlePack.buildPack(MSG_GET_TEM_DETAIL, data);
        writeDate(pack);
    }

    public static void setConfig(byte[] data) {
        byte[] pack = BlePack.buildPack(MSG_SET_SYSTEM_CONFIG, data);
        writeDate(pack);
    }

    public static void setReportTimeZone(byte[] temp) {
        byte[] pack = BlePack.buildPack(MSG_SET_TIME, temp);
        writeDate(pack);

    }

    public static void setTemWarnMax(byte[] temp) {
        byte[] pack = BlePack.buildPack(MSG_SET_WARN_MAX, temp);
        writeDate(pack);
    }

    public static void setTemWarnMin(byte[] temp) {
        byte[] pack = BlePack.buildPack(MSG_SET_WARN_MIN, temp);
        writeDate(pack);
    }

    public static void setHumWarnMax(byte[] temp) {
        byte[] pack = BlePack.buildPack(MSG_SET_HUM_WARN_MAX, temp);
        writeDate(pack);
    }

    public static void setHumWarnMin(byte[] temp) {
        byte[] pack = BlePack.buildPack(MSG_SET_HUM_WARN_MIN, temp);
        writeDate(pack);
    }

    public static void setWarnType(byte[] temp) {
        byte[] pack = BlePack.buildPack(MSG_SET_WARN_TYPE, temp);
        writeDate(pack);
    }

    public static void setStopButtonShutDown(byte[] temp) {
        byte[] pack = BlePack.buildPack(MSG_STOP_BUTTON_SHUT_DOWN, temp);
        writeDate(pack);
    }


    /**
     * Delegates with convertTime -1.
     */
    public static String parseTime(ByteBuffer byteBuffer, boolean hasWeek) {
        return parseTime(byteBuffer, -1, hasWeek);
    }

    /**
     * 解析蓝牙数据串为时间
     *
     * @param byteBuffer  数据
     * @param convertTime 转换值（减去的毫秒数）
     * @return 时间
     */
    public static String parseTime(ByteBuffer byteBuffer, long convertTime, boolean hasWeek) {
        // Reads the six bytes in device order and advances the buffer, so the caller can keep
        // reading after the timestamp; the result is formatted in the phone's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        byte second = byteBuffer.get();
        byte minute = byteBuffer.get();
        byte hour = byteBuffer.get();
        byte day = byteBuffer.get();
        // The wire counts months from 1 and Calendar counts from 0, so 3 on the wire becomes
        // Calendar's March index 2.
        byte month = (byte) (byteBuffer.get() - 1);
        byte year = byteBuffer.get();

        if (hasWeek) {
            // 跳过星期字节
            byteBuffer.get();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(2000 + year, month, day, hour, minute, second);

        // convertTime is subtracted, so a positive value moves the result earlier.
        return format.format(new Date(calendar.getTimeInMillis() - convertTime));
    }

    /**
     * Splits data into 16-byte chunks and sends each as its own pack with the type byte in front,
     * so 40 bytes go out as three packs carrying 16, 16 and 8 bytes. Empty data sends nothing. The
     * 100 ms sleep after each pack blocks the calling thread.
     */
    public static void setGoodInfo(byte type, byte[] data) {
        int totalPackNum = data.length / 16;
        if (data.length % 16 != 0) {
            totalPackNum++;
        }

        LogUtil.logE("总共包：" + totalPackNum);

        for (int i = 0; i < totalPackNum; i++) {
            if (i == totalPackNum - 1) {
                byte[] dataTemp = new byte[data.length - i * 16 + 1];
                dataTemp[0] = type;
                System.arraycopy(data, i * 16, dataTemp, 1, dataTemp.length - 1);
                byte[] pack = BlePack.buildPack(BlePackUtils.MSG_SET_GOOD_INFO, dataTemp);
                // Byte 1 of the last pack is overwritten with the remaining byte count plus one,
                // so 40 bytes give 9.
                pack[1] = (byte) (data.length - i * 16 + 1);
                writeDate(pack);
            } else {
                byte[] dataTemp = new byte[17];
                dataTemp[0] = type;

                System.arraycopy(data, i * 16, dataTemp, 1, 16);
                byte[] pack = BlePack.buildPack(BlePackUtils.MSG_SET_GOOD_INFO, dataTemp);
                // For earlier packs, byte 1 becomes the remaining bytes plus the remaining packs:
                // 40 bytes give 43 for the first pack and 26 for the second.
                pack[1] = (byte) (data.length - i * 16 + totalPackNum - i);
                writeDate(pack);
            }
            SystemClock.sleep(100);
        }
    }

    public static void stopRecord() {
        byte pack[] = BlePack.buildPack(MSG_STOP_RECORD);
        writeDate(pack);
    }

    /**
     * Requests stored temperature records starting at index. An index of 0 is raised to 1, and the
     * index goes out as two big-endian bytes, so 300 becomes 0x01, 0x2C.
     */
    public static void getRAllData(short index) {
        LogUtil.logTemp("拿温度数据，起始点：" + index);
        if (index == 0) {
            index = 1;
        }
        byte[] idbs = ByteBuffer.allocate(2).putShort(index).array();
        byte pack[] = BlePack.buildPack(MSG_GET_TEM, idbs);
        writeDate(pack);
    }

    /**
     * Works like getRAllData but sends MSG_GET_HUM, with a third payload byte after the index.
     */
    public static void getRAllDataHumTem(short index) {
        ByteBuffer allocate = ByteBuffer.allocate(3);
        LogUtil.logTemp("拿湿度数据，起始点：" + index);
        if (index == 0) {
            index = 1;
        }
        allocate.putShort(index);
        allocate.put((byte) 0x86);
        byte pack[] = BlePack.buildPack(MSG_GET_HUM, allocate.array());
        writeDate(pack);
    }

    /**
     * Sending requires that init supplied a helper that reports it is connected. Otherwise the
     * pack is only logged and lost, and sendMsgType stays unchanged.
     */
    public static void writeDate(byte[] pack) {
        if (sBleHelper == null || !sBleHelper.isConnected()) {
            LogUtil.logE("写入失败:" + Arrays.toString(pack));
        } else {
            sBleHelper.send(pack);
            // Byte 2 of the pack is recorded once for each distinct value.
            if (!sendMsgType.contains(pack[2])) {
                sendMsgType.add(pack[2]);
            }
        }
    }
}
