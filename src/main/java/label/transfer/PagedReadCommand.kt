/*
 * Reads a memory range piece by piece. Each buildRequest asks with a 'u' request for the next
 * chunk at the current address. After a good reply, next() advances address and progress by that
 * chunk. startOffset holds the total length and extraLength the bytes done so far, and isDone
 * turns true once progress reaches the total. reset() steps back one piece and rewind() restarts.
 */
package label.transfer

import app.codec2.SdkLog
import label.api.AbstractProtocol
import label.api.Sized

open class PagedReadCommand @JvmOverloads constructor(
    private val startAddress: Int,
    length: Int,
    protected val pieceLength: Int,
    ) : AbstractProtocol(), Sized {
    private var length = 0
    private var address = 0
    private var progress = 0

    /**
     * setLength is open and runs here, so an override executes before the subclass's own property
     * initializers.
     */
    init {
        validateArgs(startAddress, length)
        setLength(length)
        rewind()
    }

    protected open fun setProgress(progress: Int) {
        this.progress = progress
    }

    override val size: Int get() {
        return startAddress
    }

    private fun validateArgs(startAddress: Int, length: Int) {
        // Out-of-range values are only logged, and construction carries on with them.
        if (startAddress < 0 || startAddress > 2041856) {
            SdkLog.error("Read address error,start address overflow,start address=$startAddress")
        }
        if (length < 0) {
            SdkLog.error("Read data length error,target data length<0")
        }
        SdkLog.info(javaClass.simpleName + " startAddress:" + startAddress + ",length:" + length)
    }

    protected open fun setLength(length: Int) {
        this.length = length
    }

    override val startOffset: Int get() {
        return length
    }

    override val endOffset: Int get() {
        return 0
    }

    override val extraLength: Int get() {
        return progress
    }

    override fun buildRequest(): ByteArray {
        val length = nextPieceLength()
        return buildReadCommand(address, length)
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val requestLength = nextPieceLength()
        return if (requestLength == 1) {
            byteArrayOf(data[0])
        } else {
            data
        }
    }

    override fun reset() {
        if (extraLength != 0) {
            // Recovers the size of the last piece from progress, assuming all earlier pieces were
            // full. With 248-byte pieces, progress 600 steps back 104 and progress 496 steps back
            // 248.
            val pieceLength = extraLength - (extraLength - 1) / this.pieceLength * this.pieceLength
            address -= pieceLength
            setProgress(extraLength - pieceLength)
        }
    }

    open fun rewind() {
        address = startAddress
        setProgress(0)
    }

    override fun next() {
        val start = nextPieceLength()
        address += start
        setProgress(extraLength + start)
    }

    open fun nextPieceLength(): Int {
        // Returns a full piece while one fits strictly below the total, otherwise the remainder.
        // So 600 bytes in 248-byte pieces are read as 248, 248 and 104.
        return if (extraLength + pieceLength < startOffset) {
            pieceLength
        } else {
            startOffset - extraLength
        }
    }

    override fun responseStatus(response: ByteArray): Byte {
        val targetDataLength = nextPieceLength()
        // For one-byte reads, any first byte other than 0x0C or 0x0F is accepted whatever the
        // reply length.
        if (targetDataLength == 1) {
            val i = response[0]
            if (0x0C != i.toInt() && 0x0F != i.toInt()) {
                return 0x00.toByte()
            }
        }
        if (response.size == 1) {
            return (if (0x0F == response[0].toInt()) 0x0F else 0x0C).toByte()
        }
        // Otherwise the reply must be exactly the requested length to count as 0x00.
        return if (response.size != targetDataLength) {
            0x0C.toByte()
        } else 0x00.toByte()
    }

    override val isDone: Boolean
        get() = startOffset <= extraLength

    override val isFirst: Boolean
        get() = extraLength == 0

    open fun buildReadCommand(addr: Int, targetLength: Int): ByteArray {
        val b7 = (addr shr 24).toByte()
        val b6 = (addr shr 16).toByte()
        val b5 = (addr shr 8).toByte()
        val b4 = (addr).toByte()
        return if (targetLength == 1) {
            //读取单个数据时长度字段需额外加 3
            val lp = targetLength + 3
            byteArrayOf(
                'u'.code.toByte(), b7, b6, b5, b4, ((lp shr 8).toByte()), (lp.toByte())
            )
        } else {
            byteArrayOf(
                'u'.code.toByte(), b7, b6, b5, b4, ((targetLength shr 8).toByte()), (targetLength.toByte())
            )
        }
    }
}
