package device

import app.codec2.HexTimeCodec
import app.codec2.SdkLog
import com.quadaria.label.driver.label.DeviceClockEvent
import label.api.AbstractProtocol
import label.api.ClockEventHolder

/**
 * Protocol implementation for device clock operations.
 *
 *
 * Builds the framed request for reading the device clock and decodes
 * responses into [DeviceClockEvent].
 */
class ClockProtocol : AbstractProtocol(), ClockEventHolder {
    /**
     * Never changed here, so getExtraLength always reports 0.
     */
    private var total: Int = 0

    private var progress: Int = 0
    override val startOffset: Int
        get() = progress

    override val endOffset: Int = 0

    private var done: Boolean = false

    private var first: Boolean = true

    private val codec = CommandCodec(this)

    /**
     * Until a response decodes, the event is the error event with code 2 and an empty message.
     */
    private var event: DeviceClockEvent = DeviceClockEvent.getErrorEvent("", 2)

    /**
     * The raw data of clock.
     */
    private var data: ByteArray? = null

    override val extraLength: Int get() = total

    override val clockEvent: DeviceClockEvent get() = event

    override fun buildRequest(): ByteArray {
        val typeOfRead = 0x05

        // The 0x02 header is written in directly, so this request must not also go through
        // codec.addHeader.
        return byteArrayOf(0x02, 0x71, typeOfRead.toByte())
    }

    override fun responseStatus(response: ByteArray): Byte {
        val codeByte = 0x0C.toByte()

        val decodeResp = codec.decodeResponse(response) ?: return codeByte

        // Statuses 0, 1 and 2 all report 0 so the transfer loop accepts them; parseClock then
        // tells them apart.
        val status = decodeResp.getOrNull(0)
        return if (status == 0x00.toByte() || status == 0x01.toByte() || status == 0x02.toByte()) {
            0x00
        } else codeByte
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        // Overwritten on every decode; an empty frame sets it to null but keeps the last event.
        this.data = codec.decodeResponse(data)
        val decodeResp = this.data
        if (decodeResp != null) {
            this.setEvent(this.parseClock(decodeResp))
        }
        return this.data
    }

    override val isDone: Boolean
        get() = done

    /**
     * 某些协议内部需要拼接多条回应的数据，用这个标志告知下次的回应内容应该缝接到之前的头部还是尾部
     */
    override val isFirst: Boolean get() = first

    fun setFirst(first: Boolean) {
        this.first = first
    }

    override fun reset() {
        done = false
        first = true
    }

    override fun next() {
        done = true
    }

    /**
     * Parses the payload of a clock response into a [DeviceClockEvent].
     * The first byte is the status; the remaining bytes carry the time.
     * @param payload byte[]
     */
    fun parseClock(payload: ByteArray): DeviceClockEvent {
        SdkLog.infoHex("Time clock=", payload)
        val registerStatus = payload.getOrNull(0) ?: return DeviceClockEvent.getErrorEvent("其他错误", 2)

        return when (registerStatus) {
            // Status 0x00 decodes the bytes after the status as a BCD time, with code 0.
            0x00.toByte() -> {
                val calendar =
                    HexTimeCodec.bcdToCalendar(payload.copyOfRange(1, payload.size))
                DeviceClockEvent(null, calendar, 0)
            }

            //未配置。请配置。
            0x01.toByte() -> DeviceClockEvent("设备未配置", null, 1)
            //时钟已停止
            0x02.toByte() -> DeviceClockEvent("时钟已停止", null, 4)
            else -> //其他错误
                DeviceClockEvent.getErrorEvent("其他错误", 2)
        }
    }

    fun setEvent(event: DeviceClockEvent) {
        this.event = event
    }

    fun setDone(done: Boolean) {
        this.done = done
    }
}
