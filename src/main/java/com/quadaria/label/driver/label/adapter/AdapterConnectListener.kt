/*
 * Callbacks for connection, disconnection and failure, each receiving an AdapterEvent that
 * describes the change.
 */
package com.quadaria.label.driver.label.adapter

interface AdapterConnectListener {
    fun onConnected(connectEvent: AdapterEvent)

    fun onDisconnect(disconnectEvent: AdapterEvent)

    fun onException(exceptionEvent: AdapterEvent)
}
