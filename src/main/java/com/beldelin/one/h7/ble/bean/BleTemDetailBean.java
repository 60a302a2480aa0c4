/*
 * Collects a logger's summary report, which arrives as several packets whose first byte is an
 * index from 0 to 5. Each parseData call decodes one packet into the fields for its index, and
 * packets are independent of each other. reportTimezone and convertTimeMs must be set before
 * packets 0, 3 and 5 are parsed, because those packets turn times into text with them. The WithTem
 * and WithHum getters join a value and its time for display, reformatting the time unless the app
 * language is Chinese.
 */
package com.beldelin.one.h7.ble.bean;

import com.beldelin.one.h7.ble.BlePackUtils;
import com.beldelin.one.h7.common.bean.BaseBean;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.h7.utils.LogUtil;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 温度详情数据
 */
public class BleTemDetailBean extends BaseBean {
    private String recordTime,endRecordTime;//记录开始时间，记录结束时间

    /**
     * Duration fields start as empty objects rather than null, so their getters return a zero
     * duration until their packet is parsed.
     */
    private BleRecordLength recordLength=new BleRecordLength();//记录总时长
    private short recordCount;//记录点数
    private float temAvg,temMKT;//平均温度，MKT

    private BleRecordLength warnMaxLength=new BleRecordLength();//高温时长
    private BleRecordLength warnMinLength=new BleRecordLength();//低温时长

    private String maxTemTime;//最大温度时间
    private String maxTime;//最大温度出现时间
    private float max;//最大温度

    private String minTemTime;//最小温度时间
    private String minTime;//最小温度出现时间
    private float min;//最小温度

    private String readDataTime;//读取数据时间

    /**
     * parseData uses this hour offset for readDataTime. Values 0 to 12 mean UTC plus that many
     * hours; values above 12 mean UTC minus (value − 12) hours.
     */
    public byte reportTimezone;//时区

    /**
     * Passed unchanged to BlePackUtils.parseTime for every timestamp; it stays -1 until a caller
     * assigns it.
     */
    public long convertTimeMs=-1;//时间转换值

    private float humAvg;//湿度平均值


    private BleRecordLength humWarnMaxLength=new BleRecordLength();//湿度高于时长
    private BleRecordLength humWarnMinLength=new BleRecordLength();//湿度低于时长

    private String humMaxTemTime;//湿度最大值时间
    private float humMax;//湿度最大值

    private String humMinTemTime;//湿度最小值时间
    private float humMin;//湿度最小值

    /**
     * Index of the last packet given to parseData.
     */
    byte packIndex;//包索引

    public float getHumAvg(){
        return humAvg;
    }
    public void setHumAvg(float humAvg){
        this.humAvg=humAvg;
    }

    public BleRecordLength getHumWarnMaxLength(){
        return humWarnMaxLength;
    }
    public void setHumWarnMaxLength(BleRecordLength humWarnMaxLength){
        this.humWarnMaxLength=humWarnMaxLength;
    }

    public BleRecordLength getHumWarnMinLength(){
        return humWarnMinLength;
    }
    public void setHumWarnMinLength(BleRecordLength humWarnMinLength){
        this.humWarnMinLength=humWarnMinLength;
    }
    public float getMax(){
    return max;
    }
    public float getMin(){
        return min;
    }

    public float getHumMax(){
        return humMax;
    }
    public float getHumMin(){
        return humMin;
    }

    public String getRecordTime() {
        return recordTime;
    }
    public void setRecordTime(String recordTime){
        this.recordTime=recordTime;
    }

    public String getEndRecordTime() {
        return endRecordTime;

    }
    public void setEndRecordTime(String endRecordTime){
        this.endRecordTime=endRecordTime;
    }

    public BleRecordLength getRecordLength() {
        return recordLength;
    }
    public void setRecordLength(BleRecordLength recordLength){
        this.recordLength=recordLength;
    }


    public short getRecordCount() {
        return recordCount;
    }
    public void setRecordCount(short recordCount){
        this.recordCount=recordCount;
    }
    public float getTemAvg() {
        return temAvg;
    }
    public void setTemAvg(float temAvg){
        this.temAvg=temAvg;
    }


    public float getTemMKT() {
        return temMKT;
    }
    public void setTemMKT(float temMKT){
        this.temMKT=temMKT;
    }

    public BleRecordLength getWarnMaxLength() {
        return warnMaxLength;
    }
    public void setWarnMaxLength(BleRecordLength warnMaxLength){
        this.warnMaxLength=warnMaxLength;
    }
    public BleRecordLength getWarnMinLength() {
        return warnMinLength;
    }
    public void setWarnMinLength(BleRecordLength warnMinLength){
        this.warnMinLength=warnMinLength;
    }

    public String getMaxTemTime() {
        return maxTemTime;
    }

    /**
     * Joins the maximum, with its unit from AppUtils.getTemAndUnit, to its time with a slash. The
     * time is shown as received in Chinese and passed through AppUtils.convertFormat otherwise.
     */
    public String getMaxTemTimeWithTem(boolean isCentigrade) {
        if (AppUtils.isChinese()) {
            return AppUtils.getTemAndUnit(max, isCentigrade) + "/" + maxTemTime;
        } else {
            return AppUtils.getTemAndUnit(max, isCentigrade) + "/" + AppUtils.convertFormat(maxTemTime);
        }
    }

    public String getMinTemTime() {
        return minTemTime;
    }

    /**
     * Same layout as getMaxTemTimeWithTem, for the minimum.
     */
    public String getMinTemTimeWithTem(boolean isCentigrade) {
        if (AppUtils.isChinese()) {
            return AppUtils.getTemAndUnit(min, isCentigrade) + "/" + minTemTime;
        } else {
            return AppUtils.getTemAndUnit(min, isCentigrade) + "/" + AppUtils.convertFormat(minTemTime);
        }
    }

    public String getMaxHumTime() {
        return humMaxTemTime;
    }

    /**
     * Humidity needs no unit conversion: humMax 55.5 gives "55.5%/" followed by the time.
     */
    public String getMaxHumTimeWithHum() {
        if (AppUtils.isChinese()) {
            return humMax + "%/" + humMaxTemTime;
        } else {
            return humMax + "%/" + AppUtils.convertFormat(humMaxTemTime);
        }
    }

    public String getMinHumTime() {
        return humMinTemTime;
    }

    /**
     * Same layout as getMaxHumTimeWithHum, for the minimum humidity.
     */
    public String getMinHumTimeWithHum() {
        if (AppUtils.isChinese()) {
            return humMin + "%/" + humMinTemTime;
        } else {
            return humMin + "%/" + AppUtils.convertFormat(humMinTemTime);
        }
    }

    @Override
    public String toString() {
        return "BleTemDetailBean{" +
                "recordTime='" + recordTime + '\'' +
                ", endRecordTime='" + endRecordTime + '\'' +
                ", recordLength='" + recordLength + '\'' +
                ", recordCount=" + recordCount +
                ", temAvg=" + temAvg +
                ", temMKT=" + temMKT +
                ", warnMaxLength='" + warnMaxLength + '\'' +
                ", warnMinLength='" + warnMinLength + '\'' +
                ", maxTemTime='" + maxTemTime + '\'' +
                ", maxTime='" + maxTime + '\'' +
                ", max=" + max +
                ", minTemTime='" + minTemTime + '\'' +
                ", minTime='" + minTime + '\'' +
                ", min=" + min +
                ", readDataTime='" + readDataTime + '\'' +
                ", reportTimezone=" + reportTimezone +
                ", convertTimeMs=" + convertTimeMs +
                ", humAvg=" + humAvg +
                ", humWarnMaxLength='" + humWarnMaxLength + '\'' +
                ", humWarnMinLength='" + humWarnMinLength + '\'' +
                ", humMaxTemTime='" + humMaxTemTime + '\'' +
                ", humMax=" + humMax +
                ", humMinTemTime='" + humMinTemTime + '\'' +
                ", humMin=" + humMin +
                '}';
    }

    /**
                 * 解析返回的数据
                 *
                 * @param data
                 */
                public void parseData(byte[] data) {
                    // Each call wraps a fresh buffer, so the first byte is always the packet index
                    // and the rest is read in branch order. An index outside 0 to 5 changes only
                    // packIndex. A packet too short for its branch throws
                    // BufferUnderflowException.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    packIndex = byteBuffer.get();
                    if (packIndex == 0) {
                        String timezoneStr="";
                        // Builds the GMT offset text: 8 gives "+8" and GMT+8, and 15 gives 12 − 15
                        // = −3 and GMT-3.
                        if(reportTimezone>12){
                            timezoneStr+=(12-reportTimezone);
                        }else{
                            timezoneStr+="+"+reportTimezone;
                        }
                        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"+timezoneStr));
                        // This is the phone's current time shown in the logger's zone, not a value
                        // from the packet.
                        readDataTime=simpleDateFormat.format(new Date());

                        // Start time, then end time; the calls must stay in the order the packet
                        // holds them.
                        recordTime = BlePackUtils.parseTime(byteBuffer, convertTimeMs,true);
                        endRecordTime = BlePackUtils.parseTime(byteBuffer, convertTimeMs,true);

                    } else if (packIndex == 1) {
                        // Values are decoded into locals and only then stored, so an underflow
                        // partway through leaves all four fields unchanged.
                        BleRecordLength recordLength = BleRecordLength.parseTimeLength(byteBuffer);
                        short recordCount = byteBuffer.getShort();
                        // Each reading takes two bytes: the first goes through
                        // AppUtils.getTemHeight as the integer part, and the second adds
                        // hundredths. An integer part of 25 and a second byte of 50 give 25.5.
                        float temAvg = AppUtils.getTemHeight(byteBuffer.get()) + byteBuffer.get() * 0.01F;
                        float temMKT = AppUtils.getTemHeight(byteBuffer.get()) + byteBuffer.get() * 0.01F;

                        this.recordLength = recordLength;
                        this.recordCount = recordCount;
                        this.temAvg = temAvg;
                        this.temMKT = temMKT;
                    } else if (packIndex == 2) {
                        // The high-temperature duration comes first, then the low one, five bytes
                        // each. The first is stored before the second is read.
                        warnMaxLength = BleRecordLength.parseTimeLength(byteBuffer);
                        warnMinLength = BleRecordLength.parseTimeLength(byteBuffer);
                    } else if (packIndex == 3) {
                        LogUtil.log("转变数据");
                        // Each extreme is a time followed by its two-byte value. max is stored
                        // before min is read, so a packet that ends early still updates max.
                        String maxTemTime = BlePackUtils.parseTime(byteBuffer, convertTimeMs,false);
                        float max = AppUtils.getTemHeight(byteBuffer.get()) + byteBuffer.get() * 0.01F;
                        this.maxTemTime = maxTemTime;
                        this.max = max;
                        String minTemTime = BlePackUtils.parseTime(byteBuffer, convertTimeMs,false);
                        float min = AppUtils.getTemHeight(byteBuffer.get()) + byteBuffer.get() * 0.01F;
                        this.minTemTime = minTemTime;
                        this.min = min;
                    }else if (packIndex == 4) {
                        // The average uses the same two-byte layout as temperature and is followed
                        // by the above-limit and below-limit durations. Each duration is stored as
                        // soon as it is read, but the average only at the end.
                        float humAvg = AppUtils.getTemHeight(byteBuffer.get()) + byteBuffer.get() * 0.01F;
                        humWarnMaxLength = BleRecordLength.parseTimeLength(byteBuffer);
                        humWarnMinLength = BleRecordLength.parseTimeLength(byteBuffer);
                        this.humAvg = humAvg;
                    } else if (packIndex == 5) {
                        // Same layout as packet 3, for the humidity maximum and minimum.
                        String humMaxTemTime = BlePackUtils.parseTime(byteBuffer, convertTimeMs,false);
                        float humMax = AppUtils.getTemHeight(byteBuffer.get()) + byteBuffer.get() * 0.01F;
                        this.humMaxTemTime = humMaxTemTime;
                        this.humMax = humMax;
                        String humMinTemTime = BlePackUtils.parseTime(byteBuffer, convertTimeMs,false);
                        float humMin = AppUtils.getTemHeight(byteBuffer.get()) + byteBuffer.get() * 0.01F;
                        this.humMinTemTime = humMinTemTime;
                        this.humMin = humMin;
                    }
                }

    public String getReadDataTime() {
        return readDataTime;
    }
    public void setReadDataTime(String readDataTime){
        this.readDataTime=readDataTime;
    }
}
