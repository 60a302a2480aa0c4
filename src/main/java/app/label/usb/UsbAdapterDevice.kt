/*
 * Discovers and connects USB label devices. scanAdapter lists attached devices with one fixed
 * product/vendor pair into deviceMap and reports them to a scan listener, and a timer can end the
 * scan. connect either starts a connection or asks for USB permission, and the permission
 * broadcast caught by UsbReceiver then starts the connection. Connections run on a single-thread
 * pool: tryOpenAdapter opens and claims the device and dispatches an event, then startTasks hands
 * the adapter to the UsbLabelDevice singleton. Attach and detach broadcasts keep deviceMap current
 * and drop the current adapter when it is unplugged.
 */
package app.label.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import app.codec2.SdkLog
import app.executor.ExecutorsHolder
import app.label.AbstractAdapterDevice
import channel.UsbLabelDevice
import com.quadaria.label.driver.label.adapter.Adapter
import com.quadaria.label.driver.label.usb.AdapterDeviceUsb
import com.quadaria.label.driver.label.usb.AdapterScanUsbListener
import channel.BaseLabelDriver
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class UsbAdapterDevice : AbstractAdapterDevice(), AdapterDeviceUsb {

    private val taskRunner: UsbLabelDevice = UsbLabelDevice.getInstance()
    /**
     * The adapter currently chosen for connection, set before permission is granted.
     * handlePermission and onDeviceDetached compare against it.
     */
    private var adapter: UsbAdapter?=null
    private var adapterScanListener: AdapterScanUsbListener?=null
    private var scanTask: ScanTimerTask?=null
    private var scanTimer:Timer?=null
    private var connTimeout=0
    private var usbReceiver: UsbReceiver?=null
    /**
     * Set only by initContext. Without it, scanAdapter sees an empty device list.
     */
    private var usbManager: UsbManager?=null

    companion object {
        const val ACTION_USB_PERMISSION = "com.quadaria.usb.USB_PERMISSION"
    }

    /**
     * Keyed by UsbAdapter.getAddress(). Scan callbacks on the main thread, the receiver and the
     * timer-driven stopScan all use it.
     */
    private val deviceMap = ConcurrentHashMap<String, UsbAdapter>()

    /**
     * A non-USB adapter is ignored and null means disconnect. An adapter flagged mounted (that is,
     * detached) fails with event 4. Otherwise any previous adapter is closed and this one becomes
     * current.
     */
    override fun connect(adapter: Adapter?) {
        SdkLog.info("USB connect")
        if (adapter != null && adapter !is UsbAdapter) {
            return
        }
        if (adapter == null) {
            disconnect()
            return
        }
        val utilDevice = adapter as UsbAdapter
        if (utilDevice.isMounted()) {
            ExecutorsHolder.appExecutors.mainThread.execute{
                dispatchEvent(createEvent(4))
            }
            SdkLog.error("usb device unmounted")
            return
        }
        // permissionGranted becomes true only after an earlier successful openConnection or from a
        // parcel, so a freshly scanned adapter always takes the permission route.
        if (utilDevice.getPermissionGranted()) {
            disconnect()
            this.adapter = utilDevice
            connectInBackground(utilDevice)
        } else {
            disconnect()
            this.adapter = utilDevice
            // Without a context the adapter stays current, but no permission is requested.
            val c = context ?: return
            val usbManager = c.getSystemService("usb") as UsbManager
            utilDevice.requestPermission(usbManager, c)
        }
    }

    override fun destroy() {
        scanTask?.cancel()
        scanTimer?.cancel()
        scanTask = null
        scanTimer = null
        disconnect()
        deviceMap.clear()
        // Guarded because unregisterReceiver throws for a receiver that was never registered.
        if (usbReceiver != null) {
            context?.unregisterReceiver(usbReceiver)
        }
        usbReceiver = null
    }

    /**
     * Dispatches no event; onDeviceDetached adds event 2 itself.
     */
    override fun disconnect() {
        SdkLog.info("disconnect Usb")
        adapter?.close()
        adapter = null
    }

    override fun getAdapter() = adapter

    override fun getAdapterScanListener() = adapterScanListener

    override fun initContext(context: Context) {
        super.initContext(context)
        if (usbManager == null) {
            usbManager = context.getSystemService("usb") as UsbManager?
        }
    }

    override fun isConnected() = adapter?.isConnected() ?: false

    /**
     * For example, scanAdapter(5000) posts onScanStart, clears deviceMap, reports each matching
     * device, and after 5 s the timer's stopScan posts onScanResult. A period of 0 or less
     * schedules no automatic stop.
     */
    override fun scanAdapter(scanPeriod: Long) {
        SdkLog.error("scanAdapter, $scanPeriod")
        // The receiver is registered here and unregistered in destroy, so permission, attach and
        // detach broadcasts are still handled after the scan stops.
        if (usbReceiver == null) {
            val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
                addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
                addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
            }
            usbReceiver = UsbReceiver()
            context?.registerReceiver(usbReceiver, filter)
        }
        ExecutorsHolder.appExecutors.mainThread.execute{
            adapterScanListener?.onScanStart()
        }
        val usbHashMap = usbManager?.deviceList ?: HashMap()
        // This returns before the old timer is cancelled and before deviceMap is cleared, so
        // earlier results and any pending stop remain.
        if (usbHashMap.size < 1) {
            SdkLog.info("没有USB设备")
            return
        }
        if (scanTask != null) {
            scanTask?.cancel()
        }
        if (scanTimer != null) {
            scanTimer?.cancel()
        }
        if (scanPeriod > 0L) {
            scanTask = ScanTimerTask()
            // A cancelled Timer cannot be rescheduled, so each scan creates a new one.
            scanTimer = Timer()
            deviceMap.clear()
            scanTimer?.schedule(scanTask!!,scanPeriod)
        } else {
            deviceMap.clear()
        }
        ExecutorsHolder.appExecutors.mainThread.execute {
            val devices = ArrayList<UsbDevice>()
            usbHashMap.values.forEach {
                if (isTargetDevice(it)) devices.add(it)
            }
            devices.forEach {
                val utilDevice = UsbAdapter(it)
                // put returns the previous entry, so onScan fires only for an address not already
                // present, including one handleAttached added since the clear.
                val putDevice = deviceMap.put(utilDevice.getAddress(), utilDevice)
                if (putDevice == null) {
                    adapterScanListener?.onScan(utilDevice)
                }
            }
        }
    }

    override fun setAdapterScanListener(listener: AdapterScanUsbListener?) {
        adapterScanListener = listener
    }

    override fun setConnTimeout(timeout: Int) {
        connTimeout = timeout
    }

    /**
     * May run on the Timer thread, so the result is posted to the main thread. The receiver stays
     * registered.
     */
    override fun stopScan() {
        SdkLog.error("stop usb scan");
        scanTimer?.cancel()
        scanTask?.cancel()
        scanTimer = null
        scanTask = null
        ExecutorsHolder.appExecutors.mainThread.execute {

            adapterScanListener?.onScanResult(deviceMap.values.toList())
        }
    }

    /**
     * openConnection must come first because setupInterface claims through its connection. If the
     * open fails, setup also fails and there is nothing to close. If the open works but no
     * interface is claimed, the connection is closed. The event is dispatched on the calling pool
     * thread: 1 on success, 4 otherwise.
     */
    protected fun tryOpenAdapter(usbAdapter: UsbAdapter): Boolean {
        val context = context ?: return false
        val usbManager = context.getSystemService("usb") as UsbManager
        val isOpenSuccess = usbAdapter.openConnection(usbManager)
        val isSetupPoint = usbAdapter.setupInterface()
        val success = isOpenSuccess && isSetupPoint
        SdkLog.info("isOpenSuccess=" + isOpenSuccess + ",isSetupPoint=" + isSetupPoint)
        if (isOpenSuccess && !isSetupPoint) {
            usbAdapter.close()
        }
        dispatchEvent(createEvent(if (success) 1 else 4))
        return success
    }

    private inner class UsbReceiver: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            SdkLog.info("Usb Action: " + intent.action)
            if (ACTION_USB_PERMISSION == intent.action) {
                handlePermission(intent)
            } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED" == intent.action) {
                handleAttached(intent)
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED" == intent.action) {
                handleDetached(intent)
            }
        }

        /**
         * "device" and "permission" are the extras UsbManager puts in the permission broadcast. A
         * denial dispatches event 4 whichever device it concerns.
         */
        private fun handlePermission(intent: Intent) {
            synchronized(this) {
                val device = intent.getParcelableExtra<UsbDevice>("device")
                val granted = intent.getBooleanExtra("permission", false)
                if (granted) {
                    reconnectIfCurrent(device)
                } else {
                    SdkLog.info("permission denied for device " + device?.deviceName)
                    dispatchEvent(createEvent(4))
                }
            }
        }

        /**
         * Runs even when no scan is active: any entry at the same address is replaced and onScan
         * is reported. The attach broadcast's permission extra is only logged.
         */
        private fun handleAttached(intent: Intent) {
            synchronized(this) {
                val device: UsbDevice? = intent.getParcelableExtra("device")
                if (device != null) {
                    if (isTargetDevice(device)) {
                        val usbAdapter = UsbAdapter(device)
                        deviceMap[usbAdapter.getAddress()] = usbAdapter
                        adapterScanListener?.onScan(usbAdapter)
                        SdkLog.info("usb adapter address=" + usbAdapter.getAddress())
                        val granted = intent.getBooleanExtra("permission", false)
                        if (granted) {
                            SdkLog.info("Usb attached, permission grant for device " + device.deviceName)
                        } else {
                            SdkLog.info("Usb attached, permission denied for device " + device.deviceName)
                        }
                    }
                }
            }
        }

        private fun handleDetached(intent: Intent) {
            // A broadcast without a device is ignored.
            val device = intent.getParcelableExtra<UsbDevice?>("device") ?: return
            if (isTargetDevice(device)) {
                // This temporary adapter only computes the address used to find the stored entry.
                val usbAdapter = UsbAdapter(device)
                val removeDevice = deviceMap.remove(usbAdapter.getAddress())
                if (removeDevice != null)
                {
                    // The removed entry is flagged so a listener still holding it gets event 4
                    // from connect.
                    removeDevice.setMounted(true)
                }
                if (removeDevice != null) {
                    adapterScanListener?.onUnmount(removeDevice)
                }
                // Runs even when the device was not in deviceMap, so a current adapter connected
                // from outside a scan is still dropped.
                onDeviceDetached(device)
            }
        }

        /**
         * A grant for a device other than the current adapter is ignored, for example after
         * connect switched to another device.
         */
        fun reconnectIfCurrent(device: UsbDevice?) {
            val current = adapter
            if (current != null && current.getDevice() == device) {
                connectInBackground(current)
            }
        }

        fun onDeviceDetached(device: UsbDevice) {
            val current = adapter
            if (current?.getDevice() == device) {
                disconnect()
                dispatchEvent(createEvent(2))
            }
        }

    }

    private inner class ScanTimerTask : TimerTask() {
        /**
         * Lets run return early when cancel races with an execution the Timer has already started.
         */
        private var cancelled = false

        override fun run() {
            if (cancelled) {
                SdkLog.error("ScanTimerTask cancel");
                return
            }
            SdkLog.error("stop USB scan TimerTask")
            stopScan()
        }

        override fun cancel(): Boolean {
            SdkLog.error("ScanTimerTask cancel")
            cancelled = true
            return super.cancel()
        }
    }

    /**
     * Order matters: the queue is cleared before the new adapter is attached and reloaded. An
     * IOException is only printed, so the adapter stays open and event 1 has already been
     * dispatched.
     */
    private fun startTasks(utilDevice: UsbAdapter) {
        SdkLog.error("startNthsTask")
        try {
            taskRunner.clearQueue()
            taskRunner.attachAdapter(utilDevice)
            taskRunner.setDevice(this)
            taskRunner.reload()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Because the pool has one thread, connection attempts run one at a time in submission order.
     */
    protected open  fun connectInBackground(utilDevice: UsbAdapter) {
        connectPool.execute {
            if (tryOpenAdapter(utilDevice)) {
                startTasks(utilDevice)
            } else {
                SdkLog.error("Connect usb device failed.")
            }
        }
    }

    /**
     * Lazy, so the thread is created only on the first connection.
     */
    protected val connectPool: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    override fun getDriver(): BaseLabelDriver {
        // The singleton, the same driver as taskRunner.
        return UsbLabelDevice.getInstance()
    }

    override val channelType: String get() {
        return "USB"
    }

    override val isEnabled: Boolean get() {
        return true
    }

    private fun isTargetDevice(device: UsbDevice): Boolean {
        // Only devices with exactly this productId and vendorId are listed, tracked on attach or
        // handled on detach.
        return device.productId == 34817 && device.vendorId == 9354
    }
    /**
     * Looks up the current scan results. An unknown address, including one removed on detach,
     * posts event 4 on the main thread.
     */
    override fun connect(address: String) {
        val utilDevice = deviceMap[address]
        if (utilDevice != null) {
            connect(utilDevice)
        } else {
            ExecutorsHolder.appExecutors.mainThread.execute{
                dispatchEvent(createEvent(4))
            }
        }
    }
}
