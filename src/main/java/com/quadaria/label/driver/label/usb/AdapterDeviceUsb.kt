/*
 * Describes a USB adapter device with a nullable scan listener and a scan call whose period
 * defaults to SCAN_DURATION.
 */
package com.quadaria.label.driver.label.usb

import com.quadaria.label.driver.label.adapter.BaseAdapterDevice

interface AdapterDeviceUsb : BaseAdapterDevice {
    fun getAdapterScanListener(): AdapterScanUsbListener?
    fun setAdapterScanListener(listener: AdapterScanUsbListener?)

    fun scanAdapter(scanPeriod: Long= SCAN_DURATION)

    companion object{
        const val SCAN_DURATION = -1L
    }
}
