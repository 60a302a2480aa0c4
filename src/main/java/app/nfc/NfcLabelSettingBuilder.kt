/*
 * Turns a label and a text into an NfcLabelSetting and lets a caller edit its SampleSettings field
 * by field before build. The text becomes the setting's appended bytes, and max sample starts at
 * 500000. Setters that validate a range do so before writing anything, so a rejected call leaves
 * the setting unchanged. Temperature and humidity limits are converted to raw units with the boot
 * region's scale and bias. build reloads the setting from the edited SampleSettings and returns
 * the same instance on every call.
 */
package app.nfc

import app.codec2.ByteConverter
import app.label.LabelImpl
import app.setting.BootRegion
import app.setting.DeviceSettings.SampleSettings
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.OutOfEffectException
import java.util.UUID

class NfcLabelSettingBuilder(
    label: Label, text: String,
) : LabelSetting.BuilderNfc {
    private val setting: NfcLabelSetting
    private val nfcSetting: SampleSettings
    private val scaleInfo: BootRegion

    init {
        // Throws NullPointerException if the converter returns null for this text.
        val bytes = ByteConverter.charsToBytes(text)!!
        setting = NfcLabelSetting(label as LabelImpl, bytes)
        // The setters below write to this object, and build calls loadFromSetting so that derived
        // fields, such as the boot delay, pick up the edits.
        nfcSetting = setting.requireThSetting() as SampleSettings
        nfcSetting.setMaxSample(500000)
        scaleInfo = label.regionSet.bootRegion
    }

    @Throws(OutOfEffectException::class)
    override fun setLabelName(name: String) {
        // Length counts UTF-16 chars, not encoded bytes: 27 is accepted and 28 throws.
        if (name.length > 27) {
            throw OutOfEffectException("name.length > 27")
        }
        nfcSetting.setLabelName(name)
    }

    override fun setConfigId(uuid: UUID) {
        nfcSetting.setConfigId(uuid)
    }

    @Throws(OutOfEffectException::class)
    override fun setSampleInterval(sampleInterval: Short) {
        // Accepts 1 to 255 inclusive, so 0 and 256 both throw.
        if (sampleInterval < 1 || sampleInterval > 255) {
            throw OutOfEffectException("interval < 1 || interval > 255, current= $sampleInterval")
        }
        nfcSetting.setSampleInterval(sampleInterval)
    }

    override fun setDelayTime(delayTime: Int) {
        // No range check. toShort keeps the low 16 bits, so 40000 becomes -25536.
        nfcSetting.setReportDelay(delayTime.toShort())
    }

    @Throws(OutOfEffectException::class)
    override fun setBootDelayTime(bootDelay: Int) {
        // Accepts 0 to 65534 inclusive.
        if (bootDelay < 0 || bootDelay > 0xFFFE) {
            throw OutOfEffectException("delay < 0 || delay > 65534")
        }
        nfcSetting.setBootDelayTime(bootDelay)
    }

    override fun setStopMode(buttonStop: Boolean, digitalStop: Boolean, autoStop: Boolean) {
        // Edits the flags object in place: buttonStop maps to setStopActive, digitalStop to
        // setStopEnabled, and autoStop to setStopAlarm.
        val mFlags = nfcSetting.getStopFlags()
        mFlags.setStopActive(buttonStop)
        mFlags.setStopEnabled(digitalStop)
        mFlags.setStopAlarm(autoStop)
    }

    override fun setBootMode(button: Boolean, timed: Boolean) {
        val mStart = nfcSetting.getStartSetting()
        mStart.setEnabled(button)
        mStart.setDelay(timed)
    }

    @Throws(OutOfEffectException::class)
    override fun setTempUpperLower(upperTemp: Float, lowerTemp: Float) {
        val firmwareInfo = setting.label.firmwareInfo
        // Falls back to 80 and -40 when the label has no firmware info, or when that info has no
        // limit.
        val maxLimit = firmwareInfo?.labelTempWorkLimitedUp ?: 80f
        val minLimit = firmwareInfo?.labelTempWorkLimitDown ?: -40f
        if (upperTemp > maxLimit || upperTemp < minLimit) {
            throw OutOfEffectException("maxTemp > $maxLimit || maxTemp < $minLimit, current= $upperTemp")
        }
        if (lowerTemp > maxLimit || lowerTemp < minLimit) {
            throw OutOfEffectException("minTemp > $maxLimit || minTemp < $minLimit, current= $lowerTemp")
        }
        // Equal upper and lower values are allowed.
        if (lowerTemp > upperTemp) {
            throw OutOfEffectException(
                "minTemp > maxTemp,current maxTemp= $upperTemp, minTemp= $lowerTemp"
            )
        }
        // Converts to raw units as value / tempScale - tempBias, truncated toward zero. For
        // example, tempScale 0.5 and tempBias 10 turn 25.5 into 41.
        val factor = scaleInfo.getTempScale()
        var temp = (upperTemp / factor - scaleInfo.getTempBias()).toInt().toShort()
        nfcSetting.setMaxTemp(temp)
        temp = (lowerTemp / factor - scaleInfo.getTempBias()).toInt().toShort()
        nfcSetting.setMinTemp(temp)
    }

    @Throws(OutOfEffectException::class)
    override fun setHumidityUpperLower(upperHumidity: Int, lowerHumidity: Int) {
        if (upperHumidity > 100 || upperHumidity < 0) {
            throw OutOfEffectException("maxHumidity > 100 || maxHumidity < 0, current= $upperHumidity")
        }
        if (lowerHumidity > 100 || lowerHumidity < 0) {
            throw OutOfEffectException(
                "minHumidity > 100 || minHumidity < 0, current= $lowerHumidity"
            )
        }
        // Equal upper and lower values are allowed, and 0 to 100 is inclusive on both ends.
        if (lowerHumidity > upperHumidity) {
            throw OutOfEffectException(
                "minHumidity > maxHumidity, current maxHumidity= " + upperHumidity
                        + ", minHumidity= " + lowerHumidity
            )
        }
        // Same conversion as temperature, using humidityScale and humidityBias instead.
        val factor = scaleInfo.getHumidityScale()

        var temp = (upperHumidity / factor - scaleInfo.getHumidityBias()).toInt().toShort()
        nfcSetting.setMaxHumidity(temp)
        temp = (lowerHumidity / factor - scaleInfo.getHumidityBias()).toInt().toShort()
        nfcSetting.setMinHumidity(temp)
    }

    override fun setWarningType(type: LabelSetting.WarningType) {
        val mWarning = nfcSetting.getWarningType()
        // Any type other than SINGLE selects multi, so exactly one of the two flags is set.
        if (type == LabelSetting.WarningType.SINGLE) {
            mWarning.setSingle(true)
            mWarning.setMulti(false)
        } else {
            mWarning.setSingle(false)
            mWarning.setMulti(true)
        }
    }

    override fun setWarningDelay(warningReportCount: Short) {
        nfcSetting.setWarningDelay(warningReportCount)
    }

    override fun setAllowOverTTime(minutesTUpperLimit: Short) {
        nfcSetting.setAllowOverTTime(minutesTUpperLimit)
    }

    override fun setAllowUnderTTime(minutesTLowerLimit: Short) {
        nfcSetting.setAllowUnderTTime(minutesTLowerLimit)
    }

    override fun setAllOutTime(minutesTAndHLimit: Short) {
        nfcSetting.setAllOutTime(minutesTAndHLimit)
    }

    override fun setAllowOverHTime(minutesHUpperLimit: Short) {
        nfcSetting.setAllowOverHTime(minutesHUpperLimit)
    }

    override fun setAllowUnderHTime(minutesHLowerLimit: Short) {
        nfcSetting.setAllowUnderHTime(minutesHLowerLimit)
    }

    override fun setTempOnly(isTempOnly: Boolean) {
        nfcSetting.getFileFlags().setTempOnly(isTempOnly)
    }

    override fun reportLanguage(language: LabelSetting.ReportLanguage) {
        // Sets only the chosen language to true and leaves the other flag at its current value.
        if (language == LabelSetting.ReportLanguage.CHINESE) {
            nfcSetting.getReportLanguage().setChinese(true)
        } else {
            nfcSetting.getReportLanguage().setEnglish(true)
        }
    }

    /**
     * Replaces the 500000 set in init, with no range check.
     */
    override fun setMaxSample(maxSample: Int) {
        nfcSetting.setMaxSample(maxSample)
    }

    @Throws(OutOfEffectException::class)
    override fun setAppendBytes(bytes: ByteArray) {
        // 800 bytes are accepted and 801 throw.
        if (bytes.size > 800) {
            throw OutOfEffectException("targetText.size > 800,current targetText.size= " + bytes.size)
        }
        nfcSetting.setAppendBytes(bytes)
    }

    override fun build(): LabelSetting {
        // Returns the same setting object each time, so setter calls made after build also change
        // a setting already returned.
        setting.loadFromSetting()
        return setting
    }
}
