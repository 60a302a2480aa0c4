package device

import label.api.AbstractProtocol
import label.api.SensorSource

/**
 * Protocol that sends the 0x71 0x04 request framed with a 1-byte header.
 *
 *
 * Responses are unframed by [CommandCodec] and stored as a [SensorSource.TemperatureReading]
 * by calling [setResult] from [decodeResponse].
 */
class ReadVersionProtocol : AbstractProtocol(), SensorSource {
    private var result: SensorSource.TemperatureReading? = null
    /**
     * Never changed here, so getExtraLength always reports 0.
     */
    private var total: Int = 0

    private var progress: Int = 0

    override val startOffset: Int
        get() = progress

    private var done: Boolean = false

    private var first: Boolean = true

    /**
     * no use , caution.
     */
    override val endOffset: Int = 0

    private val codec = CommandCodec(this)

    /**
     * Returns the last reading obtained from a decoded response.
     *
     * @return the reading or `null` if no response has been processed.
     */
    override val reading: SensorSource.TemperatureReading? get() = result

    fun setResult(result: SensorSource.TemperatureReading?) {
        this.result = result
    }

    override val extraLength: Int get() = total

    override fun buildRequest(): ByteArray {
        // The 0x02 header is written in directly, so this request must not also go through
        // codec.addHeader.
        val request = byteArrayOf(0x02, 0x71, 0x04)
        return request
    }

    /**
     * Returns 0x0C when the response is empty or its first body byte is not zero.
     */
    override fun responseStatus(response: ByteArray): Byte {
        val codeByte = 0x0C.toByte()

        val decodeResp = codec.decodeResponse(response) ?: return codeByte

        return if (decodeResp.getOrNull(0) == 0x00.toByte()) {
            0x00
        } else codeByte
    }

    override val isDone: Boolean
        get() = done

    /**
     * 某些协议内部需要拼接多条回应的数据，用这个标志告知下次的回应内容应该缝接到之前的头部还是尾部
     */
    override val isFirst: Boolean get() = first

    fun setFirst(first: Boolean) {
        this.first = first
    }

    /**
     * Clearing done and first lets a retry send the same request again.
     */
    override fun reset() {
        done = false
        first = true
    }

    /**
     * One accepted response finishes this single-step protocol.
     */
    override fun next() {
        done = true
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val decodeResp = codec.decodeResponse(data)
        if (decodeResp != null) {
            // The reading is replaced only when a body decodes; otherwise the previous one stays.
            setResult(SensorSource.TemperatureReading(decodeResp))
        }
        return decodeResp
    }

    fun setDone(done: Boolean) {
        this.done = done
    }
}
