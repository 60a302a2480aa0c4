/*
 * Passes setting read requests to a BaseLabelDriver and remembers the listener of the latest
 * request of each kind. Both read overloads store their listener before delegating. close resets
 * and unlocks the driver, then clears the driver's plain listener and this object's plain
 * listener.
 */
package app.label

import channel.BaseLabelDriver
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.LabelSettingReadListener
import com.quadaria.label.driver.label.LabelSettingReader
import com.quadaria.label.driver.label.LabelSettingRecyclableReader
import com.quadaria.label.driver.label.LabelSettingRecycleReadListener

class LabelSettingReaderImpl(
    private val settingTaskManager: BaseLabelDriver
) : LabelSettingReader,
    LabelSettingRecyclableReader {

    override var labelSettingReadListener: LabelSettingReadListener? = null
    override var labelSettingRecycleReadListener: LabelSettingRecycleReadListener? = null

    override fun close() {
        // The driver is reset and unlocked before the listeners are cleared; the recycle listener
        // field is left unchanged.
        this.settingTaskManager.resetAndUnlock()
        this.settingTaskManager.labelSettingReadListener = null
        this.labelSettingReadListener = null
    }

    override fun read(labelSetting: LabelSetting.LabelSettingRecycle, listener: LabelSettingRecycleReadListener) {
        this.labelSettingRecycleReadListener = listener
        this.settingTaskManager.read(labelSetting, listener)
    }

    override fun read(labelSetting: LabelSetting, listener: LabelSettingReadListener) {
        this.labelSettingReadListener = listener
        // Each call replaces the previously stored listener of the same kind before the driver
        // starts reading.
        this.settingTaskManager.read(labelSetting, listener)
    }
}
