package com.beldelin.one.h7.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beldelin.one.h7.detail.PrintActivity;
import com.beldelin.one.h7.utils.LogUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * The link to a classic Bluetooth (SPP) printer: one RFCOMM socket, opened on a connect thread and
 * then watched by a connected thread while write sends bytes on it. One instance serves the app so
 * the link outlives the screen; getInstance hands it the current screen's handler, which gets
 * PrintActivity's messages: MESSAGE_STATE_CHANGE (arg1 = a STATE_*), MESSAGE_DEVICE_NAME
 * (DEVICE_NAME), MESSAGE_TOAST (TOAST), MESSAGE_CONNECTION_LOST and MESSAGE_UNABLE_CONNECT.
 * Nothing here starts discovery, so the link needs only the device.
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    /** The Serial Port Profile, which ESC/POS printers serve. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static BluetoothService sInstance;

    private Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;
    private String mDeviceName = "";

    public static synchronized BluetoothService getInstance(Context context, Handler handler) {
        if (sInstance == null) {
            sInstance = new BluetoothService();
        }
        sInstance.mHandler = handler;
        return sInstance;
    }

    public synchronized int getState() {
        return mState;
    }

    /** The name of the printer last connected. */
    public synchronized String getDeviceName() {
        return mDeviceName;
    }

    private synchronized void setState(int state) {
        LogUtil.logE(TAG + " state " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(PrintActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /** Drops any link or attempt and waits for a connect. */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /** Opens a link to the device, dropping any other. */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /** Sends the bytes to the connected printer; without a link they are dropped. */
    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            thread = mConnectedThread;
        }
        thread.write(out);
    }

    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        mDeviceName = device.getName();
        Message msg = mHandler.obtainMessage(PrintActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(PrintActivity.DEVICE_NAME, mDeviceName);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    private synchronized void connectionFailed(ConnectThread thread) {
        if (mConnectThread != thread) {
            return;
        }
        mConnectThread = null;
        setState(STATE_LISTEN);
        mHandler.sendEmptyMessage(PrintActivity.MESSAGE_UNABLE_CONNECT);
    }

    private synchronized void connectionLost(ConnectedThread thread) {
        if (mConnectedThread != thread) {
            return;
        }
        mConnectedThread = null;
        setState(STATE_LISTEN);
        mHandler.sendEmptyMessage(PrintActivity.MESSAGE_CONNECTION_LOST);
    }

    private void toast(String text) {
        Message msg = mHandler.obtainMessage(PrintActivity.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(PrintActivity.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            super("PrinterConnect");
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
            } catch (IOException | SecurityException e) {
                LogUtil.logE(TAG + " connect " + mDevice.getAddress() + ": " + e);
                cancel();
                connectionFailed(this);
                return;
            }
            synchronized (BluetoothService.this) {
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                connected(mSocket, mDevice);
            }
        }

        void cancel() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                LogUtil.logE(TAG + " close: " + e);
            }
        }
    }

    /** Holds the open link; its reads only watch for the link going down. */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket socket) {
            super("PrinterConnected");
            mSocket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[256];
            try {
                while (mSocket.getInputStream().read(buffer) >= 0) {
                    // Printer status bytes: nothing here asks for them.
                }
            } catch (IOException e) {
                LogUtil.logE(TAG + " read: " + e);
            }
            connectionLost(this);
        }

        void write(byte[] buffer) {
            try {
                mSocket.getOutputStream().write(buffer);
                mSocket.getOutputStream().flush();
            } catch (IOException e) {
                LogUtil.logE(TAG + " write: " + e);
                toast("Write failed: " + e.getMessage());
            }
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                LogUtil.logE(TAG + " close: " + e);
            }
            // A read blocked in a stream that closing leaves open ends on the interrupt.
            interrupt();
        }
    }
}
