/*
 * Callback that ScanListAdapter invokes with the ScanItem behind a tapped row or scan button.
 */
package com.beldelin.one.demo.connect;

public interface OnScanItemClickListener {

    void onBleScanItemClick(ScanItem scanItem);

}
