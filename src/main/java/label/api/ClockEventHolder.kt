/*
 * Exposes a DeviceClockEvent from whatever implements it.
 */
package label.api

import com.quadaria.label.driver.label.DeviceClockEvent

interface ClockEventHolder {
    val clockEvent: DeviceClockEvent
}
