/*
 * Plain string holder for a user name, Signature, Pass, address, device number, begin and end
 * times, and Xaxis and Yaxis values. Each getter and setter reads or writes its field directly.
 */
package com.beldelin.one.entry;

public class ExecBee {
    public String getYaxis() {
        return Yaxis;
    }

    public void setYaxis(String yaxis) {
        Yaxis = yaxis;
    }

    public String getXaxis() {
        return Xaxis;
    }

    public void setXaxis(String xaxis) {
        Xaxis = xaxis;
    }

    /**
     * The fields are package-private, so code in com.beldelin.one.entry can bypass the accessors.
     */
    String Yaxis;
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Xaxis and Yaxis are stored as text, and no numeric format is enforced.
     */
    String Xaxis;
    String address;

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    String UserName;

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

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Begin and end times are strings with no format or order check between them.
     */
    String endTime;

    /**
     * Null until setDeviceNo is called.
     */
    String DeviceNo;

    public String getDeviceNo() {
        return DeviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        DeviceNo = deviceNo;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    String beginTime;
}
