/*
 * Looks up a GATT characteristic on a BluetoothGatt by its service UUID and characteristic UUID.
 */
package app.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class GattUtils {

    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt bluetoothGatt, UUID serviceUUID, UUID characteristicUUID) {
        // Returns null rather than throwing when any argument is null or the service is absent, so
        // callers must null-check the result.
        if (bluetoothGatt != null && serviceUUID != null && characteristicUUID != null) {
            BluetoothGattService gattService;
            if ((gattService = bluetoothGatt.getService(serviceUUID)) == null) {
                return null;
            }
            return gattService.getCharacteristic(characteristicUUID);
        } else {
            return null;
        }
    }
}
