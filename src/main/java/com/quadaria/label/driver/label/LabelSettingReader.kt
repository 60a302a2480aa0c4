package com.quadaria.label.driver.label

interface LabelSettingReader : Channel {
    fun read(labelSetting: LabelSetting, listener: LabelSettingReadListener)
    /**
     * Non-null here, unlike the listener properties of the recyclable reader and the writer.
     */
    var labelSettingReadListener: LabelSettingReadListener
}
