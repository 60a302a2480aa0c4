/*
 * Writes data in pieces through the parent writer. Each write command gets the codec header, and
 * replies are unwrapped by the codec only after a zero codec status.
 */
package device

import label.transfer.DataWriter

class LazyProtocol(
        startAddress: Int,
        data: ByteArray,
        pieceLength: Int
) : DataWriter(startAddress, data, pieceLength, DataWriter.WriteMode.MODE_NORMAL) {
    /**
     * The codec is built on the first read of codec, and that same instance is reused afterwards.
     */
    private val codecLazy = lazy {
        CommandCodec(this)
    }
    val codec: CommandCodec
        get() = codecLazy.value

    override fun buildWriteCommand(addr: Int, payload: ByteArray): ByteArray {
        val command = super.buildWriteCommand(addr, payload)
        return codec.addHeader(command)
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        return if (codec.responseStatus(data) == 0.toByte()) {
            super.decodeResponse(codec.decodeResponse(data)!!)
        } else {
            null
        }
    }
}
