package device

import label.transfer.ProbeCommand

/**
 * A [ProbeCommand] that applies the device-specific header framing.
 *
 *
 * It:
 * <ul>
 * <li>Removes the 1-byte protocol header from responses before passing them to the superclass.</li>
 * <li>Adds the same header before sending requests built by the superclass.</li>
 * <li>Reports status 0xFF when a response has no bytes.</li>
 * </ul>
 */
class EncryptedProtocol : ProbeCommand() {
    private val codec = CommandCodec(this)

    /**
     * Removes the framing byte from the response and delegates payload decoding to the superclass.
     */
    override fun decodeResponse(data: ByteArray): ByteArray? {
        val decodeResp = codec.decodeResponse(data)
        // An empty response returns null without reaching the superclass.
        return decodeResp?.let { super.decodeResponse(it) }
    }

    /**
     * Strips the framing from the response and returns the status from the superclass.
     */
    override fun responseStatus(response: ByteArray): Byte {
        // The transfer loop treats 0xFF like any rejection other than 0x0f, so an empty reply is
        // retried.
        val decodeResp = codec.decodeResponse(response) ?: return 0xFF.toByte()
        return super.responseStatus(decodeResp)
    }

    /**
     * Builds the payload from the superclass and prepends the framing header.
     */
    @Throws(CloneNotSupportedException::class)
    override fun buildRequest(): ByteArray {
        // The header is added after the superclass builds the payload, so the superclass never
        // sees it.
        return codec.addHeader(super.buildRequest())
    }
}
