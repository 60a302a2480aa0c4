/*
 * Event passed to LabelListener callbacks when a label is attached, detached or changed, or when
 * it fails; eventType picks the case and defaults to TYPE_CHANGED. The label constructors set the
 * EventObject source to the new label and fill newLabel, plus oldLabel for a change. The Any?
 * constructor replaces a null source with the string "NULL" because EventObject rejects a null
 * source.
 */
package com.quadaria.label.driver.label

import java.util.EventObject

/**
 * 标签事件
 */
class LabelEvent : EventObject {
    companion object {
        /**
         * 标签改变了
         */
        const val TYPE_CHANGED = 1

        /**
         * 标签不适用
         */
        const val TYPE_NOT_APPLICABLE = 2

        /**
         * 标签附着
         */
        const val TYPE_ATTACHED = 4

        /**
         * 标签解除附着
         */
        const val TYPE_UNATTACHED = 5

        /**
         * 标签变化中出现异常
         */
        const val TYPE_EXCEPTION = 6

        /**
         * IO异常
         */
        const val TYPE_EXCEPTION_IO = 7

        /**
         * 远端版本低
         */
        const val TYPE_EXCEPTION_VERSION_BLE_LOW = 8

        /**
         * 装载失败
         */
        const val TYPE_EXCEPTION_LOAD = 9
    }

    /**
     * 事件类型 （新附着，解除附着）
     */
    var eventType = TYPE_CHANGED

    /**
     * 旧的标签，应用于标签改变等事件
     * 被修改的标签
     */
    var oldLabel: Label? = null

    /**
     * 标签
     */
    var newLabel: Label? = null

    /**
     * 与事件相关的信息
     */
    var message: String? = null

    /**
     * 构造函数
     *
     * @param newLabel - 新标签
     */
    constructor(newLabel: Label) : super(newLabel) {
        this.newLabel = newLabel
    }

    /**
     * 构造函数
     *
     * @param newLabel - 新标签
     * @param oldLabel - 旧标签
     */
    constructor(newLabel: Label, oldLabel: Label) : super(newLabel) {
        // For a change event the source is still the new label; the replaced label can be reached
        // only through oldLabel.
        this.newLabel = newLabel
        this.oldLabel = oldLabel
    }

    /**
     * 构造函数
     */
    constructor(source: Any?) : super(source ?: "NULL") {}
}
