/*
 * Decodes a second temperature and humidity pair from bytes 4..7 of each record in the same data
 * file that FileThValues reads. The file is read once and cached, and decoding uses the inherited
 * decodeTemp and decodeHumidity, so the external values scale exactly like the internal ones.
 * getThValuesExtContainer builds one ExternalValue per record and wraps them in an ExtContainer.
 * That container answers presence, value and first/last queries from the list, and computes record
 * times from the setting's boot time and report period.
 */
package app.label

import app.codec2.ByteConverter
import app.setting.DeviceSettings
import com.quadaria.label.driver.label.ThValues
import java.io.File
import java.util.Calendar

/**
 * Values of a label that can carry an external sensor: the internal values as in FileThValues, and
 * the external sensor's pair, bytes 4..7 of each 8-byte record, decoded the same way. A raw 0xFFFF
 * (never written) or a sensor switched off in the file flags gives no value.
 */
class CachedThValues(
    label: LabelImpl,
    file: File?,
    setting: DeviceSettings
) : FileThValues(label, file, setting), ThValues.ThValuesExternal {

    override fun getThValuesExtContainer(type: ThValues.Type): ThValues.ThValuesExtContainer? {
        // Records shorter than 8 bytes have no external pair at all, so the caller gets null
        // rather than an empty container.
        if (recordSize < 8) return null
        val bytes = readRecords()
        val fileFlags = setting.getFileFlags()
        val values = List(recordCount) { position ->
            val offset = position * recordSize
            // readShortBE gives a signed short and toInt sign-extends it, so the unwritten raw
            // 0xFFFF arrives here as -1; that is the value tested below.
            val rawTemp = ByteConverter.readShortBE(bytes, offset + 4).toInt()
            val rawHumidity = ByteConverter.readShortBE(bytes, offset + 6).toInt()
            // A record keeps its position even when both values are null, so positions stay
            // aligned with record indexes and getRecordTime.
            ExternalValue(
                if (fileFlags.externalTempEnabled() && rawTemp != -1) decodeTemp(rawTemp, type) else null,
                if (fileFlags.externalHumidityEnabled() && rawHumidity != -1) decodeHumidity(rawHumidity) else null,
                position
            )
        }
        return ExtContainer(values)
    }

    private class ExternalValue(
        override val temp: Float?,
        override val humidity: Float?,
        override val position: Int
    ) : ThValues.ThValueExternal

    private inner class ExtContainer(override val thValues: List<ThValues.ThValueExternal>) :
        ThValues.ThValuesExtContainer {
        /**
         * A sensor counts as attached as soon as any one record holds a temperature or a humidity.
         */
        override val isAttached: Boolean get() = isHadTemp || isHadHums
        override val isHadTemp: Boolean get() = thValues.any { it.temp != null }
        override val isHadHums: Boolean get() = thValues.any { it.humidity != null }
        /**
         * Null entries are dropped, so an index into temps or humidities need not equal a record
         * position; use thValues with position to line values up with times.
         */
        override val temps: FloatArray get() = thValues.mapNotNull { it.temp }.toFloatArray()
        override val humidities: FloatArray get() = thValues.mapNotNull { it.humidity }.toFloatArray()

        /**
         * Boot time plus position sample periods, in minutes.
         */
        override fun getRecordTime(position: Int): Calendar {
            // The clone keeps add from moving the setting's own boot time; for example, a report
            // period of 10 and position 3 give boot time plus 30 minutes.
            val time = setting.getBootTime().clone() as Calendar
            time.add(Calendar.MINUTE, position * setting.getReportPeriod())
            return time
        }

        override fun getFirstRecord(type: ThValues.ThValueExternal.Type): ThValues.ThValueExternal? =
            thValues.firstOrNull { hasValue(it, type) }

        override fun getLastRecord(type: ThValues.ThValueExternal.Type): ThValues.ThValueExternal? =
            thValues.lastOrNull { hasValue(it, type) }

        /**
         * Any type other than TEMP is treated as humidity.
         */
        private fun hasValue(value: ThValues.ThValueExternal, type: ThValues.ThValueExternal.Type): Boolean =
            if (type == ThValues.ThValueExternal.Type.TEMP) value.temp != null else value.humidity != null
    }
}
