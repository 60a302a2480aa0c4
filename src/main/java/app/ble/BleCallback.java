/*
 * Defines Bluetooth LE event hooks as empty methods, so a subclass overrides only the events it
 * needs and the rest do nothing. Most hooks identify the device by its address string and cover
 * connection, MTU, service discovery, characteristic and descriptor traffic, RSSI and PHY updates.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public abstract class BleCallback {
    public void onConnectStart(String address) {}
    public void onConnectStateChanged(String address, int newState) {}
    public void onMtuChanged(String address, int mtu, int status) {}
    public void onServicesDiscovered(String address, String serviceUuid, int status, int locMTU) {}
    public void onDataReceived(String address, byte[] data) {}
    /**
     * Unlike most hooks, this one identifies the event by service and characteristic UUID instead
     * of a device address.
     */
    public void onNotificationChanged(UUID service, UUID characteristic, boolean enabled) {}
    public void onDisconnected(String address) {}
    public void onCharacteristicChanged(String address, final BluetoothGattCharacteristic characteristic, int locMTU) {}
    public void onDescriptorRead(String address, final BluetoothGattDescriptor descriptor, int status) {}
    public void onCharacteristicRead(String address, final BluetoothGattCharacteristic characteristic) {}
    public void onRssiRead(String address, int rssi, int locMTU) {}
    public void onCharacteristicWrite(String address, final BluetoothGattCharacteristic characteristic, int locMTU) {}
    public void onDescriptorWrite(String address, final BluetoothGattDescriptor descriptor, int locMTU) {}
    public void onReadyState(String address) {}
    public void onPhyUpdated(String address, int txPhy, int rxPhy) {}
    /**
     * Reports a failure only as a message string, with no device address attached.
     */
    public void onError(String err) {}
}
