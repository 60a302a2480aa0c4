/*
 * Sends a nine-byte time-sync request and judges the one-byte status reply. decodeResponse keeps
 * the raw reply. responseStatus compares its first byte with expectedStatus, which stays 0 in this
 * class, and isFinished reports whether the last check matched. next sets done, reset calls rewind
 * to clear it, and subclasses can hook into either through the open methods.
 */
package label.transfer

import app.codec2.HexTimeCodec
import label.api.AbstractProtocol
import label.api.Finishable

open class SyncCommand : AbstractProtocol(), Finishable {
    private companion object {
        val header: ByteArray = byteArrayOf(0x71, 0x3)
        const val errorCode: Byte = 0xc
        const val okCode: Byte = 0x1
    }

    private var payload: ByteArray? = null
    private var done = false
    private var matched = false
    private var expectedStatus: Byte = 0

    override fun decodeResponse(data: ByteArray): ByteArray? {
        payload = data
        return data
    }

    open fun setDone(isDone: Boolean) {
        done = isDone
    }

    override val isFinished: Boolean get() = matched

    override val isDone: Boolean get() = done

    override val isFirst: Boolean get() = isDone.not()

    override fun reset() {
        rewind()
    }

    open fun rewind() {
        setDone(false)
    }

    override fun next() {
        setDone(true)
    }

    override fun responseStatus(response: ByteArray): Byte {
        val status = response[0]
        // This must run before isFinished is read, as matched starts false.
        matched = status == expectedStatus
        return when (status) {
            // Any byte other than these three is reported as expectedStatus; an empty response
            // throws.
            expectedStatus, okCode, errorCode -> status
            else -> expectedStatus
        }
    }

    override fun buildRequest(): ByteArray {
        // Nine bytes: the two header bytes, then the BCD time (GMT+08:00, as the clock is read)
        // without its first byte. nowBcdTime must return at most 8 bytes, or arraycopy throws. Unfilled bytes stay
        // zero.
        val cmd = ByteArray(9)
        System.arraycopy(header, 0, cmd, 0, header.size)
        val time = HexTimeCodec.nowBcdTime()
        System.arraycopy(time, 1, cmd, header.size, time.size - 1)
        return cmd
    }

    override val startOffset: Int get() = 0

    override val endOffset: Int get() = 0
    override val extraLength: Int get() = 0
}
