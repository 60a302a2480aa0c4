package app.label

import channel.BaseLabelDriver
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.LabelSettingReadListener
import com.quadaria.label.driver.label.LabelSettingReader
import com.quadaria.label.driver.label.LabelSettingRecyclableReader
import com.quadaria.label.driver.label.LabelSettingRecycleReadListener

/**
 * Stores the most recent listener of each kind and delegates the actual read to the driver.
 */
class LabelSettingReaderImpl(
    private val settingTaskManager: BaseLabelDriver
) : LabelSettingReader,
    LabelSettingRecyclableReader {

    private var labelSettingReadListener: LabelSettingReadListener? = null
    private var labelSettingRecycleReadListener: LabelSettingRecycleReadListener? = null

    /**
     * Resets and unlocks the driver, then clears the plain read listener on both the driver and
     * this reader. The recycle listener is kept.
     */
    override fun close() {
        this.settingTaskManager.resetAndUnlock()
        this.settingTaskManager.setLabelSettingReadListener(null)
        this.setLabelSettingReadListener(null)
    }

    override fun getLabelSettingReadListener(): LabelSettingReadListener? = this.labelSettingReadListener

    override fun getLabelSettingRecycleReadListener(): LabelSettingRecycleReadListener? = this.labelSettingRecycleReadListener

    /**
     * The listener is stored before the read starts, so the getter already returns it while the
     * driver runs.
     */
    override fun read(labelSetting: LabelSetting.LabelSettingRecycle, listener: LabelSettingRecycleReadListener) {
        this.setLabelSettingRecycleReadListener(listener)
        this.settingTaskManager.read(labelSetting, listener)
    }

    override fun setLabelSettingReadListener(settingReadListener: LabelSettingReadListener?) {
        this.labelSettingReadListener = settingReadListener
    }

    override fun setLabelSettingRecycleReadListener(settingRecycleReadListener: LabelSettingRecycleReadListener?) {
        this.labelSettingRecycleReadListener = settingRecycleReadListener
    }

    override fun read(labelSetting: LabelSetting, listener: LabelSettingReadListener) {
        this.setLabelSettingReadListener(listener)
        this.settingTaskManager.read(labelSetting, listener)
    }
}
