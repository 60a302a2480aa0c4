/*
 * An event passed to write listeners, tied to the label being written.
 */
package com.quadaria.label.driver.label

class LabelSettingWriteEvent(source: Label) : DataExchangeEvent(source) {
    init {
        label = source
    }
}
