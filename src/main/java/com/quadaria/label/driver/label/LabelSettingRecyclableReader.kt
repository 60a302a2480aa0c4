/*
 * A Channel that reads a recyclable label's setting and reports to a
 * LabelSettingRecycleReadListener, which adds a per-record callback.
 */
package com.quadaria.label.driver.label

import com.quadaria.label.driver.label.LabelSetting.LabelSettingRecycle

interface LabelSettingRecyclableReader : Channel {
    fun read(

        labelSetting: LabelSettingRecycle,
        listener: LabelSettingRecycleReadListener
    )

    var labelSettingRecycleReadListener: LabelSettingRecycleReadListener?
}
