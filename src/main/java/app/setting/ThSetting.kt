/*
 * Keeps a device setting block in a fixed-size big-endian ByteBuffer and exposes its fields as
 * getters and setters at fixed byte offsets. Both constructors fill the buffer with 0xFF first, so
 * any byte that was never written reads as 0xFF. One constructor copies existing bytes in after
 * checking their declared length; the other builds a fresh block around append bytes. Mode,
 * display, alarm, warning, language and date-format values are decoded once into fields and
 * written back only when getSettingBytes or getConfigBytes exports the buffer. All other fields
 * are read and written straight in the buffer on each call.
 */
package app.setting

import app.codec.readBcdDate
import app.codec2.HexTimeCodec
import app.codec2.SdkLog
import util.bytesToHexString
import util.intToBytesBE
import util.percentDecodeBytes
import util.shortToBytesBE
import util.urlEncodeToBytes
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Calendar
import java.util.UUID
import java.util.zip.DataFormatException
import app.setting.DeviceSettings.AlarmMode
import app.setting.DeviceSettings.DelayFlag as DateFormat2
import app.setting.DeviceSettings.DisplayMode
import app.setting.DeviceSettings.Mode
import app.setting.DeviceSettings.WriteMode as OneOffLabelType
import app.setting.DeviceSettings.ReportUnit as ReportCFType
import app.setting.DeviceSettings.ReportLanguage
import app.setting.DeviceSettings.SensorMode
import app.setting.DeviceSettings as SettingApi
import app.setting.DeviceSettings.ExtendedSettings as SettingExtras
import app.setting.DeviceSettings.StopReason as StatusFlag
import app.setting.DeviceSettings.BootFlags as WarningType

/**
 * Many methods set the shared buffer position and then do a relative get or put, so each such pair
 * relies on nothing moving the position in between. Only setAppendBytes is synchronized.
 */
open class ThSetting: SettingApi, SettingExtras {
    @Synchronized
    final override fun setAppendBytes(bytes: ByteArray) {
        // The setting length becomes 184 plus the appended size, so 20 bytes give 204, and
        // getSettingBytes then exports the append area as well. An empty array resets the length
        // to 184 but leaves any old bytes beyond it in place.
        if (bytes.isNotEmpty()) {
            setSettingLength((APPEND_POSITION + bytes.size).toShort())
            setAppendLength(bytes.size.toShort())
            buffer.position(APPEND_POSITION)
            buffer.put(bytes)
        } else {
            setSettingLength(APPEND_POSITION.toShort())
            setAppendLength(0)
        }
    }

    override fun setLabelName(name: String?) {
        if (name.isNullOrEmpty()) return
        // Writes exactly 27 bytes at 0x43, ending at 0x5E where the config id starts. The
        // URL-encoded name is cut to 27 bytes or zero-padded; a 10-byte encoding is followed by 17
        // zeros. A null or empty name, or a null encoding, leaves the field unchanged.
        buffer.position(LABEL_NAME_POSITION)
        val bytes = name.urlEncodeToBytes()
        if (bytes != null) {
            val newAddress = ByteArray(LABEL_NAME_LENGTH )
            val copyLength = if (bytes.size <= LABEL_NAME_LENGTH ) bytes.size else LABEL_NAME_LENGTH
            System.arraycopy(bytes, 0, newAddress, 0, copyLength)
            buffer.put(newAddress)
        }
    }
    override fun getVersionName(): String? {
        val unknownBytes = ByteArray(LABEL_NAME_LENGTH ) { 0xff.toByte() }
        val labelNameBytes = ByteArray(LABEL_NAME_LENGTH )
        buffer.position(LABEL_NAME_POSITION)
        buffer.get(labelNameBytes)
        // Returns null while all 27 name bytes are still the 0xFF fill; otherwise percent-decodes
        // all 27 bytes.
        if (unknownBytes.contentEquals(labelNameBytes)) {
            return null
        }
        return labelNameBytes.percentDecodeBytes()
    }

    companion object {
        /**
         * Offsets into the setting block. The limit fields come in pairs of value then allowed
         * time: max temp 0x26/0x28, min temp 0x2a/0x2c, max humidity 0x2e/0x30 and min humidity
         * 0x32/0x34, followed by 0x36. The short at offset 0 is the declared setting length, and
         * the time at 8 is read by getSettingTime.
         */
        const val HEADER_LENGTH = 8
        const val SETTING_LENGTH = 0
        /**
         * Default buffer capacity; ThRecordSetting passes 4096 instead.
         */
        const val SETTING_MAX_LENGTH = 1024
        const val DATA_FILE_TYPE = 2

        const val REPORT_PERIOD_POSITION = 18
        const val BOOT_TIME_POSITION = 20
        const val DELAY_TIME_POSITION = 16
        const val MAX_TEMP_POSITION = 0x26
        const val ALLOW_OVER_T_TIME_POSITION = 0x28
        const val ALL_OUT_TIME_POSITION = 0x36
        const val ALLOW_OVER_H_TIME_POSITION = 0x30
        const val LABEL_NAME_POSITION = 0x43
        const val RECORD_ADDRESS_POSITION = 0x38
        const val DATE_FORMAT_POSITION = 0x40
        /**
         * SENSOR_MODE_POSITION and BOOT_NUMBER_POSITION both name byte 0x83.
         */
        const val SENSOR_MODE_POSITION = 0x83
        const val ONE_OFF_LABEL_POSITION = 0x88
        const val TZ_POSITION = 0x87

        const val REPORT_CF_POSITION = 0x86
        const val MODE_POSITION = 4
        const val MODE_COMPAT_POSITION = 6
        const val ALARM_MODE_POSITION = 0x24
        const val WARNING_TYPE_POSITION = 0x3C
        const val HUM_WARNING_TYPE_POSITION = 0x89

        const val ALLOW_UNDER_H_TIME_POSITION = 0x34
        const val DIVIDE_WARNING_TIME_POSITION = 0x3d
        const val CONFIG_ID_POSITION = 0x5e
        /**
         * 36 bytes, the length of a UUID's text form, so the config id covers 0x5E..0x81.
         */
        const val CONFIG_ID_LENGTH = 0x24
        const val BOOT_NUMBER_POSITION = 0x83
        const val REPORT_INTERVAL_POSITION2 = 0x8c
        const val BOOT_DELAY_TIME_POSITION = 0x84

        const val TEMP_OFFSET_POSITION = 0x90
        const val HUM_OFFSET_POSITION = 0x98

        const val LABEL_NAME_LENGTH: Int = 27

        const val APPEND_LENGTH_POSITION: Int = 0xB4
        /**
         * 0xB8 = 184: the start of the append area, and also the minimum input size accepted by
         * the first constructor.
         */
        const val APPEND_POSITION: Int = 0xB8
        const val STATUS_FLAG_POSITION: Int = 0x8A
    }

    private fun setAppendLength(length: Short) {
        writeShort(APPEND_LENGTH_POSITION, length)
    }

    private fun getAppendLength(): Short {
        return readShort(APPEND_LENGTH_POSITION)
    }

    /**
     * Capacity is settingMaxSize, and bytes beyond the input stay 0xFF.
     */
    private var buffer: ByteBuffer
    // 温湿度记录仪配置信息
    private var modeSetting: Mode
    /**
     * Kept outside the buffer; in this class only getSerialNumber reads it.
     */
    private var storeAddress = 0 // 传入的配置的存储地址
    final override fun getStoreAddress(): Int {
        return this.storeAddress
    }

    final override fun setStoreAddress(address: Int) {
        this.storeAddress = address
    }

    private var displayMode: DisplayMode
    private var alarmMode: AlarmMode
    private var warningType: WarningType
    private var reportLanguage: ReportLanguage
    private var dateFormat: DateFormat2

    /**
     * 描述：是否分别设置温度高低报警方式和湿度高低报警方式
     *
     */
    private val divideHLWarningLabel: Boolean
    /**
     * In divided mode these four come from the nibbles of bytes 0x3C and 0x89; otherwise all four
     * hold the same warningType.
     */
    private var tempHighWarningType: WarningType
    private var tempLowWarningType: WarningType
    private var humHighWarningType: WarningType
    private var humLowWarningType: WarningType
    /**
     * Decoded once from byte 0x8A at construction.
     */
    private val statusFlag: StatusFlag

    /**
     * 设备构造
     * @param storeAddr 保存地址
     * @param settingBytes 温湿度数据，最小184长度
     * @param settingMaxSize 最大buffer大小，1024
     */
    @Throws(DataFormatException::class)
    constructor(
        storeAddr: Int,
        settingBytes: ByteArray,
        settingMaxSize: Int = SETTING_MAX_LENGTH,
        isDivideHLWarningLabel: Boolean = false
    ) {
        // Input must be between 184 and settingMaxSize bytes long. Its first short must then be
        // positive and no larger than the input; for example, 200 bytes starting 0x00 0xC8 pass.
        if (settingBytes.size < APPEND_POSITION) {
            throw DataFormatException("THSetting数据不够, ${settingBytes.size}")
        }

        if (settingBytes.size > settingMaxSize){
            throw DataFormatException("THSetting数据溢出, ${settingBytes.size}")
        }

        this.storeAddress = storeAddr

        // Filling with 0xFF first makes every byte past the input read as 0xFF, which
        // getVersionName, isReady and getBootDelayTime test for.
        buffer = ByteBuffer.allocate(settingMaxSize)
        for (i in 0 until settingMaxSize) {
            buffer.put(0xff.toByte())
        }
        buffer.position(0)
        //从0放置长度
        buffer.put(settingBytes)
        // A non-positive declared length throws RegionDataException rather than
        // DataFormatException.
        if (getSettingLength() <= 0) {
            throw RegionDataException("THSetting是空的, ${getSettingLength().toInt()}")
        }

        if (getSettingLength() > settingBytes.size) {
            throw DataFormatException("THSetting数据不够, ${settingBytes.size}")
        }
        modeSetting = Mode(readShort(MODE_POSITION))
        displayMode = DisplayMode(readShort(MODE_COMPAT_POSITION))
        alarmMode = AlarmMode(readShort(ALARM_MODE_POSITION))
        warningType = WarningType(buffer.get(WARNING_TYPE_POSITION))
        reportLanguage = ReportLanguage(buffer.get(DATE_FORMAT_POSITION - 1))
        dateFormat = DateFormat2(buffer.get(DATE_FORMAT_POSITION))
        this.divideHLWarningLabel = isDivideHLWarningLabel
        // Byte 0x3C holds temperature high in its upper nibble and low in its lower nibble, so
        // 0x21 gives high 2 and low 1. Byte 0x89 holds humidity the same way. warningType still
        // gets the whole byte 0x3C.
        if (isDivideHLWarningLabel) {
            buffer.get(WARNING_TYPE_POSITION).also {
                tempHighWarningType = WarningType(it.toInt().shr(4).and(0x0f).toByte())
                tempLowWarningType = WarningType(it.toInt().and(0x0f).toByte())
            }
            buffer.get(HUM_WARNING_TYPE_POSITION).also {
                humHighWarningType = WarningType(it.toInt().shr(4).and(0x0f).toByte())
                humLowWarningType = WarningType(it.toInt().and(0x0f).toByte())
            }
        } else {
            tempHighWarningType = warningType
            tempLowWarningType = warningType
            humHighWarningType = warningType
            humLowWarningType = warningType
        }
        this.statusFlag = StatusFlag.fromCode(buffer.get(STATUS_FLAG_POSITION))
    }

    /**
     * Builds a fresh block on a 0xFF fill. It writes the length, the current BCD time at 8, the
     * append area, the file type at 2 and the mode short -4 at 4, then decodes the cached fields
     * from this buffer as the first constructor does.
     */
    constructor(appendBytes: ByteArray,
                fileType: Short,
                settingMaxSize: Int = SETTING_MAX_LENGTH,
                isDivideHLWarningLabel: Boolean = false) {
        // Append bytes longer than settingMaxSize - 184 make the put in setAppendBytes throw
        // BufferOverflowException.
        val settingLength = APPEND_POSITION + appendBytes.size
        buffer = ByteBuffer.allocate(settingMaxSize)
        for (i in 0 until settingMaxSize) {
            buffer.put(0xff.toByte())
        }
        setSettingLength(settingLength.toShort())
        buffer.position(HEADER_LENGTH)
        buffer.put(HexTimeCodec.nowBcdTime())
        setAppendLength(appendBytes.size.toShort())
        setAppendBytes(appendBytes)
        writeShort(DATA_FILE_TYPE, fileType)

        // The mode must be written before modeSetting reads it back two lines below; the other
        // cached fields decode from the 0xFF fill.
        writeShort(MODE_POSITION, (-4).toShort())
        modeSetting = Mode(readShort(MODE_POSITION))
        displayMode = DisplayMode(readShort(MODE_COMPAT_POSITION))
        alarmMode = AlarmMode(readShort(ALARM_MODE_POSITION))
        warningType = WarningType(buffer.get(WARNING_TYPE_POSITION))
        reportLanguage = ReportLanguage(buffer.get(DATE_FORMAT_POSITION -1))
        dateFormat = DateFormat2(buffer.get(DATE_FORMAT_POSITION))
        this.divideHLWarningLabel = isDivideHLWarningLabel
        if (isDivideHLWarningLabel) {
            buffer.get(WARNING_TYPE_POSITION).also {
                tempHighWarningType = WarningType(it.toInt().shr(4).and(0x0f).toByte())
                tempLowWarningType = WarningType(it.toInt().and(0x0f).toByte())
            }
            buffer.get(HUM_WARNING_TYPE_POSITION).also {
                humHighWarningType = WarningType(it.toInt().shr(4).and(0x0f).toByte())
                humLowWarningType = WarningType(it.toInt().and(0x0f).toByte())
            }
        } else {
            tempHighWarningType = warningType
            tempLowWarningType = warningType
            humHighWarningType = warningType
            humLowWarningType = warningType
        }
        this.statusFlag = StatusFlag.fromCode(buffer.get(STATUS_FLAG_POSITION))
    }

    override fun getModelName(): String {
        // Returns hex of the 7 bytes at 21..27, just past the first byte of the boot-time field.
        // The result is cached on the first call, so later changes to the buffer are not seen.
        if (cachedSerialNo == null) {
            val serialNo = ByteArray(7)
            buffer.position(BOOT_TIME_POSITION + 1)
            buffer.get(serialNo)
            cachedSerialNo = serialNo.bytesToHexString()
        }
        return cachedSerialNo!!
    }

    private var cachedDeviceCode: String? = null
    final override fun getFileFlags(): Mode {
        return this.modeSetting
    }
    private var cachedSerialNo: String? = null

    /**
     * Read as unsigned big-endian, range 0..65535; for example, 0x01 0x2C gives 300. A short above
     * 32767 stored by setReportDelay reads back positive here.
     */
    override fun getDelayTime(): Int {
        buffer.position(DELAY_TIME_POSITION)
        val readBuffer = ByteArray(2)
        buffer.get(readBuffer)
        return readBuffer[0].toInt().and(0xff).shl(8)
            .plus(readBuffer[1].toInt().and(0xff))
    }

    override fun getLabelName(): String {
        // Returns hex of the 7 bytes at 9..15, inside the setting-time field at 8, and caches it
        // the same way as getModelName.
        if (cachedDeviceCode == null) {
            val deviceCode = ByteArray(7)
            buffer.position(HEADER_LENGTH + 1)
            buffer.get(deviceCode)
            cachedDeviceCode = deviceCode.bytesToHexString()
        }
        return cachedDeviceCode!!
    }

    override fun getRecordSize(): Int {
        val sensorModeCode = buffer.get(SENSOR_MODE_POSITION)
        // Maps the sensor-mode byte at 0x83 to a count; any unlisted code gives 4.
        return when (sensorModeCode.toInt()) {
            SensorMode.TEMP_RH_4.value,
            SensorMode.TEMP_ONLY_4.value -> 4
            SensorMode.TEMP_RH_3.value -> 3
            SensorMode.TEMP_ONLY_2.value -> 2
            SensorMode.OLD_DEFAULT_TEMP_RH_4.value -> {
                modeSetting.isTempEnabled()
                4
            }
            SensorMode.TEMP_RH_EXTERNAL_8.value -> 8
            else -> {
                modeSetting.isTempEnabled()
                4
            }
        }
    }

    override fun getSettingBytes(): ByteArray {
        // Writes the cached mode, display, alarm, warning, language and date-format values back
        // into the buffer, then copies out a new array of the first getSettingLength bytes.
        writeShort(MODE_POSITION, modeSetting.code)
        writeShort(MODE_COMPAT_POSITION, displayMode.code)
        writeShort(ALARM_MODE_POSITION, alarmMode.code)
        if (divideHLWarningLabel) {
            // Puts high in the upper nibble, so high 2 and low 1 give 0x21. A low code above 0x0F
            // would spill into the high nibble.
            val tempWarningTypeValue = tempHighWarningType.code.toInt().shl(4)
                .or(tempLowWarningType.code.toInt())
            SdkLog.info("tempWarningTypeValue: $tempWarningTypeValue, tempHighWarningTypeValue: ${
                tempHighWarningType.code.toInt().shl(
                    4
                )
            }, tempLowWarningTypeValue: ${tempLowWarningType.code.toInt()}")
            buffer.position(WARNING_TYPE_POSITION)
            buffer.put(tempWarningTypeValue.toByte())

            val humWarningTypeValue = humHighWarningType.code.toInt().shl(4)
                .or(humLowWarningType.code.toInt())
            buffer.position(HUM_WARNING_TYPE_POSITION)
            buffer.put(humWarningTypeValue.toByte())
        }else{
            buffer.position(WARNING_TYPE_POSITION)
            buffer.put(warningType.code)
        }

        buffer.position(DATE_FORMAT_POSITION - 1)
        buffer.put(reportLanguage.code)
        buffer.position(DATE_FORMAT_POSITION)
        buffer.put(dateFormat.code)

        val settingBytes = ByteArray(getSettingLength().toInt())
        buffer.position(0)
        buffer.get(settingBytes)
        return settingBytes
    }

    /**
     * Reads the BCD date at 0x14, the same 8 bytes that a one-off record copies.
     */
    override fun getBootTime(): Calendar {
        return this.readCalendar(BOOT_TIME_POSITION)
    }

    override fun getReportInterval2(): Short {
        return this.readShort(REPORT_INTERVAL_POSITION2)
    }

    override fun getReportPeriod(): Short {
        return this.readShort(REPORT_PERIOD_POSITION)
    }

    override fun getAllowUnderTTime(): Short {
        return this.readShort(0x2c)
    }

    override fun getAllOutTime(): Short {
        return this.readShort(ALL_OUT_TIME_POSITION)
    }

    final override fun getStopFlags(): AlarmMode {
        return alarmMode
    }

    override fun getAppendBytes(): ByteArray {
        val length = getAppendLength().toInt()
        // A length of 0 or less, or above 840, returns the text "Default Setting" instead of
        // buffer bytes.
        val bu = if (length > 840 || length <= 0) {
            "Default Setting".toByteArray()
        } else {
            // Clips the read at the buffer end. With the default 1024-byte buffer, 184 + 840 fills
            // it exactly, so clipping only happens with smaller buffers.
            val size = if (APPEND_POSITION + length > buffer.capacity()) {
                buffer.capacity() - APPEND_POSITION
            } else {
                length
            }
            val bBuffer = ByteArray(size)

            buffer.position(APPEND_POSITION)
            buffer.get(bBuffer)
            bBuffer
        }
        return bu
    }

    override fun getBootDelayTime(): Int {
        buffer.position(BOOT_DELAY_TIME_POSITION)
        val readBuffer = ByteArray(2)
        buffer.get(readBuffer)
        // 0xFF 0xFF, the unwritten fill, reads as 0. Other values are read unsigned, so 0x00 0x3C
        // gives 60.
        return if (readBuffer[0].toInt() == -1 && readBuffer[1].toInt() == -1) {
            0
        } else {
            readBuffer[0].toInt().and(0xff).shl(8)
                .plus(readBuffer[1].toInt().and(0xff))
        }
    }

    override fun setBootDelayTime(value: Int) {
        // Keeps only the low 16 bits, so 70000 is stored as 4464. 65535 is stored as FF FF and
        // reads back as 0.
        writeShort(BOOT_DELAY_TIME_POSITION, value.toShort())
    }

    override fun setConfigId(uuid: UUID) {
        buffer.position(CONFIG_ID_POSITION)
        // Writes the 36-character UUID text in the platform default charset.
        buffer.put(uuid.toString().toByteArray(Charset.defaultCharset()))
    }

    override fun setReportCFType(value: ReportCFType) {
        // Absolute put, so the buffer position is unchanged.
        buffer.put(REPORT_CF_POSITION, value.value)
    }

    override fun getConfigId(): UUID {
        val configId = ByteArray(CONFIG_ID_LENGTH)

        buffer.position(CONFIG_ID_POSITION)
        buffer.get(configId)

        // If the bytes don't parse, for example in a never-written field, this returns a
        // name-based UUID of the raw bytes. The same stored bytes therefore always give the same
        // UUID.
        return try {
            UUID.fromString(configId.toString(Charset.defaultCharset()))
        } catch (e: Exception) {
            UUID.nameUUIDFromBytes(configId)
        }
    }

    final override fun getDelayFlag(): DateFormat2 {
        return dateFormat
    }

    final override fun getStartSetting(): DisplayMode {
        return displayMode
    }

    override fun getHumCalibration(): Short {
        return this.readShort(HUM_OFFSET_POSITION)
    }

    final override fun getHumHighWarningType(): WarningType {
       return humHighWarningType
    }

    final override fun getHumLowWarningType(): WarningType {
        return humLowWarningType
    }

    override fun getMaxHumidity(): Short {
        return this.readShort(0x2e)
    }

    override fun getMaxTemp(): Short {
        return this.readShort(MAX_TEMP_POSITION)
    }

    override fun getMinHumidity(): Short {
        return this.readShort(0x32)
    }

    override fun getMinTemp(): Short {
        return this.readShort(0x2a)
    }

    final override fun isDivideHLWarningLabel(): Boolean {
        return divideHLWarningLabel
    }

    override fun isOneOffLabel(): Boolean {
        val oneOffLabelCode = buffer.get(ONE_OFF_LABEL_POSITION)
        return oneOffLabelCode == OneOffLabelType.SINGLE.value
    }

    override fun getTempCalibration(): Short {
        // Calibration sits at 0x94, four bytes past the temperature offset at 0x90;
        // setTempCalibration writes the same place.
        return this.readShort(TEMP_OFFSET_POSITION + 4)
    }

    override fun setTempCalibration(humidity: Short) {
        writeShort(TEMP_OFFSET_POSITION + 4, humidity)
    }

    override fun getReportCFType(): ReportCFType {
        val reportCFTypeCode = buffer.get(REPORT_CF_POSITION)
        // Unknown codes fall back to REPORT_CENTIGRADE.
        return when (reportCFTypeCode) {
            ReportCFType.REPORT_CENTIGRADE.value -> {
                ReportCFType.REPORT_CENTIGRADE
            }

            ReportCFType.REPORT_FAHRENHEIT.value -> {
                ReportCFType.REPORT_FAHRENHEIT
            }

            ReportCFType.REPORT_CENTIGRADE_FAHRENHEIT_BOTH.value -> {
                ReportCFType.REPORT_CENTIGRADE_FAHRENHEIT_BOTH
            }

            else -> {
                ReportCFType.REPORT_CENTIGRADE
            }
        }
    }

    final override fun getReportLanguage(): ReportLanguage {
        return reportLanguage
    }

    override fun getReportTimeZone(): Short {
        val timeZoneCode = buffer.get(TZ_POSITION)
        // 0xFF gives 8. A byte with the top bit set is negative and its low nibble is negated, so
        // 0x85 gives -5; low nibble 0x0F gives 0. Any other byte is returned as is, so 0x05 gives
        // 5.
        if (timeZoneCode == 0xFF.toByte()) {
            return 8
        }
        var timeZone = timeZoneCode.toShort()
        if (timeZone < 0) {
            val positiveValue =
                timeZoneCode.toInt().and(0x0f).toByte()
            timeZone = if (positiveValue.toInt() == 0x0f) {
                0
            } else {
                positiveValue.toInt().times(-1)
            }.toShort()
        }
        return timeZone
    }

    /**
     * Gives subclasses the live buffer, position included; ThRecordSetting moves its position
     * while reading.
     */
    protected fun getBuffer(): ByteBuffer {
        return buffer
    }

    /**
     * Public, because ThRecordSetting uses it to find where its record slots begin.
     */
    fun getSettingLength(): Short {
        return this.readShort(SETTING_LENGTH)
    }

    override fun getSettingTime(): Calendar {
        return this.readCalendar(HEADER_LENGTH)
    }

    final override fun getTempHighWarningType(): WarningType {
        return tempHighWarningType
    }

    final override fun getTempLowWarningType(): WarningType {
        return tempLowWarningType
    }

    override fun getTempOffset(): Short {
        return this.readShort(TEMP_OFFSET_POSITION)
    }

    override fun getWarningDelay(): Short {
        return this.readShort(DIVIDE_WARNING_TIME_POSITION)
    }

    final override fun getWarningType(): WarningType {
        return warningType
    }

    override fun isRecording(): Boolean {
        // Reads byte 0x82, just past the config id, and sign-extends it to a short (0xFF gives -1)
        // before asking Mode whether it is one-shot.
        val sensorModelCode = buffer.get(BOOT_NUMBER_POSITION-1)
        return Mode(sensorModelCode.toShort()).isOneShot
    }

    override fun setAllOutTime(time: Short) {
        writeShort(ALL_OUT_TIME_POSITION, time)
    }

    override fun setAllowOverHTime(time: Short) {
        writeShort(ALLOW_OVER_H_TIME_POSITION, time)
    }

    override fun getAllowOverHTime(): Short {
        return this.readShort(ALLOW_OVER_H_TIME_POSITION)
    }

    override fun setHumCalibration(humidity: Short) {
        writeShort(HUM_OFFSET_POSITION, humidity)
    }

    override fun setOneOffLabel(value: Boolean) {
        buffer.put(ONE_OFF_LABEL_POSITION, if (value) OneOffLabelType.SINGLE.value else OneOffLabelType.REUSABLE.value)
    }

    override fun setMinHumidity(humidity: Short) {
        writeShort(0x32, humidity)
    }

    override fun setAllowUnderTTime(time: Short) {
        writeShort(0x2c, time)
    }

    override fun setAllowOverTTime(time: Short) {
        writeShort(ALLOW_OVER_T_TIME_POSITION, time)
    }

    override fun setMaxHumidity(humidity: Short) {
        writeShort(0x2e, humidity)
    }

    override fun setReportDelay(time: Short) {
        writeShort(DELAY_TIME_POSITION, time)
    }

    override fun setReportInterval2(temp: Short) {
        writeShort(REPORT_INTERVAL_POSITION2, temp)
    }

    override fun setReportTimeZone(value: Short) {
        // Stores the magnitude in the low nibble, with bit 7 marking a negative value: -5 becomes
        // 0x85 and 5 becomes 0x05. Magnitudes above 15 keep only their low four bits, so 20
        // becomes 0x04.
        val timeZone = if (value < 0) {
            (value.times(-1).toInt().and(0x0f).or(0x80)).toByte()
        } else {
            value.toInt().and(0x0F).toByte()
        }
        buffer.put(TZ_POSITION, timeZone)
    }

    override fun setSampleInterval(interval: Short) {
        // Writes the same short at 18 that getReportPeriod reads.
        writeShort(REPORT_PERIOD_POSITION, interval)
    }

    override fun setMaxTemp(temp: Short) {
        writeShort(MAX_TEMP_POSITION, temp)
    }

    override fun getRecordAddress(): Int {
        // A 4-byte big-endian int at 0x38..0x3B, also written by setRecordAddress.
        return this.readInt(RECORD_ADDRESS_POSITION)
    }

    override fun setAllowUnderHTime(time: Short) {
        writeShort(ALLOW_UNDER_H_TIME_POSITION, time)
    }

    override fun setTempOffset(temp: Short) {
        writeShort(TEMP_OFFSET_POSITION, temp)
    }

    override fun setWarningDelay(value: Short) {
        writeShort(DIVIDE_WARNING_TIME_POSITION, value)
    }

    override fun setMinTemp(temp: Short) {
        writeShort(0x2a, temp)
    }

    override fun getSerialNumber(): String {
        // Two bytes of storeAddress / 1024 followed by four bytes of the record address, then the
        // boot time as the Date's text, the form that the stored files are named by. For example,
        // store address 4096 and record address 100 give bytes 00 04 00 00 00 64.
        val address = (storeAddress / 1024).toShort()
        val recordAddress = getRecordAddress()
        // The division truncates, so 5000 gives 4, and the short keeps only 16 bits of the
        // quotient.
        val addressBytes = address.shortToBytesBE()
        val recordAddressBytes = recordAddress.intToBytesBE()
        val deviceId = ByteArray(addressBytes.size + recordAddressBytes.size)
        System.arraycopy(addressBytes,0,deviceId,0,addressBytes.size)
        System.arraycopy(recordAddressBytes,0,deviceId,addressBytes.size,recordAddressBytes.size)
        return deviceId.bytesToHexString() + getBootTime().time
    }

    override fun getAllowOverTTime(): Short {
        return this.readShort(ALLOW_OVER_T_TIME_POSITION)
    }

    override fun setRecordAddress(address: Int) {
        writeInt(RECORD_ADDRESS_POSITION, address)
    }

    fun setSettingLength(length: Short) {
        writeShort(SETTING_LENGTH, length)
    }

    override fun getAllowUnderHTime(): Short {
        return this.readShort(ALLOW_UNDER_H_TIME_POSITION)
    }

    override fun getConfigBytes(): ByteArray {
        writeShort(MODE_POSITION, modeSetting.code)
        writeShort(MODE_COMPAT_POSITION, displayMode.code)
        writeShort(ALARM_MODE_POSITION, alarmMode.code)
        if (divideHLWarningLabel) {
            val tempWarningTypeValue = tempHighWarningType.code.toInt().shl(4)
                .or(tempLowWarningType.code.toInt())
            buffer.position(WARNING_TYPE_POSITION)
            buffer.put(tempWarningTypeValue.toByte())

            val humWarningTypeValue = humHighWarningType.code.toInt().shl(4)
                .or(humLowWarningType.code.toInt())
            buffer.position(HUM_WARNING_TYPE_POSITION)
            buffer.put(humWarningTypeValue.toByte())
        }else{
            buffer.position(WARNING_TYPE_POSITION)
            buffer.put(warningType.code)
        }

        buffer.position(DATE_FORMAT_POSITION - 1)
        buffer.put(reportLanguage.code)
        buffer.position(DATE_FORMAT_POSITION)
        buffer.put(dateFormat.code)

        // Returns the buffer's whole backing array of settingMaxSize bytes, not a copy, so writing
        // into the result changes this object.
        return buffer.array()
    }

    /**
     * True while bytes 21..27 are all 0xFF. That is the case for a block built by the second
     * constructor, which never writes the boot time.
     */
    override fun isReady(): Boolean {
        val serialNumber = ByteArray(7)
        buffer.position(BOOT_TIME_POSITION + 1)
        buffer.get(serialNumber)
        val serialNumberStatus = ByteArray(7) { -1 }
        return serialNumberStatus.contentEquals(serialNumber)
    }

    /**
     * These helpers use absolute offsets and leave the position unchanged. They use ByteBuffer's
     * default big-endian order, and a range past the capacity throws IndexOutOfBoundsException.
     */
    protected fun readShort(start:Int):Short{
        return getBuffer().getShort(start)
    }

    protected fun readInt(start:Int):Int{
        return getBuffer().getInt(start)
    }

    protected fun readLong(start:Int):Long{
        return getBuffer().getLong(start)
    }

    protected fun readCalendar(start:Int):Calendar{
        return getBuffer().readBcdDate(start)
    }

    protected fun writeShort(start:Int , value:Short){
        getBuffer().putShort(start, value)
    }

    protected fun writeInt(start:Int , value:Int){
        getBuffer().putInt(start, value)
    }
}
