package device

import label.api.AbstractProtocol
import label.api.Protocol

/**
 * Adapts between a frame format used on the wire and the
 * simple command length and payload handling used by the
 * application. The wire format adds a single-byte header (0x02) to
 * all commands and responses. This implementation strips that header
 * when decoding and prepends it when encoding.
 */
class CommandCodec(private val protocol: AbstractProtocol) : Protocol by protocol {
    /**
     * Decode a response frame from the device by stripping the single-byte
     * protocol header at index 0.
     *
     * If there are fewer than 1 bytes, returns null.
     *
     */
    override fun decodeResponse(data: ByteArray): ByteArray? {
        // Only an empty frame gives null, and callers map it to a failure status; a 1-byte frame
        // gives an empty body.
        if (data.size < 1) {
            return null
        }

        // Strip the header at index 0
        val len = data.size
        // Byte 0 is dropped whatever its value; it is not checked against 0x02.
        val body = ByteArray(len - 1)
        System.arraycopy(data, 1, body, 0, len - 1)

        return body
    }

    /**
     * No status is read here; each protocol decodes its own status byte.
     */
    override fun responseStatus(response: ByteArray): Byte {
        // Always returns the success status.
        return 0x00
    }

    /**
     * Prepend the device header (0x02) to the outgoing command frame.
     *
     */
    fun addHeader(realCmd: ByteArray): ByteArray {
        // Example: {0x71, 0x04} becomes {0x02, 0x71, 0x04}.
        val head = byteArrayOf(0x02)
        val cmd = ByteArray(1 + realCmd.size)
        System.arraycopy(head, 0, cmd, 0, 1)
        System.arraycopy(realCmd, 0, cmd, 1, realCmd.size)
        return cmd
    }

    companion object
}
