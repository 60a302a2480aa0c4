package com.beldelin.one.h7.detail.bean;

/**
 * One entry of "getBluetoothDevice": the time of the newest record the service holds for a
 * device, as "yyyy-MM-dd HH:mm:ss".
 */
public class ResultGetLastIndex {
    private String timestamps;

    public String getTimestamps() {
        return timestamps;
    }
}
