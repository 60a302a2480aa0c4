/*
 * Reads and writes the header and fixed settings of a record region kept in the buffer from
 * BootRegion. The hasTag methods and isVersionAtLeast1201 each compare leading bytes against
 * HEADER and the tag constants, then cache the answer in a nullable field that the public
 * is-properties read. checkHeader accepts HEADER followed by any of TAG_10 to TAG_14. resetRegion
 * rebuilds the whole buffer with a TAG_1000 header, fixed settings, the bytes from
 * HexTimeCodec.nowBcdTime() and 0xFF filler.
 */
package app.label.setting

import app.codec.lastTwoBytesToInt
import app.codec2.ByteConverter
import app.codec2.HexTimeCodec
import app.codec2.SdkLog
import app.setting.BootRegion

open class BleRecord : BootRegion() {
    /**
     * Null means not yet checked. After the first check, the stored value is returned without
     * reading the buffer again.
     */
    protected var tag13Header: Boolean? = null
    private var tag14Header: Boolean? = null
    private var tag12Header: Boolean? = null
    private var versionAtLeast1201: Boolean? = null
    @get:JvmName("recordBuffer") private val buffer get() = getBuffer()
    val isRecyclable get() = hasTag12Header()
    val isRecordContainMark get() = isVersionAtLeast1201()
    val isAttachableExternalSensor get() = hasTag14Header()
    val isDivideHLWarning get() = hasTag13Header()

    /**
     * Like the two checks below, this compares the first six bytes, HEADER plus TAG_13, reading
     * from position 0, so any earlier buffer position is lost.
     */
    open fun hasTag13Header(): Boolean {
        if (tag13Header != null) {
            return tag13Header!!
        }
        val expectedHeader = HEADER + TAG_13
        buffer.position(0)
        val header = ByteArray(expectedHeader.size)
        buffer.get(header)
        tag13Header = header.contentEquals(expectedHeader)
        return tag13Header!!
    }

    open fun hasTag14Header(): Boolean {
        if (tag14Header != null) {
            return tag14Header!!
        }
        val expectedHeader = HEADER + TAG_14
        buffer.position(0)
        val header = ByteArray(expectedHeader.size)
        buffer.get(header)
        tag14Header = header.contentEquals(expectedHeader)
        return tag14Header!!
    }

    fun hasTag12Header(): Boolean {
        if (tag12Header != null) {
            return tag12Header!!
        }
        val expectedHeader = HEADER + TAG_12
        buffer.position(0)
        val header = ByteArray(expectedHeader.size)
        buffer.get(header)
        tag12Header = header.contentEquals(expectedHeader)
        return tag12Header!!
    }

    // True when the tag at offset 4 is "12" and the version there is at least "1201".
    fun isVersionAtLeast1201(): Boolean {
        if (versionAtLeast1201 != null) {
            return versionAtLeast1201!!
        }
        // Bytes 4 to 7 are read as the version, then bytes 4 and 5 are read again as the tag, so
        // both reads share the tag bytes.
        buffer.position(4)
        val version = ByteArray(4)
        buffer.get(version)
        buffer.position(4)
        val expectedTag = TAG_12
        val captured = ByteArray(expectedTag.size)
        buffer.get(captured)

        versionAtLeast1201 = false
        if (expectedTag.contentEquals(captured)) {
            val vTag = ByteConverter.bytesToHexString(captured)
            val main = version.lastTwoBytesToInt()
            val sub = TAG_1201
            SdkLog.info("大版本号：" + vTag + ", 子版本：" + main + "," + sub.lastTwoBytesToInt())
            versionAtLeast1201 = (version.lastTwoBytesToInt() >= sub.lastTwoBytesToInt())
        }
        return versionAtLeast1201!!
    }

    /**
     * For example, a buffer starting with HEADER then TAG_11 passes on the second check, and the
     * later checks are skipped.
     */
    override fun checkHeader(): Boolean {
        return (checkBootIndex(version = TAG_10) ||
                checkBootIndex(version = TAG_11) ||
                checkBootIndex(version = TAG_12) ||
                checkBootIndex(version = TAG_13) ||
                checkBootIndex(version = TAG_14))
    }

    /**
     * Compares the first name.size + version.size bytes (4 + 2 = 6 with the default name) against
     * name followed by version.
     */
    fun checkBootIndex(name: ByteArray = HEADER, version: ByteArray): Boolean {
        val boundedBootIndex = name + version
        buffer.position(0)
        val bootIndex = ByteArray(boundedBootIndex.size)
        buffer.get(bootIndex)
        return boundedBootIndex.contentEquals(bootIndex)
    }

    /**
     * Rewrites the region from position 0. HEADER and TAG_1000 fill bytes 0 to 7, and short fields
     * then follow at even offsets from 8.
     */
    override fun resetRegion() {
        buffer.position(0)
        buffer.put(HEADER)
        buffer.put(TAG_1000)

        //分段保存间隔时间 0x1000
        writeShort(8, 4096)

        writeShort(10,(1024/2).toShort())

        //dataType
        writeShort(12,0)
        //temUnit
        writeShort(14,1)
        //t-logger
        writeShort(16,1)
        // h-logger
        writeShort(18,1)
        writeShort(20, 2)
        writeShort(22,1)

        writeShort(24,3)

        writeShort(26,508)

        // The bytes from HexTimeCodec.nowBcdTime() go at offset 28, before the short at offset 36.
        buffer.position(28)
        buffer.put(HexTimeCodec.nowBcdTime())

        //logger mode ble
        writeShort(36, 1)

        //ble broadCastGapCfg
        writeShort(38, 513)
        //ble connectRSSI
        writeShort(40, -4685)
        //ble slaveLatency
        writeShort(42, 12500)
        //ble minVal
        writeShort(44, 513)
        //ble effectiveTime
        writeShort(46, 0)
        //ble connectEffectiveTime
        writeShort(48, 10000)

        // The 240 bytes of 0xFF cover offsets 50 to 289, ending where the short at 290 starts.
        buffer.position(50)
        for (i in 0 until 240) {
            buffer.put(0xFF.toByte())
        }

        writeShort(290,0)

        // Fills 0xFF from wherever the position now stands up to the capacity, so every remaining
        // byte becomes filler.
        var i1 = 0
        val i2 = buffer.capacity() - buffer.position()
        while (i1 < i2) {
            // 写入数据
            buffer.put(0xFF.toByte())
            i1++
        }
        setCardName("BLE Temp&Hum Record")
    }

    companion object Companion {
        private val HEADER = byteArrayOf(66, 84, 72, 83)
        private val TAG_10 = byteArrayOf(49, 48)
        private val TAG_11 = byteArrayOf(49, 49)
        private val TAG_12 = byteArrayOf(49, 50)
        private val TAG_1000 = byteArrayOf(49, 48, 48, 48)
        private val TAG_1100 = byteArrayOf(49, 49, 48, 48)
        private val TAG_1201 = byteArrayOf(49, 50, 48, 49)
        private val TAG_1200 = byteArrayOf(49, 50, 48, 48)
        private val TAG_13 = byteArrayOf(49, 51)
        private val TAG_1300 = byteArrayOf(49, 51, 48, 48)
        private val TAG_14 = byteArrayOf(49, 52)
        private val TAG_1400 = byteArrayOf(49, 52, 48, 48)

        /**
         * These return the private arrays themselves, not copies, so callers must not modify them.
         */
        val headerBytes: ByteArray get() = HEADER

        val tag1000Bytes: ByteArray get() = TAG_1000

        val tag1100Bytes: ByteArray get() = TAG_1100

        val tag13Bytes: ByteArray get() = TAG_13
    }
}
