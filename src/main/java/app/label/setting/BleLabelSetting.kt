/*
 * Holds one BLE label setting. Both constructors run the same steps: attach the label, take the
 * boot region as the block, wrap the settings in a Block that points back to this setting, copy
 * the stored report fields into the fields below with loadFromSetting, and attach the values read
 * from the label's file. The fields are copies, so a change to the underlying settings shows only
 * after loadFromSetting runs again.
 */
package app.label.setting

import app.label.AbstractLabelSetting
import app.label.CachedThValues
import app.label.FileThValues
import app.label.LabelImpl
import app.setting.BlockList.Block
import app.setting.DeviceSettings.ExtendedSettings
import app.setting.DeviceSettings.ReportUnit
import app.setting.IndexRegion
import app.setting.ThSetting
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.LabelSetting.ReportTempUnitType

/**
 * Setting of a BLE label, built like UsbLabelSetting: one constructor builds a new setting from
 * text bytes, the other reads an existing block. keepOn is not part of the stored setting; it
 * holds what the builder was given.
 */
open class BleLabelSetting : AbstractLabelSetting, LabelSetting.LabelSettingBle {

    /**
     * Only setKeepOn changes it; loadFromSetting leaves it alone, so a reload keeps what the
     * builder set.
     */
    private var keepOn: Boolean = false
    private var oneOffLabel: Boolean = false
    private var mReportTimeZone: Short = 0
    /**
     * Set by loadFromSetting, which each constructor calls before it returns.
     */
    private lateinit var mReportCFType: ReportTempUnitType
    private var mBootDelayTime: Int = 0

    /**
     * 配置标签
     */
    constructor(label: LabelImpl, appendBytes: ByteArray, type: Short, pageIndex: IndexRegion.PageIndex) {
        setLabel(label)
        setBlock(label.regionSet.bootRegion)
        setThSetting(ThSetting(appendBytes, type, isDivideHLWarningLabel = label.isDivideHLWarningLabel))
        setBlockRef(Block(pageIndex, requireThSetting()))
        requireBlock().labelSetting = this
        loadFromSetting()
        setThValues(createThValues(label))
    }

    /**
     * 从已有数据块读取设置
     */
    constructor(label: LabelImpl, block: Block) {
        setLabel(label)
        setBlock(label.regionSet.bootRegion)
        // The !! throws NullPointerException for a block without settings; the cast two lines
        // below throws when the settings are not ExtendedSettings.
        setBlockRef(Block(block.pageIndex, block.thSetting!!))
        requireBlock().labelSetting = this
        setThSetting(block.thSetting as ExtendedSettings)
        // loadFromSetting and createThValues both need the settings set above, so they come last.
        loadFromSetting()
        setThValues(createThValues(label))
    }

    /**
     * Labels with an attachable external sensor use the values with the external pair.
     */
    private fun createThValues(label: LabelImpl): FileThValues {
        return if (label.isAttachableExternalSensorLabel)
            CachedThValues(label, file, requireThSetting())
        else
            FileThValues(label, file, requireThSetting())
    }

    private fun toReportTempUnitType(value: ReportUnit?): ReportTempUnitType {
        // Any other unit, including REPORT_CENTIGRADE and null, falls back to Celsius only;
        // REPORT_FAHRENHEIT, for example, gives FAHRENHEIT_ONLY.
        return when (value) {
            ReportUnit.REPORT_FAHRENHEIT -> ReportTempUnitType.FAHRENHEIT_ONLY
            ReportUnit.REPORT_CENTIGRADE_FAHRENHEIT_BOTH -> ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH
            else -> ReportTempUnitType.CENTIGRADE_ONLY
        }
    }

    /**
     * Subclasses override this and call super first; since the constructors call it, an override
     * runs before the subclass's own property initializers.
     */
    override fun loadFromSetting() {
        super.loadFromSetting()
        val thSetting = requireThSetting() as ExtendedSettings
        mReportTimeZone = thSetting.getReportTimeZone()
        mReportCFType = toReportTempUnitType(thSetting.getReportCFType())
        oneOffLabel = thSetting.isOneOffLabel()
        mBootDelayTime = thSetting.getBootDelayTime()
    }

    fun setKeepOn(isOn: Boolean) {
        keepOn = isOn
    }

    override fun isKeepOn(): Boolean = keepOn

    override fun isOneOffLabel(): Boolean = oneOffLabel

    override val reportTimeZone: Short get() = mReportTimeZone

    override val reportCFType: ReportTempUnitType get() = mReportCFType

    /**
     * Fahrenheit only is the one unit choice without Celsius.
     */
    @Deprecated(message = "Since 1.2", replaceWith = ReplaceWith("reportCFType"))
    override val isCentigrade: Boolean get() = mReportCFType != ReportTempUnitType.FAHRENHEIT_ONLY

    override val bootDelayTime: Int get() = mBootDelayTime
}
