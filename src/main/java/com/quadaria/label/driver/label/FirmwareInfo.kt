/*
 * Read-only description of a label's hardware: capacities, firmware and hardware version strings,
 * whether it has a boot button, its sensor kind and the temperature range the label allows. The
 * companion constants give a fixed range of -40.0 to 80.0 that is separate from each label's own
 * limits.
 */
package com.quadaria.label.driver.label

/**
 * 标签设备信息
 */
interface FirmwareInfo {

    /**
     * 设备可传输速度最小值 bit/s 例如 1000 1KBps
     */
    val transmitVelocity: Int

    /**
     * 标签帧容量
     */
    val frameCapacity: Int

    /**
     * 标签容量
     */
    val labelCapacity: Int

    /**
     * 远端（蓝牙板）固件版本号
     */
    val remoteFirmwareVersion: String

    /**
     * STC控制板固件版本号 (3-Byte)
     */
    val stcFirmwareVersion: String

    /**
     * STC控制板固件完整版本号 (4-Byte)
     */
    val stcFirmwareVersionFull: String

    /**
     * 硬件版本
     */
    val hardwareVersion: String

    /**
     * 是否有启动按钮功能
     */
    val isHasBootButton: Boolean

    /**
     * 传感器类型
     */
    val sensorType: SensorType

    /**
     * 得到当前标签的最高温度（标签容许的）
     */
    val labelTempWorkLimitedUp: Float

    /**
     * 得到当前标签的最低温度（标签容许的）
     */
    val labelTempWorkLimitDown: Float

    /**
     * TEMP_RH marks a sensor that also measures humidity; TEMP measures temperature alone.
     */
    enum class SensorType {
        /**
         * 温度传感器
         */
        TEMP,

        /**
         * 温湿度传感器
         */
        TEMP_RH
    }

    companion object {
        /**
         * 最低工作温度下限
         */
        const val MIN_TEMP_LIMIT_DOWN = -40.0f

        /**
         * 最高温度限制上限。
         */
        const val MAX_TEMP_LIMIT_UP = 80.0f
    }
}
