/*
 * Queries a sensor reading in one exchange. Unlike the codec-built commands, the request body is
 * the fixed three bytes below, wrapped by the helper with a response length of 7. The codec only
 * parses the unwrapped reply, after which reading returns its result. next marks the exchange
 * done, and reset clears done and sets first back to true.
 */
package app.transfer

import device.ReadVersionProtocol
import label.api.ChunkedBase
import label.api.SensorSource

class StatusQueryCommand : ChunkedBase(), SensorSource {
    private var done = false
    private var first = true
    private val codec = ReadVersionProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override val reading: SensorSource.TemperatureReading? get() = codec.reading

    override fun buildRequest(): ByteArray {
        val inner = byteArrayOf(0x02, 0x71, 0x04)
        return helper.buildCommand(inner, capacity)
    }

    override val capacity: Int get() = 7

    override val isDone: Boolean get() = done

    /**
     * first becomes false only through setFirst.
     */
    override val isFirst: Boolean get() = first

    fun setDone(isDone: Boolean) {
        done = isDone
    }

    fun setFirst(isFirst: Boolean) {
        first = isFirst
    }

    override fun next() {
        setDone(true)
    }

    override fun reset() {
        setDone(false)
        setFirst(true)
    }

    override val startOffset: Int get() = 0

    override val endOffset: Int get() = 0

    override val extraLength: Int get() = 0
}
