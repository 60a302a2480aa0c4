/*
 * Shared constants: int request codes for Bluetooth-related permission and location checks, and a
 * string key that tags the BLE configuration fragment.
 */
package com.beldelin.one.demo.main;

/**
 * 常用常量
 */
public class CodeEnum {

    // Permission Codes
    public static final int PERMISSION_BLUETOOTH_READ = 0x07;
    public static final int PERMISSION_BLUETOOTH_BOOK = 0x77;
    public static final int PERMISSION_BLUETOOTH_SCAN_LOCATION_DENIED = 0x0A;
    public static final int PERMISSION_BLUETOOTH_SCAN_LOCATION_SERVICE_DISABLED = 0x0B;

    // Fragment
    public static final String KEY_FRAGMENT_CONFIG_BLE = "KEY_FRAGMENT_CONFIG_BLE";
}
