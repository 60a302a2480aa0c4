package app.nfc

import app.label.AbstractLabelSetting
import app.label.FileThValues
import app.label.LabelImpl
import app.setting.BlockList
import app.setting.DeviceSettings.SampleSettings
import app.setting.IndexRegion
import app.setting.ThSetting2

class NfcLabelSetting : AbstractLabelSetting {
    private var bootDelay = 0

    /**
     * Builds a fresh setting from appended bytes, with a new block over an index region from the
     * boot region.
     */
    constructor(label: LabelImpl, appendBytes: ByteArray) {
        this.label = label
        val scaleInfo = label.ntfs.bootRegion()

        bootRegion = scaleInfo
        thSetting = ThSetting2(appendBytes)
        val thSetting = requireThSetting()
        val pageIndex = IndexRegion.factory.create(scaleInfo)
        block = BlockList.Block(pageIndex, thSetting)
        requireBlock().setLabel(this)
        loadFromSetting()
        THValues = FileThValues(label, file, requireThSetting())
    }

    /**
     * Returns the value cached by loadFromSetting, so later ThSetting changes show only after
     * another load.
     */
    override fun getBootDelayTime(): Int {
        return bootDelay
    }

    override fun loadFromSetting() {
        super.loadFromSetting()
        bootDelay = requireThSetting().bootDelayTime
    }

    /**
     * Wraps an existing block. Its thSetting must be non-null and a SampleSettings, or
     * construction throws.
     */
    constructor(
        label: LabelImpl,
        block: BlockList.Block,
    ) {
        this.label = label
        val scaleInfo = label.ntfs.bootRegion()
        bootRegion = scaleInfo
        this.block = BlockList.Block(
            block.pageIndex,
            block.thSetting!!
        )
        requireBlock().setLabel(this)
        thSetting = block.thSetting as SampleSettings
        loadFromSetting()
        THValues = FileThValues(label, file, requireThSetting())
    }
}
