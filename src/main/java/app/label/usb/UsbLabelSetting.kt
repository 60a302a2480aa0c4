/*
 * Holds a USB label's settings, backed by an ExtendedSettings. Both constructors wire in the
 * label, the boot region, a ThSetting and a Block whose labelSetting points back here, then
 * loadFromSetting copies the report unit, time zone, one-off flag and four warning types into
 * fields. Last, thValues is built: CachedThValues for labels that can attach an external sensor,
 * otherwise FileThValues. The getters return these copies, so later changes to the
 * ExtendedSettings show only after loadFromSetting runs again, as the builder's build does.
 */
package app.label.usb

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
import com.quadaria.label.driver.label.LabelSetting.WarningType

class UsbLabelSetting : AbstractLabelSetting, LabelSetting.LabelSettingUsb {

    /**
     * These defaults hold only until loadFromSetting overwrites them.
     */
    private var reportCFType: ReportTempUnitType =
        ReportTempUnitType.CENTIGRADE_ONLY
    private var reportTimeZone: Short = 0
    private var oneOffLabel: Boolean = false

    /**
     * Reading these before loadFromSetting throws UninitializedPropertyAccessException; both
     * constructors call it before returning.
     */
    private lateinit var mTempHighWarningType: WarningType
    private lateinit var mTempLowWarningType: WarningType
    private lateinit var mHumHighWarningType: WarningType
    private lateinit var mHumLowWarningType: WarningType

    /**
     * 配置标签
     */
    constructor(label: LabelImpl, appendBytes: ByteArray) {
        // Parses the setting from appendBytes and points the block at the first page of the boot
        // region; the ThSetting must be set first because the Block constructor reads it through
        // requireThSetting.
        setLabel(label)
        setBlock(label.regionSet.bootRegion)
        setThSetting(
            ThSetting(
                appendBytes,
                2,
                isDivideHLWarningLabel = label.isDivideHLWarningLabel
            )
        )
        setBlockRef(Block(IndexRegion.createFirstPage(label.regionSet.bootRegion), requireThSetting()))
        requireBlock().labelSetting = this
        loadFromSetting()

        setThValues(
            if (label.isAttachableExternalSensorLabel)
                CachedThValues(
                    label,
                    file,
                    requireThSetting()
                )
            else
                FileThValues(
                    label,
                    file,
                    requireThSetting()
                )
        )
    }

    /**
     * 从已有数据块读取设置
     */
    constructor(label: LabelImpl, block: Block) {
        setLabel(label)
        setBlock(label.regionSet.bootRegion)
        // Copies the page index and setting into a new Block instead of reusing the given one; a
        // null thSetting throws NullPointerException and a non-ExtendedSettings one throws
        // ClassCastException.
        val pageIndex = block.pageIndex
        val blockSetting = block.thSetting!!
        setBlockRef(Block(pageIndex, blockSetting))
        requireBlock().labelSetting = this
        val settings = block.thSetting as ExtendedSettings
        setThSetting(settings)
        loadFromSetting()
        setThValues(
            if (label.isAttachableExternalSensorLabel)
                CachedThValues(
                    label,
                    file,
                    requireThSetting()
                )
            else
                FileThValues(
                    label,
                    file,
                    requireThSetting()
                )
        )
    }

    /**
     * One-to-one mapping over every ReportUnit value; the builder's setReportCFType does the
     * reverse.
     */
    private fun toReportTempUnitType(value: ReportUnit): ReportTempUnitType {
        when (value) {
            ReportUnit.REPORT_CENTIGRADE -> return ReportTempUnitType.CENTIGRADE_ONLY
            ReportUnit.REPORT_FAHRENHEIT -> return ReportTempUnitType.FAHRENHEIT_ONLY
            ReportUnit.REPORT_CENTIGRADE_FAHRENHEIT_BOTH -> return ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH
        }
    }

    override fun loadFromSetting() {
        super.loadFromSetting()
        // Requires an ExtendedSettings, and each warning type must be present or the !! throws
        // NullPointerException.
        val thSetting = requireThSetting() as ExtendedSettings
        reportTimeZone = thSetting.getReportTimeZone()
        reportCFType = toReportTempUnitType(thSetting.getReportCFType())
        oneOffLabel = thSetting.isOneOffLabel()

        mTempHighWarningType = convertWarningType(thSetting.getTempHighWarningType()!!)

        mTempLowWarningType = convertWarningType(thSetting.getTempLowWarningType()!!)


        mHumHighWarningType = convertWarningType(thSetting.getHumHighWarningType()!!)


        mHumLowWarningType = convertWarningType(thSetting.getHumLowWarningType()!!)

    }

    override val bootDelayTime: Int get() {
        // This label type never has a boot delay.
        return 0
    }

    override fun getHumHighWarningType(): WarningType {
        return mHumHighWarningType
    }

    override fun getHumLowWarningType(): WarningType {
        return mHumLowWarningType
    }

    override fun getReportCFType(): ReportTempUnitType {
        return reportCFType
    }

    override fun getReportTimeZone(): Short {
        return reportTimeZone
    }

    override fun getTempHighWarningType(): WarningType {
        return mTempHighWarningType
    }

    override fun getTempLowWarningType(): WarningType {
        return mTempLowWarningType
    }

    override fun isOneOffLabel(): Boolean {
        return oneOffLabel
    }
}
