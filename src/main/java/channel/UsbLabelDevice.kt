package channel

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import app.codec2.ByteConverter
import app.codec2.Comparisons
import app.codec2.SdkLog
import app.codec2.TimeIntervalRecorder
import app.label.AbstractLabelSetting
import app.label.setting.BleRecord
import app.label.usb.UsbAdapter
import app.setting.BlockList
import app.setting.RegionSet
import app.transfer.AlignedPayloadStream
import app.transfer.ChunkedDataStream
import app.transfer.ChunkedWriteCommand
import app.transfer.ClockCommand
import app.transfer.LabelStatusCommand
import app.transfer.MarkPointsCommand
import app.transfer.ModeCommand
import app.transfer.ReadCommand
import app.transfer.ReadInfoCommand
import app.transfer.ResponseCodec
import app.transfer.StatusQueryCommand
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.LabelSettingWriteListener
import com.quadaria.label.driver.label.ModeException
import label.api.AbstractProtocol
import label.api.ChunkedBase
import label.api.ChunkedVariant
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.zip.DataFormatException

/**
 * USB 标签设备控制器（单例）。
 *
 * 负责 USB 设备的初始化、设置读写、时钟下发、标点下发和状态查询。
 * 通过 [attachAdapter] 绑定 USB 连接器，通过 [write] 执行设置写入。
 */
class UsbLabelDevice : BaseLabelDriver() {

    /**
     * 构建初始设置写入任务。
     *
     * 加载引导区，生成 SI 区和 THS 区，
     * 将引导区写入地址 0、SI 区写入地址 0x2000。
     *
     * @return 设置写入任务
     */
    override fun buildSettingWriteTask(): SettingTask {
        val regionSet = RegionSet()
        try {
            regionSet.loadBootRegion(BleRecord().getRegionBytes())
            regionSet.createSiRegion(regionSet.bootRegion)
            regionSet.createThsRegion(regionSet.siRegion)
        } catch (e: DataFormatException) {
            // A DataFormatException is only logged, and the write protocols are still built from
            // whatever regionSet holds.
            e.printStackTrace()
        }

        // The boot region is written at 0 and the SI region at 0x2000, the same two addresses that
        // buildReadTask reads back.
        val bootProtocol = createWriteProtocol(0, regionSet.bootRegion.getRegionBytes())
        val configProtocol = createWriteProtocol(0x2000, regionSet.siRegion.toByteArray())

        val writeProtocols: MutableList<AbstractProtocol> = ArrayList()
        writeProtocols.add(bootProtocol)
        writeProtocols.add(configProtocol)

        val task = TaskFactory.createListTask(0, writeProtocols)
        task.stage = 130
        return task
    }

    /**
     * 创建设置通信协议。
     *
     * @return [LabelStatusCommand] 实例
     */
    override fun createSettingProtocol(): AbstractProtocol {
        return LabelStatusCommand()
    }

    /**
     * 构建初始读取任务。
     *
     * 读取引导区和配置区（各 1024 字节）。
     *
     * @return 设置读取任务
     */
    override fun buildReadTask(): SettingTask {
        // The two 1024-byte reads are each split into 512-byte chunks.
        val configReadProtocol = createSectionReadProtocol(0, 1024)
        val settingReadProtocol = createSectionReadProtocol(0x2000, 1024)

        val readProtocols: MutableList<AbstractProtocol> = ArrayList()
        readProtocols.add(configReadProtocol)
        readProtocols.add(settingReadProtocol)

        val task = TaskFactory.createListTask(0, readProtocols)
        task.stage = 10
        return task
    }

    /**
     * 创建预加载协议。
     *
     * @return [ResponseCodec] 实例
     */
    override fun createPreloadProtocol(): AbstractProtocol {
        return ResponseCodec()
    }

    /**
     * 加载标签设置和标点路数据。
     *
     * 先添加标点下发任务，
     * 若处于激活状态则添加状态查询任务。
     */
    override fun loadSettings() {
        // The task is built before super.loadSettings() but only queued after it, so it follows
        // the tasks added there.
        val markPointsTask = TaskFactory.createTask(0, MarkPointsCommand())
        markPointsTask.stage = 200
        super.loadSettings()
        addTask(markPointsTask)
        SdkLog.info("TASK_MARK_POINT")

        // The status query is queued only while a label is attached, and it uses the system
        // priority instead of 0.
        if (attached) {
            val statusQueryTask =
                TaskFactory.createTask(SettingTask.getPrioritySystem(), StatusQueryCommand())
            statusQueryTask.stage = 400
            addTask(statusQueryTask)
        }
    }

    /**
     * 构建时钟下发任务。
     *
     * @return 时钟任务
     */
    override fun buildStatusTask(): SettingTask {
        val clockProtocol = ClockCommand()
        val clockProtocols: MutableList<AbstractProtocol> = ArrayList()
        clockProtocols.add(clockProtocol)
        val task = TaskFactory.createListTask(0, clockProtocols)
        task.stage = 300
        return task
    }

    /**
     * 创建启动阶段任务。
     *
     * 使用读取优先级，执行读取信息命令。
     *
     * @return [ReadInfoCommand] 任务
     */
    override fun createStageTask(): SettingTask {
        return TaskFactory.newTask(SettingTask.getPriorityRead(), ReadInfoCommand())
    }

    /**
     * 创建最低优先级读取任务。
     *
     * 优先级为 Int.MIN_VALUE（最低），执行读取命令。
     *
     * @return [ReadCommand] 任务
     */
    override fun createMinTask(): SettingTask {
        return TaskFactory.newTask(Int.MIN_VALUE, ReadCommand())
    }

    // ==================== 写入实现 ====================

    /**
     * 执行标签设置写入。
     *
     * 检查当前设备模式与只读模式（22），
     * 不符时抛出 [ModeException]。
     *
     * @param setting 标签设置对象
     * @param listener 写入结果监听器
     * @throws ModeException 当设备模式不匹配时
     */
    override fun write(setting: LabelSetting?, listener: LabelSettingWriteListener?) {
        // 22 即 Device.MODE_READ_ONLY
        if (Comparisons.isNotEqual(getDevice()!!.mode, 22)) {
            val message = "cur mode=" + getDevice()!!.mode + " Device.MODE_READ_ONLY=22"
            throw ModeException(message)
        }

        labelSettingWriterListener = listener

        // An IOException from building the block is only logged, so the listener is set but no
        // task may follow.
        try {
            writeSetting((setting as AbstractLabelSetting).requireBlock())
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // ==================== 区域解码 ====================

    /**
     * 解码传感器配置区设置。
     *
     * 配置区已加载时：若引导区未标记恢复且配置区未标记未使用，
     * 直接应用当前区域集合；否则（必要时先创建空引导区）
     * 重新生成 SI 区和 THS 区并通知设置变化。
     */
    override fun decodeThSettings() {
        SdkLog.info("thsRegion.isLoaded()= " + (thRegion?.isComplete ?: false))
        // Does nothing until the THS region is complete. An intact, in-use region is applied as it
        // is. A recovered boot region or an unused THS region is rebuilt from a boot region, which
        // is created empty when none exists.
        if (thRegion != null && thRegion!!.isComplete) {
            if (bootRegion?.isRecovered() != true && thRegion?.isUnused != true) {
                thSettings?.let { onRegionSetChanged(it) }
                return
            }
            if (bootRegion == null) {
                bootRegion = thSettings?.createEmptyBootRegion()
            }
            // Invalidates the running task before the regions it may use are replaced.
            currentTask?.setValid(false)
            saRegion = thSettings?.createSiRegion(bootRegion!!)
            thRegion = thSettings?.createThsRegion(saRegion!!)
            thSettings?.let { onRegionSetLoaded(it) }
        }
    }

    // ==================== 通信协议创建 ====================

    /**
     * 创建状态查询协议。
     *
     * @return [ModeCommand] 实例
     */
    override fun createStatusProtocol(): AbstractProtocol {
        return ModeCommand()
    }

    /**
     * 创建分区读写协议。
     *
     * @param startAddress 起始地址
     * @param length 数据总长度
     * @param payloadLength 每块内容长度
     * @return [ChunkedWriteCommand] 实例
     */
    protected fun createRangeProtocol(
        startAddress: Int, length: Int, payloadLength: Int
    ): AbstractProtocol {
        return ChunkedWriteCommand(startAddress, length, payloadLength)
    }

    /**
     * 创建分区读取协议（默认 512 字节读取块）。
     *
     * @param startAddress 起始地址
     * @param length 数据总长度
     * @return [ChunkedWriteCommand] 实例
     */
    override fun createSectionReadProtocol(startAddress: Int, length: Int): AbstractProtocol {
        return createRangeProtocol(startAddress, length, 512)
    }

    /**
     * 创建数据读取协议（默认 512 字节读取块）。
     *
     * @param address 起始地址
     * @return [AlignedPayloadStream] 实例
     */
    override fun createReadProtocol(address: Int): AbstractProtocol {
        return AlignedPayloadStream(address, 512)
    }

    /**
     * 创建分包写入协议。
     *
     * @param startAddress 起始地址
     * @param data 总数据
     * @param payloadLength 每块数据长度
     * @return [ChunkedDataStream] 实例
     */
    protected fun createWriteProtocol(
        startAddress: Int, data: ByteArray, payloadLength: Int
    ): AbstractProtocol {
        return ChunkedDataStream(startAddress, data, payloadLength)
    }

    /**
     * 创建数据写入协议（默认 512 字节写入块）。
     *
     * @param address 起始地址
     * @param data 数据
     * @return [ChunkedDataStream] 实例
     */
    protected override fun createWriteProtocol(
        address: Int, data: ByteArray
    ): AbstractProtocol {
        return createWriteProtocol(address, data, 512)
    }

    // ==================== 数据处理 ====================

    /**
     * 处理预加载数据。
     *
     * 尚无引导区时，从预加载数据中解析引导区并创建区域集合；
     * 若引导区标记为已恢复则重新生成 SI 区和 THS 区，
     * 否则禁用预加载协议以避免重复处理。
     *
     * @param protocol 预加载协议
     * @param data 预加载数据
     */
    override fun onPreloadData(protocol: AbstractProtocol, data: ByteArray) {
        try {
            // Only the first preload that arrives while no boot region exists is parsed. If
            // parsing throws DataFormatException, nothing has been set yet and the exception is
            // ignored.
            if (!hasBootRegion()) {
                val regionSet = RegionSet()
                val bootRegion = regionSet.loadOtherBootRegion(data)
                this.bootRegion = bootRegion
                thSettings = regionSet
                buffer.clear()

                // Only a recovered boot region regenerates the SI and THS regions and invalidates
                // the running task. Otherwise the preload protocol is disabled so later preload
                // data is not parsed again.
                if (bootRegion.isRecovered()) {
                    currentTask?.setValid(false)
                    val siRegion = thSettings!!.createSiRegion(bootRegion)
                    saRegion = siRegion
                    thRegion = thSettings!!.createThsRegion(siRegion)
                    SdkLog.info("Preload loaded empty bths(USB)")
                } else {
                    SdkLog.info("Preload loaded USB BootRegion")
                    protocol.isEnabled = false
                }
            }
        } catch (ignored: DataFormatException) {
        }
    }

    // ==================== 写入任务构建 ====================

    /**
     * 构建单个设置的写入任务。
     *
     * 生成两阶段双地址任务：第一阶段写入设置数据，
     * 第二阶段写入页索引，
     * 若 [isCover] 为 true 则额外写入封面标记（0xFF 0xFF 0xFF 0xFF）。
     *
     * @param settingBlock 设置块
     * @param isCover 是否覆盖
     * @return 写入任务
     */
    override fun buildWriteTask(
        settingBlock: BlockList.Block, isCover: Boolean
    ): SettingTask {
        val thSetting = settingBlock.thSetting!!
        val address = thSetting.getStoreAddress()
        // The record address is set before settingBytes is read, so the bytes written reflect 16384.
        thSetting.setRecordAddress(16384)
        val data = thSetting.getSettingBytes()!!
        SdkLog.debug("write setting address=" + address + " setting data length=" + data.size)
        SdkLog.infoHex("write setting payload=", data)
        val task = createWriteProtocol(address, data)
        task.state = settingBlock

        val settingProtocols: MutableList<AbstractProtocol> = ArrayList()
        settingProtocols.add(task)

        val indexRegion = settingBlock.pageIndex
        val indexProtocols: MutableList<AbstractProtocol> = ArrayList()

        val indexProtocol = createWriteProtocol(
            indexRegion.address,
            ByteConverter.shortToBytesBE(indexRegion.content)
        )
        indexProtocol.state = indexRegion
        indexProtocols.add(indexProtocol)

        if (isCover) {
            val coverProtocol = createWriteProtocol(
                thSetting.getRecordAddress(),
                byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())
            )
            // The marker shares the page index state with the index write.
            coverProtocol.state = indexRegion
            indexProtocols.add(coverProtocol)
        }

        // The setting data is the first phase and the page index (plus the optional marker) is the
        // second.
        val listTask = TaskFactory.createDualTask(
            0, settingProtocols, indexProtocols
        )
        listTask.stage = 140
        listTask.block = settingBlock
        return listTask
    }

    /**
     * 绑定 USB 适配器。
     *
     * 取消当前传输通道，连接和接口均可用时
     * 以适配器的端点创建新的 USB 传输通道。
     *
     * @param adapter USB 适配器
     */
    fun attachAdapter(adapter: UsbAdapter) {
        // The old channel is cancelled even when the adapter has no connection or interface, which
        // leaves it attached but cancelled. Null endpoints are accepted: sends are then skipped and
        // reads return an empty array.
        transceiver?.cancel()

        val connection = adapter.getConnection()
        val usbInterface = adapter.getUsbInterface()
        if (connection != null && usbInterface != null) {
            val channel = UsbTransport(connection, usbInterface)
            channel.setBulkInEndpoint(adapter.getInEndpoint())
            channel.setBulkOutEndpoint(adapter.getOutEndpoint())
            transceiver = channel
        }
    }

    /**
     * 创建空闲任务。
     *
     * @return null（USB 接口不需要空闲处理）
     */
    protected override fun createNoopTask(): SettingTask? {
        return null
    }

    /**
     * USB 传输通道实现。
     *
     * 管理 USB Bulk 端点的数据收发，
     * 支持带超时的分块数据接收。
     *
     * @param usbConnection USB 设备连接
     * @param usbInterface USB 接口描述
     */
    class UsbTransport(
        private val usbConnection: UsbDeviceConnection,
        private val usbInterface: UsbInterface
    ) : TransferChannel() {

        /**
         * USB OUT 端点（用于发送命令）。
         */
        private var bulkOutEndpoint: UsbEndpoint? = null

        /**
         * USB IN 端点（用于接收响应）。
         */
        private var bulkInEndpoint: UsbEndpoint? = null

        /**
         * 设置 Bulk OUT 端点。
         *
         * @param endpoint OUT 端点
         */
        fun setBulkOutEndpoint(endpoint: UsbEndpoint?) {
            bulkOutEndpoint = endpoint
        }

        /**
         * 设置 Bulk IN 端点。
         *
         * @param endpoint IN 端点
         */
        fun setBulkInEndpoint(endpoint: UsbEndpoint?) {
            bulkInEndpoint = endpoint
        }

        @Synchronized
        @Throws(CloneNotSupportedException::class)
        override fun writeData(protocol: AbstractProtocol): ByteArray {
            val variantProtocol = protocol as ChunkedVariant
            val out = TimeIntervalRecorder()
            // With force set to true, claimInterface disconnects a kernel driver from the
            // interface if one is attached. It is claimed again before every transfer and the
            // result is only logged.
            SdkLog.info("claimInterface= " + usbConnection.claimInterface(usbInterface, true))
            val outEndpoint = bulkOutEndpoint
            if (outEndpoint != null) {
                // 逐块发送请求，直到协议表示发送完毕
                while (!variantProtocol.isVariant) {
                    val data = protocol.buildRequest()
                    usbConnection.bulkTransfer(outEndpoint, data, data.size, USB_CONNECT_TIMEOUT)
                }
            }
            SdkLog.info("out bulkTransfer steps= $out")
            return bulkIn(variantProtocol.headerSize)
        }

        @Synchronized
        @Throws(IOException::class, CloneNotSupportedException::class)
        override fun readData(
            protocol: AbstractProtocol
        ): ByteArray {
            val chunkedProtocol = protocol as ChunkedBase
            SdkLog.info("claimInterface= " + usbConnection.claimInterface(usbInterface, true))
            val outEndpoint = bulkOutEndpoint
            if (outEndpoint != null) {
                val data = protocol.buildRequest()
                val written = usbConnection.bulkTransfer(
                    outEndpoint, data, data.size, USB_CONNECT_TIMEOUT
                )
                SdkLog.infoHex(
                    "out " + (written == data.size)
                        + ", response=" + written + ", cmd length= "
                        + data.size + ", cmd= ", data
                )
            }

            // The content is read from the IN endpoint before the header, and the status is taken
            // from the header. Swapping these two reads changes which bytes are parsed as the
            // status.
            val response = bulkIn(chunkedProtocol.capacity)
            val status = protocol.responseStatus(bulkIn(chunkedProtocol.headerSize))
            SdkLog.info("read result=" + status.toInt())
            // Only status 0 with a non-null decoded result gives data. Status 1, any other status,
            // and a null decode all throw IOException.
            if (status.toInt() == 0) {
                val result = protocol.decodeResponse(response)
                if (result != null) {
                    return result
                } else {
                    throw IOException()
                }
            } else if (status.toInt() == 1) {
                throw IOException()
            } else {
                throw IOException()
            }
        }

        /**
         * 从 USB IN 端点读取数据。
         *
         * 循环读取直到累积数据长度达到预期长度或读取失败一次，
         * 每次读取最多 64 字节，超时时间为 USB_CONNECT_TIMEOUT 毫秒。
         * 通过 ExecutorService 执行带超时的读取操作。
         *
         * @param length 期望读取的数据长度
         * @return 读取的数据
         */
        @Synchronized
        private fun bulkIn(length: Int): ByteArray {
            SdkLog.info("bulkIn length=$length")

            // A null IN endpoint gives an empty array, just as length 0 does, since the loop never
            // runs.
            val inEndpoint = bulkInEndpoint
            if (inEndpoint != null) {
                var result = ByteArray(0)
                var remaining = length
                val executor = Executors.newSingleThreadExecutor()
                val future = executor
                    .submit {
                        // One failed or empty transfer ends the loop, because the retry count
                        // starts at one and is never restored; a transfer that returns bytes does
                        // not use it up. Each transfer asks for at most 64 bytes, so a length of
                        // 130 takes at least three reads, for example 64, 64 and 2.
                        var retry = 1
                        while (remaining > 0 && retry > 0 && !Thread.currentThread().isInterrupted) {
                            val buffer = ByteArray(64)
                            val count = usbConnection.bulkTransfer(
                                inEndpoint, buffer, 64, USB_CONNECT_TIMEOUT
                            )
                            if (count > 0) {
                                result += buffer.copyOfRange(0, count)
                                remaining -= count
                                continue
                            }
                            retry--
                        }
                    }
                try {
                    // Waits at most 1200 ms (three single-transfer timeouts) for the whole read.
                    // On timeout or failure the error is logged, the read is stopped and whatever
                    // arrived so far is returned, so the result can be shorter than the length asked for.
                    future[USB_CONNECT_TIMEOUT_X3.toLong(), TimeUnit.MILLISECONDS]
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } catch (e: TimeoutException) {
                    e.printStackTrace()
                } finally {
                    executor.shutdownNow()
                    try {
                        executor.awaitTermination(USB_CONNECT_TIMEOUT_X3.toLong(), TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }

                SdkLog.infoHex(
                    "in, response=" + (if (length == result.size) "succeed" else "failed") +
                        ",length="
                        + length + ", buffer= ", result
                )
                return result
            }
            return ByteArray(0)
        }

        companion object {
            /**
             * 单次 bulkTransfer 超时（毫秒）。
             */
            private const val USB_CONNECT_TIMEOUT = 400

            /**
             * 整体接收等待超时（毫秒）。
             */
            private const val USB_CONNECT_TIMEOUT_X3 = 1200
        }
    }

    /**
     * USB 标签设备的单例管理。
     */
    companion object {
        /**
         * USB 设备实例（单例）。
         */
        @Volatile
        private var instance: UsbLabelDevice? = null

        /**
         * 获取 USB 标签设备单例实例。
         *
         * @return 单例 UsbLabelDevice 实例
         */
        fun getInstance(): UsbLabelDevice {
            // Double-checked locking: the volatile field lets the fast path skip the lock once the
            // instance exists, and the second check under the lock stops two threads from each
            // creating one.
            var localRef = instance
            if (localRef == null) {
                synchronized(UsbLabelDevice::class.java) {
                    localRef = instance
                    if (localRef == null) {
                        localRef = UsbLabelDevice().also { instance = it }
                    }
                }
            }
            return localRef!!
        }
    }
}
