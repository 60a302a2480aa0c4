package com.beldelin.one.zxinglibrary.bean;

import java.io.Serializable;

/**
 * Options of the QR scan screen, passed to CaptureActivity as the "zxingConfig" extra.
 */
public class ZxingConfig implements Serializable {
    /** Decode the whole camera picture instead of the square in its middle. */
    private boolean fullScreenScan;

    public boolean isFullScreenScan() {
        return fullScreenScan;
    }

    public void setFullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
    }
}
