package app.transfer

import device.BleIdProtocol
import label.api.ChunkedBase

/**
 * A single-shot command. Its response is unwrapped by helper and then decoded by codec. 18 is the
 * expected response length.
 */
class ReadCommand : ChunkedBase() {
    private var done = false
    private val codec = BleIdProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override fun getCapacity(): Int = 18

    override fun buildRequest(): ByteArray {
        val inner = codec.buildRequest()
        return helper.buildCommand(inner, getCapacity())
    }

    override fun isDone(): Boolean = done

    /**
     * True until next() runs, and true again after reset().
     */
    override fun isFirst(): Boolean = done.not()

    override fun next() {
        setDone(true)
    }

    fun setDone(isDone: Boolean) {
        done = isDone
    }

    override fun reset() {
        setDone(false)
    }

    override fun getStartOffset(): Int = 0

    override fun getEndOffset(): Int = 0

    override fun getExtraLength(): Int = 0
}
