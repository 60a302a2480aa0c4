/*
 * Keeps registered devices grouped by their channelType string and returns either the first device
 * of a given type or the first one found in USB, NFC, BLE order. A context passed to initContext
 * reaches every device added afterwards; devices added before that call do not receive it here.
 */
package com.quadaria.label.driver.label

import android.content.Context

/**
 * SDK默认的设备管理器。请注意外部调用addDevice的顺序。
 *
 *
 * SDK在[LabelDriver.getDevice]
 * 里的使用顺序为USB,NFC,BLE。
 *
 *
 */
class DefaultDeviceManager : DeviceManager {
    var context: Context? = null

    /**
     * 可用设备实例，允许同时多设备操作
     */
    private val deviceMap: MutableMap<String, MutableList<Device>> = HashMap()
    override fun addDevice(device: Device) {
        var deviceList = deviceMap[device.channelType]
        // A list is created only just before a device is added to it, so no list in the map is
        // ever empty, and get(0) in getDevice(type) always finds an element for a type that was
        // registered.
        if (deviceList == null) {
            deviceList = ArrayList()
            deviceMap[device.channelType] = deviceList
        }
        context?.let { device.initContext(it) }
        deviceList.add(device)
    }

    override fun getDevice(): Device? {
        var device = getDevice(Device.TYPE_USB)
        if (device == null) {
            device = getDevice(Device.TYPE_NFC)
        }
        if (device == null) {
            device = getDevice(Device.TYPE_BLE)
        }
        return device
    }

    override fun getDeviceList(): List<Device> {
        throw UnsupportedOperationException()
    }

    override fun initContext(context: Context) {
        this.context = context
    }

    override fun getDeviceList(type: String): List<Device>? {
        return deviceMap[type]
    }

    override fun getDevice(type: String): Device? {
        val deviceList = deviceMap[type]
        return deviceList?.get(0)
    }
}
