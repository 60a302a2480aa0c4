/*
 * Reuses the shared BLE scan and connect handling and adds one step: a chosen adapter is cast to
 * AdapterBle and passed to the attached view's showTemplate.
 */
package com.beldelin.one.demo.connect;

import com.quadaria.label.driver.label.adapter.Adapter;
import com.quadaria.label.driver.label.ble.AdapterBle;

public class BleBookConfigPresenter extends BlePresenterImpl
        implements BleContract.BookConfigPresenter {

    private BleContract.BookConfigView bookView = null;

    @Override
    public void bookAdapter(Adapter adapter) {
        // The cast comes before the view check, so a non-BLE adapter throws even when no view is
        // attached.
        AdapterBle bleAdapter = (AdapterBle) adapter;
        if (bookView != null) {
            bookView.showTemplate(bleAdapter);
        }
    }

    @Override
    public void takeView(BleContract.View view) {
        super.takeView(view);
        bookView = (BleContract.BookConfigView) view;
    }

    @Override
    public void dropView() {
        super.dropView();
        bookView = null;
    }
}
