/*
 * Adds adapter scanning to a connectable device; scans run for SCAN_DURATION (8100) unless a
 * period is given, and report to adapterScanListener.
 */
package com.quadaria.label.driver.label.adapter

interface AdapterDevice : BaseAdapterDevice {

    @Throws(AdapterException::class)
    fun scanAdapter(scanPeriod: Long = SCAN_DURATION)
    var adapterScanListener: AdapterScanListener

    companion object {
        const val SCAN_DURATION = 8100L
    }
}
