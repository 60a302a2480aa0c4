/*
 * Callback taking the scanned label item that was clicked.
 */
package com.beldelin.one.demo.connect;

public interface OnClickListener {
    void onBleScanClick(ScanItem item);

}
