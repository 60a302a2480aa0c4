/*
 * Parses a setting block followed by fixed-size record slots out of a buffer of up to 4096 bytes.
 * ThSetting first copies the input into a 0xFF-filled buffer. loadRecords then scans the slots
 * that start right after the declared setting length and wraps each slot that holds data in a
 * CacheRecord. Every record shares the delay time as its interval. A one-off label skips the scan
 * and gets a single record built from header bytes.
 */
package app.setting

import app.codec.hasValidData
import app.codec.sliceBytes
import app.codec2.SdkLog
import java.nio.ByteBuffer
import app.setting.DeviceSettings.RecordSettings as ThRecordApi
import app.setting.DeviceSettings.StoredRecord as ThRecordEntry
import java.util.zip.DataFormatException

class ThRecordSetting:ThSetting, ThRecordApi {
    /**
     * Filled only while the constructor runs; getRecords returns this same list.
     */
    private val records = mutableListOf<ThRecordEntry>()

    @Throws(DataFormatException::class)
    constructor(storeAddr: Int, settingBytes: ByteArray, isRecordContainMark: Boolean):super(
        storeAddr,
        settingBytes,
        4096
    ) {
        // Kotlin runs the records initializer before this body, so the list already exists here.
        // loadedCount is the input size, not the 4096-byte capacity, so slots lying beyond the
        // supplied bytes can be rejected.
        loadRecords(settingBytes.size, isRecordContainMark)
    }
    override fun getRecords(): List<ThRecordEntry> {
        return records
    }

    override fun isReady(): Boolean {
        return records.size <= 0
    }

    @Throws(DataFormatException::class)
    private fun loadRecords(loadedCount: Int, isRecordContainMark: Boolean) {
        val interval = getDelayTime()
        // A one-off label yields exactly one 16-byte record: the 8 bytes at 0x14, then the 4 bytes
        // at 0x38, then four 0xFF bytes.
        if (isOneOffLabel()) {
            val timeBytes = ByteArray(8)
            getBuffer().position(0x0014)
            getBuffer().get(timeBytes)
            val tempBytes = ByteArray(4)
            getBuffer().position(0x0038)
            getBuffer().get(tempBytes)
            val subBuffer = ByteBuffer.allocate(16)
            subBuffer.put(timeBytes)
            subBuffer.put(tempBytes)
            subBuffer.put(byteArrayOf(-1, -1, -1, -1))
            val record = CacheRecord(subBuffer, interval)
            records.add(record)
            return
        }
        // 记录开始的索引
        val settingStart = getSettingLength().toInt()
        var offset = 0
        var recordLength = 16
        val capability = getBuffer().capacity()
        if (isRecordContainMark) {
            recordLength = 32
        }
        SdkLog.info("capability: $capability, recordLength: $recordLength, isRecordContainMark: $isRecordContainMark")
        var destinationStart = settingStart
        // Slot n starts at settingLength + n * recordLength. For example, a setting length of 200
        // with 16-byte slots in 4096 bytes reads slots up to n = 242, which ends at 4088; slot 243
        // would end at 4104, so the scan stops there.
        while (true) {
            destinationStart = offset * recordLength + settingStart
            // A slot that does not fit the buffer ends the scan before its flags are read.
            if (destinationStart + recordLength > capability) {
                SdkLog.info("Records length:${records.size}")
                return
            }
            // A first long of zero skips the slot, all 0xFF ends the scan, and any other value
            // marks data.
            val (hasData, shouldSkip) = readRecordFlags(destinationStart)
            if (hasData) {
                destinationStart = offset * recordLength + settingStart
                val destinationPosition = destinationStart + recordLength
                if (destinationPosition <= capability) {
                    // A data slot that ends past the input bytes throws instead of parsing the
                    // 0xFF fill. For example, 1000 input bytes and a slot ending at 1016 throw.
                    if (destinationPosition > loadedCount) {
                        throw DataFormatException(
                            "THSetting数据不够, loadedCount:$loadedCount, record destinationPosition:$destinationPosition"
                        )
                    }
                    val subBuffer = getBuffer().sliceBytes(destinationStart, recordLength)
                    // A slot that fails hasValidData is logged and skipped, but offset still
                    // advances to the next slot.
                    if (subBuffer.hasValidData()) {
                        val record = CacheRecord(subBuffer, interval)
                        records.add(record)
                        SdkLog.infoHex("subBuffer length:${subBuffer.capacity()},record.isValid:${record.isValid()}," , subBuffer.array())
                    }else SdkLog.info("subBuffer is empty")
                    offset ++
                    continue
                }
            } else if (shouldSkip) {
                offset ++
                continue
            }
            SdkLog.info("Records length:${records.size}")
            return
        }
    }

    /**
     * 描述：读取记录标志
     * @param start 起始位置
     * @return Pair<Boolean, Boolean> 第一个值表示是否有数据，第二个值表示是否跳过并继续读取
     */
    private fun readRecordFlags(start: Int): Pair<Boolean, Boolean> {
        // Reads the slot's first 8 bytes as one big-endian long, so the all-0xFF fill reads as -1.
        val tempBuffer = readLong(start)
        return when (tempBuffer) {
            0L -> false to true  // 没有数据，继续读取
            -1L -> false to false  // 没有数据，结束
            else -> true to true  // 有数据
        }
    }
    companion object{
    }
}
