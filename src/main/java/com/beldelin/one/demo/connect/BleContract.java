/*
 * Declares the contract between the BLE screens and their presenters. A presenter receives a view
 * through takeView, runs scans, connects or reads, and reports each outcome by calling the
 * matching show method. The read and book-config screens extend the base View and Presenter pair
 * with their own steps.
 */
package com.beldelin.one.demo.connect;

import com.beldelin.one.demo.main.BasePresenter;
import com.beldelin.one.demo.main.BaseView;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelSettingReadEvent;
import com.quadaria.label.driver.label.adapter.Adapter;
import com.quadaria.label.driver.label.adapter.AdapterEvent;
import com.quadaria.label.driver.label.ble.AdapterBle;

import java.util.List;

public interface BleContract {

    /**
     * Callbacks the presenters invoke for scan progress, connection events and location-permission
     * problems; BlePresenterImpl also expects the object to be a Fragment.
     */
    interface View extends BaseView<Presenter> {

        void showScanStart();

        void showDstScanStart();

        void showScanResult(List<BleScanItem> adapters);

        void showScan(ScanItem scanItem);

        void showScanEmpty();

        void showConnected(AdapterEvent adapterEvent);

        void showDisconnect(AdapterEvent adapterEvent);

        void showException(AdapterEvent adapterEvent);

        void showConnectStart();

        void showLocationServiceDisabled();

        void showLocationPermissionRefused();
    }

    interface Presenter extends BasePresenter<View> {

        void scan(int requestCode);

        void checkBleOpen();
    }

    /**
     * Implemented by BleReadPresenter, which pairs it with a BleReadView to report read progress.
     */
    interface ReadPresenter extends Presenter {
        void disconnect();

        void disconnect(Adapter adapter);

        void connect(Adapter adapter);

        void read(Label label);
    }

    interface BleReadView extends View {

        void showReadStart();

        void showReadProgress(LabelSettingReadEvent event);

        void showReadFinish(LabelSettingReadEvent event);

        void showReadPause(LabelSettingReadEvent event);

        void showReadResume();

        void showReadCancel(LabelSettingReadEvent event);

        void showLabelSettingEmpty();

        void showLabelResolveException();
    }

    interface BookConfigPresenter extends Presenter {

        void bookAdapter(Adapter adapter);
    }

    interface BookConfigView extends View {

        void showTemplate(AdapterBle bleAdapter);
    }
}
