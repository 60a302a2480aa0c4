/*
 * Keeps the current boot, index and block-list regions in lateinit fields, each set and returned
 * by a create or load method, and reading a field before its method runs throws. An index region
 * is built from a boot region and a block list from an index region, so creation runs boot, then
 * index, then block list. The boot variants choose among BootRegion, BleRecord and
 * HeaderCheckedLabel.
 */
package app.setting

import app.label.setting.BleRecord
import app.label.usb.HeaderCheckedLabel
import java.util.zip.DataFormatException

/**
 * @Description:  RegionGroup
 */
open class RegionSet {
    lateinit var bootRegion: BootRegion
    lateinit var thsRegion: BlockList
    lateinit var siRegion: IndexRegion

    fun createSiRegion(bootRegion: BootRegion): IndexRegion {
        siRegion = IndexRegion(bootRegion)
        return siRegion
    }

    @Throws(DataFormatException::class)
    fun loadSiRegion(bootRegion: BootRegion, payload: ByteArray): IndexRegion {
        siRegion = IndexRegion(bootRegion)
        siRegion.load(payload)
        return siRegion
    }

    fun createThsRegion(settingIndexRegion: IndexRegion): BlockList {
        thsRegion = BlockList(settingIndexRegion)
        return thsRegion
    }

    fun createBootRegion(): BootRegion {
        bootRegion = BootRegion()
        return bootRegion
    }

    @Throws(DataFormatException::class)
    fun loadBootRegion(payload: ByteArray): BootRegion {
        // The field is replaced before loading, so if loadRegion throws it still holds the new
        // instance.
        bootRegion = BootRegion()
        bootRegion.loadRegion(payload)
        return bootRegion
    }


    fun createDefaultBootRegion(): BootRegion {
        bootRegion = BleRecord()
        return bootRegion
    }

    fun createEmptyBootRegion(): BootRegion {
        bootRegion = HeaderCheckedLabel()
        return bootRegion
    }

    @Throws(DataFormatException::class)
    fun loadOtherBootRegion(payload: ByteArray): BootRegion {
        bootRegion = HeaderCheckedLabel()
        bootRegion.loadRegion(payload)
        return bootRegion
    }

    @Throws(DataFormatException::class)
    fun loadLegacyBootRegion(payload: ByteArray): BootRegion {
        bootRegion = BleRecord()
        bootRegion.loadRegion(payload)
        return bootRegion
    }
}
