/*
 * Wraps a paged read command so each outgoing read passes through codec.addHeader and each reply
 * is unwrapped by the codec before the parent handles it. If the codec cannot unwrap a reply, the
 * data is null and the status is 0x0C.
 */
package device

import label.transfer.PagedReadCommand

class EncodedProtocol(
        startAddress: Int,
        length: Int,
        pieceLength: Int
) : PagedReadCommand(startAddress, length, pieceLength) {

    companion object {
        private const val TERMINATOR = 0xF2
    }

    private val codec = CommandCodec(this)

    override fun decodeResponse(data: ByteArray): ByteArray? {
        // Decoding runs only when the codec reports status 0. Any other status, or a failed
        // unwrap, returns null.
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

    override fun buildReadCommand(addr: Int, length: Int): ByteArray {
        val command = super.buildReadCommand(addr, length)
        return codec.addHeader(command)
    }

    override fun responseStatus(response: ByteArray): Byte {
        val decoded = codec.decodeResponse(response)
        return if (null == decoded) {
            0x0C
        } else {
            super.responseStatus(decoded)
        }
    }


}
