/*
 * Queries the marker for its mark points with a single request. buildRequest sends a fixed
 * two-byte body with the codec header, decodeResponse unwraps the reply and keeps it as a
 * MarkPointSet, and responseStatus grades it. The isDone flag is a one-step cursor: reset clears
 * it and next sets it, so isFirst stays true until next is called.
 */
package device

import app.codec2.Comparisons
import label.api.AbstractProtocol
import label.api.MarkPointHolder

private fun Byte.u8(): Int = toInt() and 0xFF

/**
 * 获取打标机当前的 MarkPoints
 */
class SequenceProtocol : AbstractProtocol(), MarkPointHolder {
    override var markPoints: MarkPointHolder.MarkPointData? = null
    override var isDone: Boolean = false
        protected set

    override val startOffset: Int
        get() = 0
    override val endOffset: Int
        get() = 0
    override val extraLength: Int
        get() = 0

    private val codec = CommandCodec(this)

    override val isFirst: Boolean
        get() = !isDone


    override fun reset() {
        isDone = false
    }

    override fun next() {
        isDone = true
    }

    override fun buildRequest(): ByteArray = codec.addHeader(byteArrayOf(
            0x71, 0x07
    ))

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val decoded = codec.decodeResponse(data)
        if (null != decoded) {
            // The unwrapped bytes take the one-off path, so byte 0 is read as the header and the
            // points follow it.
            markPoints = MarkPointSet(decoded)
        }
        return decoded
    }

    override fun responseStatus(response: ByteArray): Byte {
        val decoded = codec.decodeResponse(response)
        // A codec failure gives -1. The isNull check and the two-byte minimum look at the raw
        // response, not the unwrapped bytes.
        return when {
            null == decoded -> -1
            Comparisons.isNull(response) -> 0x0C
            response.size < 2 -> 0x0C
            else -> 0
        }
    }

    /**
     * 包含本系统生成的 header
     * [0] 如果有 points，这个值对应 points.size.toByte()
     * [1..end] 打标机返回的数据
     *
     * 如果返回的数据长度小于 2，则表示数据无效，对应 payload==null
     */
    class Response(data: ByteArray?) : MarkPointSet(data)
    open class MarkPointSet(data: ByteArray?, isOneOff: Boolean = true) : MarkPointHolder.MarkPointData {

        companion object {
            const val MAX_POINTS = 10
        }

        /**
         * This is declared before indices so its null initializer runs first and the indices
         * initializer can then fill it. Moving it below would reset it to null.
         */
        final override var payload: ByteArray? = null
            private set

        /**
         * 坐标点的值，其中每个值都已 -1
         * isOneOff 时 data 以本系统生成的 header 开头，否则为打标机返回的原始数据
         */
        val indices = if (isOneOff) {
            decodeData(data)
        } else {
            parsePayload(data)
        }

        private fun parsePayload(payload: ByteArray?): IntArray {
            if (null != payload && payload.size >= 2) {
                // 存在有效数据
                val data = parseIndices(payload)
                this.payload = byteArrayOf(data.size.toByte()) + payload
                return data
            } else {
                return intArrayOf()
            }
        }

        private fun parseIndices(payload: ByteArray): IntArray {
            // Each point is two bytes with the high byte first, capped at MAX_POINTS, and an odd
            // trailing byte is ignored. For example, 0x00 0x05 0x01 0x00 gives 4 and 255.
            var slice = payload.size / 2
            if (slice > MAX_POINTS) {
                slice = MAX_POINTS
            }
            val indices = mutableListOf<Int>()
            repeat(slice) { pos ->
                val high = payload[pos * 2].u8() shl 8
                val low = payload[pos * 2 + 1].u8()
                val index = high + low - 1
                // The pair 0x0000 gives -1 and the pair 0xFFFF gives 65534. Both are dropped, so
                // the result can be shorter than slice.
                val isValid = index in 0..0xFFFD
                if (isValid) {
                    indices.add(index)
                }
            }
            return indices.toIntArray()
        }

        private fun decodeData(data: ByteArray?): IntArray {
            // data[0] is a signed byte, so only values 1 to 127 pass. The whole array, header
            // included, becomes payload.
            return if (null != data && data.size > 1 && data[0] > 0) {
                val payload = ByteArray(data.size - 1)
                System.arraycopy(data, 1, payload, 0, payload.size)
                this.payload = data
                parseIndices(payload)
            } else {
                intArrayOf()
            }
        }
    }
}
