/*
 * Process-wide entry point. It registers the NFC, BLE and USB device implementations when the
 * object is first touched, and init later passes the application context to the manager, to those
 * devices and to the label manager before running the label migration. getDevice then returns the
 * first registered device of a channel type, or null.
 */
package com.quadaria.label.driver.label

import android.content.Context
import ble.BleLabelDevice
import app.codec2.SdkLog
import app.label.LabelManagerImpl
import app.label.LabelMigrator
import app.nfc.NfcCardDevice
import app.label.usb.UsbAdapterDevice

object LabelDriver {

    /**
     * 温度 浮点位数 see field in [LabelSetting].
     */
    var tempPrecision = ThValues.Precision.PRECISION_1F

    /**
     * 湿度 浮点位数 see field in [LabelSetting].
     */
    var humPrecision = ThValues.Precision.PRECISION_1F

    /**
     * 设备管理器 [DeviceManager]
     */
    @Volatile
    private var deviceManager : DeviceManager = DefaultDeviceManager()

    /**
     * [LabelManager] 标签管理器
     */
    val labelManager: LabelManager = LabelManagerImpl.getInstance()

    /**
     * If any constructor throws, the remaining registrations are skipped and only a log line and a
     * stack trace record it, so getDevice may later return null for those types.
     */
    init {
        try {
            registryDevice(NfcCardDevice())
            registryDevice(BleLabelDevice())
            registryDevice(UsbAdapterDevice())
            SdkLog.info("加载温湿度标签驱动成功")
        } catch (e: Exception) {
            SdkLog.info("加载温湿度标签驱动失败")
            e.printStackTrace()
        }
    }

    /**
     * 初始化驱动，各设备与标签管理器使用 application context
     *
     * @param context
     */
    @Synchronized
    fun init(context: Context) {
        val applicationContext = context.applicationContext
        deviceManager.initContext(applicationContext)
        // These devices were added before the manager had a context, so addDevice did not pass one
        // on; each type's first device is given the context explicitly here.
        var device: Device? = getDevice(Device.TYPE_NFC)
        if (device != null) {
            device.initContext(applicationContext)
        }
        device = getDevice(Device.TYPE_BLE)
        if (device != null) {
            device.initContext(applicationContext)
        }
        device = getDevice(Device.TYPE_USB)
        if (device != null) {
            device.initContext(applicationContext)
        }
        labelManager.initContext(applicationContext)
        LabelMigrator.migrate(applicationContext)
        SdkLog.info("初始化温湿度标签驱动成功")
    }

    /**
     * 注册设备
     *
     * @param device
     */
    internal fun registryDevice(device: Device) {
        deviceManager.addDevice(device)
    }

    /**
     * 根据设备通道获取到设备。
     *
     * @param type
     * @return 设备不存在返回NULL
     */
    fun getDevice(type: String): Device? {
        return deviceManager.getDevice(type)
    }
}
