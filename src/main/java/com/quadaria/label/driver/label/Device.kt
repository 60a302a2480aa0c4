package com.quadaria.label.driver.label

import android.content.Context

/**
 * 设备
 *
 *
 * 设备与读写器分别管理，SDK针对设备锁定，而在与标签交互时，使用读写器。
 */
interface Device {
    /**
     * 是否支持当前设备
     */
    val isEnabled: Boolean

    /**
     * 设备当前模式，取值见 MODE_* 常量
     */
    var mode: Int

    /**
     * 获取设备锁定信息
     */
    var locked: Label?

    /**
     * 锁定设备
     *
     * @param label
     */
    @Throws(LockException::class)
    fun lock(label: Label, timeout: Long)


    /**
     * Kept apart from the timeout argument of lock(). The interface does not tie the two together
     * or fix a unit.
     */
    var timeout: Long

    /**
     * 解锁设备。此接口请在恢复界面和UI的使用后进行调用
     */
    fun unlock()

    /**
     * 当前设备通道类型，例如NFC,BLE,USB
     */
    val channelType: String

    /**
     * 获取设备相关设置读取通道
     *
     * @param label
     * @param readPassword
     */
    fun getLabelSettingReader(label: Label, readPassword: String): LabelSettingReader

    /**
     * 获取设备相关设置读取通道（可循环读取专用）
     *
     * @param label
     * @param readPassword
     */
    fun getLabelSettingRecyclableReader(label: Label, readPassword: String): LabelSettingRecyclableReader

    /**
     * 获取设备相关设置写入通道
     *
     * @param label
     * @param writePassword
     */
    @Throws(LockException::class, ModeException::class)
    fun getLabelSettingWriter(label: Label, writePassword: String): LabelSettingWriter


    /**
     * 获取标签状态管理通道
     *
     * @param label
     */
    @Throws(LockException::class, ModeException::class)
    fun getLabelStatusManager(label: Label): LabelStatusManager

    /**
     * 初始化该设备的上下文
     *
     * @param context
     */
    fun initContext(context: Context)

    /**
     * 设置设备相关监听
     */
    var labelListener: LabelListener?

    companion object {
        /**
         * 设备空闲 （被解锁时）
         */
        const val MODE_IDLE = 24

        /**
         * 读写器读写分开，只读模式 (读)
         */
        const val MODE_READ_ONLY = 21

        /**
         * 读写器读写分开，只写模式 (写)
         */
        const val MODE_WRITE_ONLY = 22


        /**
         * 通道类型 - NFC (nfc 接口)
         */
        const val TYPE_NFC = "NFC"

        /**
         * 通道类型 - BLE
         */
        const val TYPE_BLE = "BLE"

        /**
         * 通道类型 - USB
         */
        const val TYPE_USB = "USB"

        /**
         * 状态管理模式
         */
        const val MODE_STATUS_MANAGE = 0x1000

        /**
         * 状态管理读取程序开机
         */
        const val MODE_STATUS_MANAGE_BOOT = MODE_STATUS_MANAGE + 1

        /**
         * 读取设备工作状态
         */
        const val MODE_STATUS_MANAGE_LOAD_STATUS = MODE_STATUS_MANAGE + 4

        /**
         * 设置时钟
         */
        const val MODE_STATUS_MANAGE_TIME_SYNC = MODE_STATUS_MANAGE + 8

        /**
         * 状态管理 - 读取硬件时钟
         */
        const val MODE_STATUS_READ_CLOCK = MODE_STATUS_MANAGE + 16
    }
}
