package com.quadaria.label.driver.label

/**
 * channel 为通道
 * 例如 nfc channel， ble channel
 * 通道还可以具有一些特殊的方法
 */
interface Channel {
    /**
     * The one operation every channel must offer, whatever else it adds.
     */
    fun close()
}
