/*
 * Reads firmware information in one exchange. The codec supplies the request, the helper wraps it
 * with a response length of 18 and unwraps the reply, and the codec parses it. bits is taken from
 * the codec, so it holds whatever the last decodeResponse parsed. isFirst is the inverse of done,
 * which next sets and reset clears.
 */
package app.transfer

import device.FirmwareProtocol
import label.api.ChunkedBase
import label.api.PropertyBitsHolder
import label.transfer.FirmwareInfoCommand

class ReadInfoCommand : ChunkedBase(), PropertyBitsHolder {
    private var done = false
    private val codec = FirmwareProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override val bits: FirmwareInfoCommand.FirmwareData? get() = codec.bits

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
