/*
 * Callbacks for the stages of a setting read; finish, pause and resume may receive a null event,
 * while start, progress and cancel never do.
 */
package com.quadaria.label.driver.label

interface LabelSettingReadListener {
    fun onReadStart(event: LabelSettingReadEvent)
    fun onReadProgress(event: LabelSettingReadEvent)
    fun onReadFinish(event: LabelSettingReadEvent?)
    fun onReadPause(event: LabelSettingReadEvent?)
    fun onReadResume(event: LabelSettingReadEvent?)
    fun onReadCancel(event: LabelSettingReadEvent)
}
