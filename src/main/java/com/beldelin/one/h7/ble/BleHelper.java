package com.beldelin.one.h7.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.gatt.GattUtils;

/**
 * The h7 screens' link to the "m600" BLE loggers, one for the app: scans for adverts, keeps one
 * GATT connection, writes 20-byte frames to the logger's write characteristic and hands each
 * notified frame to the listeners (handleLeData), with state changes (CONNECTION_STATE). Scan
 * results and state changes reach the listeners on the main thread; frames on the GATT callback's
 * thread, as they come (the detail screen's readers wait on them from worker threads, and pass UI
 * work to the main thread themselves). The logger serves FFF0 with notify FFF1 and write FFF2, the
 * UUIDs the SDK's BLE label uses too.
 */
@SuppressLint("MissingPermission")
public class BleHelper {
    static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleHelper sInstance;
    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<IBleCallBack> mListeners = new CopyOnWriteArrayList<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWrite;
    private volatile boolean mConnected;
    private boolean mScanning;

    public static synchronized BleHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BleHelper(context.getApplicationContext());
            BlePackUtils.init(sInstance);
        }
        return sInstance;
    }

    private BleHelper(Context context) {
        mContext = context;
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void registListener(IBleCallBack listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegistListener(IBleCallBack listener) {
        mListeners.remove(listener);
    }

    public boolean isBluetoothOpen() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void scanBleDevice() {
        mScanning = mAdapter.startLeScan(mScanCallback);
        if (mScanning) {
            notifyState(CONNECTION_STATE.SCANNING);
        }
    }

    /** Stops a running scan; with notify the listeners hear STOP_SCAN. */
    public void stopScan(boolean notify) {
        if (mScanning) {
            mAdapter.stopLeScan(mScanCallback);
            mScanning = false;
        }
        if (notify) {
            notifyState(CONNECTION_STATE.STOP_SCAN);
        }
    }

    public void connect(String mac) {
        disconnect();
        notifyState(CONNECTION_STATE.CONNECTING);
        mGatt = mAdapter.getRemoteDevice(mac).connectGatt(mContext, false, mGattCallback);
    }

    public void disconnect() {
        mConnected = false;
        // disconnect() may call back at once, and the callback nulls mGatt: close the local copy.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void send(byte[] pack) {
        if (mGatt != null && mWrite != null) {
            mWrite.setValue(pack);
            mGatt.writeCharacteristic(mWrite);
        }
    }

    private void notifyState(final CONNECTION_STATE state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IBleCallBack listener : mListeners) {
                    listener.onBleStateChanged(state);
                }
            }
        });
    }

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IBleCallBack listener : mListeners) {
                        listener.onLeScan(device, rssi, scanRecord);
                    }
                }
            });
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                gatt.close();
                if (gatt == mGatt) {
                    mGatt = null;
                }
                notifyState(CONNECTION_STATE.DISCONNECT);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic notify = GattUtils.findCharacteristic(gatt, SERVICE_UUID, NOTIFY_UUID);
            mWrite = GattUtils.findCharacteristic(gatt, SERVICE_UUID, WRITE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || notify == null || mWrite == null) {
                gatt.disconnect();
                return;
            }
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
            mConnected = true;
            notifyState(CONNECTION_STATE.CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] frame = characteristic.getValue();
            for (IBleCallBack listener : mListeners) {
                listener.handleLeData(frame);
            }
        }
    };
}
