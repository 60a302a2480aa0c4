package com.quadaria.label.driver.label

/**
 * 表示标签中的唯一标识符
 * 通道标签应当实现的接口。
 */
interface LabelIdentifier {
    /**
     * Convert the label's identity to bytes
     *
     * @return a byte array describing the identity of the label
     */
    fun toBytes(): ByteArray

    /**
     * Makes the string form of the identity part of the contract, next to toBytes().
     */
    override fun toString(): String
}
