/*
 * Result of a label status operation, where eventType holds one of the TYPE_ constants, together
 * with a success flag, power readings, boot state and an untyped result.
 */
package com.quadaria.label.driver.label

class LabelStatusEvent {
    /**
     * label采集后, 电量数据的百分比
     */
    var power: Int = 0
        /**
         * power can only be assigned inside this class, while rawPower stays publicly writable.
         */
        private set

    var rawPower: Float = 0.0f

    /**
     * label开机关机状态
     */
    var isBooted: Boolean = false

    var eventType: Int = 0
    var isSucceed: Boolean = false

    var label: Label? = null

    var result: Any? = null

    companion object {
        /**
         * 开机
         */
        const val TYPE_BOOT: Int = 0x1

        /**
         * 关机
         */
        const val TYPE_STOP: Int = 0x2

        /**
         * 加载label的in time, 工作状态和电量
         */
        const val TYPE_LOAD_STATUS: Int = 0x3

        /**
         * label同步时间戳
         */
        const val TYPE_TIME_SYNC: Int = 0x4
    }
}
