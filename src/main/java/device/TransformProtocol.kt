/*
 * Wraps a sync read so each read command gets the codec header. Each reply is unwrapped before the
 * parent decodes it or grades its status.
 */
package device

import label.transfer.SyncReadCommand

class TransformProtocol(
        startAddress: Int,
        pieceLength: Int
) : SyncReadCommand(startAddress, pieceLength) {
    private val codec = CommandCodec(this)

    override fun decodeResponse(data: ByteArray): ByteArray? {
        // Decoding needs codec status 0 first, and a failed unwrap returns null. responseStatus
        // reports 0x0C for replies the codec cannot unwrap.
        return if (codec.responseStatus(data) == 0.toByte()) {
            val decoded = codec.decodeResponse(data)
            if (null != decoded) {
                super.decodeResponse(decoded)
            } else {
                null
            }
        } else {
            null
        }
    }

    override fun buildReadCommand(addr: Int, targetLength: Int): ByteArray {
        val data = super.buildReadCommand(addr, targetLength)
        return codec.addHeader(data)
    }

    override fun responseStatus(response: ByteArray): Byte {
        val decoded = codec.decodeResponse(response)
        return if (null != decoded) {
            super.responseStatus(decoded)
        } else {
            0x0C
        }
    }
}
