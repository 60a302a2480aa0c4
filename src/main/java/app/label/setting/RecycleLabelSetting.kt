package app.label.setting

import app.label.LabelImpl
import app.setting.BlockList.Block
import app.setting.CacheRecord
import app.setting.DeviceSettings
import app.setting.IndexRegion
import com.quadaria.label.driver.label.LabelSetting

/**
 * BLE setting of a recyclable label: the setting is followed by its records, each wrapped as a
 * LabelRecord. A setting without records (a new one) has an empty list.
 */
class RecycleLabelSetting : BleLabelSetting, LabelSetting.LabelSettingRecycle {

    // Set by loadFromSetting, which the superclass constructor already calls.
    private lateinit var records: List<LabelRecord>

    constructor(label: LabelImpl, appendBytes: ByteArray, type: Short, pageIndex: IndexRegion.PageIndex) :
            super(label, appendBytes, type, pageIndex)

    constructor(label: LabelImpl, block: Block) : super(label, block)

    override fun loadFromSetting() {
        super.loadFromSetting()
        val thSetting = requireThSetting()
        records = if (thSetting is DeviceSettings.RecordSettings)
            thSetting.getRecords().map { LabelRecord(it as CacheRecord, this) }
        else
            emptyList()
    }

    override fun getRecords(): List<LabelSetting.Record?> = records

    /**
     * Serial number of the last record, -1 without records.
     */
    val lastSn: Int get() = if (records.isEmpty()) -1 else records.last().getSn()
}
