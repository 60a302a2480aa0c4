/*
 * Base presenter that runs a BLE label scan and forwards the driver's scan and connection
 * callbacks to whichever view is attached. scan picks a permission path by Android version, and
 * once permissions are granted, exec queues the scan on a single-thread executor. takeView and
 * dropView bracket the lifetime: they set or clear the view and activity, and recreate or shut
 * down the executor. Every callback checks the view for null, so events that arrive after dropView
 * are dropped silently.
 */
package com.beldelin.one.demo.connect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.beldelin.one.demo.main.ProxyLabelDriver;
import com.beldelin.one.demo.utils.Lg;
import com.quadaria.label.driver.label.adapter.Adapter;
import com.quadaria.label.driver.label.adapter.AdapterConnectListener;
import com.quadaria.label.driver.label.adapter.AdapterDevice;
import com.quadaria.label.driver.label.adapter.AdapterEvent;
import com.quadaria.label.driver.label.adapter.AdapterScanListener;
import com.quadaria.label.driver.label.ble.AdapterBle;
import com.quadaria.temp.ble.driver.demo.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlePresenterImpl implements BleContract.Presenter {
    protected AdapterConnectListener adapterConnectListener;
    AdapterDevice mDevice = null;
    Activity mActivity;
    /**
     * One worker thread, so repeated scan requests run one after another instead of overlapping.
     */
    private ExecutorService scanPool = Executors.newSingleThreadExecutor();
    private BleContract.View view = null;
    protected AdapterScanListener adapterScanListenerBleImpl;

    public BlePresenterImpl() {
        mDevice = ProxyLabelDriver.getBleDevice();
        adapterScanListenerBleImpl = new AdapterScanListenerBleImpl();
        adapterConnectListener = new AdapterConnectListenerImpl();
        mActivity = null;
    }

    @Override
    public void scan(int requestCode) {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            scanBleNougatBefore(requestCode);
        } else {
            scanBleNougatAfter(requestCode);
        }
    }

    @Override
    public void checkBleOpen() {

    }

    @Override
    public void takeView(BleContract.View view) {
        this.view = view;
        // dropView shuts the executor down, so reattaching after a drop needs a fresh executor or
        // execute would reject new work.
        if (scanPool.isShutdown()) {
            scanPool = Executors.newSingleThreadExecutor();
        }
        // The view must be a Fragment or this cast throws; if the fragment is not attached,
        // getActivity gives null and later scans return without doing anything.
        this.mActivity = ((Fragment) view).getActivity();
    }

    @Override
    public void dropView() {
        this.view = null;
        this.mActivity = null;
        // Because mActivity is cleared first, both scan paths return early afterwards, so exec
        // never reaches the shut-down executor.
        scanPool.shutdown();
    }

    private void scanBleNougatBefore(int requestCode) {
        if (mActivity == null) {
            return;
        }
        Lg.i("scanBleOreoBefore");
        PermissionUtil permissionUtil = PermissionUtil.INSTANCE;
        boolean beforenNougatPermissionResult = permissionUtil.checkPermissionsAuth(mActivity, PermissionUtil.BLE_PERMISSION_N_BEFORE);
        if (!beforenNougatPermissionResult) {
            permissionUtil.requestBlePermissionOreoBefore(mActivity, requestCode);
            Lg.i("requestBlePermissionOreoBefore ");
        } else {
            exec();
        }
    }

    private void scanBleNougatAfter(int requestCode) {
        if (mActivity == null) {
            return;
        }
        PermissionUtil permissionUtil = PermissionUtil.INSTANCE;
        // Showing the refused or location-disabled notice does not end the method; it still goes
        // on to check and request the permissions below.
        if (permissionUtil.checkPermissionsRefused(mActivity, PermissionUtil.BLE_PERMISSION_N_AFTER)) {
            if (view != null) {
                view.showLocationPermissionRefused();
            }

        } else if (!permissionUtil.isLocationEnabled()) {
            if (view != null) {
                view.showLocationServiceDisabled();
            }
        }
        Lg.i("scanBleOreoAfter");
        boolean afterNougatPermissionResult = permissionUtil.checkPermissionsAuth(mActivity, PermissionUtil.BLE_PERMISSION_N_AFTER);
        // Without the permissions it only asks for them with requestCode; the scan is not started
        // by this call.
        if (!afterNougatPermissionResult) {
            permissionUtil.requestBlePermissionOreoAfter(mActivity, requestCode);
            Lg.i("requestBlePermissionOreoAfter,requestResult= $requestResult");
        } else {
            exec();
        }
    }

    private void exec() {
        Runnable runnable = () -> {
            mDevice.setAdapterScanListener(adapterScanListenerBleImpl);
            // Turns Bluetooth on if it is off before asking the device to scan.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
                try {
                    // A failure in scanAdapter is printed and swallowed, so the worker thread
                    // stays alive for later scans.
                    mDevice.scanAdapter(8100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        };
        scanPool.execute(runnable);
    }

    class AdapterScanListenerBleImpl implements AdapterScanListener {

        @Override
        public void onScanResult(List<? extends Adapter> adapters) {
            Lg.i("BLE scan onScanResult");

            // An empty result shows the empty state; otherwise every adapter is wrapped in a
            // BleScanItem, which requires each to be an AdapterBle or the cast throws.
            if (adapters.isEmpty()) {
                if (view != null) {
                    view.showScanEmpty();
                }
            } else {
                List<BleScanItem> scanItems = new ArrayList<>();
                for (Adapter adapter : adapters) {
                    scanItems.add(new BleScanItem((AdapterBle) adapter));
                }
                if (view != null) {
                    view.showScanResult(scanItems);
                }
            }

        }

        @Override
        public void onScanStart() {

            Lg.i("BLE scan onScanStart");

            if (view != null) {
                view.showScanStart();
            }
        }

        @Override
        public void onScan(Adapter adapter) {

            AdapterBle adapterBle = (AdapterBle) adapter;
            BleScanItem scanItems = new BleScanItem(adapterBle);
            if (view != null) {
                view.showScan(scanItems);
            }
        }
    }

    /**
     * Registered on the device by BleReadPresenter.connect; each event goes straight to the
     * matching view method.
     */
    class AdapterConnectListenerImpl implements AdapterConnectListener {
        @Override
        public void onConnected(AdapterEvent adapterEvent) {
            if (view != null)
                view.showConnected(adapterEvent);
        }

        @Override
        public void onDisconnect(AdapterEvent adapterEvent) {
            if (view != null)
                view.showDisconnect(adapterEvent);
        }

        @Override
        public void onException(AdapterEvent adapterEvent) {
            if (view != null)
                view.showException(adapterEvent);
        }
    }
}
