/*
 * Reads a region of length bytes from startAddr in fixed chunks, one request per step. Each
 * buildRequest turns the current address into a chunk index and asks the helper for a read of
 * unitSize chunks. next moves address and progress forward together by capacity, and reset moves
 * both back one capacity. Progress, exposed as extraLength, is compared with the target, exposed
 * as startOffset, to decide isDone and how decodeResponse trims the last reply.
 */
package app.transfer

import app.codec2.ByteConverter
import app.codec2.SdkLog
import label.api.ChunkedBuffer

open class ChunkedWriteCommand(
    startAddr: Int,
    length: Int,
    chunkLength: Int
) : ChunkedBuffer(chunkLength) {
    private var mProgress = 0
    private val mTargetProgressValue = length
    private val mBaseAddr: Int
    private var mCurAddress: Int

    init {
        // The stored base is offset by maxSize. size subtracts it again to return
        // startAddr.
        mBaseAddr = startAddr + maxSize
        mCurAddress = mBaseAddr
    }

    override val size: Int get() = mBaseAddr - maxSize

    override val endOffset: Int get() = 0

    override val startOffset: Int get() = mTargetProgressValue

    override val extraLength: Int get() = mProgress

    protected open fun setProgress(progress: Int) {
        mProgress = progress
    }

    override fun buildRequest(): ByteArray {
        // Twelve bytes in order: command byte, flag byte, big-endian chunk index, group number,
        // big-endian count from unitSize, then three zero bytes.
        var command : ByteArray = byteArrayOf()
        command += 0x28.toByte()//读
        command += 0x00.toByte()//rdprotect && dpo && fua
        // The address carries the maxSize offset added in init, so with maxSize 1024 and
        // chunkLength 512 the first request asks for chunk 2.
        val chunksIndex = mCurAddress/chunkLength
        command += ByteConverter.intToBytesBE(chunksIndex)
        SdkLog.infoBytes("mCurAddr, chunk address= ",listOf(ByteConverter.intToBytesBE(mCurAddress), ByteConverter.intToBytesBE(chunksIndex)))
        command += 0x00.toByte()//group number
        val chunkCount = unitSize
        SdkLog.info("chunkCount=$chunkCount")
        command += ByteConverter.shortToBytesBE(chunkCount.toShort())
        command += 0x00.toByte()
        command += 0x00.toByte()
        command += 0x00.toByte()
        return helper.buildReadCommand(command, chunkCount)
    }

    override val isDone: Boolean get() = startOffset <= extraLength

    override val isFirst: Boolean get() = extraLength == 0

    override fun reset() {
        // At progress zero nothing is undone, so progress and address never step below their start
        // values.
        if (extraLength != 0) {
            val width = capacity
            val lastProgress: Int = extraLength - width
            setProgress(lastProgress)
            mCurAddress -= width
        }
    }

    override fun next() {
        val blockIndex = capacity
        mCurAddress += blockIndex
        setProgress(extraLength + blockIndex)
    }

    /**
     * Chunks needed, rounded up: length 1300 with chunkLength 512 gives 2 + 1 = 3.
     */
    override val count: Int get() = mTargetProgressValue / chunkLength + if (mTargetProgressValue % chunkLength == 0) 0 else 1

    protected val baseAddress: Int get() = mBaseAddr

    override fun decodeResponse(data: ByteArray): ByteArray {
        // Bytes still expected: length 1300 at progress 1024 leaves 276, so a 1024-byte reply is
        // cut to 276, while a shorter reply is returned whole.
        val size = startOffset - extraLength
        return if (size <= data.size) data.copyOfRange(0, size) else data
    }

    override fun responseStatus(response: ByteArray): Byte = helper.responseStatus(response)

    override val unitSize: Int get() = 2
}
