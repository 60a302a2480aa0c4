package app.label

import app.codec2.ByteConverter
import app.codec2.FileUtils
import app.codec2.FloatRounder
import app.setting.DeviceSettings
import com.quadaria.label.driver.label.ThValues
import java.io.File

/**
 * A label's recorded values, decoded from its data file. The file holds the records back to back,
 * each getRecordSize() bytes: a big-endian temperature short first, then the humidity (one
 * unsigned byte in 3-byte records, a big-endian short otherwise; 2-byte records hold no humidity).
 * Raw values scale with the boot region as SensorSource.TemperatureReading does with its defaults:
 * temperature = (raw + tempBias) * tempScale, humidity = (raw + humidityBias) * humidityScale. The file is
 * read once and kept until clearCaches.
 */
open class FileThValues(
    protected val label: LabelImpl,
    protected val file: File?,
    protected val setting: DeviceSettings
) : ThValues {
    private var records: ByteArray? = null

    /**
     * Drops the decoded file content, so the next read sees what was written since.
     */
    fun clearCaches() {
        records = null
    }

    protected fun readRecords(): ByteArray {
        records?.let { return it }
        val bytes = if (file != null && file.isFile) FileUtils.readBytes(file) else ByteArray(0)
        records = bytes
        return bytes
    }

    protected val recordSize: Int get() = setting.getRecordSize()

    protected val recordCount: Int get() = readRecords().size / recordSize

    protected fun decodeTemp(raw: Int, type: ThValues.Type): Float {
        val bootRegion = label.regionSet.bootRegion
        val celsius = (raw + bootRegion.getTempBias()) * bootRegion.getTempScale()
        return FloatRounder.roundTemperature(if (type == ThValues.Type.FAHRENHEIT) celsius * 1.8f + 32 else celsius)
    }

    protected fun decodeHumidity(raw: Int): Float {
        val bootRegion = label.regionSet.bootRegion
        return FloatRounder.roundHumidity((raw + bootRegion.getHumidityBias()) * bootRegion.getHumidityScale())
    }

    override val tempValueAmount: Int get() = recordCount

    override fun getTempValues(type: ThValues.Type): FloatArray {
        val bytes = readRecords()
        return FloatArray(recordCount) { decodeTemp(ByteConverter.readShortBE(bytes, it * recordSize).toInt(), type) }
    }

    override val humidityValueAmount: Int get() = if (recordSize < 3) 0 else recordCount

    override val humidityValuesF: FloatArray
        get() {
            val bytes = readRecords()
            return FloatArray(humidityValueAmount) {
                val offset = it * recordSize + 2
                decodeHumidity(if (recordSize == 3) bytes[offset].toInt() and 0xFF else ByteConverter.readShortBE(bytes, offset).toInt())
            }
        }

    override val humidityValues: IntArray get() = humidityValuesF.map { FloatRounder.roundToInt(it) }.toIntArray()

    override fun lastModified(): Long = file?.lastModified() ?: 0L

    /**
     * Same rule as the setting's THAttribute: humidity counts only with both file flags set.
     */
    override val isTempOnly: Boolean
        get() {
            val fileFlags = setting.getFileFlags()
            return !(fileFlags.isTempEnabled() && fileFlags.isHumEnabled())
        }
}
