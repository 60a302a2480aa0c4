/*
 * Writes a byte array to a label in chunks, using two requests per chunk: a write-command header
 * with the chunk address and unit count, then the chunk payload, padded with 0xFF to totalSize.
 * The first flag switches between the two, so buildRequest calls come in header-payload pairs, and
 * isVariant marks that a payload was just built. next moves the address and extraLength forward by
 * the real size of the last chunk and reads the next capacity bytes. reset rewinds the stream and
 * re-reads from the current address, so the same chunk can be sent again. isDone turns true once
 * extraLength reaches the data size.
 */
package app.transfer

import app.codec2.ByteConverter
import app.codec2.SdkLog
import label.api.ChunkedVariant
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

class ChunkedDataStream(
    startAddr: Int,
    private val data: ByteArray,
    chunkLength: Int
) : ChunkedVariant(chunkLength) {
    /**
     * Addresses include maxSize, as in ChunkedWriteCommand; size subtracts it again to report the
     * caller's start address.
     */
    private val baseAddr = maxSize + startAddr
    /**
     * An absolute address that includes maxSize. Only next moves it forward, and restart sets it
     * back to baseAddr.
     */
    private var curAddr = baseAddr
    private var stream: InputStream
    private var chunkData: ByteArray? = null
    override var isVariant = false
    override val startOffset: Int
        get() = data.size
    override var extraLength = 0
    override val isFirst: Boolean
        get() = extraLength == 0
    private var first = true
    override val isDone: Boolean
        get() = extraLength >= startOffset

    override fun reset() {
        isVariant = false
        extraLength = curAddr - baseAddr
        try {
            stream.reset()
            // Skips the bytes already counted, so the re-read chunk starts at curAddr.
            stream.skip(extraLength.toLong())
            chunkData = readFully(capacity)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun next() {
        curAddr += chunkData?.size ?: 0
        extraLength = extraLength + (chunkData?.size ?: 0)
        chunkData = readFully(capacity)
        isVariant = false
    }

    override val unitSize: Int
        get() = if (count < 2) {
            1
        } else 2
    override val count: Int
        get() = data.size / this.chunkLength + if (data.size % this.chunkLength == 0) 0 else 1

    override fun responseStatus(response: ByteArray): Byte {
        return helper.responseStatus(response)
    }

    override fun decodeResponse(data: ByteArray): ByteArray {
        return data
    }

    override val size: Int
        get() = baseAddr - maxSize
    override val endOffset: Int
        get() = Byte.SIZE_BYTES

    init {
        if (startAddr < 0) {
            SdkLog.error("Write address error,start address overflow")
        }
        stream = ByteArrayInputStream(data)
        // Loads the first chunk, so chunkData is set before the first payload request.
        restart()
    }

    override fun buildRequest(): ByteArray {
        var requestData = byteArrayOf()
        if (first) {
            // The header is 12 bytes: 42, 0, a 4-byte big-endian chunk address, 0, a 2-byte
            // big-endian unit count, and three zeros.
            requestData += 42.toByte()
            requestData += 0x0.toByte()
            // Truncating division. For example, curAddr 1024 with chunkLength 256 gives chunk
            // address 4.
            val chunkAddr = curAddr / this.chunkLength

            requestData += ByteConverter.intToBytesBE(chunkAddr)
            SdkLog.infoBytes(
                "mCurAddr, chunk address= ",
                listOf(ByteConverter.intToBytesBE(curAddr), ByteConverter.intToBytesBE(chunkAddr))
            )
            requestData += 0x0.toByte()
            val chunkCount = unitSize
            SdkLog.info("chunkCount=$chunkCount")

            requestData += ByteConverter.shortToBytesBE(chunkCount.toShort())
            requestData += byteArrayOf(0x0, 0x0, 0x0)
            first = false
            return helper.buildWriteCommand(requestData, chunkCount)
        } else {
            var chunk = chunkData!!
            // A last chunk of 88 bytes with totalSize 256 gets 168 bytes of 0xFF. The padding
            // exists only on the wire, because next advances by chunkData's real size.
            if (chunk.size < totalSize) {
                chunk = padWithFill(chunk, totalSize)
            }
            SdkLog.infoHex("raw payload length= ${chunk.size},raw payload= ", chunk)
            isVariant = true
            first = true
            return chunk
        }
    }

    fun restart() {
        try {
            stream.reset()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        curAddr = baseAddr
        chunkData = readFully(capacity)
    }

    private fun readFully(length: Int): ByteArray {
        // Loops because read may return fewer bytes than asked. At end of stream it returns only
        // the bytes read, which gives an empty array once all data is consumed.
        val buffer = ByteArray(length)
        var totalRead = 0
        while (totalRead < length) {
            try {
                val bytesRead = stream.read(buffer, totalRead, length - totalRead)
                if (bytesRead == -1) {
                    return buffer.copyOfRange(0, totalRead)  // 文件已读完
                }
                totalRead += bytesRead
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
        return buffer
    }

    companion object {
        private fun padWithFill(content: ByteArray, targetLength: Int): ByteArray {
            val paddingSize = targetLength - content.size
            // If the content already has the target length, the same array is returned.
            if (paddingSize == 0) return content

            val result = ByteArray(paddingSize)
            for (i in 0..<(paddingSize)) {
                result.set(i, 0xFF.toByte())
            }

            return content + result
        }
    }
}
