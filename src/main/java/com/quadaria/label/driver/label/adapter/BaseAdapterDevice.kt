/*
 * Device that holds a connection to one adapter, chosen by address or object, with a configurable
 * connect timeout and an optional listener for connection events.
 */
package com.quadaria.label.driver.label.adapter

import com.quadaria.label.driver.label.Device

interface BaseAdapterDevice : Device {
    fun connect(address: String)

    fun connect(adapter: Adapter?)

    fun isConnected(): Boolean

    fun getAdapter(): Adapter?

    fun disconnect()

    fun destroy()

    fun setConnTimeout(timeout: Int)

    fun stopScan()

    var adapterConnectListener: AdapterConnectListener?
}
