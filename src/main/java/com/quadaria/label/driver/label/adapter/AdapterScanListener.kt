/*
 * Receives scan progress: a start notice, each adapter as found, and a result list.
 */
package com.quadaria.label.driver.label.adapter

interface AdapterScanListener {
    fun onScanStart()

    fun onScanResult(adapterList: List<Adapter>)

    fun onScan(adapter: Adapter)
}
