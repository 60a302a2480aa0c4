/*
 * Builds an NFC label setting in one of two ways: from raw appended bytes, wrapped in a new
 * ThSetting2 at the first page of the boot region, or from an existing block whose setting is
 * reused. Both constructors keep the same order: label, block region, setting and block reference,
 * back-link from the block, loadFromSetting, then FileThValues, which reads file and the loaded
 * setting. bootDelay is a cached copy, refreshed on each loadFromSetting call.
 */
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

    constructor(label: LabelImpl, appendBytes: ByteArray) {
        setLabel(label)
        val scaleInfo = label.regionSet.bootRegion

        setBlock(scaleInfo)
        setThSetting(ThSetting2(appendBytes))
        val thSetting = requireThSetting()
        val pageIndex = IndexRegion.createFirstPage(scaleInfo)
        setBlockRef(BlockList.Block(pageIndex, thSetting))
        // Back-links the block to this setting before loading, so the block and the setting point
        // at each other.
        requireBlock().labelSetting = this
        loadFromSetting()
        setThValues(FileThValues(label, file, requireThSetting()))
    }

    override val bootDelayTime: Int get() {
        return bootDelay
    }

    override fun loadFromSetting() {
        super.loadFromSetting()
        // The parent's fields load first, then the boot delay is cached from the same
        // SampleSettings.
        bootDelay = requireThSetting().getBootDelayTime()
    }

    constructor(
        label: LabelImpl,
        block: BlockList.Block,
    ) {
        setLabel(label)
        val scaleInfo = label.regionSet.bootRegion
        setBlock(scaleInfo)
        setBlockRef(BlockList.Block(
            block.pageIndex,
            block.thSetting!!
        ))
        requireBlock().labelSetting = this
        // Throws ClassCastException if the block's setting is not a SampleSettings.
        setThSetting(block.thSetting as SampleSettings)
        loadFromSetting()
        setThValues(FileThValues(label, file, requireThSetting()))
    }
}
