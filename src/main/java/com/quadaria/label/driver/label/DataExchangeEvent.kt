/*
 * Event describing one step of a record transfer with a label. All fields start at zero or null,
 * so the producer sets eventType to a TYPE_* code and fills the counters after construction.
 * errorMessage carries the reason for a pause or cancel, and isHasError only reports whether it is
 * non-null.
 */
package com.quadaria.label.driver.label

import java.util.EventObject

/**
 * 数据交互事件
 */
open class DataExchangeEvent(source: Label) : EventObject(source) {
    /**
     * eventType defaults to 0, which matches none of these codes until it is set.
     */
    companion object {
        /**
         * 数据传输开始
         */
        const val TYPE_START = 1

        /**
         * 数据传输过程中的进度更新
         */
        const val TYPE_PROGRESS = 2

        /**
         * 整个读取过程结束时
         */
        const val TYPE_FINISH = 3

        /**
         * 当暂停同步时（与媒介设备打交道时产生的异常也属于此类事件）
         */
        const val TYPE_PAUSE = 4

        /**
         * 当继续同步时（与媒介设备打交道时产生的异常也属于此类事件）
         */
        const val TYPE_RESUME = 5

        /**
         * 当同步取消时
         */
        const val TYPE_CANCEL = 6
    }

    /**
     * 读取的记录数目
     */
    var amount = 0

    /**
     * 事件的类型
     */
    var eventType = 0

    /**
     * 事件相关的标签
     * 需要读取记录的标签
     */
    var label: Label = source

    /**
     * 当前读取过的数目 （used with TYPE_PROGRESS)
     */
    var currentAmount = 0

    /**
     * 目标读取数目 (amount-targetAmount表示需要读取的记录数目)
     */
    var targetAmount = 0

    /**
     * 暂停时，包含暂停的原因（异常或取消等）
     * 取消时，记录原因
     */
    var errorMessage: String? = null

    /**
     * 是否包含错误信息（暂停或取消的原因）
     */
    val isHasError: Boolean
        get() = errorMessage != null
}
