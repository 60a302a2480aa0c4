/*
 * Result of reading a device's hardware clock: timeClock holds the reading, eventCode holds one of
 * the CODE_* values, and errorString explains a failure.
 */
package com.quadaria.label.driver.label

import java.util.Calendar

class DeviceClockEvent(
    val errorString: String? = null,
    val timeClock: Calendar?,
    val eventCode: Int
) {
    companion object {
        /**
         * 正常值
         */
        const val CODE_NORMAL = 0

        /**
         * 硬件时钟未工作
         */
        const val CODE_NOT_WORKING = 1

        /**
         * 无法获取数据
         */
        const val CODE_UNKNOWN = 2

        /**
         * 硬件设备连接异常
         */
        const val CODE_DEVICE_CONNECT_ERROR = 3

        /**
         * 时钟停止
         */
        const val CODE_CLOCK_STOP = 4
        /**
         * Error events always carry a null timeClock, so callers should check eventCode before
         * using the time.
         */
        fun getErrorEvent(errorString: String, errorCode: Int): DeviceClockEvent {
            return DeviceClockEvent(errorString, null, errorCode)
        }
    }
}
