/*
 * Runs a priority-ordered queue of tasks over a TransferChannel, one protocol step at a time, and
 * turns the channel's read and write callbacks into ReadEvent and WriteEvent notifications.
 * startNextTask hands a TaskRunnable to a one-thread executor; the runnable peeks the task with
 * the smallest priority value, takes its next pending protocol and starts a read or write
 * according to its endOffset. The transfer callbacks report progress, drop a finished task from
 * the queue head and call startNextTask again, so each completed step drives the next one.
 * Subclasses supply the default tasks and receive label id, status and detach notifications, while
 * cancel stops the chain and empties the queue.
 */
package channel

import android.net.Uri
import app.codec2.Comparisons
import app.codec2.SdkLog
import app.label.LabelId
import com.quadaria.label.driver.label.LabelIdentifier
import event.ReadEvent
import event.ReadEventListener
import event.WriteEvent
import event.WriteEventListener
import java.io.IOException
import java.util.Comparator
import java.util.PriorityQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import label.api.AbstractProtocol
import label.api.PropertyBitsHolder
import label.transfer.FirmwareInfoCommand
import label.api.LabelStatusHolder
import label.transfer.ReadOperation

/**
 * Subclasses must set transceiver before startNextTask or a run is reached; both dereference it
 * with !! and throw if it is null.
 */
abstract class TaskManager {

    protected var transceiver: TransferChannel? = null
    private var idleQueue: PriorityQueue<Task>? = null
    /**
     * Ordered by TaskPriorityComparator, so the head is the task with the smallest priority value;
     * the capacity 11 only sizes the initial backing array.
     */
    protected var taskQueue: PriorityQueue<Task> = PriorityQueue(11, TaskPriorityComparator())
    /**
     * Set by each run to the task it dispatches and never cleared here; the event gates and the
     * failure callbacks read it to decide what to report.
     */
    protected var currentTask: Task? = null
    private var currentLabel: LabelId? = null
    private var readListener: ReadEventListener? = null
    private var writeListener: WriteEventListener? = null
    private val readCallback = ReadCallbackImpl()
    private val writeCallback = WriteCallbackImpl()
    /**
     * One runnable instance is reused for every run and holds no state of its own.
     */
    private val taskRunnable = TaskRunnable()
    /**
     * One core and one maximum thread over an unbounded queue, so at most one TaskRunnable
     * executes at a time; startNextTask queues a run only while none is waiting, and a run
     * dispatches nothing while a transfer is under way.
     */
    private val protocolExec = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue<Runnable>()
    )
    /**
     * Set by cancel and cleared by startNextTask when it queues a run; a run that finds it set
     * dispatches nothing.
     */
    private var stopped = false
    val queue: PriorityQueue<Task>?
        get() = idleQueue
    /**
     * The label id kept across reads by onTagIdReceived; null until the first id arrives.
     */
    protected val tagId: LabelId?
        get() = currentLabel

    /**
     * The checks run in order: a done protocol only reports FINISH and starts no transfer, a first
     * step reports START and writes, and any other step reports RESUME, resets the protocol and
     * writes again.
     */
    private fun dispatchWrite(protocol: AbstractProtocol) {
        if (protocol.isDone) {
            dispatchWriteEvent(
                buildWriteEvent(
                    protocol,
                    EventState.FINISH
                )
            )
        } else if (protocol.isFirst) {
            dispatchWriteEvent(
                buildWriteEvent(
                    protocol,
                    EventState.START
                )
            )
            transceiver!!.startWrite(writeCallback, protocol, 3)
        } else {
            dispatchWriteEvent(
                buildWriteEvent(
                    protocol,
                    EventState.RESUME
                )
            )
            protocol.reset()
            transceiver!!.startWrite(writeCallback, protocol, 3)
        }
    }

    /**
     * isFirst is tested before isDone, so a protocol that is not first always restarts a read with
     * RESUME; only a first protocol can report FINISH without a transfer.
     */
    private fun dispatchRead(protocol: AbstractProtocol) {
        if (!protocol.isFirst) {
            dispatchReadEvent(buildReadEvent(protocol, EventState.RESUME))
            transceiver!!.startRead(readCallback, protocol, 1)
        } else if (protocol.isDone) {
            dispatchReadEvent(buildReadEvent(protocol, EventState.FINISH))
        } else {
            dispatchReadEvent(buildReadEvent(protocol, EventState.START))
            transceiver!!.startRead(readCallback, protocol, 1)
        }
    }

    private inner class TaskRunnable : Runnable {
        override fun run() {
            // Returns without work while a transfer is running or after cancel; a null transceiver
            // throws here.
            if (isStopped || !transceiver!!.isIdle) {
                return
            } else {
                // The task is peeked, not removed; it stays at the queue head until a success or
                // read-pause callback removes it once no protocol is pending.
                val nextTask = pollNextTask() ?: return

                currentTask = nextTask
                val currentProtocol = currentTask?.nextPendingProtocol()
                logProtocol(currentProtocol)

                try {
                    // endOffset 0 starts a read and 1 a write; any other value, or a task with no
                    // pending protocol, starts nothing, and this run then calls no startNextTask.
                    when (currentProtocol?.endOffset) {
                        0 -> {
                            dispatchRead(currentProtocol!!)
                        }

                        1 -> {
                            dispatchWrite(currentProtocol!!)
                        }
                    }
                } catch (e: IOException) {
                    // An IOException from either path is printed and not rethrown.
                    e.printStackTrace()
                }
            }
        }
    }

    private inner class ReadCallbackImpl : TransferChannel.ReadCallback {
        override fun onData(
            protocol: AbstractProtocol,
            bytesReadSoFar: Int,
            receivedData: ByteArray
        ) {
            // The progress event carries the running byte count as its total and the received
            // bytes as payload.
            val readDataEvent =
                buildReadDataEvent(protocol, bytesReadSoFar, receivedData, EventState.PROGRESS)
            dispatchReadEvent(readDataEvent)

            // the priority of the running task tells what the received data holds
            when (currentTask?.priority) {
                Int.MIN_VALUE ->
                    onTagIdReceived(receivedData)

                -2147483638 -> {
                    // For this priority the protocol must be a ReadOperation or the cast throws; a
                    // null decode result is ignored.
                    val decodedStatus = (protocol as ReadOperation).decodeInfo(receivedData)
                    decodedStatus?.let { onTagInfo(it) }
                }

                // Branches are tried in order, so if Task.getPriorityRead() equals one of the
                // constants above, that earlier branch handles the data.
                Task.getPriorityRead() ->
                    if (protocol is PropertyBitsHolder) {
                        protocol.bits?.let { onTagInfo(it) }
                    }
            }
        }

        /**
         * Reported to listeners as CANCEL; the head task is dropped only if none of its protocols
         * is pending, and then the next task is started.
         */
        override fun onPause(protocol: AbstractProtocol, totalBytesRead: Int) {
            SdkLog.info("TaskManager onCancel")
            removeFinishedTask()
            val event =
                buildReadMessageEvent(protocol, "onReadCancel", totalBytesRead, EventState.CANCEL)
            dispatchReadEvent(event)
            startNextTask()
        }

        override fun onFail(protocol: AbstractProtocol, progressCounter: Int) {
            SdkLog.info("TaskManager onReadLost")
            // A failed status-holder step is switched off and skipped rather than reported;
            // otherwise a task in use is released and restarted, and only a task not in use raises
            // ERROR and the detach hook. currentTask must be non-null here or the !! throws.
            if (currentTask!!.nextPendingProtocol() is LabelStatusHolder) {
                currentTask?.nextPendingProtocol()?.isEnabled = false
                startNextTask()
            } else if (currentTask != null && currentTask!!.isInUse) {
                resumeRead()
            } else {
                val event =
                    buildReadMessageEvent(protocol, "onReadLost", progressCounter, EventState.ERROR)
                dispatchReadEvent(event)
                onLabelDetached()
            }
        }

        override fun onSuccess(protocol: AbstractProtocol, totalBytesRead: Int) {
            SdkLog.info("TaskManager onReadFinish")
            // FINISH carries the total byte count and no payload; a task that still has a pending
            // protocol stays at the head, so the next run continues it with that protocol.
            val readDataEvent =
                buildReadDataEvent(protocol, totalBytesRead, null, EventState.FINISH)
            dispatchReadEvent(readDataEvent)
            removeFinishedTask()
            startNextTask()
        }

        /**
         * Reported as PAUSE with the message onReadPause; no next task is started from here.
         */
        override fun onCancel(protocol: AbstractProtocol, progressCounter: Int) {
            val event =
                buildReadMessageEvent(protocol, "onReadPause", progressCounter, EventState.PAUSE)
            dispatchReadEvent(event)
        }

        override fun onException() {
            SdkLog.info("ReadCallback tag unauthenticated")
        }
    }

    private inner class WriteCallbackImpl : TransferChannel.WriteCallback {
        override fun onException() {
            SdkLog.debug("WriteCallbackImp Tag unauthenticated")
        }

        override fun onPause(protocol: AbstractProtocol, bytesWrittenTotal: Int) {
            SdkLog.debug("TaskManager onWriteCancel")
            // A task in use is released and restarted instead of reported; otherwise listeners get
            // CANCEL with the bytes written so far.
            if (currentTask != null && currentTask!!.isInUse) {
                resumeWrite()
            } else {
                val event = buildWriteProgressEvent(
                    protocol,
                    bytesWrittenTotal,
                    EventState.CANCEL
                )
                dispatchWriteEvent(event)
            }
        }

        override fun onProgress(protocol: AbstractProtocol, bytesWrittenInChunk: Int) {
            SdkLog.debug("TaskManager onWrite")
            // The chunk's byte count goes into the event's total field.
            val event =
                buildWriteProgressEvent(protocol, bytesWrittenInChunk, EventState.PROGRESS)
            dispatchWriteEvent(event)
        }

        override fun onError(protocol: AbstractProtocol, executedInstructions: Int, status: Byte) {
            SdkLog.debug(" TaskManager Write WaferException")
            // Reported as EXCEPTION, which dispatchWriteEvent sends to onError like ERROR; the
            // task stays queued and no next task is started here.
            val event =
                buildEvent(protocol, "WaferException", executedInstructions, EventState.EXCEPTION)
            dispatchWriteEvent(event)
        }

        override fun onFail(protocol: AbstractProtocol, totalInstructions: Int) {
            SdkLog.debug("TaskManager onWriteLost")
            // Same recovery as the pause path; only when no task is in use does the label count as
            // lost, raising ERROR and the detach hook.
            if (currentTask != null && currentTask!!.isInUse) {
                resumeWrite()
            } else {
                val event =
                    buildEvent(protocol, "Label Lost", totalInstructions, EventState.ERROR)
                dispatchWriteEvent(event)
                onLabelDetached()
            }
        }

        override fun onSuccess(protocol: AbstractProtocol, fileLength: Int) {
            SdkLog.debug("TaskManager onWriteFinish")
            // Same order as the read success path: report FINISH, drop the head if nothing is
            // pending, then start the next task.
            val event = buildWriteProgressEvent(protocol, fileLength, EventState.FINISH)
            dispatchWriteEvent(event)
            removeFinishedTask()
            startNextTask()
        }

        override fun onCancel(protocol: AbstractProtocol, fileLength: Int) {
            // Reported as PAUSE with the message Label Lost; nothing further is started.
            val event = buildEvent(protocol, "Label Lost", fileLength, EventState.PAUSE)
            dispatchWriteEvent(event)
        }
    }

    /**
     * Returns the head without removing it, first dropping heads whose isAllDone is true, and null
     * on an empty queue. Each drop goes through removeFinishedTask, which removes only a head with
     * no pending protocol.
     */
    @Synchronized
    private fun pollNextTask(): Task? {
        while (!taskQueue.isEmpty()) {
            val peekedTask = taskQueue.peek()
            if (peekedTask != null && peekedTask.isAllDone()) {
                removeFinishedTask()
            } else {
                return peekedTask
            }
        }
        return null
    }

    val isStopped: Boolean
        get() = stopped

    // updates the stored label id and reports the label as identified or read
    private fun onTagIdReceived(tagID: ByteArray) {
        if (Comparisons.isNotNull(currentLabel)) {
            currentLabel?.rawId = tagID
        } else {
            currentLabel = LabelId(tagID)
        }
        // isChanged on the stored id picks the hook; each hook gets a new LabelId built from the
        // bytes, not the stored object.
        if (currentLabel?.isChanged == true) {
            onLabelIdentified(LabelId(tagID))
        } else {
            onLabelRead(LabelId(tagID))
        }
        SdkLog.info("ID task, Label ID: $currentLabel")
    }

    /**
     * Duplicates are allowed; a task's place is fixed by its priority when added, so changing that
     * priority later does not reorder the queue.
     */
    @Synchronized
    protected fun addTask(task: Task) {
        taskQueue.add(task)
        SdkLog.debug("add task ,task.getIdentifier=" + task.stage)
    }

    /**
     * An empty list adds nothing; each element goes through addTask, re-entering the same lock.
     */
    @Synchronized
    protected fun addTasks(tasks: List<Task>) {
        if (Comparisons.isNotNull(tasks) && !Comparisons.isZero(tasks.size)) {
            for (i in tasks.indices) {
                addTask(tasks[i])
            }
        }
    }

    /**
     * Used for failure and pause write events: sets a message and total but not progress.
     */
    @Synchronized
    protected fun buildEvent(
        protocol: AbstractProtocol,
        message: String,
        total: Int,
        type: Int
    ): WriteEvent {
        val writeMessageEvent = WriteEvent(protocol)
        writeMessageEvent.message = message
        writeMessageEvent.total = total
        writeMessageEvent.type = type
        return writeMessageEvent
    }

    /**
     * Reports the protocol's own position: startOffset as progress and extraLength as total, with
     * no message.
     */
    @Synchronized
    protected fun buildWriteEvent(protocol: AbstractProtocol, type: Int): WriteEvent {
        val writeMessageEvent = WriteEvent(protocol)
        writeMessageEvent.message = null
        writeMessageEvent.total = protocol.extraLength
        writeMessageEvent.progress = protocol.startOffset
        writeMessageEvent.type = type
        return writeMessageEvent
    }

    /**
     * Empties the queue but leaves currentTask and any run already queued in the executor
     * untouched.
     */
    @Synchronized
    fun clearQueue() {
        if(Comparisons.isNotNull(taskQueue))
        taskQueue.clear()
    }

    fun logProtocol(protocol: AbstractProtocol?) {
        SdkLog.info(
            "Priority=" + currentTask?.priority + "  getIdentifier=" + currentTask?.stage
                    + "  PayloadProgress=" + currentTask?.getPayloadSize() + "  ProtocolImp= " + protocol?.javaClass?.simpleName
        )
    }

    /**
     * True when a current task exists and its priority value is above Task.getPriorityWrite();
     * dispatchReadEvent drops every event while it is false.
     */
    protected val isTasksAvailable: Boolean
        get() = currentTask != null && currentTask!!.priority > Task.getPriorityWrite()

    /**
     * Same test as isTasksAvailable; it gates every write event.
     */
    protected val isWriteInProgress: Boolean
        get() = currentTask != null && currentTask!!.priority > Task.getPriorityWrite()

    /**
     * Does nothing on an empty queue or when the head already has priority Int.MIN_VALUE;
     * otherwise adds the task from createMinTask, then the label and stage tasks when the queue
     * lacks their priorities.
     */
    protected fun addDefaultTask() {
        val topTaskPriority = taskQueue.peek()?.priority ?: return
        if (topTaskPriority != Int.MIN_VALUE) {
            SdkLog.info("Add Default task")
            taskQueue.add(createMinTask())
            ensureLabelTask()
            ensureIdleTask()
        }
    }

    protected open fun onTagInfo(status: FirmwareInfoCommand.FirmwareData) {}
    protected open fun onUriReceived(uri: Uri?) {}
    protected abstract fun onLabelIdentified(labelIdentifier: LabelIdentifier)
    abstract fun onLabelRead(labelIdentifier: LabelIdentifier)
    abstract fun onLabelDetached()
    protected abstract fun createStageTask(): Task
    protected abstract fun createNoopTask(): Task?
    protected abstract fun createMinTask(): Task
    /**
     * The scan looks only at priorities, so repeated calls add no further stage task once a task
     * with priority Task.getPriorityRead() is queued.
     */
    protected fun ensureIdleTask() {
        var containsTask = false
        for (existingTask in taskQueue) {
            if (existingTask.priority == Task.getPriorityRead()) {
                containsTask = true
                break
            }
        }
        if (!containsTask) {
            addTask(createStageTask())
        }
    }

    /**
     * Same pattern keyed on priority -2147483638; a null result from createNoopTask adds nothing.
     */
    protected fun ensureLabelTask() {
        var containsTask = false
        for (existingTask in taskQueue) {
            if (existingTask.priority == -2147483638) {
                containsTask = true
                break
            }
        }
        if (!containsTask) {
            val noopTask = createNoopTask()
            if (noopTask != null) {
                addTask(noopTask)
            }
        }
    }

    /**
     * Looks only at the queue head, which is the running task unless one with a smaller priority
     * value was added since the run began; the head is removed only when it has no pending
     * protocol, and any exception is printed and swallowed.
     */
    @Synchronized
    protected fun removeFinishedTask() {
        try {
            if (!taskQueue.isEmpty()) {
                val peekedTask = taskQueue.peek()
                if (Comparisons.isNull(peekedTask?.nextPendingProtocol())) {
                    if (taskQueue.size > 0) {
                        taskQueue.remove()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called after each finished, skipped or released step, so it keeps the queue moving; an empty
     * executor queue means no run is already waiting.
     */
    @Synchronized
    protected fun startNextTask() {
        SdkLog.info("Transceiver isIdle=" + transceiver?.isIdle)
        // Starts only when the transceiver is idle, no runnable is waiting and a task is pending;
        // starting clears the stopped flag set by cancel.
        if (transceiver!!.isIdle && protocolExec.queue.isEmpty() && pollNextTask() != null) {
            SdkLog.info("Start new Task Protocol")
            stopped = false
            protocolExec.execute(taskRunnable)
        } else {
            // The log line polls again, which can also drop finished heads.
            SdkLog.error(
                "mTransceiver!!.isIdle=" + transceiver?.isIdle + " protocolExec.activeCount == 0 " + (protocolExec.activeCount == 0) + " IsUtils.isNonNull(task)=" + Comparisons.isNotNull(
                    pollNextTask()
                )
            )
        }
    }

    /**
     * The flag is set before the queue is cleared, so a run already waiting in the executor
     * returns at its stopped check; a null transceiver is skipped.
     */
    fun cancel() {
        if (transceiver != null) {
            transceiver!!.cancel()
        }
        stopped = true
        clearQueue()
    }

    /**
     * Acts only on a task in use: releases it and restarts the chain, otherwise does nothing.
     */
    fun resumeRead() {
        SdkLog.debug("resumeRead task")
        if (currentTask != null && currentTask!!.isInUse) {
            currentTask?.release()
            startNextTask()
        }
    }

    /**
     * Same steps as resumeRead; the two differ only in their log text.
     */
    fun resumeWrite() {
        SdkLog.debug("resumeWrite task")
        if (currentTask != null && currentTask!!.isInUse) {
            currentTask?.release()
            startNextTask()
        }
    }

    /**
     * Only one listener of each kind is held; a later call replaces it, and with none set events
     * are built and dropped.
     */
    fun setReadListener(readListener: ReadEventListener) {
        this.readListener = readListener
    }

    fun setWriteListener(writeListener: WriteEventListener) {
        this.writeListener = writeListener
    }

    @Synchronized
    protected fun buildReadEvent(protocol: AbstractProtocol, type: Int): ReadEvent {
        val readDataEvent = ReadEvent(protocol)
        readDataEvent.progress = protocol.startOffset
        readDataEvent.total = protocol.extraLength
        readDataEvent.payload = null
        readDataEvent.type = type
        return readDataEvent
    }

    /**
     * total is the caller's byte count, not the protocol's extraLength as in buildReadEvent.
     */
    @Synchronized
    protected fun buildReadDataEvent(
        protocol: AbstractProtocol,
        total: Int,
        data: ByteArray?,
        type: Int
    ): ReadEvent {
        val readDataEvent = ReadEvent(protocol)
        readDataEvent.progress = protocol.startOffset
        readDataEvent.total = total
        readDataEvent.payload = data
        readDataEvent.type = type
        return readDataEvent
    }

    /**
     * Leaves progress and payload unset.
     */
    @Synchronized
    protected fun buildReadMessageEvent(
        protocol: AbstractProtocol,
        message: String,
        total: Int,
        type: Int
    ): ReadEvent {
        val readMessageEvent = ReadEvent(protocol)
        readMessageEvent.total = total
        readMessageEvent.message = message
        readMessageEvent.type = type
        return readMessageEvent
    }

    /**
     * Sets only total and type; used for progress, cancel and finish write events.
     */
    @Synchronized
    protected fun buildWriteProgressEvent(
        protocol: AbstractProtocol,
        total: Int,
        type: Int
    ): WriteEvent {
        val writeEvent = WriteEvent(protocol)
        writeEvent.total = total
        writeEvent.type = type
        return writeEvent
    }

    /**
     * Open for subclasses; types outside the seven handled states are ignored.
     */
    open fun dispatchReadEvent(readEvent: ReadEvent) {
        if (!isTasksAvailable) {
            return
        }
        when (readEvent.type) {
            EventState.START -> {
                readListener?.onStart(readEvent)
            }

            EventState.PROGRESS -> {
                readListener?.onProgress(readEvent)
            }

            EventState.ERROR -> {
                readListener?.onError(readEvent)
            }

            EventState.CANCEL -> {
                readListener?.onCancel(readEvent)
            }

            EventState.FINISH -> {
                readListener?.onFinish(readEvent)
            }

            EventState.RESUME -> {
                readListener?.onResume(readEvent)
            }

            EventState.PAUSE -> {
                readListener?.onPause(readEvent)
            }

            else -> {

            }
        }
    }

    /**
     * Open for subclasses; EXCEPTION and ERROR both reach onError, and unknown types are ignored.
     */
    open fun dispatchWriteEvent(event: WriteEvent) {
        if (!isWriteInProgress) {
            return
        }
        when (event.type) {
            EventState.FINISH -> {
                writeListener?.onFinish(event)
            }

            EventState.PROGRESS -> {
                writeListener?.onProgress(event)
            }

            EventState.EXCEPTION,
            EventState.ERROR -> {
                writeListener?.onError(event)
            }

            EventState.CANCEL -> {
                writeListener?.onCancel(event)
            }

            EventState.START -> {
                writeListener?.onStart(event)
            }

            EventState.RESUME -> {
                writeListener?.onResume(event)
            }

            EventState.PAUSE -> {
                writeListener?.onPause(event)
            }

            else -> {

            }
        }
    }

    /**
     * Orders by ascending priority, so the smallest value is served first: with priorities 5 and
     * -3 queued, compare gives -3 before 5 and the -3 task is the head. Tasks with Int.MIN_VALUE
     * therefore come before tasks of any other priority.
     */
    private class TaskPriorityComparator : Comparator<Task> {
        override fun compare(lhs: Task, rhs: Task): Int {
            return if (Comparisons.isNull(lhs) && Comparisons.isNull(rhs)) {
                0
            } else if (Comparisons.isNotNull(lhs) && Comparisons.isNull(rhs)) {
                1
            } else {
                lhs.priority.compareTo(rhs.priority)
            }
        }
    }

}
