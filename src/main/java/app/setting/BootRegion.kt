/*
 * Holds a fixed 1024-byte boot region in a ByteBuffer and reads or writes its fields at absolute
 * offsets, with multi-byte numbers in the buffer's default big-endian order. Construction fills
 * the buffer with defaults through resetRegion. loadBytes and loadRegion then copy caller bytes
 * over the start of the buffer, and any bytes past the input keep their earlier contents. The
 * first eight bytes are a marker plus a version, which checkHeader compares. The card name is a
 * length short followed by a byte run at offset 292, and every getter reads the live buffer.
 */
package app.setting

import app.codec.readBcdDate
import app.codec2.ByteConverter
import app.codec2.HexTimeCodec
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.zip.DataFormatException

/**
 * @Description:  ThBootRegion
 */
open class BootRegion {
    /**
     * Backing store for every field; relative reads and writes move its position, so each method
     * sets the position before relative access.
     */
    private val mBootBuffer = ByteBuffer.allocate(SIZE_BOOT_REGION)
    /**
     * Set only by loadRegion: true when the loaded header did not match and defaults were rebuilt.
     */
    private var recovered = false

    init {
        resetRegion()
    }

    @Throws(DataFormatException::class)
    fun loadBytes(bootDescribeBytes: ByteArray) {
        // Accepts 292 through 1024 bytes; anything else throws before the buffer is touched.
        if (!isValidLength(bootDescribeBytes.size)) {
            throw DataFormatException("引导区解码数据量异常")
        }
        mBootBuffer.position(0)
        mBootBuffer.put(bootDescribeBytes)
        // The header is checked after the copy, so on failure the buffer already holds the
        // rejected bytes.
        if (!checkHeader()) {
            throw DataFormatException("引导区数据错误")
        }
    }

    fun getTotalSize(): Int {
        // Short times Short yields Int in Kotlin, so 1024 blocks of 4096 bytes gives 4194304
        // without short overflow.
        return getBlockCount() * getBlockSize()
    }

    /**
     * 标记
     */
    fun getFlags(): Short {
        return readShort(14)
    }

    /**
     * 创建时间
     */
    fun getBootTime(): Calendar {
        return readCalendar(28)
    }


    fun getCardName(): String {
        val cardNameLength = getCardNameLength()
        // A negative length, or one over 732 (the room from 292 to 1024), yields the fallback name
        // instead of reading past the buffer.
        if (cardNameLength > 732 || cardNameLength < 0) {
            return "Default"
        }
        val bytes = ByteArray(cardNameLength.toInt())
        mBootBuffer.position(CARD_NAME_POSITION)
        mBootBuffer.get(bytes, 0, cardNameLength.toInt())
        return ByteConverter.byteToString(bytes)
    }

    /**
     * 一共366个字，一个字2个字节，占732个字节
     */
    fun getCardNameLength(): Short {
        return readShort(CARD_NAME_LENGTH_POSITION)
    }

    /**
     * 数据区数目
     */
    fun getRegionCount(): Short {
        return readShort(36)
    }

    fun getBlockUnit(): Short {
        return readShort(18)
    }

    fun getSubType(): Short {
        return readShort(24)
    }

    fun getBlockSize(): Short {
        return readShort(8)
    }

    fun getBlockCount(): Short {
        return readShort(10)
    }

    /**
     * Scales go through decodeScaledFloat; the bias fields are read as big-endian signed shorts.
     */
    fun getHumidityScale(): Float {
        val bytes = ByteArray(2)
        mBootBuffer.position(44)
        mBootBuffer.get(bytes)
        return ByteConverter.decodeScaledFloat(bytes)
    }

    fun getHumidityBias(): Short {
        val bytes = ByteArray(2)
        mBootBuffer.position(46)
        mBootBuffer.get(bytes)
        return ByteConverter.bytesToShortBE(bytes)
    }

    fun getTempBias(): Short {
        val bytes = ByteArray(2)
        mBootBuffer.position(40)
        mBootBuffer.get(bytes)
        return ByteConverter.bytesToShortBE(bytes)
    }

    fun getTempScale(): Float {
        val bytes = ByteArray(2)
        mBootBuffer.position(38)
        mBootBuffer.get(bytes)
        return ByteConverter.decodeScaledFloat(bytes)
    }

    fun isRecovered(): Boolean {
        return recovered
    }

    /**
     * 重置为默认区域
     */
    protected open fun resetRegion() {
        // Writes the marker and version with relative puts at 0 through 7, then the other header
        // fields by absolute offset.
        mBootBuffer.position(0)
        mBootBuffer.put(MAGIC)
        val bcdTime = HexTimeCodec.nowBcdTime()
        mBootBuffer.put(VERSION)
        val bootOffset = 12
        val flagOffset = 14
        writeShort(8, SIZE_BOOT_REGION.toShort())
        writeShort(10, 0x7CA.toShort())
        writeShort(bootOffset, 0)
        writeShort(flagOffset, 1)
        writeShort(16, 1)
        writeShort(18, 1)
        writeShort(20, 2)
        writeShort(22, 1)
        writeShort(24, 3)
        writeShort(26, 0x7C7.toShort())
        mBootBuffer.position(28)
        mBootBuffer.put(bcdTime)
        writeShort(36, 1)
        writeShort(38, 0x201.toShort())
        writeShort(40, 0xEDB3.toShort())
        writeShort(42, 0x30D4.toShort())
        writeShort(44, 0x0201.toShort())
        writeShort(46, 0)
        writeShort(48, 0x2710.toShort())
        // Bytes 50 through 289 are filled with -1, leaving the position at 290.
        mBootBuffer.position(50)
        repeat(240) {
            mBootBuffer.put(-1)
        }
        writeShort(CARD_NAME_LENGTH_POSITION, 0)
        // This fill starts at 290, so it also overwrites the length short just written with -1;
        // clearCardName then clears nothing, and setCardName writes the real length.
        repeat(mBootBuffer.capacity() - mBootBuffer.position()) {
            mBootBuffer.put(-1)
        }
        setCardName(DEFAULT_CARD_NAME)
    }

    protected open fun checkHeader(): Boolean {
        // Only the first eight bytes, marker then version, are compared byte for byte.
        val encode = ByteArray(MAGIC.size + VERSION.size)
        System.arraycopy(MAGIC, 0, encode, 0, MAGIC.size)
        System.arraycopy(VERSION, 0, encode, MAGIC.size, VERSION.size)
        mBootBuffer.position(0)
        val source = ByteArray(encode.size)
        mBootBuffer.get(source)
        return encode.contentEquals(source)
    }

    @Throws(DataFormatException::class)
    fun loadRegion(regionBytes: ByteArray) {
        if (!isValidLength(regionBytes.size)) {
            throw DataFormatException("引导区数据异常，太少或者溢出")
        }
        mBootBuffer.position(0)
        mBootBuffer.put(regionBytes)
        // A bad header is not an error here: defaults are rebuilt and recovered tells the caller.
        if (!checkHeader()) {
            resetRegion()
            recovered = true
            return
        }
        val nameLength = readShort(CARD_NAME_LENGTH_POSITION).toInt()
        // A length of zero, or of 1024 or more, skips the size check below and keeps the loaded
        // bytes.
        if (nameLength >= SIZE_BOOT_REGION || nameLength == 0) {
            recovered = !checkHeader()
            return
        }
        // Example: a name length of 40 needs at least 332 input bytes; with 300 bytes the buffer
        // is reset before throwing.
        if (regionBytes.size < CARD_NAME_POSITION + nameLength) {
            resetRegion()
            throw DataFormatException("引导区数据不够")
        }
        recovered = !checkHeader()
    }

    fun getMarkerBytes(): ByteArray {
        // Copies only the four marker bytes, not the version.
        val encode = ByteArray(4)
        mBootBuffer.position(0)
        mBootBuffer.get(encode)
        return encode
    }

    fun getBytes(): ByteArray {
        // Returns the backing array itself, so writes to it change this region.
        return mBootBuffer.array()
    }


    fun getRegionBytes(): ByteArray {
        val cardNameLength = getCardNameLength()
        // Header plus name, e.g. a 30-byte name gives 322 bytes; a length outside 292 to 1024
        // returns the whole buffer.
        val captureLength = CARD_NAME_POSITION + cardNameLength
        if (!isValidLength(captureLength)) {
            return getBytes()
        }
        val regionBytes = ByteArray(captureLength)
        mBootBuffer.position(0)
        mBootBuffer.get(regionBytes)
        return regionBytes
    }

    fun setCardName(cardName: String) {
        // Old name bytes are first set to -1, so a shorter new name leaves no leftover bytes.
        clearCardName()
        val encode = ByteConverter.charsToBytes(cardName)
        setCardNameLength(encode.size.toShort())
        repeat(encode.size) {
            mBootBuffer.put(CARD_NAME_POSITION + it, encode[it])
        }
    }

    private fun clearCardName() {
        val cardNameLength = getCardNameLength()
        mBootBuffer.position(CARD_NAME_POSITION)
        repeat(cardNameLength.toInt()) {
            mBootBuffer.put(-1)
        }
    }

    private fun setCardNameLength(cardNameLength: Short) {
        writeShort(CARD_NAME_LENGTH_POSITION, cardNameLength)
    }

    private fun readCalendar(position: Int): Calendar {
        return mBootBuffer.readBcdDate(position)
    }

    /**
     * 以大端方式读取2个字节作为一个数字返回
     */
    protected fun readShort(position: Int): Short {
        return mBootBuffer.getShort(position)
    }

    protected fun writeShort(position: Int, num: Short) {
        mBootBuffer.putShort(position, num)
    }

    private fun isValidLength(length: Int): Boolean {
        // Inclusive range from 292 to 1024.
        return CARD_NAME_POSITION <= length && length < SIZE_BOOT_REGION + 1
    }

    protected fun getBuffer(): ByteBuffer {
        return mBootBuffer
    }

    companion object {
        private val MAGIC = byteArrayOf(0x4E, 0x54, 0x48, 0x53)
        private val VERSION = byteArrayOf(0x31, 0x30, 0x30, 0x30)
        private const val SIZE_BOOT_REGION = 1024

        private const val DEFAULT_CARD_NAME = "NFC Temperature"
        private const val CARD_NAME_POSITION = 292
        private const val CARD_NAME_LENGTH_POSITION = CARD_NAME_POSITION - 2

        @JvmStatic
        fun getMagic(): ByteArray {
            return MAGIC
        }
    }
}
