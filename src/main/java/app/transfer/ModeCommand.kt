package app.transfer

import device.EncryptedProtocol
import label.api.Checkable
import label.api.ChunkedBase

/**
 * A single-shot command: next() marks it done, isFirst is the opposite of done, and reset() allows
 * sending again.
 */
class ModeCommand : ChunkedBase(), Checkable {
    private var done = false
    private val codec = EncryptedProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    /**
     * Passed to helper.buildCommand as the expected response length.
     */
    override fun getCapacity(): Int = 3

    override fun buildRequest(): ByteArray {
        val inner = codec.buildRequest()
        return helper.buildCommand(inner, getCapacity())
    }

    override fun isReady(): Boolean = codec.isReady()

    override fun isDone(): Boolean = done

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
