/*
 * A Channel that reads a LabelSetting and reports to a LabelSettingReadListener, passed per call
 * or held in a property.
 */
package com.quadaria.label.driver.label

interface LabelSettingReader : Channel {
    fun read(labelSetting: LabelSetting, listener: LabelSettingReadListener)
    var labelSettingReadListener: LabelSettingReadListener?
}
