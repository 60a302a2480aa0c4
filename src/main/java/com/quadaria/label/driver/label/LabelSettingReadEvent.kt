/*
 * Event passed to read listeners, carrying the setting being read, its raw data, record count and
 * file path.
 */
package com.quadaria.label.driver.label

open class LabelSettingReadEvent(source: LabelSetting) : DataExchangeEvent(source.label) {
    val labelSetting: LabelSetting = source

    var data: ByteArray? = null

    /**
     * Initialised from the file's name, so the absolute-path fallback only applies after the field
     * is set to null; with no file both stay null.
     */
    var filePath: String? = labelSetting.file?.name
        get() {
            if (field == null) {
                field = labelSetting.file?.absolutePath
            }
            return field
        }
    var recordAmount: Int = 0

    init {
        label = source.label
    }
}
