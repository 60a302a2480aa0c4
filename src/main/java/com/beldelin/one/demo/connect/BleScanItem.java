/*
 * Builds one scan-list row from a BLE adapter's advertised data, copying its identity, status,
 * power and sensor readings into the fields inherited from ScanItem.
 */
package com.beldelin.one.demo.connect;

import android.util.Log;

import com.beldelin.one.R;
import com.quadaria.label.driver.label.FirmwareInfo;
import com.quadaria.label.driver.label.ble.AdapterBle;

/**
 * 扫描列表中的BLE标签条目
 */
public class BleScanItem extends ScanItem {

    private int tempNormal = R.drawable.temp_normal;
    private int tempAbnormal = R.drawable.temp_abnormal;
    String address = null;
    int rssi = 0;
    final AdapterBle adapter;

    BleScanItem(AdapterBle adapterBle) {
        address = adapterBle.getAddress();
        rssi = adapterBle.getRssi();
        adapter = adapterBle;
        labelId = adapterBle.getLabelId();
        // The warning flag and icon depend on both sensors: a normal temperature with abnormal
        // humidity still gives isWarnings true and the abnormal icon.
        if (adapterBle.isTempNormal() && adapterBle.isRhNormal()) {
            isWarnings = false;
            tempMarkResource = tempNormal;
        } else {
            isWarnings = true;
            tempMarkResource = tempAbnormal;
        }
        isRecording = adapterBle.isRecordingStatus();
        isLcdDevice = adapterBle.isLcdDevice();
        Log.i("ceshi77771", "ceshi7777:" + adapterBle.getTemp());
        Log.i("ceshi7777", "ceshi7777:" + adapterBle.getCustomTempWorkLimitedDown());
        Log.i("ceshi77771", "ceshi7777:" + adapterBle.getCustomTempWorkLimitedUp());

        power = adapterBle.getPower();
        nickname = adapterBle.getName();


        isOneOffLabel = adapterBle.isOneOffLabel();
        // True only when the sensor type is exactly TEMP.
        isTempOnlyLabel = adapterBle.getSensorType() == FirmwareInfo.SensorType.TEMP;

        status = adapterBle.getLabelStatus();
        min_temp = adapterBle.getCustomTempWorkLimitedDown();
        max_temp = adapterBle.getCustomTempWorkLimitedUp();

        // Readings are copied only when present, so a missing value leaves the inherited field as
        // it was.
        if (adapterBle.getRh() != null) {
            hum = adapterBle.getRh();
        }

        if (adapterBle.getTemp() != null) {
            temp = adapterBle.getTemp();
        }
    }
}
