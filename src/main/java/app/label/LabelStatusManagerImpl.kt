package app.label

import channel.BaseLabelDriver
import com.quadaria.label.driver.label.LabelStatusListener
import com.quadaria.label.driver.label.LabelStatusManager
import com.quadaria.label.driver.label.ModeException

/**
 * Delegates each status operation to the driver, which checks the device mode.
 */
class LabelStatusManagerImpl(
    private val settingTaskManager: BaseLabelDriver
) : LabelStatusManager {

    /**
     * Resets and unlocks the driver and, as the reader and writer do, drops the listener, which
     * would otherwise get the status that every later connection loads.
     */
    override fun close() {
        this.settingTaskManager.resetAndUnlock()
        this.settingTaskManager.setStatusListener(null)
    }

    override fun boot(listener: LabelStatusListener?) {
        this.settingTaskManager.boot(listener)
    }

    @Throws(ModeException::class)
    override fun change(mode: Int, listener: LabelStatusListener?) {
        this.settingTaskManager.change(mode, listener)
    }

    override fun loadStatus(listener: LabelStatusListener?) {
        this.settingTaskManager.loadStatus(listener)
    }

    override fun timeSync(listener: LabelStatusListener?) {
        this.settingTaskManager.timeSync(listener)
    }

    override fun readDeviceClock(listener: LabelStatusListener?) {
        this.settingTaskManager.readDeviceClock(listener)
    }
}
