/*
 * Splits a raw label id into a leading type byte and the remaining id bytes, renders the id as
 * text according to the type, and tracks whether the last rawId assignment changed the content.
 * Companion helpers format fixed five-byte layouts that mix ASCII and hex parts.
 */
package app.label

import app.codec2.HexTimeCodec
import com.quadaria.label.driver.label.LabelIdentifier

class LabelId(rawLabelId: ByteArray) : LabelIdentifier {
    /**
     * Starts true, so a new instance reports changed; each later rawId assignment sets it to true
     * or false.
     */
    private var changed=true
    val isChanged: Boolean
        get() = changed
    /**
     * An empty array fails here, since there is no type byte.
     */
    private var tagType: Byte = rawLabelId[0]
    private var tagId:ByteArray
    init{
        val buff=ByteArray(rawLabelId.size-1)
        System.arraycopy(rawLabelId, 1, buff, 0, buff.size)
        tagId=buff
    }
    var rawId: ByteArray = rawLabelId
        set(rawId) {
            // Compared by content: assigning an equal copy leaves the fields untouched and sets
            // changed to false.
            changed = if(!field.contentEquals(rawId)){
                field=rawId
                tagType=rawId[0]
                val buff=ByteArray(rawId.size-1)
                System.arraycopy(rawId, 1, buff, 0, buff.size)
                tagId=buff
                true
            }else{
                false
            }

        }

    override fun toBytes(): ByteArray {
        // Returns a copy without the type byte, so callers cannot alter tagId.
        return tagId.clone()
    }

    override fun toString(): String {
        return when (tagType.toInt()) {
            // -128 is type byte 0x80 read as signed; it, 0x01 and unknown types render as hex
            // after leading zero bytes are stripped.
            0x01, -128 -> HexTimeCodec.bytesToHexTrimmed(stripLeadingZeros(tagId),0)
            0x02 -> toUtf8String(tagId)
            0x03 -> toUtf8String(tagId)
            else -> HexTimeCodec.bytesToHexTrimmed(stripLeadingZeros(tagId),0)
        }
    }
    private fun stripLeadingZeros(src: ByteArray): ByteArray {
        var start = 0
        while (start < src.size && src[start].toInt() == 0) {
            start++
        }
        // An all-zero id is returned whole, e.g. [0, 0] stays [0, 0], while [0, 0x1A] becomes
        // [0x1A].
        if (start >= src.size) {
            return src
        }
        val result = ByteArray(src.size - start)
        System.arraycopy(src, start, result, 0, result.size)
        return result
    }

    companion object {
        fun toUtf8String(src: ByteArray): String{
            return String(src,Charsets.UTF_8)
        }
        /**
         * 反解复合 ID: typeByte(1B) + prefix(2B ASCII) + suffix(2B BCD)
         */
        fun formatCompositeId(src: ByteArray): String {
            // src 长度 1+2+2 = 5
            // 1) 提取 2 字节 ASCII
            val asciiBytes = ByteArray(2)
            // Needs at least five bytes or arraycopy throws; bytes past index 4 are ignored.
            System.arraycopy(src, 1, asciiBytes, 0, 2)
            val asciiPart = String(asciiBytes, Charsets.US_ASCII)

            // 2) 首字节 BCD
            val typeBytes = byteArrayOf(src[0])          // 直接取原始首字节
            val typePart = HexTimeCodec.bytesToHex(typeBytes,0)

            // 3) 后两字节 BCD
            val bcdBytes = ByteArray(2)
            System.arraycopy(src, 3, bcdBytes, 0, 2)
            val bcdPart = HexTimeCodec.bytesToHex(bcdBytes,0)

            // 按顺序拼接：首字节(BCD) + ASCII + 后两字节(BCD)
            return typePart + asciiPart + bcdPart
        }

        /**
         * 反解前缀 ID: prefix(2B ASCII) + suffix(3B Hex)
         */
        fun formatPrefixedId(src: ByteArray): String {
            // src 长度 2+3 = 5
            // 1) 前两字节为 ASCII 前缀，显式设置编码
            val prefixBytes = ByteArray(2)
            System.arraycopy(src, 0, prefixBytes, 0, 2)
            val prefix = String(prefixBytes, Charsets.US_ASCII)

            // 2) 后三字节为 Hex
            val hexBytes = ByteArray(3)
            // Bytes 2 to 4; a shorter array makes arraycopy throw.
            System.arraycopy(src, 2, hexBytes, 0, 3)
            val hexStr = HexTimeCodec.bytesToHex(hexBytes,0)

            return prefix + hexStr
        }
    }
}
