/*
 * Writes recycle records through the DAO, updating an existing label and serial pair instead of
 * inserting a second row, and is shared as a lazily created singleton.
 */
package app.recycle

import app.codec2.SdkLog

class RecycleRecordRepository(private val recordDao: RecycleRecordDao)  {
    fun saveRecord(recycleRecord:RecycleRecordEntity) {
        // When updating, only the addresses and start date of the stored row change.
        if(recordDao.exists(recycleRecord.labelId,recycleRecord.recordSn)){
            SdkLog.info("update RecycleRecordEntity: "+recycleRecord.labelId+","+recycleRecord.recordSn +","+recycleRecord.startAddr)
            recordDao.updateRecord(recycleRecord.labelId,recycleRecord.recordSn,recycleRecord.startAddr,recycleRecord.endAddr,recycleRecord.startDate)
        }else{
            recordDao.insert(recycleRecord)
        }
    }

    companion object {

        // For Singleton instantiation
        @Volatile private var instance: RecycleRecordRepository? = null

        fun getInstance(recordDao: RecycleRecordDao) =
            instance ?: synchronized(RecycleRecordRepository::class.java) {
                instance ?: RecycleRecordRepository(recordDao).also { instance = it }
            }
    }

}
