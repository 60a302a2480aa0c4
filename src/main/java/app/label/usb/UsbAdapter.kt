/*
 * Wraps one UsbDevice as a label-driver Adapter that can be passed in a Parcel and opened for bulk
 * transfers. The owner calls requestPermission, then openConnection to get a UsbDeviceConnection,
 * then setupInterface to claim a matching mass-storage interface and pick its bulk endpoints;
 * close releases the interface and the connection. Only the device and the permission flag are
 * parceled, so a restored copy starts with no connection, interface or endpoints, and not mounted.
 */
package app.label.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.quadaria.label.driver.label.adapter.Adapter

/**
 * USB 适配器
 *
 * @param device USB设备信息
 */
class UsbAdapter(private val device:UsbDevice, private var permissionGranted: Boolean=false) : Adapter {
    /**
     * Reads in the same order writeToParcel writes: the device first, then the permission flag as
     * a byte where any nonzero value means true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(UsbDevice::class.java.classLoader)!!,
            parcel.readByte() != 0.toByte()) {
    }

    private var usbInterface:UsbInterface?=null
    private var inEndpoint:UsbEndpoint?=null
    private var outEndpoint:UsbEndpoint?=null
    private var connection: UsbDeviceConnection?=null
    /**
     * Set only through setMounted. UsbAdapterDevice sets it to true on detach, and its connect
     * then refuses this adapter.
     */
    private var mounted:Boolean = false

    fun getDevice()= device

    fun getInEndpoint() = inEndpoint

    fun getConnection() = connection

    fun getUsbInterface() = usbInterface

    fun getOutEndpoint() = outEndpoint

    /**
     * Endpoints are not checked here; only a successful setupInterface fills them.
     */
    fun isConnected() = connection != null && usbInterface != null

    fun getPermissionGranted() = permissionGranted

    override fun getAddress(): String {
        // Plain concatenation with no separator, for example product 1, vendor 23, device 4 gives
        // "1234".
        return "" + device.productId + device.vendorId + device.deviceId
    }

    override fun getName(): String {
        // productName exists only from API 21 and may be null, so the system device name is the
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val productName = device.productName;
            return productName ?: device.deviceName;
        } else {
            return device.deviceName;
        }
    }

    fun isMounted() = mounted

    fun close() {
        // The interface is released before the connection closes. The endpoint fields keep their
        // last values.
        connection?.releaseInterface(usbInterface);
        connection?.close()
        connection = null
        usbInterface = null;
    }

    /**
     * Needs openConnection first, because with no connection nothing is claimed and the result is
     * false. It walks the interfaces in order and stops at the first matching one it can claim;
     * force=true lets Android detach a kernel driver. Among that interface's endpoints, the last
     * bulk IN and the last bulk OUT win. It returns true only when both exist and does not try
     * later interfaces if this one lacks either. usbInterface is left on the last interface
     * examined.
     */
    fun setupInterface(): Boolean {
        if (device.interfaceCount > 0) {
            for (i in 0 until device.interfaceCount) {
                usbInterface = device.getInterface(i);

                if (isMassStorageInterface(usbInterface) && connection != null && connection!!.claimInterface(usbInterface, true)) {
                    for (i in 0 until usbInterface!!.endpointCount) {
                        val point = usbInterface!!.getEndpoint(i);
                        if (point.type == UsbConstants.USB_ENDPOINT_XFER_BULK && point.direction == UsbConstants.USB_DIR_IN) {
                            inEndpoint = point;
                        } else if (point.type == UsbConstants.USB_ENDPOINT_XFER_BULK && point.direction == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = point;
                        }
                    }

                    return inEndpoint != null && outEndpoint != null;
                }
            }
        }
        return false;
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(device, 1)
        dest.writeByte(if (permissionGranted) 1.toByte() else 0.toByte())
    }

    fun setMounted(mounted: Boolean) {
        this.mounted = mounted
    }

    fun requestPermission(usbManager: UsbManager, context: Context) {
        var flags = 0
        // From API 31 a PendingIntent must state its mutability. Mutable lets the system add the
        // device and grant extras to the broadcast.
        if (Build.VERSION.SDK_INT >= 31) flags = PendingIntent.FLAG_MUTABLE
        val intent = Intent(UsbAdapterDevice.ACTION_USB_PERMISSION)
        // setPackage keeps the permission broadcast inside this app.
        intent.setPackage(context.packageName)
        val permissionIntent = PendingIntent.getBroadcast(context, 100, intent, flags)
        usbManager.requestPermission(this.device, permissionIntent)
    }

    fun openConnection(usbManager: UsbManager): Boolean {
        // openDevice returns null when permission is missing, so the flag records whether the open
        // worked.
        connection = usbManager.openDevice(this.device)
        permissionGranted = connection != null
        return connection != null
    }

    private fun isMassStorageInterface(intf : UsbInterface?):Boolean {
        if (intf == null) {
            return false
        }
        // All three values must match, and a null interface never matches.
        return if (intf.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE && intf.interfaceSubclass == 6 && intf.interfaceProtocol == 80) {
            true
        } else false
    }

    /**
     * The creator Android uses to rebuild a UsbAdapter from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<UsbAdapter> {
        override fun createFromParcel(parcel: Parcel): UsbAdapter {
            return UsbAdapter(parcel)
        }

        override fun newArray(size: Int): Array<UsbAdapter?> {
            return arrayOfNulls(size)
        }
    }

}
