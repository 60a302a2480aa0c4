/*
 * Plain string record of a device's shipment details: device, tray and container numbers, shipper,
 * consignee, a remark and an image URL. Each accessor reads or writes one field directly.
 */
package com.beldelin.one.entry;

public class UpdateDeviceInfo {

    /**
     * All fields are package-private Strings that start as null.
     */
    String DeviceNo;

    public String getTrayNo() {
        return TrayNo;
    }

    public void setTrayNo(String trayNo) {
        TrayNo = trayNo;
    }

    String TrayNo;

    public String getShipper() {
        return Shipper;
    }

    public void setShipper(String shipper) {
        Shipper = shipper;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getImgurl() {
        return Imgurl;
    }

    public void setImgurl(String imgurl) {
        Imgurl = imgurl;
    }

    String Shipper;
    String Remark;  //备注信息
    /**
     * The URL is stored as given, and nothing here checks its format.
     */
    String Imgurl;
    public String getDeviceNo() {
        return DeviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        DeviceNo = deviceNo;
    }

    public String getContainerNo() {
        return ContainerNo;
    }

    public void setContainerNo(String containerNo) {
        ContainerNo = containerNo;
    }

    public String getConsignee() {
        return Consignee;
    }

    public void setConsignee(String consignee) {
        Consignee = consignee;
    }

    /**
     * Container number and consignee are free text with no validation.
     */
    String ContainerNo;
    String Consignee;
}
