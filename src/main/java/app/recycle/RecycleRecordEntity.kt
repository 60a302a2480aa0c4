package app.recycle

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.util.Date

/**
 * Composite key: at most one row per label_id and record_sn pair.
 */
@Entity(primaryKeys = ["label_id","record_sn"])
class RecycleRecordEntity (
    @ColumnInfo(name = "label_id")
    val labelId:String,
    @ColumnInfo(name = "record_sn")
    val recordSn:Int,
    @ColumnInfo(name = "start_date")
    val startDate:Date,
    @ColumnInfo(name = "start_addr")
    val startAddr:Int,
    @ColumnInfo(name = "end_addr")
    val endAddr:Int){
    /**
     * 保存状态，初始为0
     */
    var status:Int = 0
}
