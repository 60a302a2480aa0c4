/*
 * Reads the marker status. Requests get the codec header, replies are unwrapped by the codec, and
 * the status is -1 when unwrapping fails.
 */
package device

import label.transfer.LabelStatusCommand

/**
 * 获取打标机当前的状态
 */
class StatusProtocol : LabelStatusCommand() {
    private val codec = CommandCodec(this)

    override fun decodeResponse(data: ByteArray): ByteArray? {
        // Stores the unwrapped bytes as labelStatus and returns them without calling the parent
        // decoder.
        return codec.decodeResponse(data)?.also {
            labelStatus = LabelStatusCommand.LabelStatusData(it, false)
        }
    }

    override fun responseStatus(response: ByteArray): Byte {
        return codec.decodeResponse(response)
                ?.let { super.responseStatus(it) }
                ?: -1
    }

    @Throws(CloneNotSupportedException::class)
    override fun buildRequest(): ByteArray =
            codec.addHeader(super.buildRequest())
}
