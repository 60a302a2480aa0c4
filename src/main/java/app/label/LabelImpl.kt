/*
 * Represents one label, built either from raw stored byte arrays or from an already parsed
 * RegionSet, and keeps both forms so the label can be stored again. The byte constructor
 * trial-parses the boot bytes to decide between NFC, BLE and USB, then loads the matching boot
 * region and firmware info and the first block's settings. After that it derives the mark points,
 * the label id, the status and the capability flags. The RegionSet constructor goes the other way
 * and serialises the parsed regions back into the byte fields. Both constructors end by building
 * AbstractLabelSetting wrappers in blocks. The first wrapper is labelSetting, which feeds
 * labelRecordCapacity.
 */
package app.label

import android.net.Uri
import androidx.room.Entity
import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelIdentifier
import com.quadaria.label.driver.label.LabelSetting
import app.label.setting.BleLabelSetting
import app.label.setting.BleRecord
import app.label.setting.ExternalLabel
import app.label.setting.RecycleLabelSetting
import app.label.usb.UsbLabelSetting
import app.label.usb.HeaderCheckedLabel
import app.nfc.NfcLabelSetting
import app.setting.BlockList
import app.setting.BootRegion
import app.setting.RegionSet
import app.setting.SettingsParser
import app.setting.DeviceSettings
import app.codec2.SdkLog
import device.FirmwareProtocol
import device.SequenceProtocol
import label.api.SensorSource
import label.transfer.FirmwareInfoCommand
import label.transfer.LabelStatusCommand
import label.transfer.MarkPointCommand
import java.net.URI
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Date
import java.util.zip.DataFormatException

/**
 * 标签实现
 */
@Entity(tableName = "LabelCache")
class LabelImpl : Label {
    /**
     * Holds the wrappers made by createBlock. The byte constructor fills it with the first block
     * only, the RegionSet constructor with every block. An empty list makes labelSetting null.
     */
    private var blocks = ArrayList<AbstractLabelSetting>()
    override var status: Label.Status = Label.Status.IDLE
        private set

    constructor(
        labelId: String,
        labelIdBytes: ByteArray,
        bootRegionBytes: ByteArray,
        saRegionBytes: ByteArray,
        uriBytes: ByteArray?,
        firmwareBytes: ByteArray?,
        settingBytes: ByteArray,
        labelStatusBytes: ByteArray?,
        labelMarkPointBytes: ByteArray?,
        mLastUpdate: Date?
    ) {
        // Raw inputs are kept so the getters can hand them back for storage. cidBytes alone may be
        // replaced later by a zero-padded copy.
        mLabelIdString = labelId
        this.cidBytes = labelIdBytes
        this.bootRegionBytes = bootRegionBytes
        this.saRegionBytes = saRegionBytes
        this.uriBytes = uriBytes
        this.firmwareBytes = firmwareBytes
        this.settingBytes = settingBytes
        this.labelStatusBytes = labelStatusBytes
        markPointBytes = labelMarkPointBytes
        lastUpdate = mLastUpdate

        // A fresh RegionSet supplies a default boot region, so bootRegion has a value even if
        // every load below throws.
        regionSet = RegionSet()
        bootRegion = regionSet.createBootRegion()
        // The kind of label is found by trial-parsing the same boot bytes; a parse that recovers
        // (resets) the region or throws DataFormatException means "not this kind".
        nfc = isNfcRegion(bootRegionBytes)
        ble = isBleRegion(bootRegionBytes)
        // USB is only the fallback for bytes that neither trial parse accepts. The two checks run
        // independently, so both can be true; the if chain below then takes the NFC branch.
        usb = !(nfc || ble)
        // A DataFormatException from any step here is only logged. bootRegion then keeps the last
        // value assigned, at worst the default from createBootRegion, and construction goes on.
        try {
            if (nfc) {
                bootRegion = regionSet.loadBootRegion(bootRegionBytes)
                // NFC labels decode firmware with the transfer command's Response, the other kinds
                // with FirmwareProtocol. Null firmware bytes leave firmwareInfo null.
                val fw1 = firmwareBytes?.let { FirmwareInfoCommand.Response(it) }
                firmwareInfo = fw1?.let { FirmwareInfoAdapter(it) }
            } else if (ble) {
                bootRegion = regionSet.loadLegacyBootRegion(bootRegionBytes)
                val fw2 = firmwareBytes?.let { FirmwareProtocol.Response(it) }
                firmwareInfo = fw2?.let { FirmwareInfoAdapter(it) }
            } else {
                bootRegion = regionSet.loadOtherBootRegion(bootRegionBytes)
                val fw2 = firmwareBytes?.let { FirmwareProtocol.Response(it) }
                firmwareInfo = fw2?.let { FirmwareInfoAdapter(it) }
            }
            // The SA bytes are parsed against the boot region just loaded, and a thresholds region
            // is built from the result. Only its first block gets settings, parsed from
            // settingBytes starting at that block's data offset. An empty block list skips the
            // parse.
            val block = regionSet.createThsRegion(regionSet.loadSiRegion(bootRegion, saRegionBytes)).blockList.firstOrNull()
            if (block != null) {
                block.thSetting = SettingsParser.parseSettings(
                    bootRegion,
                    block.pageIndex.dataOffset,
                    settingBytes
                )
            }
        } catch (e: DataFormatException) {
            e.printStackTrace()
        }
        // NFC labels read mark points as points. The other kinds read sequence indices and also
        // push them into the first block's last record through applyMarkPoints.
        if (nfc) {
            markPoints = MarkPointCommand.Response(labelMarkPointBytes).points
        } else {
            markPoints = SequenceProtocol.Response(labelMarkPointBytes).indices
            applyMarkPoints(markPoints, regionSet.thsRegion.blockList)
        }
        var uriStr: String? = null
        if (uriBytes != null) {
            uriStr = String(uriBytes, Charset.defaultCharset())
        }
        // URI.create throws IllegalArgumentException for a string that is not a valid URI. Null
        // uriBytes give a null uri.
        uri = if (uriStr != null) Uri.parse(URI.create(uriStr).toString()) else null
        val labelIdentifier = LabelId(labelIdBytes)
        // 由字节得到的 id 与 labelId 不一致时，在字节前补一个 0 后重新生成
        if (labelIdentifier.toString() != labelId) {
            // Example: a 6-byte id becomes 7 bytes, 00 followed by the original six. cidBytes is
            // replaced too, so labelIdBytes returns the padded bytes.
            val newCidBytes = ByteArray(labelIdBytes.size + 1)
            newCidBytes[0] = 0x00
            System.arraycopy(labelIdBytes, 0, newCidBytes, 1, labelIdBytes.size)
            this.cidBytes = newCidBytes
            cid = LabelId(newCidBytes)
        } else {
            cid = labelIdentifier
        }
        // Without status bytes, lastPower stays 0 and status stays IDLE. Otherwise lastPower takes
        // the response's temperature and status its status, both decoded with the layout chosen by
        // nfc.
        lastPower = 0f
        if (labelStatusBytes != null) {
            val statusFlags = LabelStatusCommand.Response(labelStatusBytes, nfc)
            lastPower = statusFlags.temperature
            status = statusFlags.status
        }
        // The flag loaders read bootRegion, so they must run after it is loaded. loadRecordCapacity
        // must follow loadFirstBlock because it divides by the first setting's record size.
        loadRecyclableFlag()
        loadDivideHLFlag()
        loadAttachableFlag()
        loadFirstBlock()
        firmwareInfo?.labelCapacity
        loadRecordCapacity()
    }

    /**
     * Builds the label from a parsed RegionSet and derives every stored byte field from it. When
     * uri is null, a fixed fallback address is used for both uri and uriBytes.
     */
    constructor(
        regionSet: RegionSet,
        labelIdentifier: LabelIdentifier,
        uri: Uri?,
        firmwareInfo: FirmwareInfo?,
        labelStatusBytes: ByteArray?,
        labelMarkPointBytes: ByteArray?
    ) {
        this.regionSet = regionSet
        bootRegion = regionSet.bootRegion
        this.cid = labelIdentifier
        this.uri = uri ?: Uri.parse("http://www.label-vendor.example")
        this.firmwareInfo = firmwareInfo
        lastUpdate = Date(System.currentTimeMillis())
        lastPower = 0f
        mLabelIdString = labelIdentifier.toString()
        // These casts require LabelId and FirmwareInfoAdapter instances; other implementations
        // throw ClassCastException.
        cidBytes = (labelIdentifier as LabelId).rawId
        uriBytes =
            (uri?.toString() ?: "http://www.label-vendor.example").toByteArray(Charsets.UTF_8)
        firmwareBytes = (firmwareInfo as FirmwareInfoAdapter).firmwareInfo.raw
        // A missing status is stored as an empty array. The parse below still tests the original
        // argument, so null still skips it.
        this.labelStatusBytes = labelStatusBytes ?: byteArrayOf()
        bootRegionBytes = regionSet.bootRegion.getRegionBytes()
        saRegionBytes = regionSet.siRegion.toByteArray()
        val blockList = regionSet.thsRegion.blockList
        val blockSettings = if (blockList.isNotEmpty()) blockList[0].thSetting else null
        // Only the first block's settings are serialised. With no blocks, or a first block without
        // parsed settings, settingBytes is empty.
        settingBytes = blockSettings?.getSettingBytes() ?: byteArrayOf()
        markPointBytes = labelMarkPointBytes
        loadRecyclableFlag()
        loadDivideHLFlag()
        loadAttachableFlag()
        // Unlike the byte constructor, every block gets a wrapper here. The flag loaders can run
        // before nfc and ble are known because they read only bootRegion.
        loadBlocks()
        nfc = isNfcRegion(bootRegionBytes)
        ble = isBleRegion(bootRegionBytes)
        usb = !(nfc || ble)
        if (nfc) {
            markPoints = MarkPointCommand.Response(labelMarkPointBytes).points
        } else {
            markPoints = SequenceProtocol.Response(labelMarkPointBytes).indices
            // Writes into the thSetting objects of regionSet's own block list, so the RegionSet sees
            // the new mark points.
            applyMarkPoints(markPoints, blockList)
        }
        if (labelStatusBytes != null) {
            val statusFlags = LabelStatusCommand.Response(labelStatusBytes, nfc)
            lastPower = statusFlags.temperature
            status = statusFlags.status
        }
        // Runs after loadBlocks, so labelSetting is already available for the capacity division.
        loadRecordCapacity()
    }

    private var temperatureReading: SensorSource.TemperatureReading? = null
    fun setTemperatureReading(temperatureReading: SensorSource.TemperatureReading?) {
        this.temperatureReading = temperatureReading
    }

    /**
     * Id string as passed in. The byte constructor compares it with the id rebuilt from the bytes
     * to decide on padding.
     */
    private var mLabelIdString: String
    val labelIdString: String
        get() = mLabelIdString
    /**
     * May be one byte longer than the constructor argument, with a leading zero added when the
     * rebuilt id did not match.
     */
    private var cidBytes: ByteArray
    val labelIdBytes: ByteArray
        get() = cidBytes
    private var bootRegionBytes: ByteArray
    fun getBootRegionBytes(): ByteArray {
        return bootRegionBytes
    }

    private var saRegionBytes: ByteArray
    fun getSaRegionBytes(): ByteArray {
        return saRegionBytes
    }

    private var uriBytes: ByteArray?
    fun getUriBytes(): ByteArray? {
        return uriBytes
    }

    override val cid: LabelIdentifier

    private val uri: Uri?
    override val labelUri: Uri? get() {
        return uri
    }

    /**
     * Reads and writes the card name directly on the loaded boot region object.
     */
    override var name: String get() {
        return bootRegion.getCardName()
    }

    set(name) {
        bootRegion.setCardName(name)
    }

    fun getFirmware(): FirmwareInfo? {
        return firmwareInfo
    }

    override var firmwareInfo: FirmwareInfo? = null
        private set
    private var firmwareBytes: ByteArray?
    fun getFirmwareBytes(): ByteArray? {
        return firmwareBytes
    }

    override val id: String get() {
        return cid.toString()
    }

    /**
     * Passwords are not supported: both setters do nothing and both has-checks always return
     * false.
     */
    override fun setReadPassword(password: String) {
    }

    override fun hasReadPassword(): Boolean {
        return false
    }

    override fun setWritePassword(password: String) {
    }

    override fun hasWritePassword(): Boolean {
        return false
    }

    /** 获取上次读取时间  */
    override val labelLastReadTime: Calendar get() {
        // Falls back to the current time when lastUpdate is null.
        val calendar = Calendar.getInstance()
        lastUpdate?.let { calendar.time = it }
        return calendar
    }

    private var lastUpdate: Date?
    fun getLastUpdate(): Date? {
        return lastUpdate
    }

    /** 获取创建时间 */
    override val createdTime: Calendar get() {
        return bootRegion.getBootTime()
    }

    /** 标签状态  */
    override var lastPower = 0.0f
        private set

    /** 获取标签设备容量  */
    override val size: Int get() {
        return bootRegion.getTotalSize()
    }

    /** 获取标签类型  */
    override val type: Int get() {
        return bootRegion.getRegionCount().toInt()
    }

    /** Sdk上次使用的标签区类型  */
    override val sdkLastType: Int get() {
        // Always 2, whatever the label's regions hold.
        return 2
    }

    /** 是否可循环标签  */
    override val isRecyclableLabel: Boolean get() {
        return recyclable
    }
    private var recyclable = false

    /** 是否分温度段预警标签  */
    override val isDivideHLWarningLabel: Boolean get() {
        return divideHLWarning
    }
    private var divideHLWarning = false

    /** 是否是仅温度标签  */
    override val isTempOnlyLabel: Boolean get() {
        // A local copy lets the null check work on the mutable property. Null firmware reads as
        // not temperature-only.
        val firmwareInfo = firmwareInfo
        return firmwareInfo?.sensorType == FirmwareInfo.SensorType.TEMP
    }

    override fun isBleLabel(): Boolean {
        return ble
    }
    private val ble: Boolean

    override fun isNfcLabel(): Boolean {
        return nfc
    }

    fun isNfc(): Boolean {
        return nfc
    }
    private val nfc: Boolean
    /** 是否可接外置传感器  */
    override val isAttachableExternalSensorLabel: Boolean get() {
        return attachableExternalSensor
    }

    private var attachableExternalSensor = false

    /** 是否是USB标签  */
    override fun isUsbLabel(): Boolean {
        return usb
    }
    private val usb: Boolean
    fun getBlocks(): ArrayList<AbstractLabelSetting> {
        return blocks
    }

    /**
     * Set only by the constructors. LabelManagerImpl reads its boot region to decide whether a
     * label is empty.
     */
    var regionSet: RegionSet
        private set

    private var bootRegion: BootRegion
    private var markPointBytes: ByteArray?
    fun getMarkPointBytes(): ByteArray? {
        return markPointBytes
    }

    override val markPoints: IntArray

    override val labelSetting: LabelSetting? get() {
        return if (!blocks.isEmpty()) blocks.first() else null
    }

    private var settingBytes: ByteArray
    fun getSettingBytes(): ByteArray {
        return settingBytes
    }

    private var labelStatusBytes: ByteArray?
    fun getLabelStatusBytes(): ByteArray? {
        return labelStatusBytes
    }

    override var labelRecordCapacity = 0
        private set

    /**
     * Clears the wrappers first, then rebuilds one per block of the thresholds region. An empty
     * region leaves blocks empty and labelSetting null.
     */
    private fun loadBlocks() {
        val list: List<BlockList.Block> = regionSet.thsRegion.blockList
        blocks.clear()
        if (list.isEmpty()) {
            SdkLog.debug("blocks isEmpty")
            return
        }
        for (block in list) {
            blocks.add(createBlock(block))
        }
    }

    private fun loadAttachableFlag() {
        val bootRegion = bootRegion
        // Only HeaderCheckedLabel and BleRecord carry this flag; any other boot region reads as false.
        attachableExternalSensor =
            if (bootRegion is HeaderCheckedLabel) bootRegion.isAttachableExternalSensor
            else if (bootRegion is BleRecord) bootRegion.isAttachableExternalSensor else false
    }

    private fun loadDivideHLFlag() {
        val bootRegion = bootRegion
        divideHLWarning =
            if (bootRegion is HeaderCheckedLabel) bootRegion.isDivideHLWarning
            else if (bootRegion is BleRecord) bootRegion.isDivideHLWarning else false
    }

    /**
     * Only BleRecord carries the recyclable flag; every other boot region reads as not recyclable.
     */
    private fun loadRecyclableFlag() {
        val bootRegion = bootRegion
        recyclable = if (bootRegion is BleRecord) bootRegion.isRecyclable else false
    }

    /**
     * Integer division of the firmware capacity by the first setting's record size. For example
     * 16000 / 16 gives 1000 records and 1000 / 3 gives 333. The value stays 0 when either firmware
     * or setting is missing. The cast holds because blocks only ever contains
     * AbstractLabelSetting.
     */
    private fun loadRecordCapacity() {
        val labelSetting = this.labelSetting as AbstractLabelSetting?
        val firmwareInfo = firmwareInfo
        if (firmwareInfo != null && labelSetting != null) {
            labelRecordCapacity = firmwareInfo.labelCapacity / labelSetting.getRecordSize()
        }
    }

    /**
     * Same as loadBlocks but wraps only the first block, matching the byte constructor, which
     * parses settings for that block alone.
     */
    private fun loadFirstBlock() {
        val list = regionSet.thsRegion.blockList
        blocks.clear()
        if (list.isEmpty()) {
            SdkLog.debug("blocks isEmpty")
            return
        }
        val block = list.first()
        blocks.add(createBlock(block))
    }

    /**
     * The NFC marker gives NfcLabelSetting. The BLE marker gives a BLE setting, where recyclable takes
     * precedence over external sensor. Anything else gives UsbLabelSetting.
     */
    private fun createBlock(block: BlockList.Block): AbstractLabelSetting {
        val set: AbstractLabelSetting
        set = if (SettingsParser.hasNfcMarker(bootRegion)) {
            NfcLabelSetting(this, block)
        } else if (SettingsParser.hasBleMarker(bootRegion)) {
            val isBle = bootRegion is BleRecord
            // Recyclable is tested first, so a record that is both recyclable and attachable
            // becomes RecycleLabelSetting.
            if (isBle && (bootRegion as BleRecord).isRecyclable) RecycleLabelSetting(
                this,
                block
            ) else if (isBle && (bootRegion as BleRecord).isAttachableExternalSensor) ExternalLabel(
                this,
                block
            ) else BleLabelSetting(this, block)
        } else {
            UsbLabelSetting(this, block)
        }
        return set
    }

    /**
     * Applies only to recyclable BleRecord labels and touches only the last record of the first
     * block. When records carry their own mark, the record is overwritten only while it is current;
     * otherwise it is always overwritten.
     */
    private fun applyMarkPoints(markPoints: IntArray, blocks: List<BlockList.Block>) {
        val bootRegion = bootRegion
        if (bootRegion is BleRecord) {
            if (bootRegion.isRecyclable) {
                SdkLog.info("bootRegion.isRecordContainMark: " + bootRegion.isRecordContainMark)
                // Nothing changes in any of these cases: the block list is empty, the first block
                // has no settings, its settings are not RecordSettings, or they hold no records.
                val block = if (blocks.isEmpty()) null else blocks.first()
                if (block != null) {
                    val entry = block.thSetting
                    if (entry != null && entry is DeviceSettings.RecordSettings) {
                        if (entry.getRecords().isNotEmpty()) {
                            val record = entry.getRecords().last()
                            if (bootRegion.isRecordContainMark
                                && record.isCurrent()
                            ) {
                                SdkLog.info(
                                    "原有mark(正常此时为[])："
                                            + record.getMarkPoints()?.toList()
                                )
                                record.setMarkPoints(markPoints)
                            } else if (!bootRegion.isRecordContainMark) {
                                record.setMarkPoints(markPoints)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A header loadRegion does not accept (it then resets the region and marks it recovered) or a
     * DataFormatException counts as "not BLE". Any other exception from loadRegion propagates.
     */
    private fun isBleRegion(bootRegionBytes: ByteArray): Boolean {
        return try {
            val bleRegion: BootRegion = BleRecord()
            bleRegion.loadRegion(bootRegionBytes)
            !bleRegion.isRecovered()
        } catch (e: DataFormatException) {
            false
        }
    }

    /**
     * Same trial parse as isBleRegion, but with a plain BootRegion. Other exceptions from
     * loadRegion propagate.
     */
    private fun isNfcRegion(bootRegionBytes: ByteArray): Boolean {
        return try {
            val bootRegion = BootRegion()
            bootRegion.loadRegion(bootRegionBytes)
            !bootRegion.isRecovered()
        } catch (e: DataFormatException) {
            false
        }
    }
}
