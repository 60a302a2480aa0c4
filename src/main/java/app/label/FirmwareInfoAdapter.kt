/*
 * Exposes a FirmwareData as FirmwareInfo; each getter reads the wrapped object on every call, so
 * later changes to it show through.
 */
package app.label

import com.quadaria.label.driver.label.FirmwareInfo
import label.transfer.FirmwareInfoCommand.FirmwareData

open class FirmwareInfoAdapter(val firmwareInfo: FirmwareData) : FirmwareInfo {
    override val frameCapacity: Int get() {
        return firmwareInfo.capacity
    }

    override val hardwareVersion: String get() {
        return firmwareInfo.hwVersion
    }

    override val labelCapacity: Int get() {
        // labelCapacity comes from interval, not capacity, which feeds frameCapacity.
        return firmwareInfo.interval
    }

    override val labelTempWorkLimitDown: Float get() {
        return firmwareInfo.lowerLimit
    }

    override val labelTempWorkLimitedUp: Float get() {
        return firmwareInfo.upperLimit
    }

    override val remoteFirmwareVersion: String get() {
        // The remote firmware version is the type field, while the full firmware version is
        // fwVersionBcd.
        return firmwareInfo.type
    }

    override val sensorType: FirmwareInfo.SensorType get() {
        return firmwareInfo.sensorType
    }

    override val stcFirmwareVersion: String get() {
        return firmwareInfo.fwVersion
    }

    override val stcFirmwareVersionFull: String get() {
        return firmwareInfo.fwVersionBcd
    }

    override val transmitVelocity: Int get() {
        // transmitVelocity returns sampleCount.
        return firmwareInfo.sampleCount
    }

    override val isHasBootButton: Boolean get() {
        // isHasBootButton returns the enabled flag.
        return firmwareInfo.enabled
    }
}
