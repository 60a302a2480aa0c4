/*
 * Exposes a label's state as seen over BLE: signal strength, a status byte, sensor type, power,
 * current temperature and humidity readings, and temperature and humidity work limits, both custom
 * and label-defined. The status and normal/abnormal flags are compared against the byte constants
 * below.
 */
package com.quadaria.label.driver.label.ble

import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.adapter.Adapter

interface AdapterBle : Adapter {

    val rssi: Int
    val labelStatus: Byte
    val sensorType: FirmwareInfo.SensorType

    val power: Float

    /**
     * Nullable, so a reading may be absent.
     */
    val temp: Float?

    val customTempWorkLimitedUp: Float
    val customTempWorkLimitedDown: Float
    val customRhWorkLimitedUp: Float
    val customRhWorkLimitedDown: Float

    val labelTempWorkLimitedUp: Float
    val labelTempWorkLimitedDown: Float

    val labelId: String?

    val rh: Int?

    val isUnusedLabel: Boolean
    val isOneOffLabel: Boolean
    val isRecordingStatus: Boolean

    val isHasBootButton: Boolean

    val isLcdDevice: Boolean

    val isAttachableExternalSensor: Boolean

    val isTempNormal: Boolean
    val isRhNormal: Boolean


    companion object {


        const val STATUS_UNKNOWN: Byte = 0xFF.toByte()

        const val STATUS_READY: Byte = 0x33

        const val STATUS_RECORDING: Byte = 0x55
        /**
         * Calling toByte on values above 0x7F yields negative bytes; for example, 0xCC becomes -52
         * and 0xFF becomes -1.
         */
        const val STATUS_STOP: Byte = 0xCC.toByte()
        const val STATUS_IDLE: Byte = 0xAA.toByte()

        /**
         * Temperature flags are 0xA0 and 0xA1, and humidity flags are 0x50 and 0x51; in each pair,
         * only the lowest bit separates normal from abnormal.
         */
        const val TEMP_NORMAL: Byte = 0xA0.toByte()
        const val TEMP_ABNORMAL: Byte = 0xA1.toByte()

        const val RH_NORMAL: Byte = 0x50
        const val RH_ABNORMAL: Byte = 0x51
    }

}
