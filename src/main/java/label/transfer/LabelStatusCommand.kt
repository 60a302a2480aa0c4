/*
 * Sends the status query 'q' 0x02 once and parses the reply into a LabelStatusData with
 * temperature, channel, status code, duration and a Label.Status. Like the other simple commands
 * it is one-shot: reset() clears done and next() sets it. responseStatus classifies the first
 * reply byte, and decodeResponse then builds the record, always with the NFC status mapping.
 */
package label.transfer

import app.codec2.ByteConverter
import com.quadaria.label.driver.label.Label
import label.api.AbstractProtocol
import label.api.LabelStatusHolder

open class LabelStatusCommand : AbstractProtocol(), LabelStatusHolder {
    private var done = false
    private var matched = false
    override var labelStatus: LabelStatusData? = null
    private val command = byteArrayOf('q'.code.toByte(), 0x02)
    private val expectedLength = 9
    private val expectedByte: Byte = 0x00
    private val readyCode: Byte =  0x01
    private val errorCode: Byte =  0x0C

    open fun setDone(done: Boolean) {
        this.done = done
    }

    open fun clearDone() {
        setDone(false)
    }

    override fun buildRequest(): ByteArray {
        // Returns a copy so callers cannot alter the stored template bytes.
        return command.copyOf()
    }

    override val isDone: Boolean
        get() = done

    override val isFirst: Boolean
        get() = !isDone

    override fun reset() {
        clearDone()
    }

    override fun next() {
        setDone(true)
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

    override fun decodeResponse(data: ByteArray): ByteArray? {
        labelStatus = LabelStatusData(data, true)
        return data
    }

    /**
     * Passes 0x00, 0x01 and 0x0C through and maps any other first byte to 0x00. matched is true
     * only for 0x00.
     */
    override fun responseStatus(response: ByteArray): Byte {
        val statusByte = response[0]
        matched = statusByte == expectedByte
        return if (statusByte == expectedByte || statusByte == readyCode || statusByte == errorCode) {
            statusByte
        } else expectedByte
    }

    class Response(payloads: ByteArray, isNfcStatus: Boolean) : LabelStatusData(payloads, isNfcStatus)
    /**
     * When the payload is null or shorter than 9 bytes, the fields keep their defaults: IDLE
     * status and a null raw payload. Both parsers read the same layout and differ only in how byte
     * 4 maps to a status.
     */
    open class LabelStatusData(payloads: ByteArray, isNfcStatus: Boolean) {
        var temperature = 0F
            private set
        private var channel = 0
        private var statusCode = 0
        private var duration = 0
        var rawPayloads: ByteArray? = null
            private set
        var status: Label.Status = Label.Status.IDLE
            private set

        init {
            if (isNfcStatus) {
                parseNfcPayloads(payloads)
            } else {
                parseLegacyPayloads(payloads)
            }
        }

        private fun parseNfcPayloads(payloads: ByteArray?) {
            if (payloads != null && payloads.size >= 9) {
                rawPayloads = payloads
                // Bytes 1–2 are read as an unsigned 16-bit value in hundredths, so a raw value of
                // 2500 gives 25.0.
                temperature = (ByteConverter.readShortBE(payloads, 1).toInt() and 0xFFFF) / 100f
                channel = payloads[3].toInt() and 0xFF
                statusCode = payloads[4].toInt() and 0xFF
                duration = ByteConverter.readIntBE(payloads, 5)
                // Codes 1 and 2 mean RECORDING, 3 means READY, and every other code means STOP.
                status = when (payloads[4].toInt() and 0xFF) {
                    0x01, 0x02 -> Label.Status.RECORDING
                    0x03 -> Label.Status.READY
                    0x00 -> Label.Status.STOP
                    else -> Label.Status.STOP
                }
            }
        }

        private fun parseLegacyPayloads(payloads: ByteArray?) {
            if (payloads != null && payloads.size >= 9) {
                rawPayloads = payloads
                temperature = (ByteConverter.readShortBE(payloads, 1).toInt() and 0xFFFF) / 100f
                channel = payloads[3].toInt() and 0xFF
                statusCode = payloads[4].toInt() and 0xFF
                duration = ByteConverter.readIntBE(payloads, 5)
                val code = payloads[4].toInt() and 0xFF
                // Byte 4 is compared against each status's own code, and unknown codes fall back
                // to IDLE rather than STOP.
                status = when {
                    code == Label.Status.IDLE.status -> Label.Status.IDLE
                    code == Label.Status.READY.status -> Label.Status.READY
                    code == Label.Status.RECORDING.status -> Label.Status.RECORDING
                    code == Label.Status.STOP.status -> Label.Status.STOP
                    else -> Label.Status.IDLE
                }
            }
        }
    }
}
