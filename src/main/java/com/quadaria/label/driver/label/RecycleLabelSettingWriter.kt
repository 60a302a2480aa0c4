/*
 * A writer adding an overload for recyclable settings whose setting and listener, unlike the
 * inherited write, must be non-null.
 */
package com.quadaria.label.driver.label

import com.quadaria.label.driver.label.LabelSetting.LabelSettingRecycle

interface RecycleLabelSettingWriter : LabelSettingWriter {
    fun write(

        setting: LabelSettingRecycle,
        listener: LabelSettingWriteListener
    )
}
