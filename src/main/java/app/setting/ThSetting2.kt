/*
 * Keeps one device settings record in a 1024-byte big-endian ByteBuffer that starts filled with
 * 0xFF: a fixed 175-byte header whose fields sit at fixed offsets, followed by appended bytes from
 * offset 175. One constructor builds a new record from appended bytes, and the other loads raw
 * bytes read from a store address and checks their lengths. Most accessors read or write the
 * buffer directly. Mode, start flag, stop flag, warning type and report language are instead
 * cached in fields and reach the bytes only when getSettingBytes or getConfigBytes runs. Many
 * methods move the shared buffer position, and only setAppendBytes is synchronized.
 */
package app.setting

import app.codec2.ByteConverter
import app.codec2.HexTimeCodec
import app.codec2.SdkLog
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Calendar
import java.util.UUID
import java.util.zip.DataFormatException

/**
 * THSetting2
 *
 * 175 字节的固定设置头，后接追加数据，整体保存在 1024 字节的缓冲区中
 */
class ThSetting2: DeviceSettings.SampleSettings {

    /**
     * Writes the five cached fields back to offsets 4, 6, 36, 110 and 113, then copies the first
     * total-length bytes. For example, 20 appended bytes give a total of 195, so 195 bytes come
     * back rather than the whole 1024-byte buffer.
     */
    override fun getSettingBytes(): ByteArray {
        writeShort(4, this.getFileFlags().code)
        writeShort(6, this.getStartSetting().code)
        this.writeShort(36, this.getStopFlags().code)
        buffer.position(110)
        buffer.put(this.getWarningType().code)
        buffer.position(113)
        buffer.put(this.getReportLanguage().code)
        val bs = ByteArray(this.getTotalLength().toInt())
        buffer.position(0)
        // Relative bulk get, which reads from position 0 set just above.
        buffer[bs]
        return bs
    }

    /**
     * Hex text of bytes 9..15, cached by getLabelName on its first call and not refreshed if those
     * bytes change later.
     */
    private var labelCode: String? = null
    private var storeAddress: Int = 0
    /**
     * The cached header fields below are read from the buffer in the constructors, and their
     * setters change only these fields until the bytes are written back.
     */
    private lateinit var mode: DeviceSettings.Mode      //模式
    private lateinit var flag: DeviceSettings.DisplayMode        //开始的方式
    private lateinit var channel: DeviceSettings.AlarmMode       //停止的方式
    private lateinit var warningType: DeviceSettings.BootFlags            //报警方式
    private lateinit var reportLanguage: DeviceSettings.ReportLanguage       //报告的语言类型
    /**
     * Hex text of bytes 21..27, cached by getModelName on its first call.
     */
    private var deviceCode: String? = null
    private lateinit var buffer: ByteBuffer


    /**
     * 用来给其他设备导入的配置
     */
    constructor(appendBytes: ByteArray) {
        // Total length is header plus appended data, for example 175 + 20 = 195; setAppendBytes
        // writes the same value again, or 175 when the array is empty.
        val intSize = 175 + appendBytes.size
        this.buffer = ByteBuffer.allocate(1024)
        var i = 0
        // Filling with 0xFF makes unwritten fields read as all ones, which isReady, getVersionName
        // and getBootDelayTime treat as "not set"; the loop leaves the position at 1024.
        while (i < 1024) {
            buffer.put(0xFF.toByte())
            i++
        }
        setTotalLength(intSize.toShort())      // 0,2
        buffer.position(8)                                  // 从索引8写入当前时间
        buffer.put(HexTimeCodec.nowBcdTime())
        this.setAppendLength(appendBytes.size.toShort())  //171
        this.setAppendBytes(appendBytes)
        // Must run before the mode is read from offset 4 on the next line, so a new record's mode
        // always comes from the default flags written here.
        this.writeHeader()
        this.mode = DeviceSettings.Mode(this.readShort(4))         //4,6
        this.flag = DeviceSettings.DisplayMode(this.readShort(6))        //6,8
        this.channel = DeviceSettings.AlarmMode(this.readShort(36)) //36,38
        this.warningType = DeviceSettings.BootFlags(buffer[110])
        this.reportLanguage = DeviceSettings.ReportLanguage(buffer[113])
        //写入标志位
        this.markConfigured()
    }

    constructor(storeAddr: Int, settingBytes: ByteArray) {
        // The size limits keep the header present and keep the copy within the 1024-byte buffer.
        if (settingBytes.size < 175) {
            throw DataFormatException("THSetting数据不够")
        }
        if (settingBytes.size > 1024) {
            throw DataFormatException("THSetting数据溢出")
        }
        // Kept for getSerialNumber, which derives a block index from it.
        this.setStoreAddress(storeAddr)
        //记录原始存储位置
        // 将设置内容写到一个partition的设置空缺处
        this.buffer = ByteBuffer.allocate(1024)
        var i = 0
        while (i < 1024) {
            buffer.put(0xFF.toByte())
            i++
        }
        // The fill loop left the position at the end, so it is rewound before copying in the
        // stored bytes.
        buffer.position(0)
        buffer.put(settingBytes)
        // Total length is read as a signed short, so unwritten storage (0xFF 0xFF reads as -1) is
        // rejected here as empty.
        if (0 >= this.getTotalLength()) { //数据为空
            throw RegionDataException("THSetting是空的")
        }
        // The declared total must fit in the bytes supplied, for example a total of 300 with only
        // 200 bytes given fails.
        if (this.getTotalLength() > settingBytes.size) {
            throw DataFormatException("THSetting数据不够")
        }
        //读取一般属性
        this.mode = DeviceSettings.Mode(this.readShort(4))         //4,6
        this.flag = DeviceSettings.DisplayMode(this.readShort(6))        //6,8

        this.channel = DeviceSettings.AlarmMode(this.readShort(36)) //36,38

        this.warningType = DeviceSettings.BootFlags(buffer[110])
        this.reportLanguage = DeviceSettings.ReportLanguage(buffer[113])

    }

    /**
     * 写入已经被设置过
     */
    fun markConfigured() {
        // Writes the configured marker byte at offset 72, between the start flag area and the
        // config id at 74.
        buffer.position(72)
        this.buffer.put(0x01.toByte())
    }

    fun setMode(mode: DeviceSettings.Mode) {
        this.mode = mode
    }


    /**
     * 在固件中的存储开始位置
     *
     * @param address 存储基址
     */
    override fun setStoreAddress(address: Int) {
        this.storeAddress = address
    }

    override fun getStoreAddress(): Int {
        return this.storeAddress
    }

    /**
     * Offset 16 is the same field getDelayTime reads back.
     */
    override fun setReportDelay(time: Short) {
        writeShort(16, time)
    }

    override fun setAllowUnderTTime(time: Short) {
        writeShort(44, time)
    }

    override fun getReportPeriod(): Short {
        return this.readShort(18)
    }

    override fun getAllOutTime(): Short {
        return readShort(54)
    }

    /**
     * The appended length at offset 171 must be 1..849 (849 = 1024 - 175); otherwise the bytes of
     * the text "Default Setting" are returned. A length of 20 copies bytes 175..194.
     */
    override fun getAppendBytes(): ByteArray? {
        val appendlength = this.appendLength
        if (appendlength > 849 || appendlength <= 0) {
            return "Default Setting".toByteArray()
        }
        //不能超过buffer的容量，防止在调试而发生的异常
        val len: Short =
            if ((appendlength + 175 > buffer.capacity())) (buffer.capacity() - 175).toShort() else appendlength
        val tmp = ByteArray(len.toInt())
        buffer.position(175)
        buffer[tmp]
        return tmp
    }

    /**
     * Reads bytes 143..144 as an unsigned big-endian value, for example 0x01 0x2C gives 300, while
     * the unset pattern 0xFF 0xFF gives 0.
     */
    override fun getBootDelayTime(): Int {
        buffer.position(143)
        val delaybuff = ByteArray(2)
        buffer[delaybuff]
        return if (delaybuff[0] == 0xFF.toByte() && delaybuff[1] == 0xFF.toByte()) 0 else (
                ((delaybuff[0].toInt() and 0xFF) shl 8) + (delaybuff[1].toInt() and 0xFF))
    }

    override fun getBootTime(): Calendar {
        return this.readCalendar(20)
    }

    /**
     * Unlike getBootDelayTime there is no unset check, so 0xFF 0xFF gives 65535.
     */
    override fun getDelayTime(): Int {
        buffer.position(16)
        val delaybuff = ByteArray(2)
        buffer[delaybuff]
        return ((delaybuff[0].toInt() and 0xFF) shl 8) + (delaybuff[1].toInt() and 0xFF)
    }

    override fun getMaxHumidity(): Short {
        return this.readShort(46)
    }

    override fun getMaxTemp(): Short {
        return this.readShort(38)
    }

    override fun getMinHumidity(): Short {
        return this.readShort(50)
    }

    override fun getMinTemp(): Short {
        return this.readShort(42)
    }

    override fun getReportLanguage(): DeviceSettings.ReportLanguage {
        return this.reportLanguage
    }

    override fun setAllOutTime(time: Short) {
        writeShort(54, time)
    }

    /**
     * An empty array only resets both lengths to the bare header, so older appended bytes remain
     * in the buffer but fall outside the total length that getSettingBytes copies.
     */
    @Synchronized
    override fun setAppendBytes(bytes: ByteArray) {
        if (bytes.isNotEmpty()) {
            this.setTotalLength((bytes.size + 175).toShort())
            this.setAppendLength(bytes.size.toShort())
            buffer.position(175)
            buffer.put(bytes)
        } else {
            this.setTotalLength(175)
            this.setAppendLength(0)
        }
    }

    override fun getSettingTime(): Calendar {
        return this.readCalendar(8)
    }

    /**
     * Only the low 16 bits of the value are stored.
     */
    override fun setBootDelayTime(value: Int) {
        writeShort(143, value.toShort())
    }

    /**
     * The UUID text is 36 ASCII bytes, filling offsets 74..109 just before the warning type at
     * 110; getConfigId reads the same 36 bytes.
     */
    override fun setConfigId(uuid: UUID) {
        buffer.position(74)
        SdkLog.info("uuid.toString().toByteArray() size= " + uuid.toString().toByteArray().size)
        this.buffer.put(uuid.toString().toByteArray())
    }

    /**
     * Null or empty names leave the field untouched. The encoded bytes are cut to 27, or padded
     * with zero bytes up to 27, and written to offsets 114..140, which is the field getVersionName
     * reads.
     */
    override fun setLabelName(name: String?) {
        if (name == null || name.isEmpty()) return
        buffer.position(114)
        val labelByte = ByteConverter.urlEncodeToBytes(name)
        if (labelByte == null) return
        val temp = ByteArray(27)
        System.arraycopy(labelByte, 0, temp, 0, if (labelByte.size <= 27) labelByte.size else 27)
        this.buffer.put(temp)
    }

    override fun setMaxSample(maxSample: Int) {
        writeInt(64, maxSample)
    }

    override fun setSampleInterval(interval: Short) {
        writeShort(18, interval)
    }

    /**
     * Occupies offsets 111..112, between the warning type byte at 110 and the report language byte
     * at 113.
     */
    override fun setWarningDelay(value: Short) {
        writeShort(111, value)
    }

    override fun getWarningDelay(): Short {
        return readShort(111)
    }

    override fun getWarningType(): DeviceSettings.BootFlags {
        return this.warningType
    }

    /**
     * 末尾追加数据的长度
     * @param length      Short
     */
    private fun setAppendLength(length: Short) {
        writeShort(171, (length))
    }

    override fun setAllowOverTTime(time: Short) {
        writeShort(40, time)
    }

    override fun setAllowOverHTime(time: Short) {
        writeShort(48, time)
    }

    override fun getAllowOverTTime(): Short {
        return this.readShort(40)
    }

    override fun getStartSetting(): DeviceSettings.DisplayMode {
        return this.flag
    }

    override fun getAllowUnderTTime(): Short {
        return this.readShort(44)
    }

    override fun setAllowUnderHTime(time: Short) {
        writeShort(52, time)
    }

    /**
     * The byte at offset 142 selects 4, 3 or 2 bytes per record. Any value not matched, including
     * the old default, falls back to 4.
     */
    override fun getRecordSize(): Int {
        val type: Int = buffer[142].toInt()
        return if (type == DeviceSettings.SensorMode.TEMP_RH_4.value || type == DeviceSettings.SensorMode.TEMP_ONLY_4.value) {
            4
        } else if (type == DeviceSettings.SensorMode.TEMP_RH_3.value) {
            3
        } else if (type == DeviceSettings.SensorMode.TEMP_ONLY_2.value) {
            2
        } else if (type == DeviceSettings.SensorMode.OLD_DEFAULT_TEMP_RH_4.value) { //旧版本默认4
            this.getFileFlags().isTempEnabled()
            4
        } else { //处理未知情况
            this.getFileFlags().isTempEnabled()
            4
        }
    }

    /**
     * Reads the same bytes 21..27 that isReady checks and that getBootTime decodes as time.
     */
    override fun getModelName(): String {
        if (this.deviceCode == null) {
            val serbyte = ByteArray(7)
            buffer.position(21)
            buffer[serbyte]
            this.deviceCode = ByteConverter.bytesToHexString(serbyte)
        }
        return this.deviceCode!!
    }

    override fun getFileFlags(): DeviceSettings.Mode {
        return this.mode
    }

    /**
     * Same write-back as getSettingBytes, but it returns the whole 1024-byte backing array of the
     * buffer, so later changes to the buffer show through it.
     */
    override fun getConfigBytes(): ByteArray? {
        writeShort(4, this.getFileFlags().code)
        writeShort(6, this.getStartSetting().code)
        this.writeShort(36, this.getStopFlags().code)
        buffer.position(110)
        buffer.put(this.getWarningType().code)
        buffer.position(113)
        buffer.put(this.getReportLanguage().code)
        return buffer.array()
    }

    private fun setTotalLength(length: Short) {
        writeShort(0, length)
    }

    override fun setMinTemp(temp: Short) {
        writeShort(42, temp)
    }

    override fun setMaxTemp(temp: Short) {
        writeShort(38, temp)
    }

    override fun setMinHumidity(humidity: Short) {
        writeShort(50, humidity)
    }


    /**
     * Absolute get in big-endian order, so the shared buffer position does not move.
     */
    private fun readShort(position: Int): Short {
        return buffer.getShort(position)
    }

    private fun getTotalLength(): Short {
        return readShort(0)
    }

    /**
     * Bytes 9..15 are the same bytes getSettingTime decodes as the setting time.
     */
    override fun getLabelName(): String {
        if (this.labelCode == null) {
            val serbyte = ByteArray(7)
            buffer.position(9)
            buffer[serbyte]
            this.labelCode = ByteConverter.bytesToHexString(serbyte)
        }
        return this.labelCode!!
    }

    private fun readInt(position: Int): Int {
        return buffer.getInt(position)
    }

    override fun getAllowOverHTime(): Short {
        return this.readShort(48)
    }

    /**
     * 写入版本号和默认的文件标志
     */
    private fun writeHeader() {
        // Version 1 goes to offset 2, and the default file flags 0xFFFC go to offset 4.
        this.writeShort(2, 1)
        this.writeShort(4, 0xFFFC.toShort())
    }

    /**
     * 末尾追加数据的长度
     *
     * @return Short
     */
    private val appendLength: Short
        get() = readShort(171)

    override fun getConfigId(): UUID {
        val serbyte = ByteArray(36)
        buffer.position(74)
        buffer[serbyte]
        // The text written by setConfigId parses back to the same id; unparseable bytes, such as
        // unwritten 0xFF filler, are hashed into a name-based UUID instead.
        return try { UUID.fromString(String(serbyte)) } catch (e: Exception) { UUID.nameUUIDFromBytes(serbyte) }
    }


    override fun getAllowUnderHTime(): Short {
        return this.readShort(52)
    }

    /**
     * Four-byte big-endian int at offsets 56..59, written by setRecordAddress.
     */
    override fun getRecordAddress(): Int {
        return this.readInt(56)
    }

    /**
     * True only while bytes 21..27 still hold the 0xFF filler.
     */
    override fun isReady(): Boolean {
        val serbyte = ByteArray(7)
        buffer.position(21)
        buffer[serbyte]
        return Arrays.equals(serbyte, byteArrayOf(-1, -1, -1, -1, -1, -1, -1))
    }

    override fun getSerialNumber(): String
        {
            // Integer division gives the 1024-byte block index, for example address 4096 gives 4.
            // The block index, the record address and the boot time as the Date's text are joined
            // together.
            val blockIndex = ((this.getStoreAddress() / 1024).toShort())
            val recordAddress = this.getRecordAddress()
            val blockIndexBytes = ByteConverter.shortToBytesBE(blockIndex)
            val recordAddressBytes = ByteConverter.intToBytesBE(recordAddress)
            val byteLen = blockIndexBytes.size + recordAddressBytes.size
            val serialBytes = ByteArray(byteLen)
            System.arraycopy(blockIndexBytes, 0, serialBytes, 0, blockIndexBytes.size)
            System.arraycopy(recordAddressBytes, 0, serialBytes, blockIndexBytes.size, recordAddressBytes.size)
            return ByteConverter.bytesToHexString(serialBytes) + this.getBootTime().time
        }

    private fun writeShort(position: Int, num: Short) {
        buffer.putShort(position, num)
    }

    private fun writeInt(position: Int, num: Int) {
        buffer.putInt(position, num)
    }

    /**
     * Post-decrement leaves the array at 7 bytes, read from one byte past the given offset, so
     * offset 8 decodes bytes 9..15 and offset 20 decodes bytes 21..27.
     */
    private fun readCalendar(position: Int): Calendar {
        var calendarLen = 7
        val calendarBytes = ByteArray(calendarLen--)
        buffer.position(position + 1)
        buffer[calendarBytes]
        return HexTimeCodec.bcdToCalendar(calendarBytes)
    }

    /**
     * These setters change only the cached fields; the buffer changes when getSettingBytes or
     * getConfigBytes writes them back.
     */
    fun setChannel(channel: DeviceSettings.AlarmMode) {
        this.channel = channel
    }

    fun setWarningType(warningType: DeviceSettings.BootFlags) {
        this.warningType = warningType
    }


    fun setReportLanguage(reportLanguage: DeviceSettings.ReportLanguage) {
        this.reportLanguage = reportLanguage
    }

    fun setFlag(flag: DeviceSettings.DisplayMode) {
        this.flag = flag
    }


    /**
     * A label area still all 0xFF means no label was written and yields null; otherwise the 27
     * bytes at offset 114 are passed to ByteConverter.percentDecodeBytes.
     */
    override fun getVersionName(): String?
        {
            val invaild = ByteArray(27)
            for (i in invaild.indices) {
                invaild[i] = 0xFF.toByte()
            }
            val labelByte = ByteArray(27)
            buffer.position(114)
            buffer[labelByte]
            return if (Arrays.equals(invaild, labelByte)) null else ByteConverter.percentDecodeBytes(
                labelByte
            )
        }

    override fun setMaxHumidity(humidity: Short) {
        writeShort(46, humidity)
    }

    override fun setRecordAddress(address: Int) {
        writeInt(56, (address))
    }

    override fun getStopFlags(): DeviceSettings.AlarmMode
        = this.channel

    /**
     * The byte at offset 141 is sign-extended to a short and wrapped in a Mode, whose isOneShot
     * becomes the result.
     */
    override fun isRecording(): Boolean {
        return DeviceSettings.Mode(this.buffer[141].toShort()).isOneShot
    }

    companion object
}
