/*
 * Sends 'q' 0x00 once to check whether the device is ready. A reply whose first byte is 0 marks it
 * ready in responseStatus and valid in decodeResponse. done follows the usual reset()/next()
 * cycle.
 */
package label.transfer

import label.api.AbstractProtocol
import label.api.Checkable

/**
 * 探测命令，用于检测设备是否准备就绪
 */
open class ProbeCommand : AbstractProtocol(), Checkable {
    private var done = false
    private var valid = false
    private var ready = false
    private val command = byteArrayOf('q'.code.toByte(), 0x00.toByte())

    override fun buildRequest(): ByteArray {
        return command.copyOf()
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        // 首字节为 0 时认为响应有效
        valid = data.isNotEmpty() && data[0] == 0x00.toByte()
        return data
    }

    open fun setReady(ready: Boolean) {
        this.ready = ready
    }

    open fun setDone(done: Boolean) {
        this.done = done
    }

    override val isReady: Boolean get() {
        return ready
    }

    override val isDone: Boolean
        get() = done

    override val isFirst: Boolean
        get() = !isDone

    override fun reset() {
        setDone(false)
    }

    override fun next() {
        setDone(true)
    }

    override fun responseStatus(response: ByteArray): Byte {
        // 当设备返回0时，标记为已就绪
        if (response[0] == 0.toByte()) {
            setReady(true)
        }
        // Passes 0x00, 0x01, 0x02 and 0x0C through and reports any other first byte as 0x00. This
        // method only ever sets ready to true.
        return if (response[0] == 0x00.toByte() || response[0] == 0x01.toByte() || response[0] == 0x02.toByte() || response[0] == 0x0c.toByte()) {
            response[0]
        } else 0x00.toByte()
    }

    override val startOffset: Int get() {
        return 0
    }

    override val endOffset: Int get() {
        return 0
    }

    override val extraLength: Int get() {
        return 0
    }
}
