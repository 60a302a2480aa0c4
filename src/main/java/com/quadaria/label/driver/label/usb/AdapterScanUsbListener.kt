/*
 * Extends the generic adapter scan listener with onUnmount, which receives the affected Adapter.
 */
package com.quadaria.label.driver.label.usb

import com.quadaria.label.driver.label.adapter.Adapter
import com.quadaria.label.driver.label.adapter.AdapterScanListener

interface AdapterScanUsbListener: AdapterScanListener {
    fun onUnmount(adapter: Adapter)
}
