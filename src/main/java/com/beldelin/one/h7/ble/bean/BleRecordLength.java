/*
 * Holds a duration decoded from a logger packet as days, hours, minutes and seconds. It formats
 * the duration as a localized text or as a day/hour/minute summary.
 */
package com.beldelin.one.h7.ble.bean;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.h7.common.bean.BaseBean;

import java.nio.ByteBuffer;

/**
 * 记录时长相关类
 */
public class BleRecordLength extends BaseBean {
    private short day;
    private byte hour;
    private byte min;
    private byte second;

    private String timeStr="", summaryStr;

    /**
     * The text is rebuilt on every call, so setTimeStr has no lasting effect. timeStr is non-null
     * after the reset, so hours and minutes are always included, even at zero; days appear only
     * when positive. Example: 0 days, 0 h, 5 min, 3 s gives 0 with the hour unit, 5 with the
     * minute unit and 3 with the second unit.
     */
    public String getTimeStr() {
        timeStr="";
        if (day > 0) {
            timeStr += day + App.getInstance().getString(R.string.day_count);
        }
        if (hour > 0||timeStr!=null) {
            timeStr += hour + App.getInstance().getString(R.string.hour);
        }
        if (min > 0||timeStr!=null) {
            timeStr += min + App.getInstance().getString(R.string.minute);
        }
        timeStr += second + App.getInstance().getString(R.string.second);
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }

    /**
     * Ignores seconds and summaryStr: day 1, hour 2, minute 30 gives "01/02/30".
     */
    public String getSummaryStr() {
        return String.format("%02d/%02d/%02d", day, hour, min);
    }

    public void setSummaryStr(String summaryStr) {
        this.summaryStr = summaryStr;
    }
    /**
     * Consumes five bytes from the caller's buffer: a big-endian short for the day, then hour,
     * minute and second. This leaves the buffer positioned at the caller's next field.
     */
    public static BleRecordLength parseTimeLength(ByteBuffer byteBuffer) {
        BleRecordLength recordLength = new BleRecordLength();
        recordLength.day = byteBuffer.getShort();
        recordLength.hour = byteBuffer.get();
        recordLength.min = byteBuffer.get();
        recordLength.second = byteBuffer.get();
        return recordLength;
    }

    @Override
    public String toString() {
        return "BleRecordLength{" +
                "day=" + day +
                ", hour=" + hour +
                ", min=" + min +
                ", second=" + second +
                ", timeStr='" + timeStr + '\'' +
                ", summaryStr='" + summaryStr + '\'' +
                '}';
    }
}
