/*
 * Maps numeric GATT connection status codes to readable names through a static SparseArray that is
 * filled once, when the class loads. describeStatus looks the code up and falls back to text
 * carrying the raw number.
 */
package app.ble.gatt;

import android.util.SparseArray;

public class GattStatus
{
    private static final SparseArray<String> statusNames = new SparseArray<String>();

    static
    {
        statusNames.put(0x00, "GATT_SUCCESS");
        statusNames.put(0x08, "connection timeout");
        statusNames.put(0x13, "connection terminate by peer user");
        statusNames.put(0x16, "connection terminated by local host");
        statusNames.put(0x22, "connection fail for LMP response timeout");
        statusNames.put(0x3e, "connection fail to establish");
        statusNames.put(0x80, "GATT_NO_RESOURCES");
        statusNames.put(0x81, "GATT_INTERNAL_ERROR");
        statusNames.put(0x85, "GATT_ERROR");
        statusNames.put(0x100, "connection cancelled");
    }

    /**
     * @param status a GATT connection status code
     */
    public static String describeStatus(int status)
    {
        // A code missing from the table, such as 5, yields "Unknown Status: 5" rather than null.
        return statusNames.get(status, "Unknown Status: " + status);
    }
}
