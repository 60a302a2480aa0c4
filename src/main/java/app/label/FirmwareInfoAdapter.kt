package app.label

import com.quadaria.label.driver.label.FirmwareInfo
import label.transfer.FirmwareInfoCommand.FirmwareData

/**
 * Every getter reads the wrapped data on each call. Several read fields with other names.
 */
open class FirmwareInfoAdapter(val firmwareInfo: FirmwareData) : FirmwareInfo {
    override fun getFrameCapacity(): Int {
        return firmwareInfo.capacity
    }

    override fun getHardwareVersion():String {
        return firmwareInfo.hwVersion
    }

    /**
     * Label capacity comes from the interval field.
     */
    override fun getLabelCapacity(): Int{
        return firmwareInfo.interval
    }

    override fun getLabelTempWorkLimitDown(): Float {
        return firmwareInfo.lowerLimit
    }

    override fun getLabelTempWorkLimitedUp(): Float {
        return firmwareInfo.upperLimit
    }

    override fun getRemoteFirmwareVersion(): String {
        return firmwareInfo.type
    }

    override fun getSensorType(): FirmwareInfo.SensorType {
        return firmwareInfo.sensorType
    }

    override fun getStcFirmwareVersion(): String {
        return firmwareInfo.fwVersion
    }

    override fun getStcFirmwareVersionFull(): String {
        return firmwareInfo.fwVersionBcd
    }

    /**
     * Transmit velocity comes from sampleCount.
     */
    override fun getTransmitVelocity(): Int {
        return firmwareInfo.sampleCount
    }

    /**
     * The boot button flag comes from enabled.
     */
    override fun isHasBootButton(): Boolean {
        return firmwareInfo.enabled
    }
}
