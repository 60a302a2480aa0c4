/*
 * Sends the one-byte 'w' request and parses the reply into a FirmwareData record holding type,
 * sampling interval, counts, versions, sensor type, enable flag and temperature limits. The
 * command is one-shot: isFirst holds until next() marks it done, and reset() clears that.
 * responseStatus gates the reply on a 9-byte minimum. decodeResponse then stores the parsed
 * record, which bits exposes, and hands the raw bytes back unchanged.
 */
package label.transfer

import app.codec2.Comparisons
import com.quadaria.label.driver.label.FirmwareInfo
import label.api.AbstractProtocol
import label.api.PropertyBitsHolder

open class FirmwareInfoCommand : AbstractProtocol(), PropertyBitsHolder, ReadOperation {
    private var info: FirmwareData? = null
    private var done = false
    protected open fun setInfo(info: FirmwareData?) {
        this.info = info
    }

    protected open fun setDone(done: Boolean) {
        this.done = done
    }

    /**
     * Replies under 9 bytes print a message and give null instead of being parsed, because the
     * fixed fields reach index 8.
     */
    override fun decodeInfo(data: ByteArray): FirmwareData? {
        if (data.size < 9) {
            print("版本信息数据长度不足")
            return null
        }
        return FirmwareData(data)
    }

    override val bits: FirmwareData? get() {
        return info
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

    override val startOffset: Int get() {
        return 0
    }

    override val endOffset: Int get() {
        return 0
    }

    override val extraLength: Int get() {
        return 0
    }

    override fun buildRequest(): ByteArray {
        return byteArrayOf('w'.code.toByte())
    }

    override fun decodeResponse(data: ByteArray): ByteArray? {
        setInfo(decodeInfo(data))
        return data
    }

    override fun responseStatus(response: ByteArray): Byte {
        // This uses the same 9-byte minimum as decodeInfo, so a 0x00 status means decodeResponse
        // will store non-null info.
        return if (Comparisons.isNull(response) || response.size < 9) {
            0x0C.toByte()
        } else 0x00.toByte()
    }

    class Response(firmwareInf: ByteArray) : FirmwareData(firmwareInf)
    /**
     * The byte-array constructor fills every field from fixed positions. Bytes 0–8 are always
     * read. Bytes 9–12 feed only the version strings, and bytes 13–15 feed only sensor type, flag
     * and limits, each with a fallback for short arrays.
     */
    open class FirmwareData {
        private val hexDigits = arrayListOf<String>("00", "01", "02", "03", "04", "05", "06", "07", "08", "09")
        lateinit var raw: ByteArray
            protected set
        var interval = 0
            protected set
        var capacity = 0
            protected set
        var hwVersion: String = ""
            protected set
        var fwVersion: String = ""
            protected set
        var fwVersionBcd: String = ""
            protected set
        lateinit var sensorType: FirmwareInfo.SensorType
        var enabled: Boolean = false
        var upperLimit = 0.0f
            protected set
        var lowerLimit = 0.0f
            protected set
        var sampleCount = 0
            protected set
        var type: String = ""
            protected set

        protected constructor()

        constructor(firmwareInf: ByteArray) {
            raw = firmwareInf
            type = parseType(firmwareInf)
            // The 16-bit count from bytes 3–4 is scaled by 1024, so 0x00 0x05 gives 5 × 1024 =
            // 5120.
            interval = parseInterval(firmwareInf) * 1024
            sampleCount = parseSampleCount(firmwareInf)
            capacity = parseCapacity(firmwareInf)
            hwVersion = parseHwVersion(firmwareInf)
            fwVersion = parseFwVersion(firmwareInf)
            fwVersionBcd = parseFwVersionBcd(firmwareInf)
            sensorType = readSensorType(firmwareInf, 13)
            enabled = readFlag(firmwareInf, 14)
            parseTemperatureLimits(firmwareInf)
        }

        /**
         * Arrays of 9 bytes or fewer fall back to "V1.0". Otherwise bytes 11 and 12 print as
         * unpadded lowercase hex, so 0x01 and 0x09 give "V1.9".
         */
        private fun parseFwVersion(firmwareInf: ByteArray): String {
            return if (firmwareInf.size <= 9) {
                "V1.0"
            } else "V" + toHex(firmwareInf[11]) + "." + toHex(firmwareInf[12])
        }

        /**
         * This has the same fallback, but byte 12 prints as its high and low nibbles in decimal,
         * so 0x01 and 0x09 give "V1.09" here.
         */
        private fun parseFwVersionBcd(firmwareInf: ByteArray): String {
            return if (firmwareInf.size <= 9) {
                "V1.0"
            } else ("V" + toHex(firmwareInf[11]) + "."
                    + (firmwareInf[12].toInt() and 0xff shr 4) + (firmwareInf[12].toInt() and 0x0F))
        }

        /**
         * This is a big-endian unsigned value from bytes 5 and 6. The 0xff masks stop sign
         * extension, so 0x01 0xFF gives 256 + 255 = 511.
         */
        private fun parseSampleCount(firmwareInf: ByteArray): Int {
            return (firmwareInf[5].toInt() and 0xff shl 8) + (firmwareInf[6].toInt() and 0xff)
        }

        private fun parseCapacity(firmwareInf: ByteArray): Int {
            return (firmwareInf[7].toInt() and 0xff shl 8) + (firmwareInf[8].toInt() and 0xff)
        }

        private fun parseInterval(firmwareInf: ByteArray): Int {
            return (firmwareInf[3].toInt() and 0xff shl 8) + (firmwareInf[4].toInt() and 0xff)
        }

        /**
         * A byte 0 of 0x0A selects "TypeA" and any other value selects "TypeB". Bytes 1 and 2
         * follow as signed decimals, so 0x0A 0x01 0x02 gives "TypeA1.2".
         */
        private fun parseType(firmwareInf: ByteArray): String {
            return ((if (firmwareInf[0] == 0x0A.toByte()) "TypeA" else "TypeB")
                    + firmwareInf[1] + "." + firmwareInf[2])
        }

        private fun parseTemperatureLimits(
            firmwareInf: ByteArray
        ) {
            if (firmwareInf.size < 16 || firmwareInf[15] == 0xFF.toByte()) {
                upperLimit = 60f
                lowerLimit = -20f
            } else {
                // The high nibble times 10 is the upper limit. The low three bits times 10 are the
                // lower limit, negated when bit 3 is set, so 0x6A gives 60 and -20.
                upperLimit = (firmwareInf[15].toInt() shr 4 and 0x0F) * 10f
                lowerLimit = (firmwareInf[15].toInt() and 7) * 10 * (if (firmwareInf[15].toInt() and 8 > 0) -1.0f else 1.0f)
            }
        }

        private fun parseHwVersion(firmwareInf: ByteArray): String {
            return if (firmwareInf.size <= 9) {
                "V1.0"
            } else "V" + toHex(firmwareInf[9]) + "." + toHex(firmwareInf[10])
        }

        protected fun readFlag(
            firmwareInf: ByteArray,
            position: Int
        ): Boolean {
            if (firmwareInf.size < 15) {
                return false
            }
            return PropertyBitsHolder.ShortPropertyBits(firmwareInf[position]).hasFlag()
        }

        protected fun readSensorType(
            firmwareInf: ByteArray,
            position: Int
        ): FirmwareInfo.SensorType {
            if (firmwareInf.size < 15) {
                return FirmwareInfo.SensorType.TEMP_RH
            }
            return if (PropertyBitsHolder.PropertyBits(firmwareInf[position]).isPlain) FirmwareInfo.SensorType.TEMP_RH else FirmwareInfo.SensorType.TEMP
        }

        /**
         * Masking to 0..255 keeps negative bytes positive, but there is no zero padding, so 0x05
         * becomes "5".
         */
        protected fun toHex(src: Byte): String {
            return Integer.toHexString(src.toInt() and 0x000000FF)
        }

    }
}
