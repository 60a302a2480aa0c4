/*
 * Sends the firmware-info request with a one-byte header and strips that header from responses; an
 * empty response reports status 0xFF. decodeInfo accepts data of at least 13 bytes and wraps it in
 * Response, whose init reads fixed positions. Bytes 0–2 hold the version and three big-endian
 * 16-bit fields sit at 3–4, 5–6 and 7–8. Bytes 9–10 give the hardware version and 11–12 the
 * firmware version. Further fields are read from index 13 on, and temperature limits come from
 * byte 15.
 */
package device

import label.transfer.FirmwareInfoCommand

/**
 * Protocol implementation for probing the firmware version on an NFC device.
 *
 *
 * Requests carry a 1-byte header that is stripped again from responses; the returned
 * version data is parsed into [FirmwareInfoCommand.FirmwareData].
 */
class FirmwareProtocol : FirmwareInfoCommand() {
    private val codec = CommandCodec(this)

    override fun decodeResponse(data: ByteArray): ByteArray? {
        val decodeResp = codec.decodeResponse(data)
        return decodeResp?.let { super.decodeResponse(it) }
    }

    override fun responseStatus(response: ByteArray): Byte {
        val decodeResp = codec.decodeResponse(response) ?: return 0xFF.toByte()
        return super.responseStatus(decodeResp)
    }

    override fun buildRequest(): ByteArray {
        return codec.addHeader(super.buildRequest())
    }

    override fun decodeInfo(data: ByteArray): FirmwareData? {
        val len = data.size
        // Indices 0 to 12 hold fixed fields, so shorter data yields null instead of a
        // Response.
        if (len < 13) {
            // The message goes to standard output without a newline, and the caller then receives
            // null.
            System.out.print("版本信息数据长度不足")
            return null
        }
        val result = Response(
            data
        )
        return result
    }

    internal class Response(firmwareInf: ByteArray) : FirmwareData() {
        /**
         * 解析版本请求响应的数据。
         */
        init {
            raw = firmwareInf
            type = this.readFirmwareVersion(firmwareInf)
            // Example: bytes 3 and 4 equal to 0x00 and 0x20 give 32, stored as 32768 (as in FirmwareData).
            interval = this.parseInterval(firmwareInf) * 1024
            sampleCount = this.parseSampleCount(firmwareInf)
            capacity = this.parseCapacity(firmwareInf)
            hwVersion = this.parseHwVersion(firmwareInf)
            fwVersion = this.parseFwVersion(firmwareInf)
            fwVersionBcd = this.parseFwVersionBcd(firmwareInf)

            // Index 13 is the first byte after the fixed fields checked by decodeInfo's length
            // test.
            val i: Int = 13
            sensorType = this.readSensorType(firmwareInf, i)

            enabled = this.readFlag(firmwareInf, i + 1)

            this.parseTemperatureLimits(firmwareInf)
        }

        private fun parseInterval(firmwareInf: ByteArray): Int {
            // Bytes 3 and 4 are read as an unsigned big-endian value, so 0x01 0x00 gives 256.
            return ((firmwareInf[3].toInt() and 0xff) shl 8) + (firmwareInf[4].toInt() and 0xff)
        }

        private fun parseHwVersion(firmwareInf: ByteArray): String {
            return ("V" + toHex(firmwareInf[9]) + "."
                    + toHex(firmwareInf[10]))
        }

        /**
         * 获取温度限制
         *
         *
         * 第15字节的高4位乘以10为报警上限；低3位乘以10为报警下限，bit3为负号位。
         * 数据长度不足16或该字节为0xFF时，上限取70，下限取-30。
         *
         * @param firmwareInf 版本信息字节数组。
         */
        private fun parseTemperatureLimits(firmwareInf: ByteArray) {
            // Example for the non-default path: byte 0x5A gives upper 5 × 10 = 50, and its low 3
            // bits (2) give 20, negated to -20 because bit 3 is set.
            if (firmwareInf.size < 16 || firmwareInf[15] == 0xFF.toByte()) {
                this.upperLimit = 70f
                this.lowerLimit = -30f
                return
            }
            //高4位
            this.upperLimit = 10f * (firmwareInf[15].toInt() shr 4 and 0x0F)
            //低3位，bit3为负号位
            this.lowerLimit = (
                10f * (firmwareInf[15].toInt() and 0x07).toByte()
                        * (if ((firmwareInf[15].toInt() and 0x08).toByte() > 0) -1 else 1)
            )
        }

        private fun parseFwVersion(firmwareInf: ByteArray): String {
            return "V" + toHex(firmwareInf[11]) + "." + toHex(firmwareInf[12])
        }

        private fun parseFwVersionBcd(firmwareInf: ByteArray): String {
            // 第12字节按BCD拆成高低两位
            val bodyOfLastByte = firmwareInf[12].toInt()
            // Each nibble is appended as a decimal number, so byte 0x25 ends the string with "25".
            val highSection = bodyOfLastByte shr 4 and 0x0F
            val lowSection = bodyOfLastByte and 0x0F
            return ("V" + toHex(firmwareInf[11]) + "."
                    + highSection
                    + lowSection)
        }

        private fun parseSampleCount(firmwareInf: ByteArray): Int {
            // Bytes 5 and 6 are read as an unsigned big-endian value.
            return ((firmwareInf[5].toInt() and 0xff) shl 8) + (firmwareInf[6].toInt() and 0xff)
        }

        private fun parseCapacity(firmwareInf: ByteArray): Int {
            // Bytes 7 and 8 are read as an unsigned big-endian value.
            return ((firmwareInf[7].toInt() and 0xff) shl 8) + (firmwareInf[8].toInt() and 0xff)
        }

        private fun readFirmwareVersion(firmwareInf: ByteArray): String {
            // Bytes are printed as signed decimals, so 1, 0, 3 gives "V1.0.3" and a byte of 0x80
            // or above prints as negative.
            return "V" + firmwareInf[0] + "." + firmwareInf[1] + "." + firmwareInf[2]
        }


        companion object
    }
}
