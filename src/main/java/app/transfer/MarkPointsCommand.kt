package app.transfer

import device.SequenceProtocol
import label.api.ChunkedBase
import label.api.MarkPointHolder

/**
 * A single-shot command. 19 is the expected response length sent with the request. reset() clears
 * done so it can be sent again.
 */
class MarkPointsCommand : ChunkedBase(), MarkPointHolder {
    private var done = false
    private val codec = SequenceProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override fun getMarkPoints(): MarkPointHolder.MarkPointData = codec.getMarkPoints()

    override fun getCapacity(): Int = 19

    override fun buildRequest(): ByteArray {
        val inner = codec.buildRequest()
        return helper.buildCommand(inner, getCapacity())
    }

    override fun isDone(): Boolean = done

    override fun isFirst(): Boolean = done.not()

    override fun next() {
        setDone(true)
    }

    /**
     * Only next() and reset() change done.
     */
    protected fun setDone(isDone: Boolean) {
        done = isDone
    }

    override fun reset() {
        setDone(false)
    }

    override fun getStartOffset(): Int = 0

    override fun getEndOffset(): Int = 0

    override fun getExtraLength(): Int = 0
}
