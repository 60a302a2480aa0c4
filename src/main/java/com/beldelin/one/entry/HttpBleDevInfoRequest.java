/*
 * Request body for device settings. It holds identity strings, a device number and settings for
 * temperature limits, Interval and DelayTime, all as strings with plain accessors and no
 * validation.
 */
package com.beldelin.one.entry;

public class HttpBleDevInfoRequest {

    String Signature;
    String Pass;
    String UserName;
    String Email;
    String TemperatureL; //温度最小值
    String TemperatureH; //温度最大值

    public String getSignature() {
        return Signature;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    public String getPass() {
        return Pass;
    }

    public void setPass(String pass) {
        Pass = pass;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    /**
     * Stored as text, and nothing here checks that the low limit is below the high one.
     */
    public String getTemperatureL() {
        return TemperatureL;
    }

    public void setTemperatureL(String temperatureL) {
        TemperatureL = temperatureL;
    }

    /**
     * Both bounds may be null if they were never set.
     */
    public String getTemperatureH() {
        return TemperatureH;
    }

    public void setTemperatureH(String temperatureH) {
        TemperatureH = temperatureH;
    }

    public String getInterval() {
        return Interval;
    }

    public void setInterval(String interval) {
        Interval = interval;
    }

    public String getDelayTime() {
        return DelayTime;
    }

    public void setDelayTime(String delayTime) {
        DelayTime = delayTime;
    }


    /**
     * Kept as strings with no parsing, so units and ranges are left to whoever reads them.
     */
    String Interval;
    String DelayTime;

    public String getDeviceNo() {
        return DeviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        DeviceNo = deviceNo;
    }

    /**
     * Set through setDeviceNo; it stays null otherwise.
     */
    String DeviceNo;

}
