/*
 * A Channel that writes a LabelSetting; both the setting and the listener may be null.
 */
package com.quadaria.label.driver.label

interface LabelSettingWriter : Channel {
    fun write(
        setting: LabelSetting?,
        listener: LabelSettingWriteListener?
    )

    var labelSettingWriterListener: LabelSettingWriteListener?
}
