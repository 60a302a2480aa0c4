/*
 * Holds a device's settings: getters and setters for limits, times, addresses and raw byte blocks,
 * plus sub-interfaces that extended settings, alarms and stored records build on. Enums pair each
 * named option with the raw code it stands for. The bit-flag classes unpack one byte or short into
 * a BitSet whose index 0 is the most significant bit. Their setters then change single bits, and
 * toByte or toShort packs the bits back into a value that code reads. In most flags a cleared bit
 * means the feature is on, so the setters and getters store and read the negation of their
 * argument.
 */
package app.setting

import app.label.setting.RecycleLabelSetting
import app.recycle.RecycleRecordEntity
import java.io.File
import java.util.BitSet
import java.util.Calendar
import java.util.UUID

/**
 * Sub-interfaces below extend this one; AlarmSettings extends ExtendedSettings, so an
 * implementation of it must provide every member of all three interfaces.
 */
interface DeviceSettings {
    /**
     * Only the forward mapping exists; no lookup from an Int back to a SensorMode is defined here.
     */
    enum class SensorMode(private val code: Int) {
        TEMP_RH_4(0x01),
        TEMP_ONLY_4(0x02),
        TEMP_RH_3(0x03),
        TEMP_ONLY_2(0x04),
        TEMP_RH_EXTERNAL_8(0x05),
        OLD_DEFAULT_TEMP_RH_4(0xFF);

        val value: Int get() {
            return code
        }
    }

    /**
     * Each code is 0xFF with exactly one bit cleared: bit 0 for 0xFE, bit 1 for 0xFD and bit 2 for
     * 0xFB.
     */
    enum class ReportUnit(private val code: Byte) {
        REPORT_CENTIGRADE(0xFE.toByte()),
        REPORT_FAHRENHEIT(0xFD.toByte()),
        REPORT_CENTIGRADE_FAHRENHEIT_BOTH(0xFB.toByte());

        val value: Byte get() {
            return code
        }
    }

    /**
     * Same one-cleared-bit pattern as ReportUnit, using bits 0 to 3 (0xFE, 0xFD, 0xFB, 0xF7).
     */
    enum class StopReason(private val code: Byte) {
        BATTERY_LOST(0xFE.toByte()),
        USB_CHARGE(0xFD.toByte()),
        BUTTON_STOP(0xFB.toByte()),
        RECORD_FULL(0xF7.toByte());

        val value: Byte get() {
            return code
        }

        companion object {
            /**
             * Any byte that matches none of the four codes, for example 0x00 or 0xEF, falls
             * through to RECORD_FULL, so a result of RECORD_FULL does not prove the input was
             * 0xF7.
             */
            fun fromCode(code: Byte): StopReason {
                return when (code) {
                    BATTERY_LOST.value -> BATTERY_LOST
                    USB_CHARGE.value -> USB_CHARGE
                    BUTTON_STOP.value -> BUTTON_STOP
                    RECORD_FULL.value -> RECORD_FULL
                    else -> RECORD_FULL
                }
            }
        }
    }

    enum class WriteMode(private val code: Byte) {
        SINGLE(0xFE.toByte()),
        REUSABLE(0xFD.toByte());

        val value: Byte get() {
            return code
        }
    }

    interface SampleSettings : DeviceSettings {
        fun setMaxSample(maxSample: Int)
    }

    interface AlarmSettings : ExtendedSettings {
        fun setAlarmHigh(alarmHigh: Short)
        fun setAlarmLow(alarmLow: Short)
        fun setAlarmHumidityHigh(alarmHumidityHigh: Short)
        fun setAlarmHumidityLow(alarmHumidityLow: Short)
        fun getAlarmHigh(): Short
        fun getAlarmLow(): Short
        fun getAlarmHumidityLow(): Short
        fun getAlarmHumidityHigh(): Short
    }

    interface ExtendedSettings : DeviceSettings {
        /**
         * The four warning-type getters return BootFlags wrappers, so callers read and change them
         * with the same bit accessors as getWarningType.
         */
        fun getHumHighWarningType(): BootFlags
        fun getHumLowWarningType(): BootFlags
        fun getTempHighWarningType(): BootFlags
        fun getTempLowWarningType(): BootFlags
        /**
         * Nullable, unlike the BootFlags getters, so callers must handle an implementation that
         * has no delay flag.
         */
        fun getDelayFlag(): DelayFlag?
        fun isDivideHLWarningLabel(): Boolean
        fun getReportTimeZone(): Short
        fun getReportCFType(): ReportUnit
        fun setReportCFType(reportUnit: ReportUnit)
        fun setReportTimeZone(timeZone: Short)
        fun setOneOffLabel(isOneOff: Boolean)
        fun isOneOffLabel(): Boolean
        fun getReportInterval2(): Short
        fun setReportInterval2(interval: Short)
        fun getHumCalibration(): Short
        fun setHumCalibration(humidity: Short)
        fun getTempCalibration(): Short
        fun setTempCalibration(temp: Short)
        fun getTempOffset(): Short
        fun setTempOffset(temp: Short)
    }

    interface RecordSettings : ExtendedSettings {
        fun getRecords(): List<StoredRecord>
    }

    interface StoredRecord {
        fun getFile(): File?
        fun getIndex(): Int
        fun getIndexOrNull(): Int?
        fun getMarkPoints(): IntArray?
        fun setMarkPoints(markPoints: IntArray)
        fun getDataStart(): Int
        fun isValid(): Boolean
        fun isCurrent(): Boolean
        fun getSize(): Int
        fun isEmpty(): Boolean
        fun getCachedAmount(): Int
        fun getBootTime(): Calendar?
        fun updateRecord(labelSetting: RecycleLabelSetting, recordEntity: RecycleRecordEntity?)
        fun getSn(): Int
    }

    fun getConfigId(): UUID?
    fun setConfigId(configId: UUID)
    fun getModelName(): String?
    fun getVersionName(): String?
    fun getSettingBytes(): ByteArray?
    fun getLabelName(): String
    fun setLabelName(labelName: String?)
    fun getReportPeriod(): Short
    fun setReportDelay(delay: Short)
    fun setSampleInterval(sampleInterval: Short)
    fun getAllowOverHTime(): Short
    fun setAllowUnderTTime(allowUnderTTime: Short)
    fun getReportLanguage(): ReportLanguage
    fun getFileFlags(): Mode
    fun getWarningType(): BootFlags
    fun getAllowUnderHTime(): Short
    fun setAllowOverTTime(allowOverTTime: Short)
    fun getWarningDelay(): Short
    fun setWarningDelay(warningDelay: Short)
    fun getAllOutTime(): Short
    fun setAllOutTime(allOutTime: Short)
    fun getMaxTemp(): Short
    fun setAllowOverHTime(allowOverHTime: Short)
    fun getMinTemp(): Short
    fun setMinTemp(minTemp: Short)
    fun getMaxHumidity(): Short
    fun getMinHumidity(): Short
    fun getAllowOverTTime(): Short
    fun getAllowUnderTTime(): Short
    fun setMaxHumidity(maxHumidity: Short)
    fun getSettingTime(): Calendar
    fun getStartSetting(): DisplayMode
    fun getBootTime(): Calendar
    fun getDelayTime(): Int
    fun setMaxTemp(maxTemp: Short)
    fun getStopFlags(): AlarmMode
    fun setMinHumidity(minHumidity: Short)
    fun setAllowUnderHTime(allowUnderHTime: Short)
    fun getSerialNumber(): String?
    fun getRecordSize(): Int
    fun getBootDelayTime(): Int
    fun setBootDelayTime(bootDelayTime: Int)
    fun getRecordAddress(): Int
    fun setRecordAddress(recordAddress: Int)
    fun setStoreAddress(storeAddress: Int)
    fun getStoreAddress(): Int
    fun isRecording(): Boolean
    fun isReady(): Boolean
    fun getConfigBytes(): ByteArray?
    fun getAppendBytes(): ByteArray?
    fun setAppendBytes(appendBytes: ByteArray)

    /**
     * Wraps one property byte; only bits 6 and 7 (the two least significant bits of the byte) have
     * accessors.
     */
    class ReportLanguage(bootProperty: Byte) {
        private lateinit var bits: BitSet

        init {
            initBits(bootProperty)
        }

        fun toByte(): Byte {
            var result: Byte = 0x00
            for (i in 0..7) {
                // Index i adds 1 shl (7 - i). For example, bits 0 and 7 set give 0x80 + 0x01 =
                // 129, which toByte turns into -127 (0x81). The sum never goes above 255, so the
                // final toByte keeps all eight bits.
                result = (result + (if (bits[i]) 1 shl (7 - i) else 0)).toByte()
            }
            return result
        }

        // bits[0] holds the most significant bit of the property byte
        private fun initBits(bootProperty: Byte) {
            bits = BitSet(8)
            var i = 7
            var j = 0
            while (i >= 0) {
                // toInt sign-extends a negative byte, but only shifts 7 down to 0 are tested, so
                // the extra high bits are never read. Infix shl and "and" evaluate left to right,
                // so the mask is (1 shl i) and the value.
                bits[j] = (1 shl i and bootProperty.toInt()) != 0
                i--
                j += 1
            }
        }

        // Bits 6 and 7 are always written as a complementary pair. setEnglish(true) leaves the
        // same state as setChinese(false), so isChinese is then false.
        fun setEnglish(isAuto: Boolean) {
            bits[6] = !isAuto
            bits[7] = isAuto
        }

        // Reads bit 7 alone; bit 6 does not affect the result even when a raw byte sets both bits
        // equal.
        fun isChinese(): Boolean
            = !bits[7]

        // Packed again on every access, so it always reflects the latest setter call.
        val code: Byte get() = toByte()

        fun setChinese(enable: Boolean) {
            bits[7] = !enable
            bits[6] = enable
        }

        companion object
    }

    /**
     * Same layout as ReportLanguage; only bit 7, the byte's least significant bit, is ever
     * changed.
     */
    class DelayFlag(bootProperty: Byte) {
        private lateinit var bits: BitSet

        init {
            initBits(bootProperty)
        }

        fun getSettingBytes(): Byte {
            var result: Byte = 0x00
            for (i in 0..7) {
                result = (result + (if (bits[i]) 1 shl (7 - i) else 0)).toByte()
            }
            return result
        }

        private fun initBits(bootProperty: Byte) {
            bits = BitSet(8)
            var i = 7
            var j = 0
            while (i >= 0) {
                bits[j] = (1 shl i and bootProperty.toInt()) != 0
                i--
                j += 1
            }
        }

        fun setDelay(isDelay: Boolean) {
            bits[7] = !isDelay
        }

        /**
         * Reads the same bit that setDelay writes, so setDelay(true) makes this true and
         * setDelay(false) makes it false.
         */
        val labelName: Boolean
            get() = !bits[7]

        val code: Byte get() = getSettingBytes()

        companion object
    }

    /**
     * Bit 7 (mask 0x01) is beep, bit 6 (0x02) is notify and bit 5 (0x04) is alarm. Each is on when
     * its bit is clear. Bit 5 has a setter but no getter here.
     */
    class BootFlags(bootProperty: Byte) {
        private lateinit var bits: BitSet

        init {
            initBits(bootProperty)
        }

        fun toByte(): Byte {
            var result: Byte = 0x00
            for (i in 0..7) {
                result = (result + (if (bits[i]) 1 shl (7 - i) else 0)).toByte()
            }
            return result
        }

        private fun initBits(bootProperty: Byte) {
            bits = BitSet(8)
            var i = 7
            var j = 0
            while (i >= 0) {
                bits[j] = (1 shl i and bootProperty.toInt()) != 0
                i--
                j += 1
            }
        }

        fun setNotify(isDelay: Boolean) {
            bits[6] = !isDelay
        }

        fun setAlarm(isAlarm: Boolean) {
            bits[5] = !isAlarm
        }

        fun setBeep(isEnable: Boolean) {
            bits[7] = !isEnable
        }

        val isNotifyEnabled: Boolean
            get() = !bits[6]
        val isBeepEnabled: Boolean
            get() = !bits[7]

        val code: Byte get() = toByte()
        /**
         * setSingle and setMulti share bits with setBeep and setNotify. After setSingle(true),
         * isBeepEnabled is true; a later setBeep(false) overrides it.
         */
        fun setSingle(single: Boolean) = setBeep(single)
        fun setMulti(multi: Boolean) = setNotify(multi)

        companion object
    }

    /**
     * 16-bit version of the same layout: bits[15] is mask 0x0001 and bits[14] is mask 0x0002 of
     * the short. A raw value of 0x0000 therefore reports both isEnabled and isDelayed as true.
     */
    class DisplayMode(bootProperty: Short) {
        private lateinit var bits: BitSet

        init {
            initBits(bootProperty)
        }

        fun toShort(): Short {
            var result: Short = 0x00
            var i = 0
            while (i < 16) {
                // A set bits[0] adds 1 shl 15 = 32768, which toShort wraps to -32768 (0x8000). The
                // xor with 0x00 leaves each term unchanged.
                result = (result + ((if (bits[i]) 1 shl (15 - i) else 0) xor 0x00)).toShort()
                i++
            }
            return result
        }

        private fun initBits(bootProperty: Short) {
            bits = BitSet(16)
            var i = 15
            var j = 0
            while (i >= 0) {
                // Sign extension from toInt only fills bits above 15, which the loop never tests.
                bits[j] = (1 shl i and bootProperty.toInt()) != 0
                i--
                j += 1
            }
        }

        fun setDelay(isDelay: Boolean) {
            bits[14] = !isDelay
        }

        val isEnabled: Boolean
            get() = !bits[15]

        val isDelayed: Boolean
            get() = !bits[14]

        fun setEnabled(enable: Boolean) {
            bits[15] = !enable
        }

        val code: Short get() = toShort()

        companion object
    }

    /**
     * Bits[15] (mask 0x0001) is humidity, bits[14] (0x0002) is temperature, bits[13] (0x0004) is
     * external temperature and bits[12] (0x0008) is external humidity. Each reads as on when its
     * bit is clear.
     */
    class Mode(fileProperty: Short) {
        private lateinit var bits: BitSet

        init {
            // Converted to Int here, so initBits masks the value directly, without the toInt the
            // other flag classes use.
            initBits(fileProperty.toInt())
        }

        /**
         * Always clears bit 15, so isHumEnabled is true afterwards, and copies the argument into
         * bit 14. setTempOnly(false) therefore clears both bits and makes isOneShot true;
         * setTempOnly(true) leaves mask 0x0002 set and isOneShot false.
         */
        fun setTempOnly(isTempOnly: Boolean) {
            bits[15] = false
            bits[14] = isTempOnly
        }

        /**
         * externalTempEnabled reads the temperature bit (13) and externalHumidityEnabled reads the
         * humidity bit (12). Passing true clears the bit, so both getters then return true.
         */
        fun setExtendedAlarms(isTempExtOn: Boolean, isHumExtOn: Boolean) {
            bits[13] = !isTempExtOn
            bits[12] = !isHumExtOn
        }

        fun externalHumidityEnabled(): Boolean {
            return !bits[12]
        }

        fun isTempEnabled(): Boolean {
            return !bits[14]
        }

        fun isHumEnabled(): Boolean {
            return !bits[15]
        }

        fun externalTempEnabled(): Boolean {
            return !bits[13]
        }

        /**
         * True only when isHumEnabled and isTempEnabled are both true.
         */
        val isOneShot: Boolean
            get() = !bits[15] && !bits[14]

        val code: Short get() = toShort()

        fun toShort(): Short {
            var result: Short = 0x00
            var i = 0
            while (i < 16) {
                result = (result + ((if (bits[i]) 1 shl (15 - i) else 0) xor 0x00)).toShort()
                i++
            }
            return result
        }

        private fun initBits(bootProperty: Int) {
            bits = BitSet(16)
            var i = 15
            var j = 0
            while (i >= 0) {
                bits[j] = 1 shl i and bootProperty != 0
                i--
                j += 1
            }
        }

        companion object
    }

    /**
     * Bit 15 (0x0001) is read by isEnabled and written by setStopActive. Bit 14 (0x0002) is
     * written by setStopEnabled and read by isStopped. Bit 13 (0x0004) is only written, by
     * setStopAlarm.
     */
    class AlarmMode(stopProperty: Short) {
        private lateinit var bits: BitSet

        init {
            initBits(stopProperty)
        }

        fun toShort(): Short {
            var result: Short = 0x00
            var i = 0
            while (i < 16) {
                result = (result + ((if (bits[i]) 1 shl (15 - i) else 0) xor 0x00)).toShort()
                i++
            }
            return result
        }

        fun isEnabled(): Boolean {
            return !bits[15]
        }

        private fun initBits(bootProperty: Short) {
            bits = BitSet(16)
            var i = 15
            var j = 0
            while (i >= 0) {
                bits[j] = (1 shl i and bootProperty.toInt()) != 0
                i--
                j += 1
            }
        }

        /**
         * Because isStopped reads the same cleared bit, setStopEnabled(true) makes isStopped true.
         */
        fun setStopEnabled(enabled: Boolean) {
            bits[14] = !enabled
        }

        fun setStopAlarm(enabled: Boolean) {
            bits[13] = !enabled
        }

        /**
         * Shares bit 15 with isEnabled, so setStopActive(true) makes isEnabled return true.
         */
        fun setStopActive(active: Boolean) {
            bits[15] = !active
        }

        val isStopped: Boolean
            get() = !bits[14]

        val code: Short get() = toShort()

        companion object
    }
}
