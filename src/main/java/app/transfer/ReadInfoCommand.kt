package app.transfer

import device.FirmwareProtocol
import label.api.ChunkedBase
import label.api.PropertyBitsHolder
import label.transfer.FirmwareInfoCommand

/**
 * A single-shot command: next() marks it done and reset() allows sending again. 18 is the expected
 * response length passed with the request.
 */
class ReadInfoCommand : ChunkedBase(), PropertyBitsHolder {
    private var done = false
    private val codec = FirmwareProtocol()

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val inner = helper.decodeResponse(data)
        return if (inner != null) codec.decodeResponse(inner) else null
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override fun getBits(): FirmwareInfoCommand.FirmwareData = codec.getBits()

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
