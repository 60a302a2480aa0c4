/*
 * Scans for BLE label adverts, connects over GATT to one label, and runs the label driver's jobs
 * over a request/response channel built from a write characteristic and a notify characteristic.
 * Scan results flow from scanCallback into deviceMap and out to adapterScanListener. A connection
 * runs connect, then connectGatt, then GattCallback, which forwards to bleCallback. bleCallback
 * walks through discovery, notification enabling and the MTU request until onReadyState creates a
 * GattChannel and hands it to Driver. The gatt and channel fields are read from Android's
 * callbacks as well as from callers, and closeGatt clears both.
 */
package ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import app.ble.BleCallback
import app.ble.gatt.GattStatus
import app.codec2.SdkLog
import app.executor.ExecutorsHolder
import app.gatt.GattUtils
import app.label.AbstractAdapterDevice
import app.label.setting.BleAdvertDevice
import app.codec2.ByteConverter
import app.setting.BlockList
import app.setting.RegionSet
import channel.BaseLabelDriver
import channel.SettingTask
import channel.TaskFactory
import channel.TransferChannel
import com.quadaria.label.driver.label.adapter.Adapter
import com.quadaria.label.driver.label.adapter.AdapterDevice
import com.quadaria.label.driver.label.adapter.AdapterException
import com.quadaria.label.driver.label.adapter.AdapterScanListener
import device.BleIdProtocol
import device.ClockProtocol
import device.EncodedProtocol
import device.EncryptedProtocol
import device.FilteredProtocol
import device.FirmwareProtocol
import device.LazyProtocol
import device.ReadVersionProtocol
import device.SequenceProtocol
import device.StatusProtocol
import device.TransformProtocol
import label.api.AbstractProtocol
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.DataFormatException

/**
 * BLE channel, the BLE counterpart of UsbAdapterDevice: scans for label adverts (parsed by
 * BleAdvertDevice), connects over GATT and runs the label jobs through [Driver], whose protocols
 * (package device) frame every command with the 0x02 header. One command is one characteristic
 * write, and the label answers with one notification.
 */
class BleLabelDevice : AbstractAdapterDevice(), AdapterDevice {

    /**
     * One driver serves every connection; startTasks clears its queue and gives it the new channel
     * each time a link becomes ready.
     */
    private val driver = Driver()
    /**
     * Keyed by device address and cleared by scanAdapter and destroy, so stopScan reports only the
     * devices seen since the last scan started.
     */
    private val deviceMap = ConcurrentHashMap<String, BleAdvertDevice>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Returned by getAdapter; connect(address) sets it from deviceMap, which gives null for an
     * address not seen in the current scan.
     */
    private var adapter: Adapter? = null
    private var connTimeout = 0

    @Volatile
    private var gatt: BluetoothGatt? = null

    /**
     * Non-null only from onReadyState until closeGatt, so a link that is still discovering
     * services or setting the MTU counts as not connected.
     */
    @Volatile
    private var channel: GattChannel? = null

    /**
     * Must be assigned before scanAdapter, stopScan or any scan result, since each of them reaches
     * it through a posted callback.
     */
    override lateinit var adapterScanListener: AdapterScanListener

    /**
     * Kept as one instance so removeCallbacks can cancel a pending timed stop.
     */
    private val stopScanTask = Runnable { stopScan() }

    /**
     * Every advert long enough for BleAdvertDevice (29 bytes) is parsed; onScan fires only for an
     * address not seen since the scan started.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val record = result.scanRecord?.bytes ?: return
            if (record.size < 29) return
            val advert = BleAdvertDevice(result.device, result.rssi, record)
            // put returns the previous entry, so null means a first sighting; a later advert from
            // the same address still replaces the entry, and stopScan reports the newest RSSI and
            // record.
            if (deviceMap.put(advert.getAddress(), advert) == null) {
                ExecutorsHolder.appExecutors.mainThread.execute { adapterScanListener.onScan(advert) }
            }
        }
    }

    /**
     * The connection steps: connected -> discover services -> enable notifications -> MTU ->
     * ready, when the label jobs start.
     */
    private val bleCallback = object : BleCallback() {
        // GattCallback forwards only STATE_CONNECTED here, so every successful connection starts
        // service discovery.
        override fun onConnectStateChanged(address: String, newState: Int) {
            gatt?.discoverServices()
        }

        override fun onServicesDiscovered(address: String, serviceUuid: String, status: Int, locMTU: Int) {
            val notify = GattUtils.findCharacteristic(gatt, SERVICE_UUID, NOTIFY_UUID)
            val descriptor = notify?.getDescriptor(CCCD_UUID)
            // Either failure ends the connection through onError, which closes the GATT client and
            // dispatches event 4.
            if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null) {
                // When the descriptor is missing, the message names the service even if the status
                // also failed.
                onError(if (descriptor == null) "service $serviceUuid not found" else GattStatus.describeStatus(status))
                return
            }
            // This line only enables delivery on the phone; the CCCD write below asks the label to
            // send notifications, and the next step waits for onDescriptorWrite.
            gatt?.setCharacteristicNotification(notify, true)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt?.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(address: String, descriptor: BluetoothGattDescriptor, locMTU: Int) {
            gatt?.requestMtu(MTU)
        }

        // Readiness follows the MTU callback whatever its status, so a label that refuses 247
        // still proceeds, with the mtu left at its previous value.
        override fun onMtuChanged(address: String, mtu: Int, status: Int) {
            onReadyState(address)
        }

        override fun onReadyState(address: String) {
            // The GATT client may have been closed by a disconnect or an error before this
            // callback runs.
            val bluetoothGatt = gatt ?: return
            val writer = GattUtils.findCharacteristic(bluetoothGatt, SERVICE_UUID, WRITE_UUID)
            if (writer == null) {
                onError("write characteristic not found")
                return
            }
            val gattChannel = GattChannel(bluetoothGatt, writer)
            // The channel is set before event 1 is dispatched, so isConnected is already true for
            // the listeners that receive it.
            channel = gattChannel
            dispatchEvent(createEvent(1))
            startTasks(gattChannel)
        }

        override fun onDataReceived(address: String, data: ByteArray) {
            // Notifications that arrive before onReadyState find no channel and are dropped.
            channel?.onData(data)
        }

        override fun onDisconnected(address: String) {
            // The channel is cancelled and the GATT client closed before listeners hear event 2.
            closeGatt()
            dispatchEvent(createEvent(2))
        }

        override fun onError(err: String) {
            SdkLog.error("BLE connect failed: $err")
            closeGatt()
            val event = createEvent(4)
            event.errorMessage = err
            dispatchEvent(event)
        }
    }

    /**
     * One instance wraps bleCallback and is passed to every connectGatt.
     */
    private val gattCallback = GattCallback(bleCallback)

    override val channelType: String get() = "BLE"

    /**
     * A device without a Bluetooth adapter reports Bluetooth as disabled.
     */
    override val isEnabled: Boolean get() = BluetoothAdapter.getDefaultAdapter()?.isEnabled ?: false

    override fun getDriver(): BaseLabelDriver = driver

    override fun getAdapter() = adapter

    override fun isConnected() = channel != null

    override fun setConnTimeout(timeout: Int) {
        connTimeout = timeout
    }

    /**
     * A period of zero or less never stops on its own; stopScan must be called.
     */
    @Throws(AdapterException::class)
    override fun scanAdapter(scanPeriod: Long) {
        SdkLog.info("scanAdapter, $scanPeriod")
        // Without an adapter or LE scanner, which is null while Bluetooth is off, the scan fails
        // before any listener call.
        val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
            ?: throw AdapterException("Bluetooth is off")
        // Cancels a timed stop left by an earlier scan, so it cannot cut this one short.
        mainHandler.removeCallbacks(stopScanTask)
        // Clearing the map lets onScan fire again for devices found in earlier scans.
        deviceMap.clear()
        ExecutorsHolder.appExecutors.mainThread.execute { adapterScanListener.onScanStart() }
        scanner.startScan(scanCallback)
        if (scanPeriod > 0L) {
            // scanPeriod is in milliseconds, as postDelayed takes it.
            mainHandler.postDelayed(stopScanTask, scanPeriod)
        }
    }

    /**
     * Reports onScanResult even when no scan is running, with whatever deviceMap currently holds.
     */
    override fun stopScan() {
        SdkLog.info("stop ble scan")
        mainHandler.removeCallbacks(stopScanTask)
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        ExecutorsHolder.appExecutors.mainThread.execute {
            adapterScanListener.onScanResult(deviceMap.values.toList())
        }
    }

    override fun connect(address: String) {
        adapter = deviceMap[address]
        // The connection goes ahead even when the address is not in deviceMap and adapter is left
        // null.
        connectGatt(address)
    }

    /**
     * A null adapter means disconnect.
     */
    override fun connect(adapter: Adapter?) {
        if (adapter == null) {
            disconnect()
            return
        }
        this.adapter = adapter
        connectGatt(adapter.getAddress())
    }

    private fun connectGatt(address: String) {
        SdkLog.info("BLE connect $address")
        // context comes from AbstractAdapterDevice; without it the call returns without any event.
        val c = context ?: return
        // Closes any earlier link first, so at most one GATT client is held.
        closeGatt()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        // autoConnect false makes a direct connection attempt to this one device.
        gatt = device.connectGatt(c, false, gattCallback)
    }

    override fun disconnect() {
        SdkLog.info("disconnect Ble")
        gatt?.disconnect()
        closeGatt()
    }

    override fun destroy() {
        mainHandler.removeCallbacks(stopScanTask)
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        disconnect()
        deviceMap.clear()
    }

    private fun closeGatt() {
        // Each step is skipped on null, so repeated calls from onError, onDisconnected and
        // disconnect do no harm.
        channel?.cancel()
        channel = null
        gatt?.close()
        gatt = null
    }

    private fun startTasks(gattChannel: GattChannel) {
        // Jobs queued for an earlier connection are dropped before the new channel is attached and
        // the driver reloads.
        driver.clearQueue()
        driver.attachChannel(gattChannel)
        driver.setDevice(this)
        driver.reload()
    }

    /**
     * Turns the GATT callbacks into the address-keyed BleCallback events.
     */
    private class GattCallback(private val callback: BleCallback) : BluetoothGattCallback() {
        /**
         * 23 is the default ATT MTU; it stays in place until onMtuChanged reports the negotiated
         * value.
         */
        private var mtu = 23

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            // A failed status is reported as an error whatever newState says; states other than
            // connected and disconnected are ignored.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callback.onError(GattStatus.describeStatus(status))
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                callback.onConnectStateChanged(address, newState)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                callback.onDisconnected(address)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            callback.onServicesDiscovered(gatt.device.address, SERVICE_UUID.toString(), status, mtu)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            callback.onDescriptorWrite(gatt.device.address, descriptor, mtu)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            this.mtu = mtu
            callback.onMtuChanged(gatt.device.address, mtu, status)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            callback.onDataReceived(gatt.device.address, characteristic.value)
        }
    }

    /**
     * One request is one characteristic write, answered by one notification within
     * RESPONSE_TIMEOUT; no answer is an IOException, which the task manager retries.
     */
    private class GattChannel(
        private val gatt: BluetoothGatt,
        private val writer: BluetoothGattCharacteristic
    ) : TransferChannel() {
        private val responses = LinkedBlockingQueue<ByteArray>()

        fun onData(data: ByteArray) {
            // The queue is unbounded, so offer never blocks the callback thread.
            responses.offer(data)
        }

        /**
         * Synchronized so only one request is in flight at a time. Clearing the queue first drops
         * stale notifications, such as a late answer to a request that timed out, so they cannot
         * be taken as this request's answer.
         */
        @Synchronized
        private fun request(data: ByteArray): ByteArray {
            responses.clear()
            writer.value = data
            // writeCharacteristic returns false when the write cannot be started, for example
            // while another GATT operation is still pending.
            if (!gatt.writeCharacteristic(writer)) {
                throw IOException("write characteristic failed")
            }
            // Waits at most RESPONSE_TIMEOUT, 3000 ms, for the next notification.
            return responses.poll(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS)
                ?: throw IOException("no response")
        }

        /**
         * Returns the raw notification; unlike readData, it checks no status and decodes nothing.
         */
        override fun writeData(protocol: AbstractProtocol): ByteArray {
            return request(protocol.buildRequest())
        }

        /**
         * As for USB, only status 0 with a decoded result gives data.
         */
        override fun readData(protocol: AbstractProtocol): ByteArray {
            val response = request(protocol.buildRequest())
            // A nonzero status byte from the protocol fails the read with that status in the
            // message.
            if (protocol.responseStatus(response).toInt() != 0) {
                throw IOException("status " + protocol.responseStatus(response))
            }
            return protocol.decodeResponse(response) ?: throw IOException()
        }
    }

    /**
     * The label jobs over GATT. A BLE label holds a BleRecord boot region (4096-byte blocks), so,
     * as for USB, the index region is at 0x2000 and records start at 16384.
     */
    private class Driver : BaseLabelDriver() {

        fun attachChannel(channel: TransferChannel) {
            // The previous channel is cancelled, so a request still blocked on it fails instead of
            // running on a stale link.
            transceiver?.cancel()
            transceiver = channel
        }

        override fun createSettingProtocol(): AbstractProtocol = StatusProtocol()

        override fun createPreloadProtocol(): AbstractProtocol = FilteredProtocol()

        override fun createStatusProtocol(): AbstractProtocol = EncryptedProtocol()

        override fun buildStatusTask(): SettingTask {
            // The status task reads the clock at stage 300.
            val task = TaskFactory.createListTask(0, mutableListOf<AbstractProtocol>(ClockProtocol()))
            task.stage = 300
            return task
        }

        override fun createStageTask(): SettingTask {
            return TaskFactory.newTask(SettingTask.getPriorityRead(), FirmwareProtocol())
        }

        override fun createNoopTask(): SettingTask? = null

        override fun createMinTask(): SettingTask {
            // Int.MIN_VALUE is the lowest possible priority for this task.
            return TaskFactory.newTask(Int.MIN_VALUE, BleIdProtocol())
        }

        override fun createReadProtocol(startAddr: Int): AbstractProtocol {
            // PIECE_LENGTH is passed so each protocol splits its transfer into 128-byte frames.
            return TransformProtocol(startAddr, PIECE_LENGTH)
        }

        override fun createSectionReadProtocol(startAddr: Int, length: Int): AbstractProtocol {
            return EncodedProtocol(startAddr, length, PIECE_LENGTH)
        }

        override fun createWriteProtocol(startAddr: Int, data: ByteArray): AbstractProtocol {
            return LazyProtocol(startAddr, data, PIECE_LENGTH)
        }

        override fun buildReadTask(): SettingTask {
            val readProtocols =
                mutableListOf(createSectionReadProtocol(0, 1024), createSectionReadProtocol(0x2000, 1024))
            val task = TaskFactory.createListTask(0, readProtocols)
            task.stage = 10
            return task
        }

        override fun buildSettingWriteTask(): SettingTask {
            // Writes the boot region at 0 and the index region at 0x2000 at stage 130; thSettings
            // must already be loaded.
            val bootProtocol = createWriteProtocol(0, thSettings!!.bootRegion.getRegionBytes())
            val siProtocol = createWriteProtocol(0x2000, thSettings!!.siRegion.toByteArray())
            val task = TaskFactory.createListTask(0, mutableListOf(bootProtocol, siProtocol))
            task.stage = 130
            return task
        }

        /**
         * SettingDriver's write task, with the records placed at 16384.
         */
        override fun buildWriteTask(settingBlock: BlockList.Block, isCover: Boolean): SettingTask {
            val thSetting = settingBlock.thSetting!!
            // Records are placed at 16384 before the setting bytes are built, so getSettingBytes
            // carries that address.
            thSetting.setRecordAddress(16384)
            val settingProtocol = createWriteProtocol(thSetting.getStoreAddress(), thSetting.getSettingBytes()!!)
            settingProtocol.state = settingBlock
            val pageIndex = settingBlock.pageIndex
            val indexProtocols =
                mutableListOf(createWriteProtocol(pageIndex.address, ByteConverter.shortToBytesBE(pageIndex.content)))
            indexProtocols[0].state = pageIndex
            if (isCover) {
                val coverProtocol =
                    createWriteProtocol(thSetting.getRecordAddress(), byteArrayOf(-0x01, -0x01, -0x01, -0x01))
                coverProtocol.state = pageIndex
                indexProtocols.add(coverProtocol)
            }
            val task = TaskFactory.createDualTask(0, mutableListOf(settingProtocol), indexProtocols)
            task.stage = 140
            task.block = settingBlock
            return task
        }

        /**
         * As UsbLabelDevice.onPreloadData, with the BLE boot region.
         */
        override fun onPreloadData(protocol: AbstractProtocol, data: ByteArray) {
            try {
                // Only the first successful preload builds the regions. A DataFormatException
                // leaves hasBootRegion false, so a later preload tries again.
                if (!hasBootRegion()) {
                    val regionSet = RegionSet()
                    val bootRegion = regionSet.loadLegacyBootRegion(data)
                    this.bootRegion = bootRegion
                    thSettings = regionSet
                    buffer.clear()
                    // A recovered boot region invalidates the running task and rebuilds the index
                    // and settings regions from it; otherwise only the preload protocol is
                    // switched off.
                    if (bootRegion.isRecovered()) {
                        currentTask?.setValid(false)
                        saRegion = regionSet.createSiRegion(bootRegion)
                        thRegion = regionSet.createThsRegion(saRegion!!)
                    } else {
                        protocol.isEnabled = false
                    }
                }
            } catch (ignored: DataFormatException) {
            }
        }

        /**
         * As UsbLabelDevice.decodeThSettings, with the BLE boot region.
         */
        override fun decodeThSettings() {
            // Nothing happens until the settings region has been read completely.
            if (thRegion != null && thRegion!!.isComplete) {
                // An intact boot region with a settings region in use is reported as changed.
                // Otherwise the regions are rebuilt, from a default boot region when none was
                // read, and reported as loaded.
                if (bootRegion?.isRecovered() != true && thRegion?.isUnused != true) {
                    thSettings?.let { onRegionSetChanged(it) }
                    return
                }
                if (bootRegion == null) {
                    bootRegion = thSettings?.createDefaultBootRegion()
                }
                currentTask?.setValid(false)
                saRegion = thSettings?.createSiRegion(bootRegion!!)
                thRegion = thSettings?.createThsRegion(saRegion!!)
                thSettings?.let { onRegionSetLoaded(it) }
            }
        }

        /**
         * As for USB: mark points after the load, and the sensor reading while a label is attached.
         */
        override fun loadSettings() {
            // Created before the base load but added after it, so the mark-point task at stage 200
            // joins the queue behind what loadSettings adds.
            val markPointsTask = TaskFactory.createTask(0, SequenceProtocol())
            markPointsTask.stage = 200
            super.loadSettings()
            addTask(markPointsTask)
            // The sensor reading at stage 400 runs with system priority only while a label is
            // attached.
            if (attached) {
                val readingTask = TaskFactory.createTask(SettingTask.getPrioritySystem(), ReadVersionProtocol())
                readingTask.stage = 400
                addTask(readingTask)
            }
        }
    }

    companion object {
        private val SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        private val NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        private val WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        /**
         * 0x2902 is the standard Client Characteristic Configuration descriptor that turns
         * notifications on.
         */
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * 128-byte pieces fit one frame (header, command, address and data) in the MTU asked for.
         */
        private const val MTU = 247
        private const val PIECE_LENGTH = 128
        /**
         * In milliseconds; used as the poll timeout for each request.
         */
        private const val RESPONSE_TIMEOUT = 3000L
    }
}
