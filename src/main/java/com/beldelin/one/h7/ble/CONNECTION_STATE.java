/*
 * Lists the phases a BLE link reports, from scanning through connecting to disconnect.
 */
package com.beldelin.one.h7.ble;

public enum CONNECTION_STATE {

    SCANNING, CONNECTED, CONNECTING, DISCONNECT, STOP_SCAN
}
