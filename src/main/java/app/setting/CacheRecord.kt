/*
 * Parses a stored record header from a ByteBuffer and serves it through
 * DeviceSettings.StoredRecord. The constructor reads the header once at absolute offsets; after
 * that, only sn, the file, cachedAmount and the mark points change. updateRecord ties the record
 * to a local cache file named from the label name and sn. It replaces that file when the device's
 * data start has moved past the cached one.
 */
package app.setting

import app.codec.readBcdDate
import app.codec.sliceBytes
import app.codec2.FileUtils
import app.codec2.SdkLog
import app.label.setting.RecycleLabelSetting
import app.recycle.RecycleRecordEntity
import app.storage.RecordFileStore
import device.SequenceProtocol
import java.io.File
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.Date

/**
 * @Description:  缓存Record
 */
class CacheRecord(
    buffer: ByteBuffer,
    delayTime: Int = 0
) : DeviceSettings.StoredRecord {
    private var sn: Int = 0
    private var bootTime: Calendar

    private var index: Int = 0
    private var file: File? = null
    private var dataStart: Int = -1
    private var markPoints: IntArray = intArrayOf()
    private var cachedAmount: Int = 0
    private var valid: Boolean = false

    init {
        val startLength = 0
        // sn is the signed first byte, the same byte the BCD boot time starts from.
        sn = buffer[startLength].toInt()
        bootTime = run {
            val bootTime1 = buffer.readBcdDate(0)
            val bootTimestamp = bootTime1.time.time
            // delayTime is in minutes: a delay of 5 adds 300000 ms to the decoded time.
            val timestamp = bootTimestamp + delayTime * 1000L * 60
            Calendar.getInstance().apply {
                time = Date(timestamp)
            }
        }
        val dataStartOffset = 8
        dataStart = buffer.getInt(dataStartOffset)
        index = buffer.getInt(12)
        // Needs the first eight bytes not all zero and a positive data start; the createEmpty
        // buffer fails the second test.
        valid = buffer.getLong(startLength) != 0L && getDataStart() > 0
        // Mark points are read only when the buffer extends past offset 16, taking the 16 bytes
        // there.
        if (buffer.capacity() > pointSetOffset) {
            val capacity = 16
            val pointSets = buffer.sliceBytes(pointSetOffset, capacity)
            val setter = SequenceProtocol.MarkPointSet(pointSets.array(), false)
            setMarkPoints(setter.indices)
        }
    }


    override fun isValid(): Boolean {
        return valid
    }

    override fun isCurrent(): Boolean {
        val recordIndex = getDataStart()
        // For an empty record the null index never equals the data start, so this is false.
        return recordIndex == getIndexOrNull()
    }

    override fun getIndex(): Int {
        return index
    }

    override fun getIndexOrNull(): Int? {
        return if (isEmpty()) null else getIndex()
    }

    override fun isEmpty(): Boolean {
        return getIndex() == -1
    }

    override fun getSize(): Int {
        return getFile()?.let {
            // Data start plus cached file length, or just the data start without a file.
            getDataStart() + it.length().toInt()
        } ?: getDataStart()
    }

    override fun getBootTime(): Calendar {
        return bootTime
    }

    override fun getFile(): File? {
        return file
    }

    override fun getMarkPoints(): IntArray {
        return markPoints
    }

    override fun getSn(): Int {
        return sn
    }

    override fun getCachedAmount(): Int {
        return cachedAmount
    }

    override fun getDataStart(): Int {
        return dataStart
    }

    fun setSn(sn: Int) {
        this.sn = sn
    }

    fun setFile(file: File?) {
        this.file = file
        // A null file leaves cachedAmount unchanged.
        file?.let {
            cachedAmount = it.length().toInt()
            SdkLog.info("cachedAmount:${getCachedAmount()}")
        }
    }

    override fun setMarkPoints(markPoints: IntArray) {
        this.markPoints = markPoints
    }

    /**
     * 根据标签设置生成记录文件；设备上的数据开始地址超过缓存的开始地址时，重新生成文件。
     */
    override fun updateRecord(labelSetting: RecycleLabelSetting, cached: RecycleRecordEntity?) {
        // A negative sn byte, as in an empty record, skips all file handling.
        if (getSn() < 0) {
            return
        }
        val recycleId = labelSetting.label.id
        val n = labelSetting.requireThSetting().getLabelName()
        val fileName = "${n}_${this.sn}"
        val file = RecordFileStore.buildFile(recycleId, n, fileName)
        // The file is attached before the checks below, so the early returns keep it set.
        setFile(file)
        SdkLog.info("record file path:${this.getFile()?.path}")
        val cached = cached ?: return
        if (getCachedAmount() == 0) {
            return
        }
        val cacheDataStart = cached.startAddr
        if (this.getDataStart() == cached.startAddr) {
            return
        }
        //当前的缓存文件都被设备覆盖了，重新生成新的文件。
        if (this.getDataStart() > cacheDataStart) {
            val currentFile = this.getFile()
            if (currentFile != null) {
                FileUtils.deleteFile(currentFile)
            }
            val newFile = RecordFileStore.buildFile(recycleId, n, fileName)
            setFile(newFile)
            SdkLog.info("缓存的Record被设备覆盖，当前数据开始地址：${this.getDataStart()}, 缓存的数据开始地址：$cacheDataStart")
        }
    }

    companion object {
        private const val pointSetOffset = 16
        fun createEmpty(): CacheRecord {
            // 32 bytes of -1 give index -1, so isEmpty is true, with a negative data start and an
            // sn of -1.
            val empty = ByteBuffer.allocate(32)
            empty.position(0)
            empty.put(
                byteArrayOf(
                    -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, -1, -1, -1, -1, -1
                )
            )
            return CacheRecord(empty)
        }
    }
}
