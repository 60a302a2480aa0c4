/*
 * Drives a tag's settings storage as a queue of SettingTask jobs, and the stage number of the
 * current task decides how each read or write event is handled. loadSettings queues a stage-10
 * read of the boot section at address 0 and the index section at 2048. The PROGRESS payloads are
 * collected in buffer and parsed first into bootRegion, then into saRegion and thRegion, and that
 * step also queues a stage-110 read of every used page. When a read ends, decodeThSettings either
 * reports the parsed RegionSet or replaces it with a fresh empty one. Writes queue stage-130 and
 * stage-140 tasks, whose protocols come from the abstract create methods.
 */
package channel

import app.codec2.ByteConverter.shortToBytesBE
import app.codec2.Comparisons.isEqual
import app.codec2.Comparisons.isNotNull
import app.codec2.Comparisons.isNull
import app.codec2.Comparisons.isZero
import app.codec2.SdkLog
import app.setting.BlockList
import app.setting.BootRegion
import app.setting.DeviceSettings
import app.setting.IndexRegion
import app.setting.RegionDataException
import app.setting.RegionSet
import app.setting.SettingsParser
import event.ReadEvent
import event.WriteEvent
import label.api.AbstractProtocol
import label.api.Sized
import java.util.zip.DataFormatException

/**
 * 电子标签设置驱动基类
 *
 * 负责电子标签设备的设置读取、写入和预加载管理。
 * 处理电子标签的区域集解析和设置发送。
 *
 * 任务阶段：10=预加载读取，110=设置页读取，120=数据块读取，130=系统区写入，140=设置写入，180=设置协议
 *
 * @property thSettings 电子标签设置区域集
 */
abstract class SettingDriver:TaskManager() {

    /**
     * Parsed pieces of the current RegionSet, filled in the order boot, index, block list by the
     * preload handlers and all cleared by reset. In the shown code, thRegion is only assigned when
     * bootRegion is already set.
     */
    protected  var bootRegion: BootRegion? = null
    protected  var saRegion: IndexRegion? = null
    protected  var thRegion: BlockList? = null

    /**
     * Collects packet payloads across PROGRESS events. It is cleared on START events and right
     * after a boot region is parsed.
     */
    val buffer = DataBuffer()

    /**
     * Assigned when a boot region parses or when a fresh set is built. writeSetting dereferences
     * it with !!, so it throws unless a preload has produced it.
     */
    var thSettings: RegionSet? = null
        protected set

    /**
     * 是否有待处理的设置任务
     */
    private fun hasPendingTask():Boolean = isNotNull(taskQueue) && taskQueue.peek()?.run { !isEqual(stage,Int.MIN_VALUE) && !isAllDone() } == true

    /**
     * 是否有页索引区域
     */
    private fun hasSaRegion():Boolean = isNotNull(saRegion)

    /**
     * 是否有启动区域
     */
    protected fun hasBootRegion():Boolean = isNotNull(bootRegion)

    /**
     * 重新加载设置
     */
    @Synchronized
    fun reload(){
        // If the head task is unfinished and its stage is not Int.MIN_VALUE, that task is resumed.
        // Otherwise the whole preload starts again from nothing.
        if (hasPendingTask()) resumeRead() else loadSettings()
    }

    @Synchronized
    open  fun loadSettings(){
        // The parsed regions are dropped before queueing, so onPreloadData parses the boot section
        // again instead of returning early.
        reset()
        clearQueue()
        addTask(buildReadTask())
        addDefaultTask()
        // This task has the preload priority plus the factory sequence, and stage 180.
        // dispatchReadEvent has no branch for stage 180, so only its ERROR events get past
        // routing.
        addTask(TaskFactory.createTask(SettingTask.getPriorityPreload(), createSettingProtocol()).also { it.stage = 180})
        SdkLog.info("preload start")
        startNextTask()
    }

    /**
     * 写入设备设置
     * @param settingBlock 设置数据块
     * @param isCover 是否覆盖，true=覆盖原有设置，false=追加新设置
     * @return 写入是否成功
     */
    @Synchronized
    fun writeSetting(settingBlock: BlockList.Block, isCover: Boolean=true):Boolean {
        SdkLog.info("write setting")
        // Any queued read or preload work is discarded before the write tasks are queued.
        clearQueue()

        // When the boot region reports recovered, the boot and index sections are queued for
        // writing ahead of the block write.
        if (thSettings!!.bootRegion.isRecovered()) addTask(buildSettingWriteTask())

        // Cover mode replaces block 0 of the in-memory list and always returns true. Append mode
        // returns false and queues nothing when addBlock refuses the block.
        if (isCover) {
            thSettings!!.thsRegion.replaceBlock(settingBlock, 0)
            addTask(buildWriteTask(settingBlock, true))
            startNextTask()
            return true
        } else {
            if (thSettings!!.thsRegion.addBlock(settingBlock)){
                addTask(buildWriteTask(settingBlock,false))
                startNextTask()
                return true
            }
        }
        return false
    }

    /**
     * 读取标签设置数据块
     * @param settingBlocks 设置数据块
     * @return 是否已开始读取
     */
    @Synchronized
    fun writeSettings(settingBlocks: List<BlockList.Block>):Boolean {
        // Returns false and leaves the queue untouched in two cases: empty input, or no block
        // yields a task (null settings, or record settings with nothing left to read).
        if (settingBlocks.isEmpty()) return false
        val readTasks = buildReadTasks(settingBlocks)
        if (readTasks.isNotEmpty()) {
            addTasks(readTasks)
            SdkLog.debug("read setting start")
            startNextTask()
            return true
        }
        return false
    }

    /**
     * 构建流读取任务
     * @param block 标签区域块数据
     * @return 流设置任务
     */
    private fun buildStreamReadTask(block: BlockList.Block): SettingTask {
        // Reading starts at the setting's record address plus the block offset, for example 0x1000
        // + 16 = 0x1010, with no length. The block is kept on both the protocol and the task so
        // that stage-120 events can be tagged with it.
        val startAddress = block.thSetting!!.getRecordAddress()+block.offset
        SdkLog.debug("getStreamReadTask startAddress=$startAddress")

        return TaskFactory.createTask(0, createReadProtocol(startAddress).also { it.state = block }).also {
            it.stage = 120
            it.block = block
        }
    }

    /**
     * 构建可回收读取任务
     * @param block 标签区域块数据
     * @param thSetting 记录设置对象
     * @return 流设置任务
     */
    private fun buildRecyclableReadTask(block: BlockList.Block, thSetting: DeviceSettings.RecordSettings): SettingTask {
        val protocols = mutableListOf<AbstractProtocol>()
        // Records are read in ascending serial-number order, one protocol each. All of them go
        // into the task's system list, so nextPendingProtocol serves them in that order.
        val records = thSetting.getRecords().sortedWith(SerialNumberComparator())
        for (record in records) {
            // The value from getSize() serves as the start address of the record's data.
            val dataStartAddress = record.getSize()
            SdkLog.info("record.isValid: ${record.isValid()},dataStartAddress:$dataStartAddress")
            // Invalid records get no protocol. If none are valid, the list is empty and
            // isAllDone() is true, so buildReadTasks drops the task.
            if (record.isValid()) {
                // With a known index the read is bounded: size 64 and index 256 give a 192-byte
                // section read starting at 64. Without an index, an open read starts at 64.
                val length = record.getIndexOrNull()
                if (length != null) {
                    val readLength = length - dataStartAddress
                    SdkLog.info("read stable record,dataStartAddress=$dataStartAddress,length=$readLength")
                    protocols.add(createSectionReadProtocol(dataStartAddress,readLength).also { it.state = record })
                } else {
                    protocols.add(createReadProtocol(dataStartAddress).also { it.state = record })
                }
            }
        }
        return TaskFactory.createListTask(0, protocols).also {
            it.stage = 120
            it.block = block
        }
    }

    /**
     * 构建读取任务列表
     * @param settingBlocks 设置数据块列表
     * @return 设置任务列表
     */
    private fun buildReadTasks(settingBlocks: List<BlockList.Block>): List<SettingTask> {
        val items = settingBlocks
        val count = items.size

        val streams = mutableListOf<SettingTask>()
        for (i in 0 until count) {
            val block = items[i]
            val thSetting = block.thSetting
            if (thSetting is DeviceSettings.RecordSettings) {
                SdkLog.info("read recyclable Label")
                val readTask = buildRecyclableReadTask(block,thSetting)
                // 如果此任务存在合法数据，则直接完成
                if (!readTask.isAllDone()) {
                    streams.add(readTask)
                }
            } else {
                SdkLog.info("read one-off Label")
                // Blocks without settings produce no task.
                if (thSetting != null) {
                    streams.add(buildStreamReadTask(block))
                }
            }
        }
        return streams
    }

    /**
     * 应用载荷数据到对应的设置块
     * @param protocol 协议
     * @param data 载荷数据
     */
    protected open fun handleResponseData(protocol: AbstractProtocol,data: ByteArray){
        // Parses each block whose page data offset equals the protocol's Sized.size, using the
        // bytes gathered since the last START. The cast throws if the protocol is not Sized.
        thRegion!!.blockList.forEach {
            if (isEqual((protocol as Sized).size,it.pageIndex.run { dataOffset })) {
                try {
                    // With no boot region, the block's settings become null.
                    it.thSetting = bootRegion?.let { it1 -> SettingsParser.parseSettings(it1, (protocol as Sized).size, data) }
                    // After a successful parse the protocol is disabled, so isAllDone and
                    // nextPendingProtocol no longer treat it as pending.
                    protocol.isEnabled = false
                } catch (_: RegionDataException) {
                    // A RegionDataException marks the block committed. A DataFormatException
                    // leaves the protocol enabled, and the next PROGRESS event calls again with
                    // the longer buffer.
                    it.committed = true
                } catch (_: DataFormatException) {
                }
            }
        }
    }

    /**
     * 处理命令事件
     */
    private fun handleCommandEvent(event: ReadEvent) {
        val priority = currentTask?.priority

        // Priorities Int.MIN_VALUE, Int.MIN_VALUE + 10 and the read priority (Int.MIN_VALUE + 11)
        // count as finished and report the settings ready.
        val isDone = if ((priority != null && priority == Int.MIN_VALUE) || (priority != null && priority == Int.MIN_VALUE + 10)) {
            true
        } else priority != null && priority == SettingTask.getPriorityRead()

        if (isDone) {
            onSettingsReady()
        } else if (priority != null && priority in (0..Int.MAX_VALUE)){
            if (currentTask!==null && currentTask!!.stage == 10) {
                onSettingsReady()
            } else if (currentTask!=null && currentTask!!.stage == 120){
                event.record = currentTask!!.block
                super.dispatchReadEvent(event)
            }
        }
    }

    /**
     * 处理预加载数据
     * @param address 协议
     * @param data 预加载数据
     */
    private fun loadPreloadData(address: AbstractProtocol, data: ByteArray) {
        // Runs only between the boot region parse and the index region parse. Until loadSiRegion
        // succeeds, the DataFormatException is swallowed and the next PROGRESS event tries again
        // with more bytes.
        if (hasBootRegion() && hasSaRegion().not() && isNotNull(data)) {
            try {
                saRegion = thSettings!!.loadSiRegion(bootRegion!!, data)
                SdkLog.info("Preload loaded SettingAllRegion")
                // Page reads are queued before thRegion is created. When the index has no used
                // pages, nothing is queued.
                buildPageReadTask(saRegion!!)?.let { addTask(it) }
                thRegion = thSettings!!.createThsRegion(saRegion!!)
                SdkLog.info("Preload loaded THSettingRegion")
                // Marks the index section read as no longer pending once the index region has
                // parsed.
                address.isEnabled = false
            } catch (_: DataFormatException){
            }
        }
    }

    /**
     * Clears all parsed state under the same lock that loadSettings holds.
     */
    @Synchronized
    private fun reset(){
        bootRegion = null
        saRegion = null
        thRegion = null
        thSettings = null
    }

    /**
     * Writes the boot region bytes at address 0, then the index region bytes at 2048, the same two
     * sections that buildReadTask reads. They form a stage-130 list task served in that order.
     */
    protected open fun buildSettingWriteTask(): SettingTask {
        val readProtocol = createWriteProtocol(0, thSettings!!.bootRegion.getRegionBytes())
        val writeProtocol = createWriteProtocol(2048, thSettings!!.siRegion.toByteArray())
        return TaskFactory.createListTask(0, mutableListOf(readProtocol,writeProtocol))
            .also { it.stage = 130}
    }

    /**
     * Builds a stage-140 dual task. The payload list writes the serialized settings at their store
     * address. The system list updates the page index and, in cover mode, writes four 0xFF bytes
     * at the record address.
     */
    protected open fun buildWriteTask(settingBlock: BlockList.Block, isCover: Boolean): SettingTask {
        val thSetting = settingBlock.thSetting!!
        val settingAddress = thSetting.getStoreAddress()
        // The record address is set to 0x1000 after the store address is read and before
        // getSettingBytes runs. The cover-mode fill below targets that same address.
        thSetting.setRecordAddress(0x1000)

        val settingBytes = thSetting!!.getSettingBytes()!!
        SdkLog.infoHex("write setting address=$settingAddress setting data =", settingBytes)

        val writeDataProtocols = mutableListOf<AbstractProtocol>()
        val writeDataProtocol = createWriteProtocol(settingAddress, settingBytes).also { it.state = settingBlock }
        writeDataProtocols.add(writeDataProtocol)

        val pageIndex = settingBlock.pageIndex
        val updateSAItemProtocols = mutableListOf<AbstractProtocol>()
        // The page index content is written as two big-endian bytes at the page index address, so
        // 0x0102 becomes 01 02.
        val updateSAItemProtocol = createWriteProtocol(pageIndex.address, shortToBytesBE(pageIndex.content)).also { it.state = pageIndex }
        updateSAItemProtocols.add(updateSAItemProtocol)

        // 覆盖写
        if (isCover) {
            val updateNTSItemProtocol = createWriteProtocol(thSetting.getRecordAddress(), byteArrayOf(-0x01,-0x01,-0x01,-0x01)).also { it.state = pageIndex }
            updateSAItemProtocols.add(updateNTSItemProtocol)
        }

        // nextPendingProtocol serves the system list first, so the index update and the fill are
        // sent before the setting data.
        return TaskFactory.createDualTask(0, writeDataProtocols, updateSAItemProtocols)
            .also { it.stage = 140 }
            .also { it.block = settingBlock}
    }

    /**
     * Stage-10 preload reads 1024 bytes from address 0 for the boot region and 1024 bytes from
     * 2048 for the index region. handleReadEvent processes the results.
     */
    protected open fun buildReadTask(): SettingTask {
        val bootReadProtocol = createSectionReadProtocol(0, 1024)
        val saReadProtocol = createSectionReadProtocol(2048, 1024)
        return TaskFactory.createListTask(0,mutableListOf(bootReadProtocol, saReadProtocol))
            .also { it.stage = 10 }
    }

    /**
     * Parses the boot region from the collected buffer once, then clears the buffer so the
     * following payloads start the index region. A recovered boot region disables the rest of the
     * preload task and builds empty index and block regions. Otherwise only the boot read protocol
     * is disabled. Until parsing succeeds, a DataFormatException leaves the state unchanged and
     * the next PROGRESS event tries again with more bytes.
     */
    protected open fun onPreloadData(protocol: AbstractProtocol, data: ByteArray){
        try {
            if (hasBootRegion()) return
            val nths = RegionSet()
            bootRegion = nths.loadBootRegion(data)
            buffer.clear()
            if (bootRegion!!.isRecovered()) {
                currentTask!!.setValid(false)
                saRegion = nths.createSiRegion(bootRegion!!)
                thRegion = nths.createThsRegion(saRegion!!)
                SdkLog.info("Preload loaded empty nths")
            } else {
                SdkLog.info("Preload loaded BootRegion")
                protocol.isEnabled = false
            }
            thSettings = nths
        } catch (_: DataFormatException){
        }
    }

    /**
     * Builds a stage-110 task with one read per used page: one boot-region block size taken from
     * that page's data offset. Two pages with a block size of 256 give two 256-byte reads. Returns
     * null when there are no used pages.
     */
    private fun buildPageReadTask(saRegion: IndexRegion): SettingTask? {
        val usedPages = saRegion.getUsedPages()
        val readProtocols = mutableListOf<AbstractProtocol>()
        if (isNull(usedPages) || isZero(usedPages.size)) {
            SdkLog.error("no setting page")
            return null
        }
        for (p in usedPages) {
            SdkLog.info("find page:${p.content},getPageDataAddr:${p.dataOffset}")
            readProtocols.add(this.createSectionReadProtocol(p.dataOffset, bootRegion!!.getBlockSize().toInt()))
        }
        return TaskFactory.createListTask(0, readProtocols).also { it.stage = 110 }
    }

    /**
     * Runs when a stage-10 or stage-110 read ends. A complete block list from a boot region that
     * is not recovered, with the list in use, goes to onRegionSetChanged. Otherwise a fresh boot,
     * index and block region chain replaces all fields, the rest of the current task is disabled,
     * and onRegionSetLoaded is called. A missing or incomplete block list is only logged.
     */
    protected open fun decodeThSettings(){
        if (thRegion?.isComplete == true){
            if (bootRegion!!.isRecovered().not() && thRegion!!.isUnused.not()){
                thSettings?.apply {onRegionSetChanged(this)}
                return
            }else{
                val nths = RegionSet()
                val nal = nths.createBootRegion()
                val nsa = nths.createSiRegion(nal)
                val nth = nths.createThsRegion(nsa)
                currentTask!!.setValid(false)
                bootRegion = nal
                saRegion = nsa
                thRegion = nth
                thSettings = nths
                onRegionSetLoaded(nths)
            }
        }else{
            SdkLog.error("decodeTHSettingFinish error")
        }
    }

    /**
     * ERROR events of any stage go to handleCommandEvent first. Other events are routed by the
     * current task's stage, and stages without a branch, such as 130, 140 and 180, are dropped.
     */
    override fun dispatchReadEvent(event: ReadEvent) {
        val task = currentTask ?: return
        // 8: 命令事件
        if (event.type == EventState.ERROR){
            handleCommandEvent(event)
            return
        }
        when {
            isTasksAvailable && isEqual(task.stage,10) -> handleReadEvent(event)
            isTasksAvailable && isEqual(task.stage,120) -> {
                event.record = task.block
                super.dispatchReadEvent(event)
            }
            isTasksAvailable && isEqual(task.stage,110) -> handleWriteEvent(event)
            isTasksAvailable && isEqual(task.stage,121) -> {
                event.record = null
                super.dispatchReadEvent(event)
            }
            else -> {}
        }
    }

    /**
     * Forwards only stage-140 events. They pass when isFromSysData() is true, meaning the last
     * protocol served came from the payload list, or when the event is an ERROR or EXCEPTION.
     * Other events from the index writes stop here.
     */
    override fun dispatchWriteEvent(event: WriteEvent) {
        if (isTasksAvailable && currentTask!!.stage == 140
            && (currentTask!!.isFromSysData() || event.type == EventState.ERROR || event.type == EventState.EXCEPTION)){
            val address = event.protocol
            val state = address.state
            // Only the setting data write has a Block as its state. The index writes have the page
            // index as state, so their events are not tagged.
            if (state is BlockList.Block){
                event.record = state
            }
            super.dispatchWriteEvent(event)
        }
    }

    private fun handleReadEvent(event: ReadEvent){
        when(event.type){
            // 数据包
            EventState.PROGRESS -> {
                buffer.append(event.payload)
                // Order matters here. onPreloadData clears the buffer after parsing the boot
                // region, so loadPreloadData sees null on that same event and starts with the next
                // payloads.
                buffer.toByteArray()?.let { onPreloadData(event.protocol,it) }
                buffer.toByteArray()?.let { loadPreloadData(event.protocol, it) }
            }
            // Any end of the read, normal or not, runs decodeThSettings.
            EventState.FINISH, EventState.PAUSE, EventState.CANCEL -> decodeThSettings()
            EventState.START -> buffer.clear()
            else -> {}
        }
    }

    /**
     * Handles the stage-110 page reads. Each payload re-parses the whole buffer through
     * handleResponseData, and the end of the read runs decodeThSettings.
     */
    private fun handleWriteEvent(event: ReadEvent){
        when(event.type){
            // 数据包
            EventState.PROGRESS -> {
                buffer.append(event.payload)
                // Passes the whole buffer since the last START event, not only this payload.
                handleResponseData(event.protocol,buffer.toByteArray()!!)
            }
            EventState.FINISH, EventState.PAUSE, EventState.CANCEL -> decodeThSettings()
            EventState.START -> buffer.clear()
            else -> {}
        }
    }

    protected abstract fun createSettingProtocol():AbstractProtocol

    protected abstract fun createPreloadProtocol():AbstractProtocol

    protected abstract fun onSettingsReady()

    protected abstract fun createReadProtocol(startAddr: Int):AbstractProtocol

    protected abstract fun createSectionReadProtocol(startAddr: Int, length: Int):AbstractProtocol

    protected abstract fun createWriteProtocol(startAddr:Int, data: ByteArray):AbstractProtocol

    /**
     * Receives the freshly built empty set from decodeThSettings.
     */
    protected abstract fun onRegionSetLoaded(nths: RegionSet)

    /**
     * Receives the parsed set when the tag's block list was complete and in use.
     */
    protected abstract fun onRegionSetChanged(nths: RegionSet)

    /**
     * Orders records by getSn() in ascending order using compareValues.
     */
    class SerialNumberComparator : Comparator<DeviceSettings.StoredRecord> {
        override fun compare(p1: DeviceSettings.StoredRecord, p2: DeviceSettings.StoredRecord): Int {
            return compareValues(p1.getSn(), p2.getSn())
        }
    }

    protected abstract fun createStatusProtocol(): AbstractProtocol


    /**
     * Growing byte collector. Each append copies the old contents and the new data into a new
     * array, so 3 bytes then 2 bytes give a 5-byte array. Null data is ignored. toByteArray
     * returns the internal array itself, or null before any non-null append and after clear.
     */
    class DataBuffer {

        private var buffer: ByteArray? = null

        fun append(data: ByteArray?) {
            if (data == null) {
                return
            }
            if (this.buffer == null) {
                this.buffer = ByteArray(data.size)
                System.arraycopy(data, 0, this.buffer!!, 0, data.size)
            } else {
                val old = this.buffer!!
                this.buffer = ByteArray(old.size + data.size)
                System.arraycopy(old, 0, buffer, 0, old.size)
                System.arraycopy(data, 0, buffer, old.size, data.size)
            }
        }

        fun toByteArray(): ByteArray? = this.buffer

        fun clear() {
            this.buffer = null
        }
    }
}
