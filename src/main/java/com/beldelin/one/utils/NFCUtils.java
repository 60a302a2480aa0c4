package com.beldelin.one.utils;

/**
 * Values of the NFC label's records.
 */
public class NFCUtils {

    /**
     * The temperature in °C of a record's first two bytes given as 4 hex digits (a big-endian
     * short), scaled as the SDK scales a label's raw values with its default boot region
     * (SensorSource.TemperatureReading): (raw - 4685) / 100, so "1C11" (7185) gives 25.0.
     */
    public static float strFromat(String hex) {
        return ((short) Integer.parseInt(hex, 16) - 4685) / 100f;
    }
}
