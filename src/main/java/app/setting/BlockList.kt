/*
 * Keeps an in-memory list of blocks that mirrors the used pages of an IndexRegion. The constructor
 * builds one block per used page. addBlock writes the block's page entry into that region before
 * appending the block. replaceBlock reuses the replaced block's page and store address, so a
 * replacement within range writes nothing to the region.
 */
package app.setting

import app.codec2.Comparisons
import app.codec2.SdkLog
import app.setting.IndexRegion.PageIndex
import com.quadaria.label.driver.label.LabelSetting
import java.util.Arrays

/**
 * 数据分组列表类。支持门限信息和标签信息混合的格式
 * @FileName: app.setting.BlockList
 */
class BlockList(private val siRegion: IndexRegion) {
    private val bootRegion = siRegion.bootRegion
    private var blocks: MutableList<Block> = ArrayList()

    /**
     * Returns the backing list itself, so blocks added later show through an earlier reference.
     */
    val blockList: List<Block>
        get() = blocks

    init {
        // Pages come back in slot order, so block i is the i-th used slot, not necessarily slot i.
        val pages = siRegion.getUsedPages()
        val count = pages.size
        if (count != 0) {
            for (i in 0 until count) {
                blocks.add(Block(pages[i]))
            }
        }
    }

    /**
     * 该设备的数据是否全部未使用
     */
    val isUnused: Boolean
        get() {
            for (block in blocks) {
                if (Comparisons.isNotNull(block.thSetting)) return false
            }

            return true
        }

    /**
     * 数据是否完整传输完毕
     */
    val isComplete: Boolean
        get() {
            for (block in blocks) {
                // A block built from a used page has no thSetting, so it counts as ready only once
                // committed is set.
                if (!block.isReady) return false
            }

            return true
        }

    val allBlocks: List<Block>
        get() = blocks

    /**
     * 添加除限量表之外的门限项目和标签
     */
    fun addBlock(block: Block): Boolean {
        // 检查是否已经添加相同值的门限
        if (isDuplicate(block)) return false

        // The page's content must already be set, as allocatePage does, because the store address
        // is content times block size.
        val pageIndex = block.pageIndex
        SdkLog.info("addBlock: page ${pageIndex.content}, pageAddr: ${pageIndex.address}")
        siRegion.writePageEntry(pageIndex)
        block.thSetting?.setStoreAddress(pageIndex.dataOffset)
        blocks.add(block)

        return true
    }

    /**
     * 检查数据是否重复
     */
    private fun isDuplicate(checkBlock: Block): Boolean {
        if (Comparisons.isNull(checkBlock)) { return false }

        for (block in blocks) {
            val block1 =  block.thSetting?.getConfigBytes()
            val block2 = checkBlock.thSetting?.getConfigBytes()

            // Arrays.equals returns true for two nulls, so a block whose config bytes are null
            // matches any stored block whose bytes are also null.
            if (Arrays.equals(block1, block2)) {
                return true
            }
        }
        return false
    }

    fun replaceBlock(block: Block, position: Int) {
        // A position at or past the end, for example 3 in a list of 3, falls back to addBlock, and
        // a duplicate rejection there is not reported.
        if (blocks.size < position + 1) {
            addBlock(block)
            return
        }

        val old = blocks[position]
        val oldSetting = old.thSetting

        // If the old block had no thSetting, the new store address is 0.
        block.thSetting?.setStoreAddress(oldSetting?.getStoreAddress() ?: 0)
        block.pageIndex = old.pageIndex
        blocks.removeAt(position)
        // The replacement takes the old block's position, so blocks after position keep theirs.
        blocks.add(position, block)
    }

    /**
     * 根据页数据查找对应的数据。找不到返回 null
     * @param pageIndex 页索引
     */
    fun findBlock(pageIndex: PageIndex): Block? {
        if (Comparisons.isNull(pageIndex)) return null

        for (block in blocks) {
            val blockPage = block.pageIndex
            // Matching is by pageNumber only, and the first block with that slot is returned.
            if (pageIndex.pageNumber == blockPage.pageNumber) {
                return block
            }
        }

        return null
    }

    /**
     * 门限及标签数据。
     */
    class Block {
        /**
         * 存储数据链接
         */
        var pageIndex: PageIndex
        /**
         * 修改或追加的标志。
         */
        var committed: Boolean = false
        /**
         * 门限设置
         */
        var thSetting: DeviceSettings? = null
        /**
         * 页码
         */
        var offset: Int = 0
        /**
         * 标签设置
         */
        var labelSetting: LabelSetting? = null

        constructor(pageIndex: PageIndex) {
            this.pageIndex = pageIndex
        }

        constructor(pageIndex: PageIndex, thSetting: DeviceSettings) {
            this.pageIndex = pageIndex
            this.thSetting = thSetting
        }

        val isReady: Boolean
            get() = Comparisons.isNotNull(pageIndex) && (Comparisons.isNotNull(thSetting) || committed)
    }
}
