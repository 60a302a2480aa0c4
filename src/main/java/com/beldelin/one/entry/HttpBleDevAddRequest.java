/*
 * Request body for adding device data. It holds credentials and identity strings, a time zone and
 * a list of Devadd readings, all set and read through plain accessors.
 */
package com.beldelin.one.entry;

import java.util.List;

public class HttpBleDevAddRequest {
    public String getTimeZone() {
        return TimeZone;
    }

    public void setTimeZone(String timeZone) {
        TimeZone = timeZone;
    }

    /**
     * The time zone is kept as free text, and its format is not checked here.
     */
    String TimeZone;

    /**
     * Returns the stored list itself, so changes made by the caller show up in this request.
     */
    public List<Devadd> getDevData() {
        return DevData;
    }

    /**
     * Keeps the caller's list reference without copying it; null is accepted.
     */
    public void setDevData(List<Devadd> devData) {
        DevData = devData;
    }

    /**
     * Null until set, and the class does not check for an empty list.
     */
    List<Devadd> DevData;

    public String getSignature() {
        return Signature;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    String Signature;

    public String getPass() {
        return Pass;
    }

    public void setPass(String pass) {
        Pass = pass;
    }

    String Pass;

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    String UserName;

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    String Email;

    public String getDeviceNo() {
        return DeviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        DeviceNo = deviceNo;
    }

    String DeviceNo;
}
