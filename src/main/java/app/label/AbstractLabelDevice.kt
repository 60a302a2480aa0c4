/*
 * Base for label devices that hands out reader, writer and status-manager objects over the
 * concrete driver, each gated by the current mode and by a single-label lock. Callers set mode,
 * then request one of these for a label, which locks that label; no other label can be locked
 * until unlock clears it. Label events are built with createLabelEvent and posted to the main
 * thread, where the listener callback is picked by event type. initContext stores the application
 * context and initializes configuration and the file cache once.
 */
package app.label

import android.content.Context
import app.codec2.Comparisons
import app.codec2.SdkLog
import app.executor.ExecutorsHolder
import channel.BaseLabelDriver
import com.quadaria.label.driver.label.Device
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelEvent
import com.quadaria.label.driver.label.LabelListener
import com.quadaria.label.driver.label.LabelSettingReader
import com.quadaria.label.driver.label.LabelSettingRecyclableReader
import com.quadaria.label.driver.label.LabelSettingWriter
import com.quadaria.label.driver.label.LabelStatusManager
import com.quadaria.label.driver.label.LockException
import com.quadaria.label.driver.label.ModeException

abstract class AbstractLabelDevice : Device {
    abstract fun getDriver(): BaseLabelDriver

    override fun getLabelSettingReader(label: Label, readPassword: String): LabelSettingReader {
        // Only mode 21 allows reading; the label is then locked with a Long.MAX_VALUE timeout.
        if (Comparisons.isNotEqual(mode, 21)) {
            throw ModeException("\u8bbe\u5907\u4e3a\u975e\u8bfb\u6a21\u5f0f\uff0c\u7cfb\u7edf\u5c1d\u8bd5\u8bfb\u9519\u8bef\u3002")
        }
        if (Comparisons.isNull(label)) {
            throw LockException()
        }
        lock(label, Long.MAX_VALUE)
        return LabelSettingReaderImpl(getDriver())
    }

    override fun getLabelSettingRecyclableReader(label: Label, readPassword: String): LabelSettingRecyclableReader{
        // Works only if the reader from getLabelSettingReader also implements
        // LabelSettingRecyclableReader; otherwise the cast throws ClassCastException.
        return getLabelSettingReader(label,readPassword) as LabelSettingRecyclableReader
    }

    @Throws(LockException::class, ModeException::class)
    override  fun getLabelSettingWriter(label: Label, writePassword: String): LabelSettingWriter {
        // Only mode 22 allows writing, and the lock is taken with timeout 0.
        if (Comparisons.isNotEqual(mode, 22)) {
            throw ModeException("\u8bbe\u5907\u4e3a\u975e\u5199\u6a21\u5f0f\uff0c\u7cfb\u7edf\u5c1d\u8bd5\u5199\u9519\u8bef\u3002")
        }
        if (Comparisons.isNull(label)) {
            throw LockException()
        }
        lock(label, 0)
        return LabelSettingWriterImpl(getDriver())
    }

    @Throws(LockException::class, ModeException::class)
    override  fun getLabelStatusManager(label: Label): LabelStatusManager {
        // Tests bit 0x1000 alone: mode 0x1016 passes because 0x1016 and 0x1000 gives 4096, while
        // mode 22 fails.
        if (Comparisons.isNotEqual(mode and 0x1000, 4096)) {
            throw ModeException("\u8bbe\u5907\u4e3a\u975e\u72b6\u6001\u7ba1\u7406\u6a21\u5f0f\uff0c\u7cfb\u7edf\u5c1d\u8bd5\u5199\u9519\u8bef\u3002")
        }
        if (Comparisons.isNull(label)) {
            throw LockException()
        }
        lock(label, 0)
        return LabelStatusManagerImpl(getDriver())
    }

    override fun initContext(context: Context) {
        // Only the first call takes effect; later contexts are ignored, so the initializers run
        // once per instance.
        if (Comparisons.isNull(mContext)) {
            mContext = context.applicationContext
            ConfigInitializer.init(context.applicationContext)
            LabelFileCache.getInstance().init(context.applicationContext)
        }
    }

    private var mContext: Context? = null

    val context: Context? get() {
        return mContext
    }

    /**
     * 当前锁定的标签。
     */
    override var locked: Label? = null

    @Throws(LockException::class)
    override fun lock(label: Label, timeout: Long) {
        // Re-locking the label already held (by equals) only replaces the timeout; any other label
        // throws while one is held.
        if (locked == null) {
            locked = label
        } else if (locked != label) {
            SdkLog.debug("lockedLabel=$locked label=$label")
            throw LockException("Current locked label: " + locked!!.id + ", try to lock label: " + label.id)
        }
         this.timeout = timeout
    }

    override fun unlock() {
        locked = null
        timeout = 0
    }

    override var mode: Int = 0

    override var timeout: Long = 0

    fun createLabelEvent(newLabel: Label?, oldLabel: Label?, eventType: Int, message: String):LabelEvent{
        val labelEvent = LabelEvent(newLabel)
        labelEvent.eventType = eventType
        // The new label serves both as the event source and as newLabel.
        labelEvent.newLabel = newLabel
        labelEvent.oldLabel = oldLabel
        labelEvent.message = message
        return labelEvent
    }

    fun dispatchEvent(event: LabelEvent) {
        ExecutorsHolder.appExecutors.mainThread.execute { notifyListener(event, this) }
    }

    override var labelListener: LabelListener? = null

    private fun notifyListener(event: LabelEvent, device: AbstractLabelDevice) {
        // Type 3 and any type outside 1, 2 and 4 to 8 reach no callback.
        when (event.eventType) {
            2 -> device.labelListener?.onLabelNotApplicable(event)
            1 -> device.labelListener?.onLabelChanged(event)
            4 -> device.labelListener?.onLabelAttached(event)
            5 ->
                device.labelListener?.onLabelUnattached(event)
            6, 7, 8 ->
                device.labelListener?.onLabelException(event)
        }
    }
}
