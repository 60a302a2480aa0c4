/*
 * Defines the callbacks through which the BLE layer reports link state changes, scan results and
 * received data.
 */
package com.beldelin.one.h7.ble;

import android.bluetooth.BluetoothDevice;

/**
 *
 * 蓝牙回调接口
 *
 */
public interface IBleCallBack {
    void onBleStateChanged(CONNECTION_STATE state);
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    void handleLeData(byte[] result);

}
