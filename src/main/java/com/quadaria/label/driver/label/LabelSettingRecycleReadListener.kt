/*
 * Read callbacks for recyclable labels, every one taking a non-null event.
 */
package com.quadaria.label.driver.label

interface LabelSettingRecycleReadListener {
    fun onReadStart(event: LabelSettingRecycleReadEvent)
    fun onReadProgress(event: LabelSettingRecycleReadEvent)
    /**
     * Reports a finished Record, separately from onReadFinish for the whole read.
     */
    fun onReadRecordFinish(event: LabelSettingRecycleReadEvent)
    fun onReadFinish(event: LabelSettingRecycleReadEvent)
    fun onReadPause(event: LabelSettingRecycleReadEvent)
    fun onReadResume(event: LabelSettingRecycleReadEvent)
    fun onReadCancel(event: LabelSettingRecycleReadEvent)
}
