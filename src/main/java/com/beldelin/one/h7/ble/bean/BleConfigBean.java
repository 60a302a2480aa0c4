/*
 * Holds a device's configuration and shipment details decoded from BLE packets. parseConfigPack
 * fills a different group of fields for each sub-packet, chosen by its first byte: 0 for identity
 * and recording settings, 1 for temperature limits, time and time zones, and 2 for humidity
 * limits. parseGoodPack appends text to one of six builders, so clearGoodInfos must run before a
 * fresh read. Limits are kept as a whole byte and a hundredths byte, which the getters combine
 * into floats. convertTimeMs is derived from the device and report time zones.
 */
package com.beldelin.one.h7.ble.bean;

import android.content.Context;

import com.beldelin.one.R;
import com.beldelin.one.h7.common.bean.BaseBean;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.h7.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class BleConfigBean extends BaseBean{
    public byte packIndex;
    public int id;//ID
    public byte reportLanguage;//语言
    public byte deviceProperty; //设备性质
    /**
     * Starts at 1, so isC reports true before any config pack arrives.
     */
    public byte reportTemUnit=1;//温度单位
    public byte powerOnDeley; //上电延时
    public byte state;//状态
    public short recordDuration;//记录间隔
    public byte recordDeley;  //延时记录
    public byte alarm_deley;  //报警延时
    public byte versionH;
    public byte versionM;
    public byte versionL;
    public byte warnTemMaxH;
    public byte warnTemMaxL;
    public byte warnTemMinH;
    public byte warnTemMinL;

    public byte warnHumMaxH;
    public byte warnHumMaxL;
    public byte warnHumMinH;
    public byte warnHumMinL;
    public byte startMode;//启动方式
    public byte reportTimeZone;
    public byte warnType;
    public byte allowButtonShutDown=1;
    public byte second;
    public byte minute;
    public byte hour;
    public byte day;
    public byte month;
    public byte year;
    public byte deviceTimezone;

    public StringBuilder waybillNo=new StringBuilder();//运单号
    public StringBuilder boxNo=new StringBuilder();//箱号
    public StringBuilder sendMan=new StringBuilder();//发货方 ;
    public StringBuilder receiveMan=new StringBuilder();//收货方
    public StringBuilder goodDesc=new StringBuilder();//物品描述
    public StringBuilder remark=new StringBuilder();//备注 ;

    /**
     * Holds the hour difference between the device and report time zones in milliseconds, set by
     * sub-packet 1.
     */
    public long convertTimeMs;

    public boolean isC(){
        return this.reportTemUnit==1;
    }



    /**
     * Replaces each builder with a new empty one. parseGoodPack only appends, so without this step
     * a second read would add its text after the first.
     */
    public void clearGoodInfos(){
        waybillNo=new StringBuilder();//运单号
        boxNo=new StringBuilder();//箱号
        sendMan=new StringBuilder();//发货方 ;
        receiveMan=new StringBuilder();//收货方
        goodDesc=new StringBuilder();//物品描述
        remark=new StringBuilder();
    }

    @Override
    public String toString() {
        return "BleConfigBean{" +
                "reportLanguage=" + reportLanguage +
                ", deviceProperty=" + deviceProperty +
                ", reportTemUnit=" + reportTemUnit +
                ", powerOnDeley=" + powerOnDeley +
                ", state=" + state +
                ", recordDuration=" + recordDuration +
                ", recordDeley=" + recordDeley +
                ", versionH=" + versionH +
                ", versionM=" + versionM +
                ", versionL=" + versionL +
                ", warnTemMaxH=" + warnTemMaxH +
                ", warnTemMaxL=" + warnTemMaxL +
                ", warnTemMinH=" + warnTemMinH +
                ", warnTemMinL=" + warnTemMinL +
                ", warnHumMaxH=" + warnHumMaxH +
                ", warnHumMaxL=" + warnHumMaxL +
                ", warnHumMinH=" + warnHumMinH +
                ", warnHumMinL=" + warnHumMinL +
                ", startMode=" + startMode +
                ", reportTimeZone=" + reportTimeZone +
                ", warnType=" + warnType +
                ", allowButtonShutDown=" + allowButtonShutDown +
                ", second=" + second +
                ", minute=" + minute +
                ", hour=" + hour +
                ", day=" + day +
                ", month=" + month +
                ", year=" + year +
                ", deviceTimezone=" + deviceTimezone +
                ", waybillNo=" + waybillNo +
                ", boxNo=" + boxNo +
                ", sendMan=" + sendMan +
                ", receiveMan=" + receiveMan +
                ", goodDesc=" + goodDesc +
                ", remark=" + remark +
                ", convertTimeMs=" + convertTimeMs +
                '}';
    }

    /**
     * Copies every field. The six text builders are rebuilt from their contents, so appending to
     * the copy leaves this bean's text unchanged. Where a builder here is null, the copy keeps its
     * own empty one.
     */
    public BleConfigBean copyBean(){
        BleConfigBean bleConfigBean=new BleConfigBean();
        bleConfigBean.packIndex=packIndex;
        bleConfigBean.id=id;//ID
        bleConfigBean.reportLanguage=reportLanguage;//语言
        bleConfigBean.reportTemUnit=reportTemUnit;//温度单位
        bleConfigBean.deviceProperty=deviceProperty ; //设备性质
        bleConfigBean.powerOnDeley=powerOnDeley; //上电延时
        bleConfigBean.state=state;//状态
        bleConfigBean.recordDuration=recordDuration;//记录间隔
        bleConfigBean.recordDeley=recordDeley;  //延时记录
        bleConfigBean.alarm_deley=alarm_deley;  //报警延时
        bleConfigBean.versionH=versionH;
        bleConfigBean.versionM=versionM;
        bleConfigBean.versionL=versionL;
        bleConfigBean.warnTemMaxH=warnTemMaxH;
        bleConfigBean.warnTemMaxL=warnTemMaxL;
        bleConfigBean.warnTemMinH=warnTemMinH;
        bleConfigBean.warnTemMinL=warnTemMinL;

        bleConfigBean.warnHumMaxL=warnHumMaxL;
        bleConfigBean.warnHumMaxH=warnHumMaxH;
        bleConfigBean.warnHumMinH=warnHumMinH;
        bleConfigBean.warnHumMinL=warnHumMinL;
        bleConfigBean.startMode=startMode;//启动方式
        bleConfigBean.reportTimeZone=reportTimeZone;
        bleConfigBean.warnType=warnType;
        bleConfigBean.allowButtonShutDown=allowButtonShutDown;
        bleConfigBean.second=second;
        bleConfigBean.minute=minute;
        bleConfigBean.hour=hour;
        bleConfigBean.day=day;
        bleConfigBean.month=month;
        bleConfigBean.year=year;
        bleConfigBean.deviceTimezone=deviceTimezone;
        bleConfigBean.convertTimeMs=convertTimeMs;

        if(waybillNo!=null){
            bleConfigBean.waybillNo=new StringBuilder();
            bleConfigBean.waybillNo.append(waybillNo.toString());
        }
        if(boxNo!=null){
            bleConfigBean.boxNo=new StringBuilder();
            bleConfigBean.boxNo.append(boxNo.toString());//箱号
        }
        if(sendMan!=null){
            bleConfigBean.sendMan=new StringBuilder();
            bleConfigBean.sendMan.append(sendMan.toString());//发货方 ;
        }
        if(receiveMan!=null){
            bleConfigBean.receiveMan=new StringBuilder();
            bleConfigBean.receiveMan.append(receiveMan.toString());//收货方
        }
        if(goodDesc!=null){
            bleConfigBean.goodDesc=new StringBuilder();
            bleConfigBean.goodDesc.append(goodDesc.toString());//物品描述
        }
        if(remark!=null){
            bleConfigBean.remark=new StringBuilder();
            bleConfigBean.remark.append(remark.toString());//备注 ;
        }
        return bleConfigBean;
    }

    public void parseGoodPack(byte[] data) {
        // The first byte picks the field, 0 to 5 in declaration order, and any other value
        // discards the packet. Each later byte becomes one char, so text split across packets
        // accumulates: "AB" then "CD" gives "ABCD".
        int index = data[0];
        if (index == 0) {
            for (int i = 1; i < data.length; i++) {
                waybillNo.append((char)data[i]);
            }
        }else if (index == 1) {
            for (int i = 1; i < data.length; i++) {
                boxNo.append((char)data[i]);
            }
        }else if (index == 2) {
            for (int i = 1; i < data.length; i++) {
                sendMan.append((char)data[i]);
            }
        }else if (index == 3) {
            for (int i = 1; i < data.length; i++) {
                receiveMan.append((char)data[i]);
            }
        }else if (index == 4) {
            for (int i = 1; i < data.length; i++) {
                goodDesc.append((char)data[i]);
            }
        }else if (index == 5) {
            for (int i = 1; i < data.length; i++) {
                remark.append((char)data[i]);
            }
        }
    }

    /**
     * Maps states 1 to 4 to their labels; any other value, 0 included, gives the used label.
     */
    public String getStateStr(Context context){
        if(state==1){
            return context.getString(R.string.unstart) ;
        }else if(state==2){
            return context.getString(R.string.count_down_start) ;
        }else if(state==3){
            return context.getString(R.string.recording);
        }else if(state==4){
            return context.getString(R.string.stoped);
        }else{
            return context.getString(R.string.used);
        }
    }

    /**
     * Only 2 and 3 have their own labels; every other value falls back to type 1.
     */
    public String getWarnTypeStr(Context context){
        if(this.warnType==3){
            return context.getString(R.string.baojing_type3) ;
        }else if(this.warnType==2){
            return context.getString( R.string.baojing_type2) ;
        }else{
            return context.getString(R.string.baojing_type1) ;
        }
    }

    public void parseConfigPack(byte[] data) {

        // ByteBuffer reads big-endian, so the id bytes 0,0,1,0 give 256. A sub-packet shorter than
        // its fields makes the buffer throw BufferUnderflowException. An unknown sub-packet number
        // updates only packIndex.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        packIndex=byteBuffer.get();
        if (packIndex == 0) {
            id=byteBuffer.getInt();
            reportLanguage=byteBuffer.get();
            deviceProperty=byteBuffer.get();
            reportTemUnit=byteBuffer.get();
            powerOnDeley=byteBuffer.get();//上电延时
            state=byteBuffer.get();
            recordDuration=byteBuffer.getShort();
            recordDeley=byteBuffer.get();
            versionH=byteBuffer.get();
            versionM=byteBuffer.get();
            versionL=byteBuffer.get();
        }else if(packIndex == 1){
            // The whole-number bytes go through AppUtils.getTemHeight, while the hundredths bytes
            // are stored as received.
            warnTemMaxH=((byte) AppUtils.getTemHeight(byteBuffer.get()));
            warnTemMaxL=(byteBuffer.get());
            warnTemMinH=((byte) AppUtils.getTemHeight(byteBuffer.get()));
            warnTemMinL=(byteBuffer.get());
            startMode=byteBuffer.get();
            reportTimeZone=byteBuffer.get();
            warnType=byteBuffer.get();
            allowButtonShutDown=byteBuffer.get();
            second=byteBuffer.get();
            minute=byteBuffer.get();
            hour=byteBuffer.get();
            day=byteBuffer.get();
            month=byteBuffer.get();
            year=byteBuffer.get();
            deviceTimezone=(byteBuffer.get());
            alarm_deley=(byteBuffer.get());

            // 大于12的时区值表示负时区（12 - 值）
            int h1 = deviceTimezone>12? 12-deviceTimezone :deviceTimezone;
            int h2 = this.reportTimeZone>12? 12-this.reportTimeZone :this.reportTimeZone;
            LogUtil.logE("设备时区："+this.deviceTimezone+"   报告时区："+this.reportTimeZone);
            // For example, device zone 8 and report zone 17 decode to 8 and -5, which gives 13
            // hours, or 46800000 ms. Even a 24-hour difference stays well inside int range.
            this.convertTimeMs = (h1 - h2) * 3600000;

        }else if(packIndex == 2){
            warnHumMaxH=((byte) AppUtils.getTemHeight(byteBuffer.get()));
            warnHumMaxL=(byteBuffer.get());
            warnHumMinH=((byte) AppUtils.getTemHeight(byteBuffer.get()));
            warnHumMinL=(byteBuffer.get());
        }

    }

    public float getWarnMax(){
        // Adds the whole part and the hundredths, so 25 and 50 give 25.5; getHumMax, getWarnMin
        // and getHumMin combine their pairs the same way.
        return warnTemMaxH+0.01f*warnTemMaxL;
    }

    public float getHumMax(){
        return warnHumMaxH+0.01f*warnHumMaxL;
    }

    public float getWarnMin(){
        return warnTemMinH+0.01f*warnTemMinL;
    }

    public float getHumMin(){
        return warnHumMinH+0.01f*warnHumMinL;
    }

    public String getTimeZoneStr(){
        // Decodes reportTimeZone with the same above-12 rule, so 17 gives -5 hours, or -18000000
        // ms.
        int warnTime=reportTimeZone>12? -reportTimeZone+12:reportTimeZone;
        warnTime=warnTime*60*60*1000;
        // Takes the first Java zone ID with that raw offset and falls back to the phone's default
        // zone when none exists. Daylight is passed as false, so the short name is always the
        // standard-time one.
        String[] availableIDs = TimeZone.getAvailableIDs(warnTime);
        final TimeZone timeZone = availableIDs.length == 0 ? TimeZone.getDefault() : new SimpleTimeZone(
                warnTime, availableIDs[0]);
        return timeZone.getDisplayName(false, TimeZone.SHORT);
    }


}
