/*
 * Callbacks for writing a setting, covering start, progress, pause, resume and the two outcomes,
 * failed or finished, all with non-null events.
 */
package com.quadaria.label.driver.label

interface LabelSettingWriteListener {
    fun onWriteStart(event: LabelSettingWriteEvent)
    fun onWriteProgress(event: LabelSettingWriteEvent)
    fun onWriteFailed(event: LabelSettingWriteEvent)
    fun onWriteFinish(event: LabelSettingWriteEvent)
    fun onWritePause(event: LabelSettingWriteEvent)
    fun onWriteResume(event: LabelSettingWriteEvent)
}
