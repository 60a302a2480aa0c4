/*
 * Builds a BLE label setting by editing one already-constructed setting in place. The constructor
 * makes the setting (external or plain) from the text's bytes at the first index page. Each setter
 * then checks its range and writes raw values into the setting's stored settings. build reloads
 * the setting's cached fields from them and hands back the same object. Alarm limits in user units
 * are turned into raw values by inverting the decode formula of FileThValues.
 */
package app.label.setting

import app.codec2.ByteConverter
import app.label.AbstractLabelSettingBuilder
import app.label.LabelImpl
import app.setting.DeviceSettings
import app.setting.DeviceSettings.ExtendedSettings
import app.setting.DeviceSettings.ReportUnit
import app.setting.IndexRegion
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.OutOfEffectException

/**
 * Builder of BLE settings, built like UsbLabelSettingBuilder. type is the setting's file type (1
 * for the first BLE builder, 2 for the others); external builds an ExternalLabel. The new setting
 * goes to the first page of the label's index region.
 */
open class LabelSettingBuilder protected constructor(
    private val setting: BleLabelSetting,
    text: String
) : AbstractLabelSettingBuilder(setting, (setting.label as LabelImpl).regionSet.bootRegion),
    LabelSetting.BuilderBleExternal {

    /**
     * The setting, with its Block and values, is constructed before init runs, so the length check
     * follows the setting's creation.
     */
    @Throws(OutOfEffectException::class)
    constructor(label: Label, text: String, type: Int, external: Boolean = false) : this(
        if (external) ExternalLabel(label as LabelImpl, ByteConverter.charsToBytes(text), type.toShort(), firstPage(label))
        else BleLabelSetting(label as LabelImpl, ByteConverter.charsToBytes(text), type.toShort(), firstPage(label)),
        text
    )

    private val extendedSettings: ExtendedSettings

    init {
        // As for USB: the limit counts characters of the text; 400 is allowed and 401 throws.
        if (text.length > 400) {
            throw OutOfEffectException("text.length > 400")
        }
        // This is the same object getThSetting returns, cast once; the cast throws
        // ClassCastException when the settings are not ExtendedSettings.
        this.extendedSettings = getThSetting() as ExtendedSettings
    }

    /**
     * Setters change the stored settings directly, so this reload is what brings reportCFType and
     * the other cached fields up to date; a later setter call needs another build.
     */
    override fun build(): LabelSetting {
        setting.loadFromSetting()
        return setting
    }

    override fun isKeepOn(isOn: Boolean) {
        setting.setKeepOn(isOn)
    }

    override fun setOneOffLabel(isOneOffLabel: Boolean) {
        extendedSettings.setOneOffLabel(isOneOffLabel)
    }

    @Throws(OutOfEffectException::class)
    override fun setReportTimeZone(timeZone: Short) {
        // Both ends are inclusive: 12 and -12 pass, 13 throws.
        if (timeZone < -12 || timeZone > 12) {
            throw OutOfEffectException("timeZone < -12 || timeZone > 12")
        }
        extendedSettings.setReportTimeZone(timeZone)
    }

    @Deprecated(message = "Since 1.2", replaceWith = ReplaceWith("setReportCFType"))
    override fun setReportCFType(isCentigrade: Boolean) {
        // The boolean form can never choose both units: true gives CENTIGRADE_ONLY, false
        // FAHRENHEIT_ONLY.
        setReportCFType(
            if (isCentigrade) LabelSetting.ReportTempUnitType.CENTIGRADE_ONLY
            else LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY
        )
    }

    override fun setReportCFType(type: LabelSetting.ReportTempUnitType) {
        extendedSettings.setReportCFType(
            when (type) {
                LabelSetting.ReportTempUnitType.CENTIGRADE_ONLY -> ReportUnit.REPORT_CENTIGRADE
                LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY -> ReportUnit.REPORT_FAHRENHEIT
                LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH -> ReportUnit.REPORT_CENTIGRADE_FAHRENHEIT_BOTH
            }
        )
    }

    /**
     * 0xFFFF itself is rejected, as for NFC; the highest accepted value is 65534.
     */
    @Deprecated(message = "Since 1.3")
    @Throws(OutOfEffectException::class)
    override fun setBootDelayTime(delay: Int) {
        // Negative delays throw; 0 is accepted.
        if (delay < 0 || delay > 0xFFFE) {
            throw OutOfEffectException("delay < 0 || delay > 65534")
        }
        getThSetting().setBootDelayTime(delay)
    }

    override fun setExternalSensor(isEnableTemp: Boolean, isEnableHumidity: Boolean) {
        getThSetting().getFileFlags().setExtendedAlarms(isEnableTemp, isEnableHumidity)
    }

    /**
     * Same range and conversion as setHumidityUpperLower; the limits go to the alarm settings,
     * where ExternalLabel reads them, and are dropped by settings without them.
     */
    @Throws(OutOfEffectException::class)
    override fun setHumidityUpperLowerExternal(maxHumidity: Int, minHumidity: Int) {
        checkHumidityUpperLower(maxHumidity, minHumidity)
        val alarmSettings = getThSetting() as? DeviceSettings.AlarmSettings ?: return
        val bootRegion = (setting.label as LabelImpl).regionSet.bootRegion
        // Raw = value / scale - bias, truncated toward zero by toInt: with scale 0.5 and bias 10,
        // a maximum of 80 becomes 150.
        alarmSettings.setAlarmHumidityHigh((maxHumidity / bootRegion.getHumidityScale() - bootRegion.getHumidityBias()).toInt().toShort())
        alarmSettings.setAlarmHumidityLow((minHumidity / bootRegion.getHumidityScale() - bootRegion.getHumidityBias()).toInt().toShort())
    }

    /**
     * Same range and conversion as setTempUpperLower.
     */
    @Throws(OutOfEffectException::class)
    override fun setTempUpperLowerExternal(maxTemp: Float, minTemp: Float) {
        checkTempUpperLower(maxTemp, minTemp)
        val alarmSettings = getThSetting() as? DeviceSettings.AlarmSettings ?: return
        val bootRegion = (setting.label as LabelImpl).regionSet.bootRegion
        // The range check runs before the settings' type is checked, so a bad range throws even
        // for settings without alarm limits. With scale 0.5 and bias 0, -3.2 gives -6.4 and toInt
        // keeps -6.
        alarmSettings.setAlarmHigh((maxTemp / bootRegion.getTempScale() - bootRegion.getTempBias()).toInt().toShort())
        alarmSettings.setAlarmLow((minTemp / bootRegion.getTempScale() - bootRegion.getTempBias()).toInt().toShort())
    }

    companion object {
        /**
         * It sits in the companion so subclass constructors can call it in their superclass
         * arguments, before any instance exists.
         */
        @JvmStatic
        protected fun firstPage(label: Label): IndexRegion.PageIndex =
            IndexRegion.createFirstPage((label as LabelImpl).regionSet.bootRegion)
    }
}
