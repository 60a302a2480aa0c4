/*
 * Requests get the codec header. Replies are unwrapped before the parent decodes them or reads
 * their status, and the status is -1 when unwrapping fails.
 */
package device

import label.transfer.SyncCommand

class FilteredProtocol : SyncCommand() {

    private val codec = CommandCodec(this)

    override fun decodeResponse(data: ByteArray): ByteArray? {
        return codec.decodeResponse(data)?.let {
            super.decodeResponse(it)
        }
    }

    override fun responseStatus(response: ByteArray): Byte {
        return codec.decodeResponse(response)?.let {
            super.responseStatus(it)
        } ?: -1
    }

    override fun buildRequest(): ByteArray {
        return codec.addHeader(super.buildRequest())
    }
}
