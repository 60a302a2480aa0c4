/*
 * Decodes a Bluetooth advertising payload into a temperature or temperature-humidity logger
 * record, exposed to the app through the ResultGetDevice contract. parseDevice reads the raw bytes
 * in a fixed order, keeps each reading as an integer byte plus a hundredths byte, and stamps the
 * update time. getTem, getTemMax, getTemMin and getHum rebuild floats from those byte pairs, and
 * isNormal, isWarning and uploadScanDevice use those floats. equals and hashCode use
 * getDeviceNumber, which is built from devicePre, deviceCode and id, so those three must be set
 * before a device goes into a hash-based collection.
 */
package com.beldelin.one.h7.ble.bean;

import android.content.Context;
import android.util.Log;

import com.beldelin.one.R;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.login.bean.ResultState;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.h7.utils.LogUtil;
import com.beldelin.one.h7.utils.NetUtils;
import com.google.gson.Gson;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙设备类
 */
public class BleDevice extends ResultGetDevice {
    /**
     * Both sub-objects are created with every instance, so callers can fill them without a null
     * check. copyDevice copies them along with the other fields through Gson.
     */
    public BleConfigBean configBean = new BleConfigBean();
    public BleTemDetailBean temDetailBean = new BleTemDetailBean();
    private String mac;
    private int id;
    public boolean isShowPb;

    /**
     * parseDevice sets this to the phone's current time, alongside updateTime, which holds a
     * formatted local-time string.
     */
    private Date updateDate;
    @Override
    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public Date getUpdateDate(){
        return updateDate;
    }
    public void setUpdateDate(Date date){
        this.updateDate=date;
    }
    private byte typeDataLength;
    private byte brocastType;
    private byte brocastMode;
    private byte nameLength;//名称长度
    private byte nameType;
    private byte[] nameBytes;//名字
    private byte dataLenth;//数据长度
    private byte common_define;
    private byte deviceType;//设备类型
    private byte undefine;//无定义
    private byte devicePre;//设备前缀
    private byte deviceCode;//设备编号
    public byte batteryData;//电池电量
    private byte warnStatus;//报警状态
    /**
     * Each H/L pair below holds the integer part and the hundredths of a reading, and the getters
     * rebuild the float as H + L × 0.01.
     */
    private byte temH;//温度整数位，有符号
    private byte temL;//温度小数位，有符号
    private byte humWarnStatus;//表示探头种类 0为湿度探头
    private byte humH;//湿度整数位，有符号
    private byte humL;//湿度小数位，有符号
    private byte temMaxH;
    private byte temMaxL;
    private byte temMinH;
    private byte temMinL;
    /**
     * Only setTem and setHum write these. getTem and getHum ignore them and recompute from the
     * byte pairs, and toString prints tem under the label data.
     */
    private float tem;//温度数据
    private float hum;//湿度数据
    public byte getBatteryData() {
        return batteryData;
    }

    public void setBatteryData(byte bettaryData) {
        this.batteryData = bettaryData;
    }

    public byte getHumWarnStatus() {
        return humWarnStatus;
    }

    public void setHumWarnStatus(byte humWarnStatus) {
        this.humWarnStatus = humWarnStatus;
    }

    public byte getHumH() {
        return humH;
    }

    public void setHumH(byte humH) {
        this.humH = humH;
    }

    public byte getHumL() {
        return humL;
    }

    public void setHumL(byte humL) {
        this.humL = humL;
    }

    public byte[] getNameBytes() {
        return nameBytes;
    }

    public void setNameBytes(byte[] nameBytes) {
        this.nameBytes = nameBytes;
    }

    public byte getDataLenth() {
        return dataLenth;
    }

    public void setDataLenth(byte dataLenth) {
        this.dataLenth = dataLenth;
    }

    public byte getDevicePre() {
        return devicePre;
    }

    public void setDevicePre(byte devicePre) {
        this.devicePre = devicePre;
    }

    public byte getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(byte deviceCode) {
        this.deviceCode = deviceCode;
    }

    public byte getWarnStatus() {
        return warnStatus;
    }

    public void setWarnStatus(byte warnStatus) {
        this.warnStatus = warnStatus;
    }

    public byte getTemH() {
        return temH;
    }

    public void setTemH(byte temH) {
        this.temH = temH;
    }

    public byte getTemL() {
        return temL;
    }

    public void setTemL(byte temL) {
        this.temL = temL;
    }

    public byte getTemMaxH() {
        return temMaxH;
    }

    public void setTemMaxH(byte temMaxH) {
        this.temMaxH = temMaxH;
    }

    public byte getTemMaxL() {
        return temMaxL;
    }

    public void setTemMaxL(byte temMaxL) {
        this.temMaxL = temMaxL;
    }

    public byte getTemMinH() {
        return temMinH;
    }

    public void setTemMinH(byte temMinH) {
        this.temMinH = temMinH;
    }

    public byte getTemMinL() {
        return temMinL;
    }

    public void setTemMinL(byte temMinL) {
        this.temMinL = temMinL;
    }

    public BleDevice() {
        type = "ble";
    }

    /**
     * Both limits are strict, so a reading equal to either limit counts as neither normal nor
     * warning. When temMax and temMin are both 0, as after parsing a humidity device, tem < 0 &&
     * tem > 0 cannot hold, so the result is false.
     */
    @Override
    public boolean isNormal() {
        return getTem() < getTemMax() && getTem() > getTemMin();
    }

    /**
     * Equal limits turn the warning off. A device whose max and min both read 0 never warns,
     * however far its reading is from 0.
     */
    @Override
    public boolean isWarning() {
        return (getTem() > getTemMax() || getTem() < getTemMin()) && (getTemMax() != getTemMin());
    }
    /**
     * Starts a new background thread, and nothing here waits for or inspects the response. Fields
     * are read when the thread runs, not when this is called. The body is a JSON array with one
     * object: the base map from NetUtils.getDataBaseMap, mac_address, and a data list with one
     * reading whose device_type is 4 for a humidity probe and 3 otherwise.
     */
    public void uploadScanDevice(){

        new Thread(() -> {
            Gson gson=new Gson();
            List<HashMap> mapList=new ArrayList<>();
            HashMap<String, Object> params = NetUtils.getDataBaseMap();
            params.put("mac_address",getMac());
            Map map=new HashMap();
            map.put("deviceid",getDeviceNumber());
            if (isHumDevice()){
                map.put("device_type",4);
            }else{
                map.put("device_type",3);
            }
            map.put("device_status",state);
            map.put("temperature",getTem());
            map.put("humidity",getHum());
            map.put("Battery",batteryData);
            List<Map> list=new ArrayList<>();
            list.add(map);
            params.put("data",list);
            mapList.add(params);
            NetUtils.post("addBluetoothBroadcast", gson.toJson(mapList), ResultState.class);
        }).start();
    }

    //判断探头是否为湿度探头
    public boolean isHumDevice() {
        Log.i("temp", "temp111" + getJsonStringByEntity(deviceType));
        // Gson writes a Byte as its decimal number, so this is true exactly when humWarnStatus is
        // 0. parseDevice must therefore store humWarnStatus before calling this.
        if (getJsonStringByEntity(humWarnStatus).equals("0")){
            return true;
        }
        return  false;
    }


    @Override
    public String getWorkStatusStr(Context context) {
        // -1 marks an unmapped state. Any state other than 0, 1, 3, 4 and 5, including 2, gives an
        // empty string instead of a resource lookup.
        int resId=-1;
        if (state.equals("0")) {
            resId = R.string.ble_state_unable;
        } else if (state.equals("1")) {
            resId = R.string.ble_state_record_countdown;
        } else if (state.equals("3")) {
            resId = R.string.ble_state_recording;
        }else if(state.equals("4")){
            resId=R.string.ble_state_record_stop;
        }else if(state.equals("5")){
            resId=R.string.ble_state_close;
        }
        return resId==-1?"":context.getString(resId);
    }

    /**
     * Reads strictly in order from a big-endian ByteBuffer: five header bytes, nameLength − 1 name
     * bytes, six bytes ending with devicePre and deviceCode, a 4-byte id, six bytes ending with
     * the probe type, then either the humidity pair or the max and min pairs. A payload shorter
     * than nameLength + 22 bytes (humidity) or nameLength + 24 bytes (other probes) throws
     * BufferUnderflowException. So does a nameLength of 0 or one larger than the remaining bytes,
     * checked before the name array is allocated.
     */
    public static BleDevice parseDevice(byte[] data_b) {
        BleDevice bleDevice = new BleDevice();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data_b);
        bleDevice.typeDataLength = byteBuffer.get();
        bleDevice.brocastType = byteBuffer.get();
        bleDevice.brocastMode = byteBuffer.get();
        bleDevice.nameLength = byteBuffer.get();
        bleDevice.nameType = byteBuffer.get();
        int nameSize = bleDevice.nameLength - 1;
        if (nameSize < 0 || nameSize > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }
        bleDevice.nameBytes = new byte[nameSize];
        byteBuffer.get(bleDevice.nameBytes);
        bleDevice.dataLenth = byteBuffer.get();
        bleDevice.common_define = byteBuffer.get();
        bleDevice.deviceType = byteBuffer.get();
        LogUtil.logE(String.format("设备类型：0x%2X", bleDevice.deviceType));
        bleDevice.undefine = byteBuffer.get();
        bleDevice.devicePre = byteBuffer.get();
        bleDevice.deviceCode = byteBuffer.get();
        bleDevice.id=byteBuffer.getInt();
        // The signed byte is stored as decimal text, so 3 becomes "3", which is what
        // getWorkStatusStr matches.
        bleDevice.state =  byteBuffer.get()+"";
        bleDevice.batteryData=byteBuffer.get();
        bleDevice.warnStatus = byteBuffer.get();
        // Only the integer byte of each pair goes through AppUtils.getTemHeight; the hundredths
        // byte is stored as read.
        bleDevice.temH = (byte) AppUtils.getTemHeight(byteBuffer.get());
        bleDevice.temL = byteBuffer.get();
        bleDevice.humWarnStatus=byteBuffer.get();
        // isHumDevice reads humWarnStatus, so this test must follow the previous line. It decides
        // whether two or four more bytes are read.
        if (bleDevice.isHumDevice()){
            bleDevice.humH = (byte) AppUtils.getTemHeight(byteBuffer.get());
            bleDevice.humL = byteBuffer.get();
        }else{
            bleDevice.temMaxH = (byte) AppUtils.getTemHeight(byteBuffer.get());
            bleDevice.temMaxL = byteBuffer.get();
            bleDevice.temMinH = (byte) AppUtils.getTemHeight(byteBuffer.get());
            bleDevice.temMinL = byteBuffer.get();
        }

        // Both timestamps come from the phone's clock at parse time, not from the payload.
        // updateTime uses the default time zone.
        bleDevice.updateTime=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        bleDevice.updateDate=new Date();
        return bleDevice;
    }
    /**
     * Serialises the value with a new Gson instance; for a Byte this gives the plain number text
     * that isHumDevice compares.
     */
    public static String getJsonStringByEntity(Object entity) {
        String strJson = "";
        Gson gson = new Gson();
        strJson = gson.toJson(entity);
        return strJson;
    }
    /**
     * Makes a copy by JSON round trip. Gson builds the copy through the no-argument constructor
     * and fills it from the JSON, so the copy does not share configBean or temDetailBean with this
     * object.
     */
    @Override
    public BleDevice copyDevice(){
        Gson gson=new Gson();
        return gson.fromJson(gson.toJson(this),BleDevice.class);

    }



    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the same fixed text for every device; the context argument is not used.
     */
    public String getFullName(Context context) {
        return "FlashLink BLE In-Transit PDF Logger";
    }

    /**
     * Formats devicePre and deviceCode as characters and id as six zero-padded digits. It keeps
     * the two characters and the last four digits, behind a prefix chosen by those characters.
     * Example: 'A','A' with id 1234 gives "AA001234" and returns "BBAA1234"; 'T','H' with id 5678
     * gives "TH005678" and returns "BATH5678". Ids that differ only in the dropped leading digits
     * give the same number, and so compare equal.
     */
    @Override
    public String getDeviceNumber() {
        if (String.format("%c%c%06d", devicePre, deviceCode, id).substring(0,2).equals("AA")){
            return "BB"+String.format("%c%c%06d", devicePre, deviceCode, id).substring(0,2)+String.format("%c%c%06d", devicePre, deviceCode, id).substring(4,8);
        }else{
            return "BA"+String.format("%c%c%06d", devicePre, deviceCode, id).substring(0,2)+String.format("%c%c%06d", devicePre, deviceCode, id).substring(4,8);
        }
    }
    /**
     * Returns the whole formatted string, eight characters for ids up to six digits, with no
     * prefix or truncation, and logs it first.
     */
    public String getDeviceNumber1() {

        Log.i("ceshi666","login1112:"+String.format("%c%c%06d", devicePre, deviceCode, id));
        return String.format("%c%c%06d", devicePre, deviceCode, id);
    }


    @Override
    public String toString() {
        // Calling isHumDevice here also writes a log entry every time the device is printed.
        return "BleDevice{" +
                "mac='" + mac + '\'' +
                ", id=" + id +
                ", updateTime='" + updateTime + '\'' +
                ", typeDataLength=" + typeDataLength +
                ", brocastType=" + brocastType +
                ", brocastMode=" + brocastMode +
                ", devicePre=" + devicePre +
                ", deviceCode=" + deviceCode +
                ", configBean=" + configBean +
                ", temDetailBean=" + temDetailBean +
                ", batteryData=" + batteryData +
                ", warnStatus=" + warnStatus +
                ", temH=" + temH +
                ", temL=" + temL +
                ", humWarnStatus=" + humWarnStatus +
                ", humH=" + humH +
                ", humL=" + humL +
                ", temMaxH=" + temMaxH +
                ", temMaxL=" + temMaxL +
                ", temMinH=" + temMinH +
                ", temMinL=" + temMinL +
                ", data=" + tem +
                ", isHumDevice=" + isHumDevice() +
                '}';
    }

    /**
     * Equality and hashCode depend only on getDeviceNumber. A new parse of the same logger
     * therefore equals the stored instance even when its readings differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleDevice bleDevice = (BleDevice) o;
        return bleDevice.getDeviceNumber().equals(this.getDeviceNumber());
    }

    @Override
    public int hashCode() {
        return this.getDeviceNumber().hashCode();
    }


    /**
     * Example: temH 25 and temL 6 give 25.06. Both parts carry the sign, so temH −3 and temL −25
     * give −3.25.
     */
    public float getTem() {
        return temH + temL * 0.01F;
    }

    public float getHum() {
        return humH + humL * 0.01F;
    }

    public float getTemMax() {
        return temMaxH + temMaxL * 0.01F;
    }

    public float getTemMin() {
        return temMinH + temMinL * 0.01F;
    }
    /**
     * Splits the value back into the byte pair. Java's % keeps the sign, so −3.25 becomes temH −3
     * and temL −25, and 23.5 becomes 23 and 50. Values outside the byte range wrap in the casts.
     */
    public void setTem(float data) {
        this.tem = data;
        temH=(byte) data;
        temL=(byte)((data*100)%100);
    }

    /**
     * Same split as setTem, applied to the humidity pair.
     */
    public void setHum(float data) {
        this.hum=data;
        humH=(byte) data;
        humL=(byte)((data*100)%100);
    }
}
