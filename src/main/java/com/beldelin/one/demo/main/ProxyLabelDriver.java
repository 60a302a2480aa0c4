/*
 * Looks up the device that LabelDriver.INSTANCE registers under the name "BLE" and returns it as
 * an AdapterDevice.
 */
package com.beldelin.one.demo.main;

import com.quadaria.label.driver.label.LabelDriver;
import com.quadaria.label.driver.label.adapter.AdapterDevice;

public class ProxyLabelDriver {

    public static AdapterDevice getBleDevice() {
        // A null result passes through the cast, while any other type throws ClassCastException.
        AdapterDevice bleDevice = (AdapterDevice)
                LabelDriver.INSTANCE.getDevice("BLE");
        return bleDevice;
    }
}
