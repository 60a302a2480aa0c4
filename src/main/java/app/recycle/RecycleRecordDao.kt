/*
 * Room DAO for recycle records keyed by label id and record serial number: existence check,
 * lookup, insert that replaces on conflict, address update, and deletion by label or of all rows.
 */
package app.recycle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.Date

@Dao
interface RecycleRecordDao {
    @Query("DELETE FROM RecycleRecordEntity")
    fun deleteAll()

    @Query("SELECT EXISTS(SELECT * FROM RecycleRecordEntity where label_id= :labelId and record_sn= :recordSn)")
    fun exists(labelId:String,recordSn:Int):Boolean

    @Query("SELECT * FROM RecycleRecordEntity where label_id= :labelId and record_sn= :recordSn")
    fun findRecord(labelId:String,recordSn:Int):RecycleRecordEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: RecycleRecordEntity)

    /**
     * Changes only the addresses and start date, and does nothing when no row matches.
     */
    @Query("UPDATE RecycleRecordEntity set start_addr= :startAddr,end_addr= :endAddr,start_date= :startDate where label_id= :labelId and record_sn= :recordSn")
    fun updateRecord(labelId: String,recordSn:Int,startAddr:Int,endAddr:Int,startDate:Date)

    @Query("DELETE FROM RecycleRecordEntity where label_id= :labelId")
    fun deleteByLabelId(labelId:String)
}
