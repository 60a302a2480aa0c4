package com.quadaria.label.driver.label

import android.content.Context

/**
 * 设备管理器，建议使用单一实例
 */
interface DeviceManager {
    /**
     * 获取托管设备列表，通道请自由过滤。
     */
    fun getDeviceList(): List<Device>

    /**
     * Get Device List By Channel Type
     *
     * @param type NFC/BLE/USB
     * @return
     */
    fun getDeviceList(type: String): List<Device>?

    /**
     * 顺序询问各通道类型的设备进行查阅，取得第一个结果。
     * 设备接口的操作顺序为
     * USB > NFC > BLE
     *
     * @return
     */
    fun getDevice(): Device?

    /**
     * 询问的通道类型设备进行查阅，取得第一个结果。
     * 结合设备接口方法getChannelType
     *
     * @param type 设备通道类型
     * @return
     */
    fun getDevice(type: String): Device?

    /**
     * 配合设备管理器的[DeviceManager.getDevice]
     * 方法调用的顺序，增加设备
     * 暂无移除方法。
     *
     * @param device
     */
    fun addDevice(device: Device)

    /**
     * 初始化设备管理器的上下文
     *
     * @param context
     */
    fun initContext(context: Context)
}
