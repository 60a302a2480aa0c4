/*
 * Drives a label device's read, write and status operations on top of SettingDriver: public calls
 * check the device mode, store a listener, then queue a SettingTask or settings block and start
 * the next task. Transfer callbacks come back through the inner ReadEventHandler and
 * WriteEventHandler, which repost them to the main thread as label-level events and save read
 * payloads into the setting's file. Finished or cancelled reads also pass through notifyReadEvent
 * into handleReadStatus, where the current task's stage decides which status callback fires or
 * which data (status bytes, mark points, temperature) is kept. Callbacks such as
 * onLabelIdentified, onTagInfo and onUriReceived gather that data, and onRegionSetChanged or
 * onRegionSetLoaded combine it into a new LabelImpl and announce it through the device. A Timer
 * arms a fresh timeout task on detach, which a later label read or identification cancels.
 */
package channel

import android.net.Uri
import app.executor.ExecutorsHolder
import app.codec2.Comparisons
import app.codec2.SdkLog
import app.label.AbstractLabelDevice
import app.label.AbstractLabelSetting
import app.label.ConfigInitializer
import app.label.FirmwareInfoAdapter
import app.label.LabelImpl
import app.label.LabelManagerImpl
import app.label.setting.LabelRecord
import app.label.setting.RecycleLabelSetting
import app.setting.BlockList
import app.setting.CacheRecord
import app.setting.DeviceSettings
import app.setting.RegionSet
import com.quadaria.label.driver.label.Device
import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.LabelDriver
import com.quadaria.label.driver.label.LabelEvent
import com.quadaria.label.driver.label.LabelIdentifier
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.LabelSettingReadEvent
import com.quadaria.label.driver.label.LabelSettingReadListener
import com.quadaria.label.driver.label.LabelSettingReader
import com.quadaria.label.driver.label.LabelSettingRecyclableReader
import com.quadaria.label.driver.label.LabelSettingRecycleReadEvent
import com.quadaria.label.driver.label.LabelSettingRecycleReadListener
import com.quadaria.label.driver.label.LabelSettingWriteEvent
import com.quadaria.label.driver.label.LabelSettingWriteListener
import com.quadaria.label.driver.label.LabelStatusEvent
import com.quadaria.label.driver.label.LabelStatusListener
import com.quadaria.label.driver.label.LabelStatusManager
import com.quadaria.label.driver.label.ModeException
import com.quadaria.label.driver.label.RecycleLabelSettingWriter
import event.ReadEvent
import event.TransferEvent
import event.ReadEventListener
import event.WriteEvent
import event.WriteEventListener
import label.api.Checkable
import label.api.ClockEventHolder
import label.api.Finishable
import label.api.LabelStatusHolder
import label.api.MarkPointHolder
import label.api.SensorSource
import label.transfer.FirmwareInfoCommand
import java.io.IOException
import java.util.Arrays
import java.util.PriorityQueue
import java.util.Timer
import java.util.TimerTask

/**
 * Holds the current label and the last announced one; in the region-set callbacks lastLabel is
 * overwritten after the event is built, so each change event carries the new label together with
 * the one it replaces.
 */
abstract class BaseLabelDriver :
    SettingDriver(), LabelSettingReader,
    LabelSettingRecyclableReader, RecycleLabelSettingWriter,
    LabelStatusManager {
    /**
     * Backing slots for the public listener properties; the handlers read them inside their
     * main-thread tasks, so replacing a listener while a transfer runs redirects every callback
     * not yet run.
     */
    private var recycleReadListener: LabelSettingRecycleReadListener? = null
    private var readListener: LabelSettingReadListener? = null
    private var writeListener: LabelSettingWriteListener? = null
    /**
     * Set by each status call, so a later call replaces the earlier caller's listener and only the
     * most recent one hears results.
     */
    private var statusListener: LabelStatusListener? = null

    /**
     * Device
     */
    private var device: AbstractLabelDevice? = null

    /**
     * uri, identifier, firmwareInfo, statusBytes, markPointBytes and temperatureReading arrive
     * through separate callbacks and are copied into each LabelImpl the region-set callbacks
     * build; values not yet received pass as null, except identifier, which must be set first or
     * identifier!! throws.
     */
    private var uri: Uri? = null

    // Identifier
    private var identifier: LabelIdentifier? = null
    private var firmwareInfo: FirmwareInfo? = null
    /**
     * Set only by stage-180 status reads; a status read without a payload keeps the previous
     * bytes.
     */
    private var statusBytes: ByteArray? = null
    /**
     * Set by stage-200 reads; a MarkPointHolder whose markPoints is null resets this to null.
     */
    private var markPointBytes: ByteArray? = null
    /**
     * Set by stage-400 reads when the protocol is a SensorSource, and handed to each new
     * LabelImpl.
     */
    private var temperatureReading: SensorSource.TemperatureReading? = null
    private var lastLabel: LabelImpl? = null
    private var label: LabelImpl? = null // Current label
    /**
     * True from onLabelRead until onLabelDetached.
     */
    protected var attached = false // Label Attached
    private val readHandler: ReadEventHandler
    private val writeHandler: WriteEventHandler
    /**
     * Replaced on every detach because java.util.Timer refuses to schedule a TimerTask that was
     * scheduled or cancelled before; cancel therefore reaches only the most recent task.
     */
    private var timeoutTask: TimeoutTask
    /**
     * A java.util.Timer runs its tasks on its own background thread, started when the Timer is
     * created in the init block.
     */
    private val timer: Timer

    /**
     * @param event SDK WriteEvent
     * @return SDK Write Event
     */
    private fun writeErrorEventOf(event: WriteEvent): LabelSettingWriteEvent {
        // Builds the event that onError passes to onWriteFailed; label!! needs a current label, so
        // a write error before any LabelImpl was built throws NullPointerException here.
        val event1 = LabelSettingWriteEvent(label!!)
        event1.label = label!!
        event1.amount = 0
        event1.targetAmount = event.progress
        event1.currentAmount = event.total
        event1.errorMessage = event.message
        return event1
    }

    /**
     * @param event SDK WriteEvent
     * @return SDK Write Event
     */
    private fun setThSettings(event: WriteEvent): LabelSettingWriteEvent {
        // Builds the event for every write callback except onError; amount is always 0, and like
        // writeErrorEventOf it needs a current label.
        val event1 = LabelSettingWriteEvent(label!!)
        event1.label = label!!
        event1.amount = 0
        event1.targetAmount = event.progress
        event1.currentAmount = event.total
        event1.errorMessage = event.message
        return event1
    }

    override fun onSettingsReady() {
        // Reports a label event with reason 7 and the text "IO error, resolve failed", passing no
        // new label and lastLabel as the previous one, then drops every queued task.
        SdkLog.info("onResolveIOException, mCurTask?.identifier=" + currentTask?.stage)

        var event: LabelEvent? = null
        if (device != null) {
            event = device
                ?.createLabelEvent(null, lastLabel, 7, "IO error, resolve failed")
        }
        if (event != null) {
            device?.dispatchEvent(event)
        }
        // The queue is cleared even when no device is set, so queued work is discarded in both
        // cases.
        clearQueue()
    }

    /**
     * @param deviceImp device Abstract Device
     */
    fun setDevice(deviceImp: AbstractLabelDevice) {
        // Needed before any public operation, since those dereference device with !! and throw
        // while it is unset.
        device = deviceImp
    }

    protected fun getDevice(): AbstractLabelDevice? {
        return device
    }

    fun getStatusListener(): LabelStatusListener? {
        return statusListener
    }

    fun getLabel(): LabelImpl? {
        return label
    }

    fun resetAndUnlock() {
        // Queued tasks are dropped before the device's lock is released.
        clearQueue()
        device?.unlock()
    }

    override fun boot(listener: LabelStatusListener?) {
        // Runs only while the device already reports mode 4097; the check reads device.mode, so
        // calling boot does not switch modes.
        if (Comparisons.isNotEqual(device!!.mode, 4097)) {
            throw ModeException("cur mode=" + device?.mode + ", MODE_STATUS_MANAGE_BOOT= 4097")
        }
        this.setStatusListener(listener)
        // Stage 160 tags this task so that, when its read finishes or is cancelled,
        // handleReadStatus reports success and the protocol's isReady as a status event with
        // eventType 1.
        val task = TaskFactory.createTask(0, this.createStatusProtocol())
        task.stage = 160
        this.addTask(task)
        this.startNextTask()
    }

    /**
     * @param mode ble mode
     * @param listener com.quadaria.label.driver.label.LabelStatusListener
     * @throws ModeException if the mode is invalid
     */
    @Throws(ModeException::class)
    override fun change(mode: Int, listener: LabelStatusListener?) {
        SdkLog.info("Mode=" + mode)
        // The argument only selects which method runs; boot, loadStatus and timeSync then check
        // device.mode themselves and can still throw ModeException, while readDeviceClock checks
        // nothing.
        if (!(mode == Device.MODE_STATUS_MANAGE_BOOT || mode == Device.MODE_STATUS_MANAGE_LOAD_STATUS
                    || mode == Device.MODE_STATUS_MANAGE_TIME_SYNC || mode == Device.MODE_STATUS_READ_CLOCK)
        ) {
            throw ModeException("Invalid mode, current mode= $mode")
        }
        // The empty else branch is not reached, because the check above admits only the four modes
        // handled here.
        when (mode) {
            Device.MODE_STATUS_MANAGE_TIME_SYNC -> timeSync(listener)
            Device.MODE_STATUS_MANAGE_BOOT -> boot(listener)
            Device.MODE_STATUS_READ_CLOCK -> readDeviceClock(listener)
            Device.MODE_STATUS_MANAGE_LOAD_STATUS -> loadStatus(listener)
            else -> {}
        }
    }

    fun notifyReadEvent(event: ReadEvent) {
        // super.dispatchReadEvent is called explicitly because dispatchReadEvent is overridden to
        // call notifyReadEvent; going through the override would recurse without end.
        super.dispatchReadEvent(event)
        // Listeners are always notified, but status handling runs only while isTasksAvailable
        // holds.
        if (!isTasksAvailable) {
            return
        }
        // Only finish and cancel events go on to handleReadStatus; every other event type stops
        // after the listener dispatch.
        if (event.type == TransferEvent.TYPE_FINISH || event.type == TransferEvent.TYPE_CANCEL) {
            SdkLog.info("notifyReadEvent event type=" + event.typeName + ", " + event.protocol.javaClass.simpleName)
            handleReadStatus(event)
        }
    }

    /**
     * These properties only store the listener; read and write assign them too, replacing any
     * earlier listener.
     */
    override var labelSettingReadListener: LabelSettingReadListener?
        get() = readListener
        set(listener) {
            readListener = listener
        }
    override var labelSettingRecycleReadListener: LabelSettingRecycleReadListener?
        get() = recycleReadListener
        set(listener) {
            recycleReadListener = listener
        }
    override var labelSettingWriterListener: LabelSettingWriteListener?
        get() = writeListener
        set(listener) {
            writeListener = listener
        }

    override fun loadStatus(listener: LabelStatusListener?) {
        // Requires device mode 4100; stage 180 makes handleReadStatus report the status and keep
        // its raw payload as statusBytes for the next LabelImpl.
        if (Comparisons.isNotEqual(device!!.mode, 4100)) {
            throw ModeException("cur mode=" + device?.mode + ", MODE_STATUS_MANAGE_LOAD_STATUS= 4100")
        }
        this.setStatusListener(listener)
        val task = TaskFactory.createTask(0, this.createSettingProtocol())
        task.stage = 180
        this.addTask(task)
        this.startNextTask()
    }

    /**
     * lastLabel is set to label before the event, so both label arguments are the same object
     * here. A device timeout of 0 or less schedules nothing, nor does a reader's lock, whose
     * timeout Long.MAX_VALUE never ends (and would overflow the timer's clock).
     */
    override fun onLabelDetached() {
        attached = false
        lastLabel = label
        if (device != null) {
            device!!.dispatchEvent(
                device!!.createLabelEvent(
                    lastLabel, label, 5,
                    "Label Unattached"
                )
            )
        }
        if (Comparisons.isNotNull(device)) {
            val timeout = device!!.timeout
            if (timeout in 1 until Long.MAX_VALUE) {
                // A new TimeoutTask is created and stored on each detach, so the Timer never sees
                // the same task twice.
                this.timer.schedule(TimeoutTask().also { timeoutTask = it }, timeout)
            }
        }
    }

    override fun read(labelSetting: LabelSetting, listener: LabelSettingReadListener) {
        // Reading needs mode 21; other modes throw before any listener or label is registered.
        if (device!!.mode == 21) {
            this.labelSettingReadListener = listener
            // The label is registered with the shared label manager before it is known whether a
            // transfer is needed.
            LabelDriver.labelManager.addLabel(labelSetting.label)
            // A ready setting needs no transfer: the finish event is posted at once with zero
            // amounts, no data and the setting's file path.
            if (labelSetting.isReady()) {
                val event = LabelSettingReadEvent(labelSetting)
                event.amount = 0
                event.data = null
                event.targetAmount = 0
                event.currentAmount = 0
                event.errorMessage = null
                event.filePath = labelSetting.file?.path
                ExecutorsHolder.appExecutors.mainThread.execute { labelSettingReadListener?.onReadFinish(event) }
            } else {
                val block = (labelSetting as AbstractLabelSetting).requireBlock()
                // The block offset becomes the number of bytes already in the setting's file, e.g.
                // a 512-byte file gives offset 512 and no file gives 0.
                applyFileLength(block, labelSetting)
                // When writeSettings returns false the same zero-amount finish event is posted, so
                // the listener hears onReadFinish in that case as well.
                if (!writeSettings(arrayListOf(block))) {
                    val event = LabelSettingReadEvent(labelSetting)
                    event.amount = 0
                    event.data = null
                    event.targetAmount = 0
                    event.currentAmount = 0
                    event.errorMessage = null
                    event.filePath = labelSetting.file?.path
                    ExecutorsHolder.appExecutors.mainThread.execute { labelSettingReadListener?.onReadFinish(event) }
                }
            }
        } else {
            throw ModeException("cur mode=" + device?.mode + ", MODE_READ_ONLY=21")
        }
    }

    override fun readDeviceClock(listener: LabelStatusListener?) {
        // No mode check here; when buildStatusTask returns null nothing is added, yet
        // startNextTask is still called for any task already queued.
        this.setStatusListener(listener)
        val task = buildStatusTask()
        if (task != null) {
            this.addTask(task)
        }
        this.startNextTask()
    }

    override fun timeSync(listener: LabelStatusListener?) {
        // Requires device mode 4104; stage 190 makes handleReadStatus judge success by the
        // protocol's isFinished when it is Finishable.
        if (Comparisons.isNotEqual(device!!.mode, 4104)) {
            throw ModeException("cur mode=" + device?.mode + ", MODE_STATUS_MANAGE_TIME_SYNC= 4104")
        }
        this.setStatusListener(listener)
        val task = TaskFactory.createTask(0, this.createPreloadProtocol())
        task.stage = 190
        this.addTask(task)
        this.startNextTask()
    }

    override fun write(setting: LabelSetting?, listener: LabelSettingWriteListener?) {
        // Requires mode 22; the cast to AbstractLabelSetting throws for a null setting or any
        // other LabelSetting type.
        if (Comparisons.isNotEqual(device!!.mode, 22)) {
            throw ModeException(
                "cur mode=" + device?.mode + ", MODE_READ_ONLY=22"
            )
        }
        labelSettingWriterListener = listener
        try {
            writeSetting((setting as AbstractLabelSetting).requireBlock())
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun dispatchReadEvent(event: ReadEvent) {
        // Every read event dispatched through this class is routed via notifyReadEvent, so status
        // handling sees it as well as the listeners.
        notifyReadEvent(event)
    }

    /**
     * Both label arguments are lastLabel, because a new LabelImpl is only built later in
     * onRegionSetChanged or onRegionSetLoaded.
     */
    override fun onLabelRead(identifier: LabelIdentifier) {
        attached = true
        if (device != null) {
            device!!.dispatchEvent(
                device!!.createLabelEvent(
                    lastLabel,
                    lastLabel,
                    4,
                    "Label Attach"
                )
            )
        }
        // Cancel the detach timer
        this.timeoutTask.cancel()
    }

    fun setStatusListener(listener: LabelStatusListener?) {
        this.statusListener = listener
    }

    override fun onUriReceived(uri: Uri?) {
        super.onUriReceived(uri)
        this.uri = uri
        SdkLog.debug("uri=$uri")
    }

    override fun onTagInfo(data: FirmwareInfoCommand.FirmwareData) {
        super.onTagInfo(data)
        // The parent receives the firmware data first; the wrapped copy is kept for later
        // LabelImpl construction.
        this.firmwareInfo = FirmwareInfoAdapter(data)
    }

    override fun onLabelIdentified(identifier: LabelIdentifier) {
        // The region-set callbacks build LabelImpl with identifier!!, so this must run before
        // them; identification also cancels a pending detach timeout.
        this.identifier = identifier
        this.timeoutTask.cancel()
    }

    override fun write(setting: LabelSetting.LabelSettingRecycle, listener: LabelSettingWriteListener) {
        // Same flow as the other write, for recycle settings; the argument is non-null but must
        // still be an AbstractLabelSetting or the cast throws.
        if (Comparisons.isNotEqual(device!!.mode, 22)) {
            throw ModeException(
                "cur mode=" + device?.mode + ", MODE_READ_ONLY=22"
            )
        }
        labelSettingWriterListener = listener
        try {
            writeSetting((setting as AbstractLabelSetting).requireBlock())
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Submit SDK Event to Device
     *
     * @param regionSet loaded label regions
     */
    override fun onRegionSetChanged(regionSet: RegionSet) {
        // Three outcomes: with no locked label, a new label is announced as a change; with a
        // locked label whose cid bytes match tagId, the label is replaced only if its content
        // differs, otherwise the held read resumes; with different bytes, the new label is
        // announced as not applicable.
        val lockedLabel = device?.locked
        SdkLog.info("onLoadNths lockLabel:" + if (lockedLabel == null) null else (lockedLabel.id))
        if (lockedLabel == null) {
            val labelImpl = LabelImpl(regionSet, identifier!!, uri, firmwareInfo, statusBytes, markPointBytes)
            labelImpl.setTemperatureReading(temperatureReading)

            label = labelImpl
            // The event is created before lastLabel is reassigned, so it carries the new label and
            // the one it replaces.
            val event = device!!.createLabelEvent(label, lastLabel, 1, "Label Change")
            // Save LastLabelImpl
            lastLabel = label
            device?.dispatchEvent(event)
        } else {
            val oldContent = lockedLabel.cid.toBytes()
            // A null tagId gives null bytes, which count as different unless oldContent is also
            // null.
            val currentContent = tagId?.toBytes()
            val notTheSame = !Arrays.equals(oldContent, currentContent)
            // !notTheSame means the locked label's cid bytes equal the current tag's bytes.
            if (!notTheSame) {
                // The cast requires the locked label to be a LabelImpl; its stored regions are
                // compared with the newly loaded ones.
                val labelContentChanged = isLabelContentChanged(lockedLabel as LabelImpl, regionSet)
                if (labelContentChanged) {
                    val labelImpl = LabelImpl(regionSet, identifier!!, uri, firmwareInfo, statusBytes, markPointBytes)
                    labelImpl.setTemperatureReading(temperatureReading)

                    label = labelImpl
                    val event = device!!.createLabelEvent(label, lastLabel, 1, "Label Change")
                    // Save LastLabelImpl
                    lastLabel = label
                    device?.dispatchEvent(event)
                } else {
                    // The saved queue becomes the task queue before resumeRead, so reading
                    // continues with the tasks held there; a null queue leaves nothing to resume
                    // and no event is sent.
                    if (Comparisons.isNotNull(this.queue)) {
                        SdkLog.info("Lock label task resumeRead")
                        val tempQueue = this.queue as PriorityQueue<SettingTask>
                        this.taskQueue = tempQueue
                        resumeRead()
                    }
                }
            } else {
                // A different tag while a label is locked still replaces label, but the event uses
                // reason 2 with the text "Label not applicable".
                val labelImpl = LabelImpl(regionSet, identifier!!, uri, firmwareInfo, statusBytes, markPointBytes)
                labelImpl.setTemperatureReading(temperatureReading)

                label = labelImpl
                val event: LabelEvent = device!!.createLabelEvent(
                    label, lastLabel, 2,
                    "Label not applicable"
                )
                // lastLabel is updated after dispatch here, which leaves the event's contents the
                // same as in the other branches.
                device?.dispatchEvent(event)
                // Save LastLabelImpl
                lastLabel = label
            }
        }
    }

    /**
     * Returns true at the first difference found: a null source label, boot region bytes, si
     * region bytes, the ths block count, a page index missing from the new region, or differing
     * setting bytes; e.g. two regions with three blocks each, where the new one lacks page index
     * 2, give true.
     */
    private fun isLabelContentChanged(srcCard: LabelImpl?, dst: RegionSet): Boolean {
        if (srcCard == null) {
            return true
        }
        val old = srcCard.regionSet
        if (!Arrays.equals(old.bootRegion.getBytes(), dst.bootRegion.getBytes())) {
            return true
        }
        if (!Arrays.equals(old.siRegion.toByteArray(), dst.siRegion.toByteArray())) {
            return true
        }
        val oldRegion = old.thsRegion
        val oldBlockList = oldRegion.blockList
        val newRegion = dst.thsRegion
        val newBlockList = newRegion.blockList
        if (oldBlockList.size != newBlockList.size) {
            return true
        }
        for (oldBlock in oldBlockList) {
            val oldIndex = oldBlock.pageIndex
            // Blocks are matched by page index rather than list position, so the same blocks in
            // another order count as unchanged.
            val newBlock = newRegion.findBlock(oldIndex)
            if (Comparisons.isNull(newBlock)) {
                return true
            }
            val oldSetting = oldBlock.thSetting?.getSettingBytes()
            val newSetting = newBlock!!.thSetting?.getSettingBytes()
            // Arrays.equals treats two nulls as equal, so a block with no thSetting on both sides
            // counts as unchanged.
            if (!Arrays.equals(oldSetting, newSetting)) {
                return true
            }
        }
        return false
    }

    override fun read(labelSetting: LabelSetting.LabelSettingRecycle, listener: LabelSettingRecycleReadListener) {
        // The mode check and listener assignment run on the caller's thread; the rest runs on the
        // disk IO executor, so the method returns before anything is read, queued or posted.
        if (device!!.mode == 21) {
            this.labelSettingRecycleReadListener = listener
            SdkLog.info("read labelSettings: " + labelSetting.javaClass.simpleName)
            ExecutorsHolder.appExecutors.diskIO.execute {
                val setting = labelSetting as RecycleLabelSetting
                // The default record wraps an empty CacheRecord; it stays in the event when the
                // setting is ready or, below, has no records.
                val labelRecord = LabelRecord(CacheRecord.createEmpty(), setting)
                var record: LabelSetting.Record = labelRecord
                if (labelSetting.isReady()) {
                    SdkLog.info("labelSetting is ready")
                    val event: LabelSettingRecycleReadEvent =
                        LabelSettingRecycleReadEvent(labelSetting, record)
                    event.amount = 0
                    event.data = null
                    event.targetAmount = 0
                    event.currentAmount = 0
                    event.errorMessage = null
                    event.filePath = labelRecord.rawRecord.getFile()?.path
                    LabelDriver.labelManager.addLabel(labelSetting.label)
                    ExecutorsHolder.appExecutors.mainThread.execute {
                        labelSettingRecycleReadListener?.onReadFinish(
                            event
                        )
                    }
                } else {
                    val block = setting.requireBlock()
                    // Each record is refreshed from the cache before the block is queued.
                    applyRecycleRecords(setting)
                    LabelDriver.labelManager.addLabel(labelSetting.label)
                    // On false, the event carries the setting's last record when there is one, and
                    // its file path comes from that record's raw record.
                    if (!writeSettings(arrayListOf(block))) {
                        val records = labelSetting.getRecords()
                        if (records.isNotEmpty()) {
                            record = records.last()!!
                        }
                        val event: LabelSettingRecycleReadEvent =
                            LabelSettingRecycleReadEvent(labelSetting, record)
                        event.amount = 0
                        event.data = null
                        event.targetAmount = 0
                        event.currentAmount = 0
                        event.errorMessage = null
                        event.filePath = (record as LabelRecord).rawRecord.getFile()?.path
                        ExecutorsHolder.appExecutors.mainThread.execute {
                            labelSettingRecycleReadListener?.onReadFinish(
                                event
                            )
                        }
                    }
                }
            }
        } else {
            throw ModeException("cur mode=" + device?.mode + ", MODE_READ_ONLY=21")
        }
    }

    private fun applyRecycleRecords(labelSetting: RecycleLabelSetting) {
        // For each record, looks up the cached record by label id and serial number; with no cache
        // the lookup yields null, which goes to updateRecord unchanged. A null entry in the list
        // throws at record!!.
        for (record in labelSetting.getRecords()) {
            val labelId = labelSetting.label.id
            val repository = LabelManagerImpl.getInstance().cache_
            val recycledRecord = repository?.getRecord(labelId, record!!.getSn())
            (record as LabelRecord).rawRecord.updateRecord(labelSetting, recycledRecord)
        }
    }

    override fun onRegionSetLoaded(regionSet: RegionSet) {
        // Unlike onRegionSetChanged, always builds and announces a new label; a locked label only
        // changes the reason from 1 to 2.
        val labelImpl = LabelImpl(regionSet, identifier!!, uri, firmwareInfo, statusBytes, markPointBytes)
        labelImpl.setTemperatureReading(temperatureReading)

        label = labelImpl
        val reason: Int // Label Change Event Reason
        val desc: String // 提示消息

        // Label Change
        if (device?.locked == null) {
            reason = 1
            desc = "Label Changed"
        } else {
            reason = 2
            desc = "Label not applicable"
        }
        val event = device!!.createLabelEvent(label, lastLabel, reason, desc)

        device?.dispatchEvent(event)
        // Save LastLabelImpl
        lastLabel = label
    }

    /**
     * Builds the task that reads the device clock, or null if none is needed.
     */
    abstract fun buildStatusTask(): SettingTask?

    init {
        // The handlers are registered with the parent during construction, before any subclass
        // initialisation runs.
        this.readHandler = ReadEventHandler()
        this.setReadListener(readHandler)
        this.writeHandler = WriteEventHandler()
        this.setWriteListener(writeHandler)
        // This first TimeoutTask is never scheduled; it gives cancel a target in onLabelRead and
        // onLabelIdentified before any detach.
        this.timeoutTask = TimeoutTask()
        this.timer = Timer()
    }

    override fun close() {
    }

    /**
     * A null file gives offset 0, and File.length() reports 0 for a missing file; toInt keeps only
     * the low 32 bits, so lengths above Int.MAX_VALUE do not fit.
     */
    private fun applyFileLength(block: BlockList.Block, labelSetting: LabelSetting) {
        try {
            val file = labelSetting.file
            block.offset = (file?.length() ?: 0L).toInt()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * The current task's stage selects the handling, and a current task must exist or
     * currentTask!! throws. 160 boot, 170 type 2, 180 status, 190 time sync, 200 mark points,
     * 300 clock, 400 sensor reading. Stages 200 and 400 only store data for the next LabelImpl,
     * and other stages are ignored.
     */
    private fun handleReadStatus(event: ReadEvent) {
        val stage: Int = this.currentTask!!.stage
        if (Comparisons.isEqual(stage, 160)) {
            val statusEvent = LabelStatusEvent()
            statusEvent.label = label
            statusEvent.eventType = 1
            // isSucceed is true exactly when the event carries no message.
            statusEvent.isSucceed = !event.hasMessage()
            // The cast throws ClassCastException when the boot task's protocol is not Checkable.
            statusEvent.isBooted = (event.protocol as Checkable).isReady
            dispatchStatusEvent(statusEvent)
        } else if (Comparisons.isEqual(stage, 170)) {
            val statusEvent = LabelStatusEvent()
            statusEvent.label = label
            statusEvent.eventType = 2
            statusEvent.isSucceed = !event.hasMessage()
            dispatchStatusEvent(statusEvent)
        } else if (Comparisons.isEqual(stage, 180)) {
            if (event.protocol !is LabelStatusHolder) {
                SdkLog.error("!(event.getProtocol() instanceof StatusProtocolImp)")
                return
            }
            val statusEvent = LabelStatusEvent()
            statusEvent.label = label
            statusEvent.eventType = 3
            statusEvent.isSucceed = !event.hasMessage()
            val labelStatus = (event.protocol as LabelStatusHolder).labelStatus
            // rawPower takes the status temperature, or 0.0 when no status came back.
            statusEvent.rawPower = labelStatus?.temperature ?: 0.0f
            dispatchStatusEvent(statusEvent)
            // The status event is posted before statusBytes changes; a missing status or payload
            // leaves the previous bytes in place.
            if ((Comparisons.isNotNull(labelStatus)) && Comparisons.isNotNull(labelStatus?.rawPayloads)) {
                statusBytes = labelStatus?.rawPayloads
            } else {
                SdkLog.error(
                    "null pointer=" + if ((labelStatus == null)) "labelStatus" else "other"
                )
            }
        } else if (Comparisons.isEqual(stage, 190)) {
            var isSuccess = true
            // A Finishable protocol decides success by isFinished alone, even when the event has a
            // message; any other protocol fails only when a message is present.
            if (event.protocol is Finishable) {
                val imp = event.protocol as Finishable
                isSuccess = imp.isFinished
            } else if (event.hasMessage()) {
                isSuccess = false
            }
            val statusEvent = LabelStatusEvent()
            statusEvent.label = label
            statusEvent.eventType = 4
            statusEvent.isSucceed = isSuccess
            dispatchStatusEvent(statusEvent)
        } else if (Comparisons.isEqual(stage, 200)) {
            if (event.protocol is MarkPointHolder) {
                val protocolImp = event.protocol as MarkPointHolder
                val markPoints = protocolImp.markPoints
                markPointBytes = markPoints?.payload
            }
        } else if (stage == 300) {
            if (event.protocol is ClockEventHolder) {
                val protocolImp = event.protocol as ClockEventHolder
                val executor = ExecutorsHolder.appExecutors.mainThread
                // The clock result goes straight to onTimeClockLoaded on the main thread, not
                // through dispatchStatusEvent.
                executor.execute(Runnable {
                    getStatusListener()?.onTimeClockLoaded(protocolImp.clockEvent)
                })
            }
        } else if (stage == 400) {
            val receiver: Any = event.protocol
            val isEnvir = receiver is SensorSource
            SdkLog.info("protocolImpl is BleAirEnvirProtocol =" + isEnvir)
            // The reading is only stored; it reaches listeners through the next LabelImpl built.
            if (isEnvir) {
                val protocolImp = receiver as SensorSource
                temperatureReading = protocolImp.reading
            }
        }
    }

    // Hands a status event to the status listener on the main thread
    protected fun dispatchStatusEvent(event: LabelStatusEvent) {
        // eventType is checked when the main-thread task runs; event types other than the three
        // constants are dropped without a callback.
        ExecutorsHolder.appExecutors.mainThread.execute {
            when (event.eventType) {
                LabelStatusEvent.TYPE_BOOT -> getStatusListener()?.onBooted(event)
                LabelStatusEvent.TYPE_LOAD_STATUS -> getStatusListener()?.onLoadedStatus(event)
                LabelStatusEvent.TYPE_TIME_SYNC -> getStatusListener()?.onTimeSync(event)
                else -> {}
            }
        }
    }

    private inner class TimeoutTask : TimerTask() {
        override fun run() {
        }
    }

    /**
     * Every callback picks the recycle or the plain read listener by whether the protocol's state
     * is a DeviceSettings.StoredRecord, and posts the call to the main thread.
     */
    private inner class ReadEventHandler : ReadEventListener {
        private var finished = false
        override fun onStart(event: ReadEvent) {
            finished = false
            ExecutorsHolder.appExecutors.mainThread.execute {
                if (event.protocol.state is DeviceSettings.StoredRecord) {
                    labelSettingRecycleReadListener?.onReadStart(recycleReadEventOf(event))
                } else {
                    labelSettingReadListener?.onReadStart(readEventOf(event))
                }
            }
        }

        override fun onProgress(event: ReadEvent) {
            val mainExecutor = ExecutorsHolder.appExecutors.mainThread
            mainExecutor.execute {
                if (event.protocol.state is DeviceSettings.StoredRecord) {
                    labelSettingRecycleReadListener?.onReadProgress(
                        recycleReadEventOf(
                            event
                        )
                    )
                } else {
                    labelSettingReadListener?.onReadProgress(readEventOf(event))
                }
            }
            // The listener call above is posted, but the payload saving below runs on the calling
            // thread before onProgress returns.
            val labelImpl = getLabel()
            if (labelImpl == null) {
                return
            }
            val bytes = event.payload
            if (bytes == null) {
                return
            }
            // For recyclable labels the payload goes to the file of the record whose serial number
            // matches the CacheRecord state; any other state is only logged and nothing is saved.
            if (labelImpl.isRecyclableLabel) {
                val state: Any? = event.protocol.state
                if (state is CacheRecord) {
                    // The cast fails when the event has no record or its setting is not a
                    // RecycleLabelSetting.
                    val setting = event.record?.labelSetting as RecycleLabelSetting
                    val record = setting.getRecords()
                        .find { it?.getSn() == state.getSn() } as LabelRecord?
                    SdkLog.info("save Record data: " + record?.rawRecord?.getFile()?.path)
                    val file = record?.rawRecord?.getFile()
                    if (file != null) {
                        try {
                            ConfigInitializer.write(file, bytes, true)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    return
                }
                SdkLog.error("onReadProgress save: " + state?.javaClass?.simpleName)
            } else {
                val labelSetting = labelImpl.labelSetting
                if (labelSetting != null) {
                    val file = labelSetting.file
                    if (file != null) {
                        (labelSetting as AbstractLabelSetting).flushThValues()
                        try {
                            SdkLog.info("onRead save temp humidity data, filePath="
                                    + file.path)
                            ConfigInitializer.write(file, bytes, true)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        override fun onPause(event: ReadEvent) {
            ExecutorsHolder.appExecutors.mainThread.execute {
                if (event.protocol.state is DeviceSettings.StoredRecord) {
                    labelSettingRecycleReadListener?.onReadPause(recycleReadEventOf(event))
                } else {
                    labelSettingReadListener?.onReadPause(readEventOf(event))
                }
            }
        }

        override fun onResume(event: ReadEvent) {
            ExecutorsHolder.appExecutors.mainThread.execute {
                if (event.protocol.state is DeviceSettings.StoredRecord) {
                    labelSettingRecycleReadListener?.onReadResume(recycleReadEventOf(event))
                } else {
                    labelSettingReadListener?.onReadResume(readEventOf(event))
                }
            }
        }

        override fun onFinish(event: ReadEvent) {
            ExecutorsHolder.appExecutors.mainThread.execute {
                if (event.protocol.state is DeviceSettings.StoredRecord) {
                    labelSettingRecycleReadListener?.onReadRecordFinish(
                        recycleReadEventOf(
                            event
                        )
                    )
                    val setting = event.record?.labelSetting as RecycleLabelSetting
                    val storedRecord = event.protocol.state as DeviceSettings.StoredRecord
                    // Each record gets onReadRecordFinish, but onReadFinish follows only for the
                    // record whose serial equals setting.lastSn; e.g. records 1 to 3 with lastSn 3
                    // give three record finishes and one overall finish.
                    if (setting.lastSn == storedRecord.getSn()) {
                        labelSettingRecycleReadListener?.onReadFinish(
                            recycleReadEventOf(
                                event
                            )
                        )
                    }
                } else {
                    labelSettingReadListener?.onReadFinish(readEventOf(event))
                }
            }
            finished = true
        }

        override fun onCancel(event: ReadEvent) {
            ExecutorsHolder.appExecutors.mainThread.execute {
                if (event.protocol.state is DeviceSettings.StoredRecord) {
                    labelSettingRecycleReadListener?.onReadCancel(recycleReadEventOf(event))
                } else {
                    labelSettingReadListener?.onReadCancel(readEventOf(event))
                }
            }
        }

        override fun onError(event: ReadEvent) {
            SdkLog.info("Read onError")
            ExecutorsHolder.appExecutors.mainThread.execute {
                // Errors reach listeners through onReadCancel, the same callback used for
                // cancellation.
                if (event.protocol.state is DeviceSettings.StoredRecord) {
                    labelSettingRecycleReadListener?.onReadCancel(recycleReadEventOf(event))
                } else {
                    labelSettingReadListener?.onReadCancel(readEventOf(event))
                }
            }
        }
    }

    /**
     * recordAmount divides total by the record size with integer division, e.g. total 100 with
     * size 8 gives 12, and size 0 throws ArithmeticException; a null record or a setting that is
     * not an AbstractLabelSetting fails the cast.
     */
    private fun readEventOf(event: ReadEvent): LabelSettingReadEvent {
        val record = event.record
        val label = record?.labelSetting
        val setting = label as AbstractLabelSetting
        val readEvent: LabelSettingReadEvent = LabelSettingReadEvent(setting)
        if (event.payload == null) {
            readEvent.amount = 0
        } else {
            readEvent.amount = event.payload!!.size
        }
        readEvent.data = event.payload
        readEvent.targetAmount = event.progress
        readEvent.currentAmount = event.total
        readEvent.errorMessage = event.message
        readEvent.filePath = setting.file?.path
        readEvent.recordAmount = event.total / setting.getRecordSize()
        return readEvent
    }

    private fun recycleReadEventOf(event: ReadEvent): LabelSettingRecycleReadEvent {
        val record = event.record
        val label = record?.labelSetting
        val setting = label as LabelSetting.LabelSettingRecycle
        // The state must be a StoredRecord and some LabelRecord must share its serial number,
        // otherwise the cast or !! throws; the file path comes from the stored record, not from
        // the LabelRecord.
        val storedRecord = event.protocol.state as DeviceSettings.StoredRecord
        val labelRecord = setting.getRecords()
            .find { it?.getSn() == storedRecord.getSn() }!!
        val readEvent: LabelSettingRecycleReadEvent =
            LabelSettingRecycleReadEvent(setting, labelRecord)
        if (event.payload == null) {
            readEvent.amount = 0
        } else {
            readEvent.amount = (event.payload!!.size)
        }
        readEvent.data = event.payload
        readEvent.targetAmount = event.progress
        readEvent.currentAmount = event.total
        readEvent.errorMessage = event.message
        readEvent.filePath = storedRecord.getFile()?.path
        readEvent.recordAmount = event.total / (setting as AbstractLabelSetting).getRecordSize()
        return readEvent
    }

    /**
     * Each callback builds its event inside the posted task, so it uses the label current when the
     * task runs; cancel and error both end in onWriteFailed, and only error uses
     * writeErrorEventOf.
     */
    private inner class WriteEventHandler : WriteEventListener {
        private var started = false
        override fun onStart(event: WriteEvent) {
            started = true
            ExecutorsHolder.appExecutors.mainThread.execute {
                labelSettingWriterListener?.onWriteStart(setThSettings(event))
            }
        }

        override fun onProgress(event: WriteEvent) {
            ExecutorsHolder.appExecutors.mainThread.execute {
                labelSettingWriterListener?.onWriteProgress(setThSettings(event))
            }
        }

        override fun onPause(event: WriteEvent) {
            ExecutorsHolder.appExecutors.mainThread.execute {
                labelSettingWriterListener?.onWritePause(setThSettings(event))
            }
        }

        override fun onResume(event: WriteEvent) {
            ExecutorsHolder.appExecutors.mainThread.execute {
                labelSettingWriterListener?.onWriteResume(setThSettings(event))
            }
        }

        override fun onFinish(event: WriteEvent) {
            started = false
            ExecutorsHolder.appExecutors.mainThread.execute {
                labelSettingWriterListener?.onWriteFinish(setThSettings(event))
            }
        }

        override fun onCancel(event: WriteEvent) {
            ExecutorsHolder.appExecutors.mainThread.execute {
                labelSettingWriterListener?.onWriteFailed(setThSettings(event))
            }
        }

        override fun onError(event: WriteEvent) {
            SdkLog.error("write onError")
            ExecutorsHolder.appExecutors.mainThread.execute {
                labelSettingWriterListener?.onWriteFailed(
                    writeErrorEventOf(event)
                )
            }
        }
    }
}
