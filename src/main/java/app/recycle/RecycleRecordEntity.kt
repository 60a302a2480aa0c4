package app.recycle

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Unique index: at most one row per labelId and recordSn pair.
 */
@Entity(tableName = "RecycleRecord", indices = [Index(value = ["labelId", "recordSn"], unique = true)])
class RecycleRecordEntity (
    @ColumnInfo(name = "labelId")
    val labelId:String,
    @ColumnInfo(name = "recordSn")
    val recordSn:Int,
    @ColumnInfo(name = "startDate")
    val startDate:Date,
    @ColumnInfo(name = "startAddr")
    val startAddr:Int,
    @ColumnInfo(name = "endAddr")
    val endAddr:Int){
    /**
     * 保存状态，初始为0
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var status:Int = 0
}
