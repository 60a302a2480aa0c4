/*
 * Holds the boot region's page allocation table as a 1024-byte buffer of 512 big-endian two-byte
 * slots. Each slot holds a page's sector, or 0xFFFF when it is free. load copies a device image in
 * up to its first free slot. allocatePage picks the first free slot but does not mark it, so
 * writePageEntry must run before the next allocation or the same slot comes back. toByteArray
 * exposes the buffer for writing out.
 */
package app.setting

import app.codec2.Comparisons
import app.codec2.SdkLog
import java.nio.ByteBuffer
import java.util.zip.DataFormatException

/**
 * 封装Station设备的Boot区域"存储页分配区"功能。
 *
 * @FileName: app.setting.IndexRegion
 */
class IndexRegion(val bootRegion: BootRegion) {

    // 存储页分配表
    companion object Factory {
        private const val REGION_SIZE = 1024

        /**
         * Slot 0 gets getSubType() as its content, the same value allocatePage would give slot 0.
         */
        fun createFirstPage(bootRegion: BootRegion): PageIndex {
            val pageIndex = PageIndex(0, bootRegion)
            pageIndex.content = bootRegion.getSubType() // 开始存储区与存储页顺序一致
            return pageIndex
        }
    }

    private var valid: Boolean = false
    private val slotSize: Int = 2 // 页分配区每个占用2字节， short
    private val freeMarker: ByteArray = byteArrayOf(0xFF.toByte(), 0xFF.toByte()) // 没写入存储内容的页分配区标识
    private val regionBuffer: ByteBuffer

    init {
        // 初始化缓冲区，所有页分配区都标识为未使用
        regionBuffer = ByteBuffer.allocate(REGION_SIZE)
        // Relative puts leave the position at the end, which is why load resets it to 0 before
        // copying.
        initBuffer()
    }

    /**
     * 清理不完整的页分配区，切取合法的有效数据
     * @param data 页分配区数据(512个short)
     */
    private fun trimData(data: ByteArray): ByteArray {
        // An odd trailing byte is ignored. For example, 00 05 FF FF gives the two bytes 00 05, and
        // a marker in slot 0 gives an empty array.
        val count = data.size / slotSize
        var sourcePos = 0
        for (i in 0 until count) {
            if (isMarkerAt(data, sourcePos)) {
                val ret = ByteArray(sourcePos)
                System.arraycopy(data, 0, ret, 0, sourcePos)
                valid = true
                return ret
            }
            sourcePos += slotSize
        }

        return data
    }

    /**
     * 初始化缓冲区，所有页分配区都标识为未使用
     */
    private fun initBuffer() {
        val count = REGION_SIZE / 2
        repeat(count) {
            regionBuffer.putShort(0xFFFF.toShort())
        }
    }

    /**
     * 遍历页分配明细表，分配一个未使用的页
     */
    fun allocatePage(): PageIndex? {
        val dataSector = bootRegion.getSubType()
        val count = REGION_SIZE / 2
        for (i in 0 until count) {
            // 0xFFFF read as a signed short is -1, the free marker. For example, with getSubType()
            // 4 and slot 2 free, the result is pageNumber 2 with content 6.
            val pageContent = readEntry(i * 2)
            // 查找未使用的存储区
            if (Comparisons.isEqual(pageContent.toInt(), -1)) {
                // 创建并设值一个存储页分配表项
                val pageIndex = PageIndex(i.toShort(), bootRegion)
                // 实际读取地址
                pageIndex.content = (dataSector + i).toShort()
                return pageIndex
            }
        }

        return null
    }

    /**
     * 获取已经完成存储内容初始化的存储页
     */
    fun getUsedPages(): List<PageIndex> {
        val pages = ArrayList<PageIndex>()

        // 遍历分配区域
        val count = REGION_SIZE / 2
        for (i in 0 until count) {
            val pageContent = readEntry(i * 2)
            // This is a signed comparison, so contents 0 to 2 and all negative values, free slots
            // included, are skipped.
            if (isValidPage(pageContent)) {
                val pageIndex = PageIndex(i.toShort(), bootRegion)
                pageIndex.content = pageContent
                pages.add(pageIndex)
            }
        }

        return pages
    }

    /**
     * 缓存页分配区
     * @param data 页分配区数据(512个short)
     */
    @Throws(DataFormatException::class)
    fun load(data: ByteArray) {
        val bytes = trimData(data)
        if (!valid) {
            SdkLog.info("分配区解析失败")
            throw DataFormatException("存储页区数据格式错误")
        }

        regionBuffer.position(0)
        // Only the trimmed prefix is overwritten, and later slots keep their earlier values, which
        // is 0xFFFF on a fresh instance.
        regionBuffer.put(bytes)
    }

    /**
     * 是否页分配区未写入存储内容
     * @param src 页分配区数据
     * @param offset 偏移位置
     */
    private fun isMarkerAt(src: ByteArray, offset: Int): Boolean {
        return src[offset] == freeMarker[0] && src[offset + 1] == freeMarker[1]
    }

    fun writePageEntry(pageIndex: PageIndex) {
        // 每个分配项占用2字节
        writeEntry(pageIndex.pageNumber * 2, pageIndex.content)
    }

    private fun readEntry(position: Int): Short {
        return regionBuffer.getShort(position)
    }

    private fun writeEntry(position: Int, num: Short) {
        regionBuffer.putShort(position, num)
    }

    fun toByteArray(): ByteArray {
        // Returns the backing array itself, so later writes show up in an array returned earlier.
        return regionBuffer.array()
    }

    private fun isValidPage(pageContent: Short): Boolean {
        return (pageContent >= 0x03.toShort() && pageContent != 0xFFFF.toShort())
    }

    /**
     * address is fixed at construction from the boot region's values plus pageNumber*2, and
     * content stays 0 until a caller sets it.
     */
    class PageIndex(
        val pageNumber: Short, // sector
        private var bootRegion: BootRegion
    ) {

        /** 实际读取地址 */
        val address: Int = ((bootRegion.getFlags() + bootRegion.getBlockUnit()) * bootRegion.getBlockSize() + (pageNumber * 2))

        /** 存储数据的实际sector */
        var content: Short = 0

        /**
         * Uses Int arithmetic; for example, content 6 with block size 512 gives 3072.
         */
        val dataOffset: Int
            get() = content * bootRegion.getBlockSize()
    }
}
