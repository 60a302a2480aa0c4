/*
 * Reads forward from startAddr in fixed pieces until a reply holds four 0xFF bytes at a
 * 4-byte-aligned offset, then cuts the data there and stops. Once done, next() no longer advances,
 * and startOffset equals progress.
 */
package label.transfer

open class SyncReadCommand : PagedReadCommand {
    private var done = false
    private val stride = 4
    private val syncPattern = byteArrayOf(
        0xFF.toByte(),
        0xFF.toByte(),
        0xFF.toByte(),
        0xFF.toByte()
    )
    private var length2 = 0

    constructor(startAddr: Int) : super(startAddr, 2041856, 248)

    constructor(startAddr: Int, pieceLength: Int) : super(startAddr, 2041856, pieceLength)

    fun matchesSync(
        src: ByteArray, offset: Int
    ): Boolean {
        return (src[offset] == syncPattern[0] && src[offset + 1] == syncPattern[1] && src[offset + 2] == syncPattern[2] && src[offset + 3] == syncPattern[3])
    }

    open fun setDone(done: Boolean) {
        this.done = done
    }

    override val isDone: Boolean
        get() = done

    override fun next() {
        if (!isDone) {
            super.next()
        }
    }

    override fun nextPieceLength(): Int {
        return pieceLength
    }

    /**
     * Stores into length2 rather than the base length, so the range passed to the superclass does
     * not bound the read.
     */
    override fun setLength(length: Int) {
        length2 = length
    }

    override val startOffset: Int get() {
        return if (isDone) {
            super.extraLength
        } else {
            super.extraLength + nextPieceLength()
        }
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val decoded = super.decodeResponse(data) ?: return null
        val slots = decoded.size / stride
        var offset = 0
        // Only aligned slots are compared, so four 0xFF bytes spanning two slots do not match.
        for (i in 0 until slots) {
            if (matchesSync(decoded, offset)) {
                // Progress moves by the bytes before the marker. With progress 496 and a marker at
                // offset 8, progress becomes 504 and 8 bytes are returned.
                setProgress(extraLength + offset)
                setLength(extraLength)
                val trimmed = ByteArray(offset)
                System.arraycopy(decoded, 0, trimmed, 0, offset)
                setDone(true)
                return trimmed
            }
            offset += stride
        }
        return decoded
    }
}
