/*
 * Performs a single read exchange: the codec's request is wrapped by the helper with a response
 * length of 18. No parsed field is exposed, so the bytes returned by decodeResponse are the only
 * output; that is null when the helper yields nothing. next ends the exchange and reset re-arms
 * it.
 */
package app.transfer

import device.BleIdProtocol
import label.api.ChunkedBase

class ReadCommand : ChunkedBase() {
    private var done = false
    private val codec = BleIdProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override val capacity: Int get() = 18

    override fun buildRequest(): ByteArray {
        val inner = codec.buildRequest()
        return helper.buildCommand(inner, capacity)
    }

    override val isDone: Boolean get() = done

    override val isFirst: Boolean get() = done.not()

    override fun next() {
        setDone(true)
    }

    fun setDone(isDone: Boolean) {
        done = isDone
    }

    override fun reset() {
        setDone(false)
    }

    override val startOffset: Int get() = 0

    override val endOffset: Int get() = 0

    override val extraLength: Int get() = 0
}
