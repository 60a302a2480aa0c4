package app.label

import app.setting.BootRegion
import app.setting.DeviceSettings
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.OutOfEffectException
import java.util.UUID

/**
 * Builder that writes label settings straight into the DeviceSettings of the AbstractLabelSetting
 * it wraps. Each setter throws OutOfEffectException before touching thSetting, so a rejected value
 * leaves the device settings unchanged.
 */
abstract class AbstractLabelSettingBuilder(
    private val labelSettingImpl: AbstractLabelSetting,
    private val bootRegion: BootRegion
) : LabelSetting.Builder {

    /**
     * Captured once at construction, so setThSetting must already have been called on
     * labelSettingImpl. A later setThSetting call is not seen by this builder.
     */
    private val thSetting = labelSettingImpl.requireThSetting()

    fun getLabelSettingImpl(): AbstractLabelSetting = labelSettingImpl

    fun getThSetting(): DeviceSettings = thSetting

    /**
     * Only the chosen language flag is set to true. The other flag is left as it was.
     */
    override fun reportLanguage(reportLanguage: LabelSetting.ReportLanguage) {
        if (reportLanguage == LabelSetting.ReportLanguage.CHINESE) {
            thSetting.getReportLanguage().setChinese(true)
        } else {
            thSetting.getReportLanguage().setEnglish(true)
        }
    }

    override fun setAllOutTime(allOutTime: Short) {
        thSetting.setAllOutTime(allOutTime)
    }

    override fun setAllowOverHTime(allowOverHTime: Short) {
        thSetting.setAllowOverHTime(allowOverHTime)
    }

    override fun setAllowOverTTime(allowOverTTime: Short) {
        thSetting.setAllowOverTTime(allowOverTTime)
    }

    override fun setAllowUnderHTime(allowUnderHTime: Short) {
        thSetting.setAllowUnderHTime(allowUnderHTime)
    }

    override fun setAllowUnderTTime(allowUnderTTime: Short) {
        thSetting.setAllowUnderTTime(allowUnderTTime)
    }

    /**
     * Up to 800 bytes are accepted, and exactly 800 passes.
     */
    override fun setAppendBytes(targetText: ByteArray) {
        // 参数过长抛出异常
        if (targetText.size > 800)
            throw OutOfEffectException("targetText.size > 800,current targetText.size= ${targetText.size}")
        // 设备追加信息
        thSetting.setAppendBytes(targetText)
    }

    /**
     * Both flags are written independently, so button and timer start can be enabled together or
     * both left off.
     */
    override fun setBootMode(button: Boolean, timer: Boolean) {
        // 获取设备的启动参数信息
        val startSetting = thSetting.getStartSetting()
        // 若参数 button == true,则触发条件：按键启动
        startSetting.setEnabled(button)
        // 若参数 timer == true,则触发条件：延时启动
        startSetting.setDelay(timer)
    }

    override fun setConfigId(appSoftwareUUID: UUID) {
        thSetting.setConfigId(appSoftwareUUID)
    }

    /**
     * Accepts 0..65534 inclusive. toShort keeps the low 16 bits, so 40000 is stored as the Short
     * -25536.
     */
    override fun setDelayTime(delayTime: Int) {
        // 参数不在作用域内则抛出 OutOfEffectException 异常
        if (delayTime < 0 || delayTime > 65534)
            throw OutOfEffectException(" 0 < time < 65534,current= $delayTime")
        // 延迟启动时间，单位：分钟
        thSetting.setReportDelay(delayTime.toShort())
    }

    /**
     * Both values must lie in 0..100 inclusive, with min <= max (equal is allowed). Each is
     * converted as raw = value / humidityScale - humidityBias, then toInt drops any fraction and toShort
     * keeps 16 bits. For example, with humidityScale 0.5 and humidityBias 10, a value of 60 gives 60 / 0.5
     * - 10 = 110.
     */
    override fun setHumidityUpperLower(maxHumidity: Int, minHumidity: Int) {
        checkHumidityUpperLower(maxHumidity, minHumidity)

        // 计算湿度上限值（原始值 = 百分比 / 增益 - 阈值偏移）
        val maxRaw =
            (maxHumidity / bootRegion.getHumidityScale() - bootRegion.getHumidityBias()).toInt().toShort()
        // 设置湿度上限
        thSetting.setMaxHumidity(maxRaw)
        // 计算湿度下限值（原始值 = 百分比 / 增益 - 阈值偏移）
        val minRaw =
            (minHumidity / bootRegion.getHumidityScale() - bootRegion.getHumidityBias()).toInt().toShort()
        // 设置湿度下限
        thSetting.setMinHumidity(minRaw)
    }

    /**
     * Counts UTF-16 chars, not encoded bytes. At most 27 are accepted.
     */
    override fun setLabelName(labelName: String) {
        if (labelName.length > 27)
            throw OutOfEffectException("name.length > 27")
        // 设备昵称
        thSetting.setLabelName(labelName)
    }

    /**
     * Accepts 0..255 inclusive.
     */
    override fun setSampleInterval(sampleInterval: Short) {
        // 参数不在作用域内则抛出 OutOfEffectException 异常
        if (sampleInterval < 0 || sampleInterval > 255)
            throw OutOfEffectException("interval < 0 || interval > 255, current= $sampleInterval")
        // 标签记录周期，单位：分钟
        thSetting.setSampleInterval(sampleInterval)
    }

    override fun setStopMode(button: Boolean, read: Boolean, timer: Boolean) {
        // 获取设备的停止参数信息
        val stopFlags = thSetting.getStopFlags()
        // 若参数 button == true,则停止条件：按键停止
        stopFlags.setStopActive(button)
        // 若参数 read == true,则停止条件：读取停止
        stopFlags.setStopEnabled(read)
        // 若参数 timer == true,则停止条件：时间停止
        stopFlags.setStopAlarm(timer)
    }

    override fun setTempOnly(temperatureOnly: Boolean) {
        // 文件属性仅设置温度或湿度录制, true：只录制温度，不录制湿度;false：录制温度与湿度
        thSetting.getFileFlags().setTempOnly(temperatureOnly)
    }

    /**
     * Bounds come from the label's firmware info. Without it they fall back to 80 and -40, and
     * both bounds are inclusive. Conversion uses getTempScale and getTempBias: raw = temp /
     * tempScale - tempBias. For example, with tempScale 0.1 and tempBias 100, 25.0 gives 250 -
     * 100 = 150.
     */
    override fun setTempUpperLower(maxTemp: Float, minTemp: Float) {
        checkTempUpperLower(maxTemp, minTemp)

        // 计算温度上限原始值（原始值 = 摄氏度 / 增益 - 阈值偏移）
        val maxRaw = (maxTemp / bootRegion.getTempScale() - bootRegion.getTempBias()).toInt().toShort()
        thSetting.setMaxTemp(maxRaw)
        // 计算温度下限原始值（原始值 = 摄氏度 / 增益 - 阈值偏移）
        val minRaw = (minTemp / bootRegion.getTempScale() - bootRegion.getTempBias()).toInt().toShort()
        thSetting.setMinTemp(minRaw)
    }

    /** The range setHumidityUpperLower accepts; it throws OutOfEffectException outside it. */
    protected fun checkHumidityUpperLower(maxHumidity: Int, minHumidity: Int) {
        // 参数不在作用域内则抛出 OutOfEffectException 异常
        if (maxHumidity > 100 || maxHumidity < 0)
            throw OutOfEffectException("maxHumidity > 100 || maxHumidity < 0, current= $maxHumidity")

        if (minHumidity > 100 || minHumidity < 0)
            throw OutOfEffectException("minHumidity > 100 || minHumidity < 0, current= $minHumidity")

        if (minHumidity > maxHumidity)
            throw OutOfEffectException("minHumidity > maxHumidity, current maxHumidity= $maxHumidity, minHumidity= $minHumidity")
    }

    /** The range setTempUpperLower accepts; it throws OutOfEffectException outside it. */
    protected fun checkTempUpperLower(maxTemp: Float, minTemp: Float) {
        val firmwareInfo = labelSettingImpl.label.firmwareInfo
        val labelTempUpperLimit = firmwareInfo?.labelTempWorkLimitedUp ?: 80.0f
        val labelTempLowerLimit = firmwareInfo?.labelTempWorkLimitDown ?: -40.0f

        // 参数不在作用域内则抛出 OutOfEffectException 异常
        if (maxTemp > labelTempUpperLimit || maxTemp < labelTempLowerLimit)
            throw OutOfEffectException("maxTemp > $labelTempUpperLimit || maxTemp < $labelTempLowerLimit, current= $maxTemp")

        if (minTemp > labelTempUpperLimit || minTemp < labelTempLowerLimit)
            throw OutOfEffectException("minTemp > $labelTempUpperLimit || minTemp < $labelTempLowerLimit, current= $minTemp")

        if (minTemp > maxTemp)
            throw OutOfEffectException("minTemp > maxTemp,current maxTemp= $maxTemp, minTemp= $minTemp")
    }

    override fun setWarningDelay(warningDelay: Short) {
        thSetting.setWarningDelay(warningDelay)
    }

    /**
     * Exactly one of beep, notify and alarm ends up true. convertWarningType reads beep first and
     * then notify, so SINGLE and ACCUMULATE map back unchanged. Any other type maps back to
     * NO_ALARM.
     */
    override fun setWarningType(warningType: LabelSetting.WarningType) {
        when (warningType) {
            LabelSetting.WarningType.SINGLE -> {
                this.thSetting.getWarningType().setBeep(true)
                this.thSetting.getWarningType().setNotify(false)
                this.thSetting.getWarningType().setAlarm(false)
            }
            LabelSetting.WarningType.ACCUMULATE -> {
                this.thSetting.getWarningType().setBeep(false)
                this.thSetting.getWarningType().setNotify(true)
                this.thSetting.getWarningType().setAlarm(false)
            }
            else -> {
                this.thSetting.getWarningType().setBeep(false)
                this.thSetting.getWarningType().setNotify(false)
                this.thSetting.getWarningType().setAlarm(true)
            }
        }
    }
}
