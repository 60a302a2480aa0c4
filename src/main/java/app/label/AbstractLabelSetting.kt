/*
 * Holds a label's configuration decoded from a DeviceSettings object and exposes it through the
 * LabelSetting interface. A caller first supplies the settings, label, values object and boot
 * region through setThSetting, setLabel, setThValues and setBlock, and then calls loadFromSetting.
 * That method copies plain fields and converts raw thresholds, flag groups and times into the
 * driver's types, and the getters then return these cached values. The require accessors read
 * lateinit fields, so using one before its field is assigned throws. The individual setters
 * overwrite only the cached value and do not write back to the DeviceSettings.
 */
package app.label

import app.codec2.ByteConverter
import app.codec2.FloatRounder
import app.codec2.HexTimeCodec
import app.setting.BlockList
import app.setting.BootRegion
import app.setting.DeviceSettings
import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.ThValues
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.UUID

abstract class AbstractLabelSetting : LabelSetting {

    // 获取标签所有参数异常阈值
    private var mAllOutTime: Short = 0
    // 获取标签异常超过指定阈值报警
    private var allowOverHTime: Short = 0

    // 获取标签温度上限的异常次数阈值
    private var allowOverTTime: Short = 0
    // 获取标签异常小于指定阈值报警
    private var allowUnderHTime: Short = 0
    // 获取标签温度下限的异常次数阈值
    private var allowUnderTTime: Short = 0
    // 获取实体别名
    private var mLabelNickname: String? = null

    // 获取识别码
    private lateinit var mConfigId: UUID

    // 获取附加信息
    private lateinit var mAppendBytes: ByteArray

    // 获取温度档策略
    private lateinit var mThAttribute: LabelSetting.THAttribute

    // 获取启动模式
    private lateinit var mBootMode: LabelSetting.BootMode

    // 获取停止模式
    private lateinit var mStopMode: LabelSetting.StopMode

    // 获取标签记录温度幅度周期
    private var sampleInterval: Short = 0

    // 每条记录的字节数
    private var recordSize: Int = 4

    // 获取标签描述
    private lateinit var mOrder: String

    // 获取文件创建时间
    private lateinit var mCreatedTime: Calendar

    // 获取启动时间
    private lateinit var mBootTime: Calendar

    // 获取设置时间
    private lateinit var mSettingTime: Calendar

    // 获取延时时间
    private var mDelayTime: Int = 0

    // 获取警告延时时间
    private var mWarningDelay: Short = 0

    // 获取上限温度
    private var maxTemp: Float = 0.0F

    // 获取下限温度
    private var minTemp: Float = 0.0F

    // 获取上限湿度
    private var maxHumidity: Float = 0.0F

    // 获取下限湿度
    private var minHumidity: Float = 0.0F

    // 获取警告类型
    private lateinit var mWarningType: LabelSetting.WarningType

    // 获取报警语言
    private lateinit var mReportLanguage: LabelSetting.ReportLanguage

    // 获取温度数据对象
    private lateinit var mThValues: FileThValues

    // 获取数据块
    private lateinit var block: BlockList.Block

    // 获取配置
    private lateinit var thSetting: DeviceSettings

    // 获取标签
    private lateinit var mLabel: LabelImpl

    // 设备电子文件路径
    private var mFile: File? = null

    // 获取是否已启动
    private var ready: Boolean = false

    // 获取传感器类型
    private lateinit var mSensorSupportType: FirmwareInfo.SensorType

    // 获取区域
    private lateinit var bootRegion: BootRegion

    private fun readWarningDelay(): Short = this.requireThSetting().getWarningDelay()

    /**
     * Any language flag other than Chinese, including none set, maps to ENGLISH.
     */
    private fun readReportLanguage(): LabelSetting.ReportLanguage {
        return if (this.requireThSetting().getReportLanguage().isChinese())
            LabelSetting.ReportLanguage.CHINESE
        else
            LabelSetting.ReportLanguage.ENGLISH
    }

    private fun readNickname(): String? = this.requireThSetting().getVersionName()

    private fun readAllOutTime(): Short = this.requireThSetting().getAllOutTime()

    private fun readConfigId(): UUID = this.requireThSetting().getConfigId()!!

    private fun readBootMode(): LabelSetting.BootMode {
        val startSetting = this.requireThSetting().getStartSetting()
        return when {
            startSetting.isEnabled -> LabelSetting.BootMode.BUTTON
            startSetting.isDelayed -> LabelSetting.BootMode.DELAY
            else -> LabelSetting.BootMode.BUTTON
        }
    }

    /**
     * The enabled flag is checked first, so it wins when the stopped flag is also set; with
     * neither flag set the mode is TIMER.
     */
    private fun readStopMode(): LabelSetting.StopMode {
        val stopFlags = this.requireThSetting().getStopFlags()
        return when {
            stopFlags.isEnabled() -> LabelSetting.StopMode.BUTTON
            stopFlags.isStopped -> LabelSetting.StopMode.READ
            else -> LabelSetting.StopMode.TIMER
        }
    }

    private fun readSensorType(): FirmwareInfo.SensorType {
        return if (this.requireThSetting().isRecording())
            FirmwareInfo.SensorType.TEMP_RH
        else
            FirmwareInfo.SensorType.TEMP
    }

    /**
     * TEMP_HUMIDITY needs both the temperature and the humidity flag; every other combination
     * gives TEMP.
     */
    private fun readThAttribute(): LabelSetting.THAttribute {
        val fileFlags = this.requireThSetting().getFileFlags()
        return if (fileFlags.isTempEnabled() && fileFlags.isHumEnabled())
            LabelSetting.THAttribute.TEMP_HUMIDITY
        else
            LabelSetting.THAttribute.TEMP
    }

    /**
     * Reverses raw = value / humidityScale - humidityBias as value = (raw + humidityBias) * humidityScale. With humidityScale
     * 0.5 and humidityBias 10, a raw value of 110 gives 60. Any fraction dropped on write is not
     * recovered.
     */
    private fun readMaxHumidity(): Float {
        val raw = (this.requireThSetting().getMaxHumidity() + this.requireBootRegion().getHumidityBias()) * this.requireBootRegion().getHumidityScale()
        return FloatRounder.roundHumidity(raw)
    }

    private fun readMinHumidity(): Float {
        val raw = (this.requireThSetting().getMinHumidity() + this.requireBootRegion().getHumidityBias()) * this.requireBootRegion().getHumidityScale()
        return FloatRounder.roundHumidity(raw)
    }

    /**
     * Reverses raw = temp / tempScale - tempBias as temp = (raw + tempBias) * tempScale, then
     * rounds via FloatRounder.
     */
    private fun readMinTemp(): Float {
        val raw = (this.requireThSetting().getMinTemp() + this.requireBootRegion().getTempBias()) * this.requireBootRegion().getTempScale()
        return FloatRounder.roundTemperature(raw)
    }

    private fun readMaxTemp(): Float {
        // Uses the same reverse conversion as readMinTemp. With tempScale 0.1 and tempBias 100, a
        // raw 150 gives (150 + 100) * 0.1 = 25.0, which matches what the builder writes for 25.0.
        val raw = (this.requireThSetting().getMaxTemp() + this.requireBootRegion().getTempBias()) * this.requireBootRegion().getTempScale()
        return FloatRounder.roundTemperature(raw)
    }

    fun getRecordSize(): Int = this.recordSize

    /**
     * 获取实体温度文件，单元文件名
     */
    protected open fun resolveFile(): File? {
        // The lookup by label id runs first. An IOException there falls back to the label's cid,
        // decoded as BCD from offset 0 into a digit string. If both lookups throw, the traces are
        // printed and null is returned, so callers must handle a missing file.
        var tempRhFile: File? = null
        // 从实体温度配置对象获取电子文件名
        val modelName = this.requireThSetting().getModelName()
        // 按标签 id 查找文件
        try {
            tempRhFile = ConfigInitializer.getLabelFile(this.label.id, modelName)
        } catch (e: IOException) {
            e.printStackTrace()
            // 如果上文找不到，则按标签 cid 再查找
            try {
                val cId = this.label.cid.toBytes()
                val id = HexTimeCodec.bcd2Str(cId, 0)
                tempRhFile = ConfigInitializer.getLabelFile(id, modelName)
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        }
        return tempRhFile
    }

    fun resolveTmRhFile(): File? {
        var tempRhFile: File? = null
        // Looks the file up in the shared LabelFileCache by label id and the settings' serial
        // number. An IOException is printed and turns into a null result.
        try {
            val fileCache = LabelFileCache.getInstance()
            val fileName = this.requireThSetting().getSerialNumber()
            "loadFileExternal TmRh data file name=$fileName".let(::println)
            tempRhFile = fileCache.getCardFile(this.label.id, fileName)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return tempRhFile
    }


    fun flushThValues() {
        // Requires setThValues to have run first, because the lateinit field is read.
        this.requireThValues().clearCaches()
    }

    /**
     * Each require accessor reads a lateinit field. Calling one before loadFromSetting or the
     * matching setter has assigned that field throws before requireNotNull is reached.
     */
    protected fun requireBootRegion(): BootRegion = requireNotNull(bootRegion)

    fun requireSettingTime(): Calendar = requireNotNull(this.mSettingTime)

    fun requireReportLanguage(): LabelSetting.ReportLanguage = requireNotNull(this.mReportLanguage)

    fun requireSensorType(): FirmwareInfo.SensorType = requireNotNull(this.mSensorSupportType)

    protected fun requireLabel(): LabelImpl = requireNotNull(this.mLabel)

    fun requireStopMode(): LabelSetting.StopMode = requireNotNull(this.mStopMode)

    fun requireBootMode(): LabelSetting.BootMode = requireNotNull(this.mBootMode)

    fun requireThAttribute(): LabelSetting.THAttribute = requireNotNull(this.mThAttribute)

    fun requireConfigId(): UUID = requireNotNull(this.mConfigId)

    fun requireBootTime(): Calendar = requireNotNull(this.mBootTime)

    fun requireWarningType(): LabelSetting.WarningType = requireNotNull(this.mWarningType)

    fun requireText(): String = requireNotNull(this.mOrder)

    fun requireAppendBytes(): ByteArray = requireNotNull(this.mAppendBytes)

    protected fun requireThValues(): FileThValues = requireNotNull(this.mThValues)

    fun requireBlock(): BlockList.Block = requireNotNull(this.block)

    fun requireThSetting(): DeviceSettings = requireNotNull(this.thSetting)

    // 固件版本 ≥ 4 且标签无 NFC 区域时，启动时间加上延时分钟数
    protected fun computeStartTime(): Calendar {
        val baseTime = Calendar.getInstance()
        // The first character of the firmware version string is dropped before parsing. If the
        // remainder is not a number, parsing throws NumberFormatException. Without firmware info
        // the version is 0, which takes the else branch.
        val stcFirmwareVersion =
            requireLabel().getFirmware()?.stcFirmwareVersion?.substring(1)?.toFloat() ?: 0f
        val hasNfcRegion = requireLabel().isNfc()

        if (stcFirmwareVersion >= 4 && !hasNfcRegion) {
            // delayTime is in minutes, so 30 adds 30 * 60 * 1000 = 1,800,000 ms. It reads
            // mDelayTime, which loadFromSetting assigns just before it calls this method.
            val timestamp = requireThSetting().getBootTime().time.time + delayTime * 60 * 1000L
            baseTime.time = Date(timestamp)
        } else {
            // Both branches replace the instant, so only the time zone and locale of the fresh
            // Calendar carry over.
            baseTime.time = requireThSetting().getBootTime().time
        }

        return baseTime
    }

    /**
     * Record count = file length / bytes per record, and the last record lies (count - 1) sample
     * intervals after boot. For example, 4000 bytes / 4 gives 1000 records, and with an interval
     * of 5 that is 999 * 5 * 60000 = 299,700,000 ms. A missing or empty file gives count 0, which
     * places the result one interval before boot. A recordSize of 0 throws ArithmeticException.
     */
    protected open fun computeLastRecordTime(): Calendar {
        // 读取启动时间
        val bootMillis = this.requireBootTime().time.time
        // 从设置对象读取每条记录的字节数
        val recordSize = this.requireThSetting().getRecordSize()
        // 记录条数，即文件长度除以一条记录的字节数
        val recordCount = (this.file?.length() ?: 0L) / recordSize
        // 最后一条记录相对启动时间的偏移
        val timeDiffMillis = ((recordCount - 1) * this.getSampleInterval() * 60 * 1000L)
        // The result is recomputed on every lastRecordTime read. Its record size comes from the
        // settings, not from the cached recordSize field, and the file getter may run resolveFile
        // on first access.
        val lastTimestamp = bootMillis + timeDiffMillis
        val calendar = Calendar.getInstance()
        calendar.time = Date(lastTimestamp)
        return calendar
    }

    /**
     * setThSetting, setLabel and setBlock must be called beforehand, because resolveFile and
     * computeStartTime use the label and the threshold readers use the boot region. A null config
     * id or null append bytes in the settings throws at the !! calls.
     */
    open fun loadFromSetting() {
        // mCreatedTime holds whatever Calendar getSettingTime returns. mSettingTime below gets a
        // new Calendar that carries only the same instant.
        this.mCreatedTime = this.requireThSetting().getSettingTime()
        this.mFile = resolveFile()
        this.allowOverHTime = this.requireThSetting().getAllowOverHTime()
        this.allowOverTTime = this.requireThSetting().getAllowOverTTime()
        this.allowUnderHTime = this.requireThSetting().getAllowUnderHTime()
        this.allowUnderTTime = this.requireThSetting().getAllowUnderTTime()
        // mOrder is the append bytes decoded as text. getText and appendBytes therefore show the
        // same data in two forms until setOrder or setAppendBytes changes one of them.
        this.mOrder = ByteConverter.byteToString(this.requireThSetting().getAppendBytes())
        this.mAppendBytes = this.requireThSetting().getAppendBytes()!!
        this.sampleInterval = this.requireThSetting().getReportPeriod()
        // Caches the record size for getRecordSize. computeLastRecordTime reads the settings'
        // value instead.
        this.recordSize = this.requireThSetting().getRecordSize()
        this.mSettingTime = Calendar.getInstance()
        this.mSettingTime.time = this.requireThSetting().getSettingTime().time
        this.ready = this.requireThSetting().isReady()
        this.mDelayTime = this.requireThSetting().getDelayTime()
        this.mBootTime = computeStartTime()
        this.maxTemp = readMaxTemp()
        this.minTemp = readMinTemp()
        this.maxHumidity = readMaxHumidity()
        this.minHumidity = readMinHumidity()
        this.mAllOutTime = readAllOutTime()
        this.mThAttribute = readThAttribute()
        this.mBootMode = readBootMode()
        this.mStopMode = readStopMode()
        // Round-trips with the builder's setWarningType: beep maps to SINGLE, and notify maps to
        // ACCUMULATE. When the builder sets only the alarm flag, the result here is NO_ALARM.
        this.mWarningType = convertWarningType(this.requireThSetting().getWarningType())
        this.mWarningDelay = readWarningDelay()
        this.mReportLanguage = readReportLanguage()
        this.mLabelNickname = readNickname()
        this.mConfigId = readConfigId()
        this.mSensorSupportType = readSensorType()
    }

    override val stopMode: LabelSetting.StopMode get() = requireStopMode()

    override val settingTime: Calendar get() = requireSettingTime()

    override fun isReady(): Boolean = this.ready

    /**
     * Resolution is lazy: while mFile stays null, each access calls resolveFile again. A lookup
     * that keeps failing therefore repeats the search and prints its trace every time. Because
     * this getter is final, subclasses change the lookup only by overriding resolveFile.
     */
    final override val file: File? get() {
        if (this.mFile == null) {
            this.mFile = resolveFile()
        }
        return this.mFile
    }

    override val bootTime: Calendar get() = requireBootTime()

    /**
     * This getter reads the lateinit field directly, so it throws until loadFromSetting has run.
     */
    override val createdTime: Calendar get() = this.mCreatedTime

    /**
     * This property is not cached; each read recomputes the time from boot time, the file length
     * and the sample interval.
     */
    override val lastRecordTime: Calendar get() = computeLastRecordTime()

    override val allOutTime: Short get() = this.mAllOutTime

    override fun getAllowOverHTime(): Short = this.allowOverHTime

    override fun getAllowOverTTime(): Short = this.allowOverTTime

    override fun getAllowUnderHTime(): Short = this.allowUnderHTime

    override fun getAllowUnderTTime(): Short = this.allowUnderTTime

    override fun getText(): String = requireText()

    override val appendBytes: ByteArray get() = requireAppendBytes()

    override fun getSampleInterval(): Short = this.sampleInterval


    override val configId: UUID get() = requireConfigId()

    override val delayTime: Int get() = this.mDelayTime

    override fun getMaxTemp(): Float = this.maxTemp

    override fun getMinTemp(): Float = this.minTemp

    override fun getMaxHumidity(): Float = this.maxHumidity

    override fun getMinHumidity(): Float = this.minHumidity

    /**
     * This getter returns the LabelImpl given to setLabel, seen through the Label interface.
     */
    override val label: Label get() = requireLabel()

    override val labelNickname: String? get() = this.mLabelNickname

    override val bootMode: LabelSetting.BootMode get() = requireBootMode()

    override val sensorType: FirmwareInfo.SensorType get() = requireSensorType()

    override val warningDelay: Short get() = this.mWarningDelay

    override val warningType: LabelSetting.WarningType get() = requireWarningType()

    override val reportLanguage: LabelSetting.ReportLanguage get() = requireReportLanguage()

    override val thAttribute: LabelSetting.THAttribute get() = requireThAttribute()


    /**
     * This method returns the FileThValues given to setThValues, the same object whose caches
     * flushThValues clears.
     */
    override fun getThValues(): ThValues = requireThValues()

    /**
     * This method must run before loadFromSetting. It must also run before an
     * AbstractLabelSettingBuilder is built on this instance, because the builder reads
     * requireThSetting in its initializer.
     */
    fun setThSetting(thSetting: DeviceSettings) {
        this.thSetting = thSetting
    }

    protected fun setLabel(label: LabelImpl) {
        this.mLabel = label
    }

    protected fun setThValues(thValues: FileThValues) {
        this.mThValues = thValues
    }

    /**
     * This method stores the BootRegion that supplies the scale and bias for the temperature and
     * humidity readers.
     */
    protected fun setBlock(bootRegion: BootRegion) {
        this.bootRegion = bootRegion
    }

    fun setBlockRef(block: BlockList.Block) {
        this.block = block
    }

    fun setAppendBytes(bytes: ByteArray) {
        this.mAppendBytes = bytes
    }

    fun setWarningType(warningType: LabelSetting.WarningType) {
        this.mWarningType = warningType
    }

    fun setConfigId(configId: UUID) {
        this.mConfigId = configId
    }

    fun setThAttribute(thAttribute: LabelSetting.THAttribute) {
        this.mThAttribute = thAttribute
    }

    fun setOrder(order: String) {
        this.mOrder = order
    }

    fun setSettingTime(settingTime: Calendar) {
        this.mSettingTime = settingTime
    }

    fun setReportLanguage(reportLanguage: LabelSetting.ReportLanguage) {
        this.mReportLanguage = reportLanguage
    }

    fun setSensorType(sensorType: FirmwareInfo.SensorType) {
        this.mSensorSupportType = sensorType
    }

    fun setBootTime(bootTime: Calendar) {
        this.mBootTime = bootTime
    }

    fun setBootMode(bootMode: LabelSetting.BootMode) {
        this.mBootMode = bootMode
    }

    fun setStopMode(stopMode: LabelSetting.StopMode) {
        this.mStopMode = stopMode
    }

    /**
     * The beep flag is checked before the notify flag, so beep wins when both are set; with
     * neither set, the result is NO_ALARM.
     */
    fun convertWarningType(warningType: DeviceSettings.BootFlags): LabelSetting.WarningType {
        return when {
            warningType.isBeepEnabled -> LabelSetting.WarningType.SINGLE
            warningType.isNotifyEnabled -> LabelSetting.WarningType.ACCUMULATE
            else -> LabelSetting.WarningType.NO_ALARM
        }
    }
}
