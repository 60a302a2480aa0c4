/*
 * Adds external-sensor alarm limits and enable flags to a BLE label setting. Both constructors
 * defer to BleLabelSetting and then call loadExternalSettings. For an AlarmSettings setting, that
 * method copies the two enable flags from the file flags. It also computes the four limits from
 * the alarm values plus the boot region's bias, times its scale, rounded by FloatRounder. The
 * interface getters only return these stored fields.
 */
package app.label.setting

import app.label.LabelImpl
import app.codec2.FloatRounder
import app.setting.BlockList
import app.setting.DeviceSettings
import app.setting.IndexRegion
import com.quadaria.label.driver.label.LabelSetting

class ExternalLabel : BleLabelSetting, LabelSetting.LabelSettingBleExternal {
    private var maxHumidityExternal: Float = 0f
    private var minHumidityExternal = 0f
    private var maxTempExternal = 0f
    private var minTempExternal = 0f
    private var enableExternalTemp = false
    private var enableExternalHumidity = false

    /**
     * Like the second constructor, this calls loadExternalSettings only after the parent
     * constructor has run.
     */
    constructor(label: LabelImpl, blockList: BlockList.Block) : super(label, blockList) {
        loadExternalSettings()
    }

    constructor(
        label: LabelImpl,
        appendBytes: ByteArray,
        type: Short,
        pageIndex: IndexRegion.PageIndex
    ) : super(label, appendBytes, type, pageIndex) {
        loadExternalSettings()
    }

    /**
     * (alarmHigh + tempBias) * tempScale, then rounded. For example, (30 + 2) * 1.0 = 32.0
     * before rounding.
     */
    @get:JvmName("maxTempExternal") private val maxTemp: Float
        get() {
            val raw = (requireThSetting() as DeviceSettings.AlarmSettings)
                .getAlarmHigh() +
                    requireBootRegion().getTempBias()
            return FloatRounder.roundTemperature(raw * requireBootRegion().getTempScale())
        }

    /**
     * (alarmHumidityHigh + humidityBias) * humidityScale, then rounded. For example, (80 + 5) * 1.0 =
     * 85.0.
     */
    @get:JvmName("maxHumidityExternal") private val maxHumidity: Float
        get() {
            val raw =
                (requireThSetting() as DeviceSettings.AlarmSettings).getAlarmHumidityHigh() +
                        requireBootRegion().getHumidityBias()
            return FloatRounder.roundHumidity(raw * requireBootRegion().getHumidityScale())
        }

    /**
     * (alarmLow + tempBias) * tempScale, then rounded. For example, (-10 + 2) * 1.0 = -8.0 before
     * rounding. The bias is added before scaling, so the scale applies to it too.
     */
    @get:JvmName("minTempExternal") private val minTemp: Float
        get() {
            val raw =
                (requireThSetting() as DeviceSettings.AlarmSettings).getAlarmLow() +
                        requireBootRegion().getTempBias()
            return FloatRounder.roundTemperature(raw * requireBootRegion().getTempScale())
        }

    /**
     * (alarmHumidityLow + humidityBias) * humidityScale, then rounded. For example, (20 + 5) * 1.0
     * = 25.0 before rounding.
     */
    @get:JvmName("minHumidityExternal") private val minHumidity: Float
        get() {
            val raw =
                (requireThSetting() as DeviceSettings.AlarmSettings).getAlarmHumidityLow() +
                        requireBootRegion().getHumidityBias()
            return FloatRounder.roundHumidity(raw * requireBootRegion().getHumidityScale())
        }

    /**
     * When the setting is not an AlarmSettings, all six fields keep their defaults of 0f and
     * false. The private getters above are read only here, inside this check. Their values are
     * stored once, so later changes to the setting do not reach the interface getters.
     */
    private fun loadExternalSettings() {
        if (requireThSetting() is DeviceSettings.AlarmSettings) {
            enableExternalTemp =
                requireThSetting().getFileFlags().externalTempEnabled()
            enableExternalHumidity =
                requireThSetting().getFileFlags().externalHumidityEnabled()
            maxTempExternal = this.maxTemp
            minTempExternal = this.minTemp
            maxHumidityExternal = this.maxHumidity
            minHumidityExternal = this.minHumidity
        }
    }

    override fun getMaxTempExternal(): Float {
        return maxTempExternal
    }

    override fun getMaxHumidityExternal(): Float {
        return maxHumidityExternal
    }

    override fun getMinTempExternal(): Float {
        return minTempExternal
    }

    override fun getMinHumidityExternal(): Float {
        return minHumidityExternal
    }

    override fun isEnableExternalTemp(): Boolean {
        return enableExternalTemp
    }

    override fun isEnabledExternalHumidity(): Boolean {
        return enableExternalHumidity
    }
}
