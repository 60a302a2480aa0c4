/*
 * Asks whether the label is ready in one exchange. The codec builds the inner request, and the
 * helper wraps it with a response length of 3 and later unwraps the reply. isReady is read from
 * the codec, so it means something only once a reply has been decoded. done turns true on next and
 * false on reset.
 */
package app.transfer

import device.EncryptedProtocol
import label.api.Checkable
import label.api.ChunkedBase

class ModeCommand : ChunkedBase(), Checkable {
    private var done = false
    private val codec = EncryptedProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        // The transport checks only the status block, so the label's status byte (ready) is read here.
        return if (inner != null) codec.decodeResponse(inner).also { codec.responseStatus(inner) } else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override val capacity: Int get() = 3

    override fun buildRequest(): ByteArray {
        val inner = codec.buildRequest()
        return helper.buildCommand(inner, capacity)
    }

    override val isReady: Boolean get() = codec.isReady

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
