/*
 * Reads data through ChunkedWriteCommand and stops at the first 4-byte all-0xFF marker found on a
 * 4-byte boundary in a response. The bytes before the marker are returned, isDone is set, and from
 * then on next no longer advances. On the first chunk, alignPayload drops the bytes that lie
 * before baseAddress within its aligned chunk.
 */
package app.transfer

import app.codec2.SdkLog

class AlignedPayloadStream(startAddr: Int, chunkLength: Int) :
    ChunkedWriteCommand(startAddr, 0x200000, chunkLength) {
    override var isDone = false

    override val startOffset: Int
        get() = if (isDone) extraLength else extraLength + capacity

    override fun decodeResponse(data: ByteArray): ByteArray {
        val total = data.size / 4
        var offset = 0
        // Marker bytes inside the part that alignPayload will drop are not taken as the end. For
        // example, with baseAddress 1000 and chunkLength 256 the chunk starts at 768, so the first
        // 232 bytes are skipped.
        val skip = if (isFirst) baseAddress - baseAddress / chunkLength * chunkLength else 0
        repeat(total) {
            if (offset >= skip && matchesMarker(data, offset)) {
                val payload = data.copyOfRange(0, offset).alignPayload()
                isDone = true
                // Progress becomes extraLength plus the bytes before the marker.
                setProgress(extraLength + offset)
                SdkLog.infoHex("stream payload= ", payload)
                return payload
            }
            offset += 4
        }
        // With no marker, the whole response is returned, trimmed only on the first chunk.
        return data.alignPayload()
    }

    private fun matchesMarker(src: ByteArray, offset: Int): Boolean {
        // Since offset never exceeds the last full 4-byte group, offset + 3 stays in bounds, and
        // trailing bytes past a multiple of four are never checked.
        return src[offset] == marker[0] && src[offset + 1] == marker[1]
                && src[offset + 2] == marker[2] && src[offset + 3] == marker[3]
    }

    private fun ByteArray.alignPayload(): ByteArray {
        var payload = this
        SdkLog.info("isFirst=$isFirst")
        if (isFirst) {
            val offset = baseAddress
            val chunkStartAddr = offset / chunkLength * chunkLength

            if (baseAddress > chunkStartAddr) {
                val start = baseAddress - chunkStartAddr
                SdkLog.info("startAddr=${baseAddress}, chunkStartAddr=${chunkStartAddr}")
                payload = payload.copyOfRange(start, payload.size)
            }
        }
        return payload
    }

    override fun responseStatus(response: ByteArray) = helper.responseStatus(response)

    override fun next() {
        if (!isDone) {
            super.next()
        }
    }

    companion object {
        private val marker = byteArrayOf(-1, -1, -1, -1)
    }
}
