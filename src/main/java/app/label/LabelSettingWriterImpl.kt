package app.label

import channel.BaseLabelDriver
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.LabelSettingWriteListener
import com.quadaria.label.driver.label.RecycleLabelSettingWriter

/**
 * Stores the most recent listener and delegates the actual write to the driver.
 */
class LabelSettingWriterImpl(
    private val settingTaskManager: BaseLabelDriver
) : RecycleLabelSettingWriter {

    override var labelSettingWriterListener: LabelSettingWriteListener? = null

    /**
     * Resets and unlocks the driver, then clears the write listener on both the driver and this
     * writer.
     */
    override fun close() {
        this.settingTaskManager.resetAndUnlock()
        this.settingTaskManager.labelSettingWriterListener = null
        this.labelSettingWriterListener = null
    }

    override fun write(setting: LabelSetting?, listener: LabelSettingWriteListener?) {
        this.labelSettingWriterListener = listener
        this.settingTaskManager.write(setting, listener)
    }

    override fun write(setting: LabelSetting.LabelSettingRecycle, listener: LabelSettingWriteListener) {
        this.labelSettingWriterListener = listener
        this.settingTaskManager.write(setting, listener)
    }
}
