/*
 * Runs label and recycle-record persistence on the disk executor and hands load results back on
 * the main thread through callbacks. Labels are read through LabelDao and returned with the newest
 * lastUpdate first. Saving a label also stores an entity for each record of its recycle settings
 * through RecycleRecordRepository, while deletes and clear remove records directly through
 * RecycleRecordDao. Only getRecord runs on the calling thread.
 */
package label.repository

import app.codec2.SdkLog
import app.executor.ExecutorsHolder
import app.label.LabelImpl
import app.label.setting.LabelRecord
import app.recycle.RecycleRecordDao
import app.recycle.RecycleRecordEntity
import app.recycle.RecycleRecordRepository
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import java.util.PriorityQueue

class LocalLabelDataSource private constructor(
    private val labelDao: LabelDao,
    private val recordDao: RecycleRecordDao
) {
    private val recordCache: RecycleRecordRepository = RecycleRecordRepository.getInstance(recordDao)
    /**
     * Orders by lastUpdate descending and places labels without one last; for example, values 5,
     * null, 9 sort as 9, 5, null.
     */
    private val comparator = Comparator<Label> { o1, o2 ->
        val lastUpdate1 = (o1 as LabelImpl).getLastUpdate()
        val lastUpdate2 = (o2 as LabelImpl).getLastUpdate()
        when {
            lastUpdate1 == null -> if (lastUpdate2 == null) 0 else 1
            lastUpdate2 == null -> -1
            else -> lastUpdate2.compareTo(lastUpdate1)
        }
    }

    fun clear() {
        // Both deletes run together on the disk thread, so clear returns before anything is
        // removed.
        ExecutorsHolder.appExecutors.diskIO.execute { labelDao.clear(); recordDao.deleteAll() }
    }

    private fun sortLabels(labels: List<LabelImpl>): List<LabelImpl> {
        if(labels.isEmpty()){
            return labels
        }
        // Draining the heap with peek and remove yields the comparator order, which iterating the
        // queue directly would not; 11 is only the initial capacity.
        val pr = PriorityQueue<LabelImpl>(11, comparator)
        pr.addAll(labels)
        val sortedList = ArrayList<LabelImpl>()
        while (!pr.isEmpty()) {
            pr.peek()?.let { sortedList.add(it) }
            pr.remove()
        }
        return sortedList
    }

    fun loadLabels(callback: LabelsLoadCallback) {
        val task = {
            val list = sortLabels(labelDao.getLabels())
            ExecutorsHolder.appExecutors.mainThread.execute { notifyCallback(list, callback) }
        }
        ExecutorsHolder.appExecutors.diskIO.execute { task() }
    }

    fun loadLabel(labelId: String, callback: LabelLoadCallback) {
        val task = {
            val label = labelDao.getLabel(labelId)
                    ExecutorsHolder.appExecutors.mainThread.execute { notifyLabelCallback(label, callback) }
        }
        ExecutorsHolder.appExecutors.diskIO.execute { task() }
    }

    fun getRecord(labelId:String, recordSn:Int): RecycleRecordEntity? {
        // Unlike the other operations, this queries the DAO on the caller's thread and returns
        // synchronously.
        return recordDao.findRecord(labelId, recordSn)
    }

    fun saveLabel(label: LabelImpl) {
        val task = {
            SdkLog.info("save label " + label.labelIdString)
            labelDao.saveLabel(label)
            for (setting in label.getBlocks()) {
                // Only recycle settings carry records; each becomes an entity built from the label
                // id, sequence number, boot time in milliseconds, and the raw record's data start
                // and size.
                if (setting is LabelSetting.LabelSettingRecycle) {
                   for (r in (setting.getRecords())) {
                        val record = r as LabelRecord
                        val rawRecord = record.rawRecord
                        val entity = RecycleRecordEntity(label.labelIdString, record.getSn(),   record.getBootTime().time,
                            rawRecord.getDataStart(), record.rawRecord.getSize())
                        recordCache.saveRecord(entity)
                    }
                }
            }
        }
        ExecutorsHolder.appExecutors.diskIO.execute { task() }
    }

    fun deleteLabel(labelId: String) {
        val task = {
                SdkLog.info("deleteLabel " + labelId)
                labelDao.deleteLabel(labelId)
                recordDao.deleteByLabelId(labelId)
        }
        ExecutorsHolder.appExecutors.diskIO.execute { task() }
    }

    private fun notifyCallback(labels: List<LabelImpl>, callback: LabelsLoadCallback) {
        // An empty list is reported as no data, so onLabelsLoaded never receives an empty list
        // from here.
        if (labels.isEmpty()) callback.onDataNotAvailable()
        else callback.onLabelsLoaded(labels)
    }

    private fun notifyLabelCallback( label: LabelImpl?, callback: LabelLoadCallback ) {
        if ( label != null) callback.onLabelLoaded(label)
        else callback.onDataNotAvailable()
    }

    companion object {
        @Volatile
        private var INSTANCE: LocalLabelDataSource? = null

        fun getInstance(
            dao: LabelDao,
            recordDao: RecycleRecordDao
        ): LocalLabelDataSource {
            // Same double-checked singleton as LabelRepository: later calls ignore their DAO
            // arguments.
            return INSTANCE ?: synchronized(LocalLabelDataSource::class.java) {
                INSTANCE
                    ?: LocalLabelDataSource(dao, recordDao).apply {
                        INSTANCE = this
                    }
            }
        }
    }
}
