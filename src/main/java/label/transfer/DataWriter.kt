/*
 * Streams data to the device as write commands of up to pieceLength bytes each, starting at
 * startAddr. init loads the first piece. Each buildRequest sends the current piece at
 * currentAddress, and next moves address and progress forward by that piece's size before reading
 * the following piece. reset rewinds to an aligned address and re-reads from there. In quick mode,
 * one closing command is sent after all the data before isDone turns true.
 */
package label.transfer

import app.codec2.SdkLog
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import label.api.AbstractProtocol
import label.api.Sized

open class DataWriter(
    private val startAddr: Int,
    data: ByteArray,
    private val pieceLength: Int,
    private val mode: WriteMode
) : AbstractProtocol(), Sized {
    enum class WriteMode(private val value: Int) {
        MODE_NORMAL(0),
        MODE_QUICK(1)
    }

    private var progress: Int = 0
    private var chunkPayload: ByteArray? = null
    private var stream: InputStream
    private var currentAddress: Int
    private var totalLength: Int
    private var finished: Boolean

    init {
        this.stream = ByteArrayInputStream(data)
        this.currentAddress = startAddr
        this.totalLength = data.size
        this.finished = false
        checkAddress(startAddr)
        resetStream()
    }

    private fun checkAddress(startAddr: Int) {
        // An out-of-range address is only logged; construction still goes on.
        if (startAddr < 0 || startAddr > 0x1f2800) {
            SdkLog.error("Write address error,start address overflow")
        }
    }

    final override val startOffset: Int get() = totalLength

    protected open fun setProgress(value: Int) {
        progress = value
    }

    override val extraLength: Int get() = progress

    override val endOffset: Int get() = 1

    override val size: Int get() = startAddr

    override fun buildRequest(): ByteArray {
        // Only a short piece, which readChunk returns solely at the end of the stream, gets
        // padded: with pieceLength 256, a 10-byte tail becomes 12 bytes ending in two 0xFF.
        chunkPayload?.let {
            val processed = if (it.size >= pieceLength) it else padToFourBytes(it)
            chunkPayload = processed
        }
        // chunkPayload is set by resetStream in init and readChunk never returns null, so these
        // assertions hold after construction.
        SdkLog.infoHex(
            "writeAddress= $currentAddress, Progress= $extraLength, Target= $totalLength, " +
                "raw payload length= ${chunkPayload!!.size}," +
                "raw payload= ",
            chunkPayload!!
        )
        return buildWriteCommand(currentAddress, chunkPayload!!)
    }

    override val isDone: Boolean get() {
        return when (mode) {
            // Quick mode also needs finished, which only the closing command sets.
            WriteMode.MODE_NORMAL -> extraLength >= totalLength
            else -> extraLength >= totalLength && finished
        }
    }

    override val isFirst: Boolean get() = extraLength == 0

    override fun reset() {
        currentAddress = when (mode) {
            // Normal mode rounds down to a 1024 boundary, and quick mode first steps back one
            // piece. With pieceLength 256 and address 1024, normal gives 1024 and quick gives
            // (1024 - 256) rounded down, which is 0.
            WriteMode.MODE_NORMAL -> (currentAddress / 1024) * 1024
            else -> ((currentAddress - pieceLength) / 1024) * 1024
        }
        // Progress is taken from the new address so that address, progress and stream position
        // agree.
        setProgress(currentAddress - startAddr)
        try {
            // ByteArrayInputStream returns to its mark, which is its start unless one is set, then
            // skips the bytes already counted as sent.
            stream.reset()
            stream.skip(extraLength.toLong())
            chunkPayload = readChunk(pieceLength)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        finished = false
    }

    open fun resetStream() {
        try {
            stream.reset()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        chunkPayload = readChunk(pieceLength)
    }

    override fun next() {
        // Uses the actual piece size, so a short final piece adds only its own length and an empty
        // piece adds nothing.
        currentAddress += chunkPayload?.size ?: 0
        setProgress(extraLength + (chunkPayload?.size ?: 0))
        chunkPayload = readChunk(pieceLength)
    }

    protected open fun buildWriteCommand(address: Int, payload: ByteArray): ByteArray {
        // In quick mode, once all data is counted as sent, the request is a single closing byte
        // and finished becomes true.
        if (extraLength >= totalLength && mode == WriteMode.MODE_QUICK) {
            finished = true
            return byteArrayOf(0x7e)
        }
        val commandId = if (mode == WriteMode.MODE_NORMAL) 0x7a else 0x79
        // One command byte chosen by mode, then the address as four big-endian bytes.
        val header = byteArrayOf(
            commandId.toByte(),
            (address shr 24).toByte(),
            (address shr 16).toByte(),
            (address shr 8).toByte(),
            address.toByte()
        )
        val combined = ByteArray(header.size + payload.size)
        System.arraycopy(header, 0, combined, 0, header.size)
        System.arraycopy(payload, 0, combined, header.size, payload.size)
        return combined
    }

    override fun decodeResponse(data: ByteArray): ByteArray? = data

    override fun responseStatus(response: ByteArray): Byte {
        val code = response[0]
        return when (code.toInt()) {
            // The listed codes pass through and any other first byte counts as 0. An empty
            // response throws.
            0, 48, 4, 52, 12, 15, 51 -> code
            else -> 0
        }
    }

    companion object {
        fun padToFourBytes(content: ByteArray): ByteArray {
            val remainder = content.size % 4
            if (remainder == 0) {
                return content
            }
            val padding = 4 - remainder
            val paddedArray = ByteArray(content.size + padding)
            System.arraycopy(content, 0, paddedArray, 0, content.size)
            for (i in content.size until paddedArray.size) {
                paddedArray[i] = 0xff.toByte()
            }
            return paddedArray
        }
    }

    fun readChunk(length: Int): ByteArray {
        val buffer = ByteArray(length)
        var bytesRead = 0
        // Loops because a read may return fewer bytes than asked for. At end of stream it returns
        // only what was read, so the last piece can be short and a read past the end gives an
        // empty array.
        while (bytesRead < length) {
            try {
                val count = stream.read(buffer, bytesRead, length - bytesRead)
                if (count == -1) {
                    val result = ByteArray(bytesRead)
                    System.arraycopy(buffer, 0, result, 0, bytesRead)
                    return result
                }
                bytesRead += count
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
        return buffer
    }
}
