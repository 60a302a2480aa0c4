/*
 * Builds USB label settings from a text payload. The constructor converts text with
 * ByteConverter.stringToByte and creates a UsbLabelSetting from it, and init then limits the text
 * to 400 characters, sets a sample interval of 15 and a random config id. Setters write straight
 * into the ExtendedSettings, and build reloads the UsbLabelSetting's cached fields and returns it,
 * so setter calls made after build show in its getters only once build runs again.
 */
package app.label.usb

import app.codec2.ByteConverter
import app.label.AbstractLabelSettingBuilder
import app.label.LabelImpl
import app.setting.DeviceSettings.BootFlags
import app.setting.DeviceSettings.ExtendedSettings
import app.setting.DeviceSettings.ReportUnit
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.OutOfEffectException
import java.util.UUID

class UsbLabelSettingBuilder @Throws(OutOfEffectException::class) constructor(label: Label, text: String) : AbstractLabelSettingBuilder(
    UsbLabelSetting(label as LabelImpl, ByteConverter.stringToByte(text)),
    label.regionSet.bootRegion
), LabelSetting.BuilderUsb {
    private val extendedSettings: ExtendedSettings

    init {
        // Superclass arguments are evaluated first, so the text has already been converted and
        // parsed when this check throws OutOfEffectException.
        if (text.length > 400) {
            throw OutOfEffectException("text.length > 400")
        }
        // Cast fails with ClassCastException if the setting is not an ExtendedSettings.
        this.extendedSettings = getThSetting() as ExtendedSettings
        setSampleInterval(15.toShort())
        val randomUUID = UUID.randomUUID()
        setConfigId(randomUUID)
    }

    /**
     * Sets exactly one of three flags: SINGLE gives beep, ACCUMULATE gives notify, any other type
     * gives alarm. All three are written each time, so a later call replaces an earlier choice.
     */
    private fun applyWarningType(bootFlags: BootFlags, type: LabelSetting.WarningType) {
        when (type.ordinal) {
            LabelSetting.WarningType.SINGLE.ordinal -> {
                bootFlags.setBeep(true)
                bootFlags.setNotify(false)
                bootFlags.setAlarm(false)
            }
            LabelSetting.WarningType.ACCUMULATE.ordinal -> {
                bootFlags.setBeep(false)
                bootFlags.setNotify(true)
                bootFlags.setAlarm(false)
            }
            else -> {
                bootFlags.setBeep(false)
                bootFlags.setNotify(false)
                bootFlags.setAlarm(true)
            }
        }
    }

    override fun build(): LabelSetting {
        (getLabelSettingImpl() as UsbLabelSetting).loadFromSetting()
        return getLabelSettingImpl()
    }

    override fun setHumHighWarningType(type: LabelSetting.WarningType) {
        applyWarningType(extendedSettings.getHumHighWarningType(), type)
    }

    override fun setHumLowWarningType(type: LabelSetting.WarningType) {
        applyWarningType(extendedSettings.getHumLowWarningType(), type)
    }

    override fun setOneOffLabel(oneOffLabel: Boolean) {
        extendedSettings.setOneOffLabel(oneOffLabel)
    }

    override fun setReportCFType(type: LabelSetting.ReportTempUnitType) {
        val reportUnit: ReportUnit
        // Reverse of the mapping in UsbLabelSetting, so a value set here reads back unchanged
        // after build.
        when (type) {
            LabelSetting.ReportTempUnitType.CENTIGRADE_ONLY -> reportUnit = ReportUnit.REPORT_CENTIGRADE
            LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY -> reportUnit = ReportUnit.REPORT_FAHRENHEIT
            LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH -> reportUnit =
                ReportUnit.REPORT_CENTIGRADE_FAHRENHEIT_BOTH
        }
        extendedSettings.setReportCFType(reportUnit)
    }

    @Throws(OutOfEffectException::class)
    override fun setReportTimeZone(timeZone: Short) {
        // Accepts -12 to 12 inclusive; e.g. 12 is stored and 13 throws OutOfEffectException.
        if (timeZone < -12 || timeZone > 12) {
            throw OutOfEffectException("timeZone < -12 || timeZone > 12")
        }
        extendedSettings.setReportTimeZone(timeZone)
    }

    override fun setTempHighWarningType(type: LabelSetting.WarningType) {
        applyWarningType(extendedSettings.getTempHighWarningType(), type)
    }

    override fun setTempLowWarningType(type: LabelSetting.WarningType) {
        applyWarningType(extendedSettings.getTempLowWarningType(), type)
    }

    override fun setWarningType(type: LabelSetting.WarningType) {
        // When high and low warnings are separate, the same type goes to all four temperature and
        // humidity flag sets; otherwise the base class handles it.
        if (extendedSettings.isDivideHLWarningLabel()) {
            applyWarningType(extendedSettings.getTempHighWarningType(), type)
            applyWarningType(extendedSettings.getTempLowWarningType(), type)
            applyWarningType(extendedSettings.getHumHighWarningType(), type)
            applyWarningType(extendedSettings.getHumLowWarningType(), type)
        } else {
            super.setWarningType(type)
        }
    }
}
