/*
 * Fetches the label status in one exchange. The codec's request is wrapped by the helper with
 * capacity as the response length, and the unwrapped reply is parsed by the codec, which then
 * serves labelStatus. done goes true on next and false on reset, and isFirst is its inverse.
 */
package app.transfer

import device.StatusProtocol
import label.api.ChunkedBase
import label.api.LabelStatusHolder
import label.transfer.LabelStatusCommand.LabelStatusData

class LabelStatusCommand : ChunkedBase(), LabelStatusHolder {
    private var done = false
    private val codec = StatusProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        // A null from the helper means no usable reply and is passed on as null without calling
        // the codec.
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override val labelStatus: LabelStatusData? get() = codec.labelStatus

    override val capacity get() = 11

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
        clearDone()
    }

    fun clearDone() {
        setDone(false)
    }

    override val startOffset get() = 0

    override val endOffset get() = 0

    override val extraLength get() = 0
}
