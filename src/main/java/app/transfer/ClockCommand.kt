/*
 * Runs one clock-read exchange. The codec builds the inner request, the helper wraps it with
 * capacity as the response length, and decodeResponse unwraps the reply through the helper before
 * the codec parses it, after which clockEvent holds the result. next marks the exchange done and
 * reset re-arms it.
 */
package app.transfer

import com.quadaria.label.driver.label.DeviceClockEvent
import device.ClockProtocol
import label.api.ChunkedBase
import label.api.ClockEventHolder

class ClockCommand : ChunkedBase(), ClockEventHolder {
    private var done = false
    /**
     * Never changed in this class, so startOffset stays 0.
     */
    private var retries = 0
    private var first = true
    private val codec = ClockProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override val clockEvent: DeviceClockEvent get() = codec.clockEvent

    override val capacity: Int get() = 10

    override fun buildRequest(): ByteArray {
        val inner = codec.buildRequest()
        return helper.buildCommand(inner, capacity)
    }

    override val isDone: Boolean get() = done

    /**
     * first changes only through setFirst or reset; next leaves it as it is.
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

    override val startOffset: Int get() = retries

    override val endOffset: Int get() = 0

    override val extraLength: Int get() = 0
}
