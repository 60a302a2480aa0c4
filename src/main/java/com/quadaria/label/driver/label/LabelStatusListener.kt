/*
 * Callbacks for boot, time sync, status load and device clock results; the clock callback takes a
 * DeviceClockEvent instead.
 */
package com.quadaria.label.driver.label

interface LabelStatusListener {
    fun onBooted(event: LabelStatusEvent)

    fun onTimeSync(event: LabelStatusEvent)

    fun onLoadedStatus(event: LabelStatusEvent)

    fun onTimeClockLoaded(event: DeviceClockEvent)
}
