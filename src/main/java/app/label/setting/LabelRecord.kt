package app.label.setting

import app.label.FileThValues
import app.label.LabelImpl
import app.setting.CacheRecord
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.ThValues
import java.util.Calendar

/**
 * One record of a recyclable label. Its values are in the record's own file, which
 * CacheRecord.updateRecord assigns.
 */
class LabelRecord(val rawRecord: CacheRecord, private val setting: RecycleLabelSetting) : LabelSetting.Record {

    override fun getSn(): Int = rawRecord.getSn()

    override fun getBootTime(): Calendar = rawRecord.getBootTime()

    /**
     * As for a label setting: the last of the records in the file lies (count - 1) sample
     * intervals, in minutes, after boot.
     */
    override fun getLastRecordTime(): Calendar {
        val count = (rawRecord.getFile()?.length() ?: 0L) / setting.getRecordSize()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = getBootTime().timeInMillis + (count - 1) * setting.getSampleInterval() * 60 * 1000L
        return calendar
    }

    override fun getThValues(): ThValues =
        FileThValues(setting.label as LabelImpl, rawRecord.getFile(), setting.requireThSetting())

    /**
     * A record whose entry the label no longer holds as valid has been written over.
     */
    override fun isCovered(): Boolean = !rawRecord.isValid()

    override fun getMarkPoints(): IntArray = rawRecord.getMarkPoints()
}
