/*
 * Requests mark points with 'q' 0x07 and decodes the reply into up to ten zero-based indices,
 * exposed through markPoints. The command is one-shot like the other simple queries. An empty
 * reply is reported as 0x0C and anything else as 0x00.
 */
package label.transfer

import app.codec2.SdkLog
import label.api.AbstractProtocol
import label.api.MarkPointHolder
import kotlin.math.min

class MarkPointCommand : AbstractProtocol(), MarkPointHolder {
    override var markPoints: MarkPointHolder.MarkPointData? = null
    private var done = false

    fun setDone(done: Boolean) {
        this.done = done
    }

    override fun responseStatus(response: ByteArray): Byte {
        return if (response.isEmpty()) {
            0x0C.toByte()
        } else 0x00.toByte()
    }

    override fun buildRequest(): ByteArray {
        return byteArrayOf('q'.code.toByte(), 0x07)
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        markPoints = Response(data)
        return data
    }

    override val isDone: Boolean
        get() = done

    override val isFirst: Boolean
        get() = !isDone

    override fun reset() {
        setDone(false)
    }

    override fun next() {
        setDone(true)
    }

    override val startOffset: Int get() {
        return 0
    }

    override val endOffset: Int get() {
        return 0
    }

    override val extraLength: Int get() {
        return 0
    }

    class Response(data: ByteArray?) : MarkPointHolder.MarkPointData {
        private var rawData: ByteArray? = null
        val points: IntArray

        init {
            points = decodePoints(data)
        }

        private fun decodePoints(data: ByteArray?): IntArray {
            SdkLog.infoHex("MarkPoint decode,", data ?: ByteArray(0))
            // A null or one-byte reply gives no points and leaves payload null. So does a first
            // byte of zero or above 0x7F, which is negative as a signed byte.
            if (data == null || data.size <= 1 || data[0] <= 0) {
                return intArrayOf()
            }
            val rawPoints = ByteArray(data.size - 1)
            System.arraycopy(data, 1, rawPoints, 0, rawPoints.size)
            // Only whole 3-byte groups are read, capped at ten, and leftover bytes are ignored.
            val count = rawPoints.size / 3
            val limit = min(count, 10)
            val result: MutableList<Int> = ArrayList()
            for (i in 0 until limit) {
                val index = i * 3
                val b0 = rawPoints[index].toInt() and 0xFF
                val b1 = rawPoints[index + 1].toInt() and 0xFF
                val b2 = rawPoints[index + 2].toInt() and 0xFF
                // Each group is a big-endian 24-bit value stored one higher than the index. So
                // 0x00 0x00 0x05 gives 4, while an all-zero group gives -1 and is dropped.
                val point = ((b0 shl 16) + (b1 shl 8) + b2) - 1
                if (point >= 0) {
                    result.add(point)
                }
            }
            rawData = data
            SdkLog.info("MarkPoint decode result: " + result.toString())
            return result.toIntArray()
        }


        override val payload: ByteArray?
            get() = rawData

    }
}
