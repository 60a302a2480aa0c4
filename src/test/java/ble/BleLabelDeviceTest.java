/*
 * Exercises the SDK's BLE AdapterDevice against the stubs' BleLabel under Robolectric: scanning,
 * connecting, writing a setting, starting the label, reading its samples, and a connect that
 * fails. One Events object is registered as every listener, so each callback lands as its method
 * name in one ordered list, with some payloads kept in fields. Each test drives the device, then
 * awaits a callback name while the main looper runs. The mode set before connect picks the session
 * kind: 21 to read, 22 to write, 4097 to start the label. configure and reconnect chain these
 * steps, and configure clears the list so later waits cannot match stale calls.
 */
package ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.beldelin.one.stubs.BleLabel;
import com.quadaria.label.driver.label.DeviceClockEvent;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelDriver;
import com.quadaria.label.driver.label.LabelEvent;
import com.quadaria.label.driver.label.LabelListener;
import com.quadaria.label.driver.label.LabelSettingFactory;
import com.quadaria.label.driver.label.LabelSettingReadEvent;
import com.quadaria.label.driver.label.LabelSettingReadListener;
import com.quadaria.label.driver.label.LabelSettingWriteEvent;
import com.quadaria.label.driver.label.LabelSettingWriteListener;
import com.quadaria.label.driver.label.LabelSettingWriter;
import com.quadaria.label.driver.label.LabelStatusEvent;
import com.quadaria.label.driver.label.LabelStatusListener;
import com.quadaria.label.driver.label.LabelStatusManager;
import com.quadaria.label.driver.label.adapter.Adapter;
import com.quadaria.label.driver.label.adapter.AdapterConnectListener;
import com.quadaria.label.driver.label.adapter.AdapterDevice;
import com.quadaria.label.driver.label.adapter.AdapterEvent;
import com.quadaria.label.driver.label.adapter.AdapterScanListener;
import com.quadaria.label.driver.label.ble.AdapterBle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK alone, without the app's App
public class BleLabelDeviceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * JUnit makes a new instance for each test method, so calls starts empty in every test.
     */
    private final Events events = new Events();
    private AdapterDevice device;
    private BleLabel label;

    @Before
    public void setUp() {
        LabelDriver.INSTANCE.init(RuntimeEnvironment.getApplication());
        device = (AdapterDevice) LabelDriver.INSTANCE.getDevice("BLE");
        device.unlock();
        // The same object serves all three listener kinds, so one list shows how label, connect
        // and scan callbacks interleave.
        device.setLabelListener(events);
        device.setAdapterConnectListener(events);
        device.setAdapterScanListener(events);
        label = new BleLabel(ADDRESS, 1234567890L);
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so a connection left open by a failed assertion is
        // still closed.
        device.disconnect();
    }

    @Test
    public void scanReportsTheAdvertisingLabel() throws Exception {
        label.advertise(-60);
        // 8100 is the scan length in milliseconds: idle() alone delivers only onScanStart and
        // onScan, and onScanResult comes once idleFor advances the looper clock by the same 8100
        // ms, carrying the list that onScan built up.
        device.scanAdapter(8100L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onScanStart", "onScan"), events.calls);
        AdapterBle advert = (AdapterBle) events.scanned.get(0);
        assertEquals(ADDRESS, advert.getAddress());
        assertEquals("1234567890", advert.getLabelId());
        assertEquals(25f, advert.getTemp(), 0.001f);
        assertTrue(advert.isUnusedLabel());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(events.scanned, events.result);
    }

    @Test
    public void connectLoadsTheBlankLabelAndDisconnectCloses() {
        // The tests use mode 21 for a read-only session; a label that was never configured comes
        // back with a null setting.
        device.setMode(21);
        device.connect(ADDRESS);
        await("onLabelChanged");
        assertTrue(events.calls.contains("onConnected"));
        assertTrue(device.isConnected());
        assertEquals("1234567890", events.label.getId());
        assertNull(events.label.getLabelSetting());
        device.disconnect();
        assertFalse(device.isConnected());
    }

    @Test
    public void writerStoresTheSettingOnTheLabel() throws Exception {
        configure(false);
        reconnect();
        // The text given to bleBuilderV2 in configure survives the disconnect and is read back in
        // a fresh mode-21 session.
        assertEquals("b7 setting", events.label.getLabelSetting().getText());
        assertTrue(events.label.getLabelSetting().isReady());
    }

    @Test
    public void statusManagerBootsTheLabel() throws Exception {
        configure(true);
        assertTrue(events.status.isSucceed());
        assertTrue(events.status.isBooted());
        reconnect();
        // Once booted, the label reports RECORDING and its setting no longer reads as ready,
        // unlike the write-only case above.
        assertEquals(Label.Status.RECORDING, events.label.getStatus());
        assertFalse(events.label.getLabelSetting().isReady());
    }

    @Test
    public void readerReadsTheRecordedSamples() throws Exception {
        configure(true);
        byte[] samples = {0x1C, 0x11, 0x15, 0x7C, 0x10, 0x27, 0x0F, (byte) 0xA0};
        label.record(samples);
        label.advertise(-60);
        device.scanAdapter(8100L);
        shadowOf(Looper.getMainLooper()).idle();
        device.setMode(21);
        // Connects with the scanned Adapter instead of the address string, which is why the scan
        // runs first in this test.
        device.connect(events.scanned.get(0));
        await("onLabelChanged");
        // The reader takes the setting loaded on connect; onReadFinish keeps its event, and the
        // assertion opens that event's file path.
        device.getLabelSettingReader(events.label, "").read(events.label.getLabelSetting(), events);
        await("onReadFinish");
        assertArrayEquals(samples, Files.readAllBytes(new File(events.read.getFilePath()).toPath()));
    }

    @Test
    public void connectToAnAddressThatDoesNotAnswerFails() {
        String silent = "00:11:22:33:44:66";
        device.connect(silent);
        shadowOf(Looper.getMainLooper()).idle();
        // What the Bluetooth stack reports when its connect attempt times out.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(silent))
                .simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        await("onException");
        // The SDK reports status 133 through onException with the message "GATT_ERROR" and leaves
        // the device unconnected.
        assertEquals("GATT_ERROR", events.adapterEvent.getErrorMessage());
        assertFalse(device.isConnected());
    }

    /**
     * As BleConfigPresenterImpl: mode 22, connect, write the built setting, close the writer, then
     * (boot) mode 4097, the status manager's change, close the manager.
     */
    private void configure(boolean boot) throws Exception {
        // Mode 22 opens the write session; the writer is closed before the mode switches to 4097
        // and the status manager is requested.
        device.setMode(22);
        device.connect(ADDRESS);
        await("onLabelChanged");
        LabelSettingWriter writer = device.getLabelSettingWriter(events.label, "");
        writer.write(LabelSettingFactory.INSTANCE.bleBuilderV2(events.label, "b7 setting").build(), events);
        await("onWriteFinish");
        writer.close();
        if (boot) {
            device.setMode(4097);
            LabelStatusManager manager = device.getLabelStatusManager(events.label);
            // change is given the mode just set, read back through getMode.
            manager.change(device.getMode(), events);
            await("onBooted");
            manager.close();
        }
        device.disconnect();
        // This matters because await only checks contains: without it, reconnect's
        // await("onLabelChanged") would return at once on the entry left by this connect.
        events.calls.clear();
    }

    private void reconnect() {
        device.setMode(21);
        device.connect(ADDRESS);
        await("onLabelChanged");
    }

    /**
     * Polls for up to 20 s of wall time. Each round runs queued main-looper tasks and sleeps 5 ms
     * so the SDK's own threads get real time. On timeout it fails, naming the calls seen so far.
     */
    private void await(String call) {
        long end = System.currentTimeMillis() + 20000;
        while (!events.calls.contains(call)) {
            assertTrue("no " + call + " in " + events.calls, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Records each callback's name in arrival order. Only scan, scan result, connect error, label
     * change, read finish and boot keep their payloads, and each new one overwrites the last.
     */
    private static class Events implements AdapterScanListener, AdapterConnectListener, LabelListener,
            LabelSettingReadListener, LabelSettingWriteListener, LabelStatusListener {
        final List<String> calls = new ArrayList<>();
        final List<Adapter> scanned = new ArrayList<>();
        List<? extends Adapter> result;
        AdapterEvent adapterEvent;
        Label label;
        LabelSettingReadEvent read;
        LabelStatusEvent status;

        public void onScanStart() { calls.add("onScanStart"); }
        public void onScan(Adapter adapter) { calls.add("onScan"); scanned.add(adapter); }
        public void onScanResult(List<? extends Adapter> adapters) { calls.add("onScanResult"); result = adapters; }
        public void onConnected(AdapterEvent event) { calls.add("onConnected"); }
        public void onDisconnect(AdapterEvent event) { calls.add("onDisconnect"); }
        public void onException(AdapterEvent event) { calls.add("onException"); adapterEvent = event; }
        /**
         * After a reconnect, label holds the newest label read, so earlier sessions' labels are
         * not checked by mistake.
         */
        public void onLabelChanged(LabelEvent event) { calls.add("onLabelChanged"); label = event.getNewLabel(); }
        public void onLabelNotApplicable(LabelEvent event) { calls.add("onLabelNotApplicable"); }
        public void onLabelAttached(LabelEvent event) { calls.add("onLabelAttached"); }
        public void onLabelUnattached(LabelEvent event) { calls.add("onLabelUnattached"); }
        public void onLabelException(LabelEvent event) { calls.add("onLabelException"); }
        public void onReadStart(LabelSettingReadEvent event) { calls.add("onReadStart"); }
        public void onReadProgress(LabelSettingReadEvent event) { calls.add("onReadProgress"); }
        public void onReadFinish(LabelSettingReadEvent event) { calls.add("onReadFinish"); read = event; }
        public void onReadPause(LabelSettingReadEvent event) { calls.add("onReadPause"); }
        public void onReadResume(LabelSettingReadEvent event) { calls.add("onReadResume"); }
        public void onReadCancel(LabelSettingReadEvent event) { calls.add("onReadCancel"); }
        public void onWriteStart(LabelSettingWriteEvent event) { calls.add("onWriteStart"); }
        public void onWriteProgress(LabelSettingWriteEvent event) { calls.add("onWriteProgress"); }
        public void onWriteFailed(LabelSettingWriteEvent event) { calls.add("onWriteFailed"); }
        public void onWriteFinish(LabelSettingWriteEvent event) { calls.add("onWriteFinish"); }
        public void onWritePause(LabelSettingWriteEvent event) { calls.add("onWritePause"); }
        public void onWriteResume(LabelSettingWriteEvent event) { calls.add("onWriteResume"); }
        public void onBooted(LabelStatusEvent event) { calls.add("onBooted"); status = event; }
        public void onTimeSync(LabelStatusEvent event) { calls.add("onTimeSync"); }
        public void onLoadedStatus(LabelStatusEvent event) { calls.add("onLoadedStatus"); }
        public void onTimeClockLoaded(DeviceClockEvent event) { calls.add("onTimeClockLoaded"); }
    }
}
