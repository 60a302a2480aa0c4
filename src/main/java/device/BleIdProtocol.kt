/*
 * Reads a device ID through the inherited multi-piece read. A one-byte header is added to each
 * read command and stripped from each response. The ID is then reformatted by the type byte at
 * index 15 into an array prefixed with that type. Type 1 turns its first eight bytes into packed
 * BCD decimal digits. Types 2 and 3 (3 also covers 0xFF) copy 10 or 8 raw bytes after the prefix.
 */
package device

import app.codec2.SdkLog
import label.transfer.MultiPieceCommand
import java.nio.ByteBuffer

/**
 * Command that reads the device's BLE ID and formats it according to
 * the type byte at index 15.
 */
class BleIdProtocol : MultiPieceCommand(4096, 0x10, 0x13) {
    private val codec = CommandCodec(this)
    private val blockSize = 0x10

    /**
     * @param rawId the ID of device
     * @return the readable format ID.
     */
    private fun formatBleId(rawId: ByteArray?): ByteArray? {
        SdkLog.infoHex("raw ble id= ", rawId ?: ByteArray(0))
        // A null ID yields an empty array. A non-null ID must hold at least 16 bytes, because
        // index 15 is read.
        if (rawId == null) return ByteArray(0)
        // rawId[15] selects the ID type.
        if (rawId[15].toInt() == 1) {
            val id = ByteArray(8)
            System.arraycopy(rawId, 0, id, 0, type1Len)
            val ids = toBcd(id)
            val buffer = ByteBuffer.allocate(ids!!.size + 1)
            buffer.put(1.toByte())
            buffer.put(ids)
            return buffer.array()
        } else if (rawId[15].toInt() == 0x02) {
            val id = ByteArray(10)
            System.arraycopy(rawId, 0, id, 0, type2Len)
            val buffer = ByteBuffer.allocate(id.size + 1)
            buffer.put(2.toByte())
            buffer.put(id)
            return buffer.array()
        } else if (rawId[15].toInt() == 3 || rawId[15] == 0xFF.toByte()) {
            val id = ByteArray(8)
            System.arraycopy(rawId, 0, id, 0, type3Len)
            val buffer = ByteBuffer.allocate(id.size + 1)
            buffer.put(3.toByte())
            buffer.put(id)
            return buffer.array()
        } else {
            // An unrecognised type byte returns the raw ID unchanged, with no type prefix.
            return rawId
        }
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        return formatBleId(codec.decodeResponse(data))
    }

    override fun responseStatus(response: ByteArray): Byte {
        val decodeResp = codec.decodeResponse(response)
        // An empty response leaves nothing after header stripping, so 0xFF is reported instead of
        // delegating.
        if (decodeResp == null) return 0xFF.toByte()
        return super.responseStatus(decodeResp)
    }

    // Converts big-endian bytes to a decimal number packed as BCD.
    private fun toBcd(src: ByteArray): ByteArray? {
        // big endian.
        var total: Long = 0
        for (i in src.indices) {
            val shift = (src.size - 1 - i) * 8
            val value = (src[i].toInt() and 0xff).toLong()
            total += value shl shift
        }
        val values = ArrayList<Byte?>()
        // Decimal digits are collected least significant first; 1234 gives [4, 3, 2, 1]. A total
        // of zero still yields the single digit 0.
        do {
            values.add((total % 10).toByte())
            total /= 10
        } while (total > 0)
        val total2 = values.size
        // With an odd digit count, the first byte holds only the top digit. For 300 the digits are
        // [0, 0, 3], giving 0x03 0x00.
        if (total2 % 2 != 0) {
            val ids = ByteArray(total2 / 2 + 1)
            ids[0] = values.get(total2 - 1)!!
            for (i in 0..<total2 / 2) {
                var value = values.get(total2 - 2 - 2 * i)!!.toInt() shl 4
                value += values.get(total2 - 3 - 2 * i)!!.toInt()
                ids[i + 1] = value.toByte()
            }
            return ids
        } else {
            // With an even digit count, digits pair up from the most significant end; 1234 gives
            // 0x12 0x34.
            val ids = ByteArray(total2 / 2)
            for (i in 0..<total2 / 2) {
                var value = values.get(total2 - 1 - 2 * i)!!.toInt() shl 4
                value += values.get(total2 - 2 - 2 * i)!!.toInt()
                ids[i] = value.toByte()
            }
            return ids
        }
    }

    override fun buildReadCommand(addr: Int, length: Int): ByteArray {
        val realCmd = super.buildReadCommand(addr, length)
        // Each read command built by the superclass gets the one-byte header prepended.
        return codec.addHeader(realCmd)
    }

    companion object {
        private const val type1Len = 8
        private const val type2Len = 10
        private const val type3Len = 8
    }
}
