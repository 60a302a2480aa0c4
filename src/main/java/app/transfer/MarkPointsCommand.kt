/*
 * Reads mark points in a single exchange. The sequence codec builds the request and parses the
 * reply, and the helper adds the outer wrapping with a response length of 19. markPoints is read
 * from the codec, so it reflects the last decoded reply. One next call finishes the exchange, and
 * reset lets it run again.
 */
package app.transfer

import device.SequenceProtocol
import label.api.ChunkedBase
import label.api.MarkPointHolder

class MarkPointsCommand : ChunkedBase(), MarkPointHolder {
    private var done = false
    private val codec = SequenceProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override val markPoints: MarkPointHolder.MarkPointData? get() = codec.markPoints

    override val capacity: Int get() = 19

    override fun buildRequest(): ByteArray {
        val inner = codec.buildRequest()
        return helper.buildCommand(inner, capacity)
    }

    override val isDone: Boolean get() = done

    override val isFirst: Boolean get() = done.not()

    override fun next() {
        setDone(true)
    }

    protected fun setDone(isDone: Boolean) {
        done = isDone
    }

    override fun reset() {
        setDone(false)
    }

    override val startOffset: Int get() = 0

    override val endOffset: Int get() = 0

    /**
     * All offsets are 0, as this exchange tracks no position.
     */
    override val extraLength: Int get() = 0
}
