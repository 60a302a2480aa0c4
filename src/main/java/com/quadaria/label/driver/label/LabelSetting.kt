/*
 * Describes the configuration a label carries and the builders that produce it. The read side is
 * LabelSetting, and its sub-interfaces add USB, BLE, BLE-external-sensor and recyclable-record
 * variants. The Builder family collects values one setter at a time and hands back a LabelSetting
 * from build(). Each enum keeps an explicit Int code in its constructor, so code that exchanges
 * settings can use that Int rather than the ordinal. Many setters declare OutOfEffectException, so
 * callers must handle it when a value is set, before build() is reached.
 */
package com.quadaria.label.driver.label

import java.io.File
import java.util.Calendar
import java.util.UUID

interface LabelSetting {

    enum class THAttribute(val attr: Int) {
        TEMP(0),             //温度
        TEMP_HUMIDITY(1);    //温湿度
    }

    /**
     * Read back as one of two THAttribute values, while the builder side only has
     * setTempOnly(Boolean), so a builder maps that flag onto TEMP or TEMP_HUMIDITY.
     */
    val thAttribute: THAttribute

    enum class BootMode(val mode: Int) {
        BUTTON(0),          //按钮启动
        DELAY(1);           //延时启动
    }

    /**
     * Read back as a single mode, although Builder.setBootMode takes separate button and delay
     * flags, so a builder implementation decides how the pair maps onto one BootMode.
     */
    val bootMode: BootMode

    val bootTime: Calendar

    /**
     * Nullable and deprecated, unlike createdTime, which is non-null by type; new code should read
     * createdTime.
     */
    @Deprecated("\u4e0e[getCreatedTime]\u542b\u4e49\u76f8\u540c")
    val settingTime: Calendar?

    val createdTime: Calendar

    val lastRecordTime: Calendar

    @Deprecated("\u5ef6\u8fdf\u542f\u52a8API\u591a\u4f59\uff0c\u6ca1\u6709\u5b9e\u9645\u7528\u5904\uff0c\u4f7f\u7528[Builder.setDelayTime]\u5373\u53ef\u5b8c\u6210\u5ef6\u8fdf\u8bb0\u5f55\u4eea\u5de5\u4f5c\u7684\u4efb\u52a1\uff0c\u8bb0\u5f55\u4eea\u751f\u6210PDF\u3001\u751f\u6548\u90fd\u5c06\u4e0d\u518d\u5e94\u7528\u6b64\u5c5e\u6027(Recorder V4.1)\u3002")
    val bootDelayTime: Int

    val delayTime: Int

    val labelNickname: String?

    enum class StopMode(val mode: Int) {
        BUTTON(0),
        READ(1),
        TIMER(2),
        SOFT(3);
    }

    /**
     * StopMode has four codes, BUTTON 0 to SOFT 3, but Builder.setStopMode only takes button, read
     * and timer flags, so SOFT has no matching builder flag.
     */
    val stopMode: StopMode

    /**
     * Shared by the overall warningType and by the four per-bound warning types of LabelSettingUsb
     * and BuilderUsb.
     */
    enum class WarningType(val type: Int) {
        SINGLE(0),           //一次报警
        ACCUMULATE(1),       //累计报警
        NO_ALARM(2);         //不报警
    }

    val warningType: WarningType

    val warningDelay: Short

    enum class ReportLanguage(val language: Int) {
        CHINESE(0),
        ENGLISH(1);
    }

    val reportLanguage: ReportLanguage

    val allOutTime: Short

    fun isReady(): Boolean

    val sensorType: FirmwareInfo.SensorType

    val label: Label

    /**
     * Nullable; LabelSettingReadEvent derives its filePath from this and gets null when no file is
     * set.
     */
    val file: File?

    val configId: UUID?

    val appendBytes: ByteArray?

    enum class ReportTempUnitType(val type: Int) {
        CENTIGRADE_ONLY(0),
        FAHRENHEIT_ONLY(1),
        CENTIGRADE_FAHRENHEIT_BOTH(2);
    }

    interface LabelSettingRecycle : LabelSettingBle {

        /**
         * Entries are typed nullable, so callers must check each Record before use.
         */
        fun getRecords(): List<Record?>

    }

    /**
     * A recyclable label keeps several of these, each with its own sn, boot and last record times
     * and values.
     */
    interface Record {
        fun getSn(): Int

        fun getBootTime(): Calendar

        fun getLastRecordTime(): Calendar

        fun getThValues(): ThValues

        fun isCovered(): Boolean

        fun getMarkPoints(): IntArray
    }

    /**
     * Exposes isOneOffLabel and the report time zone as methods, where LabelSettingBle uses a
     * property for reportTimeZone; both carry the zone as a Short.
     */
    interface LabelSettingUsb : LabelSetting {

        fun isOneOffLabel(): Boolean

        fun getReportTimeZone(): Short

        /**
         * These four per-bound types exist only on the USB variant, alongside the inherited single
         * warningType.
         */
        fun getTempHighWarningType(): WarningType

        fun getTempLowWarningType(): WarningType

        fun getHumHighWarningType(): WarningType

        fun getHumLowWarningType(): WarningType

        fun getReportCFType(): ReportTempUnitType

    }

    interface LabelSettingBle : LabelSetting {
        fun isKeepOn(): Boolean

        fun isOneOffLabel(): Boolean

        val reportTimeZone: Short

        /**
         * Replaces the deprecated isCentigrade Boolean, which cannot express
         * CENTIGRADE_FAHRENHEIT_BOTH.
         */
        val reportCFType: ReportTempUnitType

        @Deprecated(message = "Since 1.2", ReplaceWith("[LabelSettingBle.reportCFType]"))
        val isCentigrade: Boolean
    }

    /**
     * External-sensor bounds are kept apart from getMaxTemp and the other main bounds; humidity is
     * read back as Float even though BuilderBleExternal sets it as Int.
     */
    interface LabelSettingBleExternal : LabelSettingBle {

        fun isEnableExternalTemp(): Boolean

        fun isEnabledExternalHumidity(): Boolean

        fun getMaxHumidityExternal(): Float

        fun getMinHumidityExternal(): Float

        fun getMaxTempExternal(): Float

        fun getMinTempExternal(): Float

    }

    /**
     * Setters return Unit, so they cannot be chained; call them in turn and then build().
     */
    interface Builder {

        /**
         * Arguments are ordered upper bound first, then lower; the same holds for the humidity and
         * external variants.
         */
        @Throws(OutOfEffectException::class)
        fun setTempUpperLower(maxTemp: Float, minTemp: Float)

        @Throws(OutOfEffectException::class)
        fun setHumidityUpperLower(maxHumidity: Int, minHumidity: Int)

        @Throws(OutOfEffectException::class)
        fun setSampleInterval(interval: Short)

        fun setAllowOverTTime(tTime: Short)

        fun setAllowOverHTime(hTime: Short)

        fun setAllowUnderTTime(tTime: Short)

        fun setAllowUnderHTime(hTime: Short)

        fun reportLanguage(language: ReportLanguage)

        fun setWarningType(type: WarningType)

        fun setWarningDelay(delay: Short)

        fun setBootMode(button: Boolean, delay: Boolean)

        /**
         * Takes three independent flags, so more than one stop condition can be requested at once.
         */
        fun setStopMode(button: Boolean, read: Boolean, timer: Boolean)

        @Throws(OutOfEffectException::class)
        fun setDelayTime(time: Int)

        /**
         * May return null, so callers must check the result before writing it.
         */
        fun build(): LabelSetting?

        fun setTempOnly(tempOnly: Boolean)

        /**
         * Takes a non-null UUID, while the configId property stays nullable for settings built
         * without this call.
         */
        fun setConfigId(uuid: UUID)

        fun setAllOutTime(time: Short)

        @Throws(OutOfEffectException::class)
        fun setAppendBytes(bytes: ByteArray)

        @Throws(OutOfEffectException::class)
        fun setLabelName(name: String)
    }

    interface BuilderUsb : Builder {
        fun setOneOffLabel(isOneOffLabel: Boolean)
        @Throws(OutOfEffectException::class)
        fun setReportTimeZone(timeZone: Short)

        fun setTempHighWarningType(type: WarningType)
        fun setTempLowWarningType(type: WarningType)
        fun setHumHighWarningType(type: WarningType)
        fun setHumLowWarningType(type: WarningType)
        fun setReportCFType(type: ReportTempUnitType)
    }

    /**
     * setMaxSample has no matching getter on LabelSetting.
     */
    interface BuilderNfc : Builder {
        @Deprecated(
            message = "Since 1.3\uff0c\u5ef6\u8fdf\u542f\u52a8API\u591a\u4f59\uff0c\u6ca1\u6709\u5b9e\u9645\u7528\u5904\uff0c\u4f7f\u7528[Builder.setDelayTime]\u5373\u53ef\u5b8c\u6210\u5ef6\u8fdf\u8bb0\u5f55\u4eea\u5de5\u4f5c\u7684\u4efb\u52a1\u3002\u8bb0\u5f55\u4eea\u751f\u6210PDF\u3001\u751f\u6548\u90fd\u5c06\u4e0d\u5728\u5e94\u7528\u6b64\u5c5e\u6027(Recorder V4.1)\u3002"
        )
        @Throws(OutOfEffectException::class)
        fun setBootDelayTime(delay: Int)
        fun setMaxSample(maxSample: Int)
    }

    /**
     * Despite the getter-like name, this takes the value to set; LabelSettingBle.isKeepOn() is the
     * read side.
     */
    interface BuilderBle : Builder {
        fun isKeepOn(isOn: Boolean)
    }

    /**
     * Declares two setReportCFType overloads; the Boolean one is deprecated in favour of the
     * ReportTempUnitType one.
     */
    interface BuilderBleV2 : BuilderBle {
        fun setOneOffLabel(isOneOffLabel: Boolean)
        @Throws(OutOfEffectException::class)
        fun setReportTimeZone(timeZone: Short)

        @Deprecated(message = "Since 1.2", replaceWith = ReplaceWith("setReportCFType"))
        fun setReportCFType(isCentigrade: Boolean)

        @Deprecated(
            message = "Since 1.3\uff0c\u5ef6\u8fdf\u542f\u52a8API\u591a\u4f59\uff0c\u6ca1\u6709\u5b9e\u9645\u7528\u5904\uff0c\u4f7f\u7528[Builder.setDelayTime]\u5373\u53ef\u5b8c\u6210\u5ef6\u8fdf\u8bb0\u5f55\u4eea\u5de5\u4f5c\u7684\u4efb\u52a1\u3002\u8bb0\u5f55\u4eea\u751f\u6210PDF\u3001\u751f\u6548\u90fd\u5c06\u4e0d\u5728\u5e94\u7528\u6b64\u5c5e\u6027(Recorder V4.1)\u3002"
        )
        @Throws(OutOfEffectException::class)
        fun setBootDelayTime(delay: Int)
        fun setReportCFType(type: ReportTempUnitType)
    }

    interface BuilderBleExternal : BuilderBleV2 {
        fun setExternalSensor(
            isEnableTemp: Boolean,
            isEnableHumidity: Boolean
        )

        @Throws(OutOfEffectException::class)
        fun setHumidityUpperLowerExternal(maxHumidity: Int, minHumidity: Int)

        @Throws(OutOfEffectException::class)
        fun setTempUpperLowerExternal(maxTemp: Float, minTemp: Float)
    }

    /**
     * Adds no members to BuilderBleV2; LabelSettingFactory returns this type for recyclable
     * labels.
     */
    interface BuilderBleRecycle : BuilderBleV2

    fun getMaxTemp(): Float

    fun getMinTemp(): Float

    fun getMaxHumidity(): Float

    fun getMinHumidity(): Float

    fun getSampleInterval(): Short

    fun getAllowOverTTime(): Short

    fun getAllowOverHTime(): Short

    fun getAllowUnderTTime(): Short

    fun getAllowUnderHTime(): Short

    fun getText(): String

    fun getThValues(): ThValues
}
