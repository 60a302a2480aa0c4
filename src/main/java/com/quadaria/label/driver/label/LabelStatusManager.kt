/*
 * A Channel for label status commands (boot, mode change, status load, time sync and clock read),
 * each answering through an optional listener; change may throw ModeException.
 */
package com.quadaria.label.driver.label

interface LabelStatusManager : Channel {
    fun boot(listener: LabelStatusListener?)

    @Throws(ModeException::class)
    fun change(mode: Int, listener: LabelStatusListener?)

    fun loadStatus(listener: LabelStatusListener?)

    fun timeSync(listener: LabelStatusListener?)

    fun readDeviceClock(listener: LabelStatusListener?)
}
