/*
 * Reads a short block with a '{' 0x10 request and reduces the reply to a 6-byte value. The
 * defaults are address 0x1000, 15 bytes and 250-byte pieces. splitPieces walks the reply in 5-byte
 * groups and joinPieces concatenates the kept bytes. decodeResponse takes five of those bytes
 * behind a 0x80 prefix, replacing the base class's one-byte handling.
 */
package label.transfer

import java.nio.ByteBuffer

/**
 * 读取标签内存命令
 */
open class MultiPieceCommand : PagedReadCommand {
    private val readHeader = byteArrayOf('{'.code.toByte(), 0x10.toByte())

    constructor() : super(0x1000, 0xF, 0xFA)

    protected constructor(address: Int, length: Int, pieceLength: Int) : super(address, length, pieceLength)

    /**
     * Only the low 16 bits of addr and length are sent, each big-endian.
     */
    override fun buildReadCommand(addr: Int, length: Int): ByteArray {
        return byteArrayOf(
            readHeader[0], readHeader[1], ((addr shr 8).toByte()), (addr.toByte()), ((length shr 8).toByte()), (length.toByte())
        )
    }

    @Synchronized
    private fun joinPieces(rawId: ByteArray): ByteArray {
        val pieces: List<ByteArray> = splitPieces(rawId)
        val size = pieces.size
        if (size == 0) {
            return ByteArray(0)
        }
        var bs = pieces[0]
        for (i in 1 until size) {
            val bs2 = pieces[i]
            val merge = ByteArray(bs.size + bs2.size)
            System.arraycopy(bs, 0, merge, 0, bs.size)
            System.arraycopy(bs2, 0, merge, bs.size, bs2.size)
            bs = merge
        }
        return bs
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val bs = joinPieces(data)
        // At least 7 joined bytes are needed because bytes 2–6 are copied. For example, joined
        // [a,b,c,d,e,f,g] becomes [0x80,c,d,e,f,g].
        if (bs.size < 7) {
            return null
        }
        val value = ByteArray(5)
        System.arraycopy(bs, 2, value, 0, 5)
        val buffer = ByteBuffer.allocate(6)
        buffer.put((0x80).toByte())
        buffer.put(value)
        return buffer.array()
    }

    fun splitPieces(rawId: ByteArray): List<ByteArray> {
        // 每 5 字节一组：以 0x88 开头的组取其后 3 字节，否则取该组前 4 字节并结束
        val result: MutableList<ByteArray> = ArrayList<ByteArray>()
        // Bytes past the last whole 5-byte group are never examined.
        val count = rawId.size / 5
        for (i in 0 until count) {
            val offset = i * 5
            if (rawId[offset] == 0x88.toByte()) {
                val bs = ByteArray(3)
                System.arraycopy(rawId, offset + 1, bs, 0, 3)
                result.add(bs)
            } else {
                val bs = ByteArray(4)
                System.arraycopy(rawId, offset, bs, 0, 4)
                result.add(bs)
                break
            }
        }
        return result
    }
}
