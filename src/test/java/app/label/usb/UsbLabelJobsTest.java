/*
 * Robolectric tests that drive the USB label device end to end against the UsbLabel shadows:
 * scanning, connecting, reading records, writing settings and the four status jobs. setUp resets
 * UsbLabel, initialises LabelDriver with the application and takes its USB device. It then gives
 * the device proxy listeners that push every callback into the shared calls queue. Each test waits
 * for a callback by name with await, which idles the main looper so that posted callbacks are
 * delivered. Before each job, a test calls setMode with that job's mode.
 */
package app.label.usb;

import android.app.Application;

import com.beldelin.one.stubs.UsbLabel;
import com.quadaria.label.driver.label.Device;
import com.quadaria.label.driver.label.DeviceClockEvent;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelDriver;
import com.quadaria.label.driver.label.LabelEvent;
import com.quadaria.label.driver.label.LabelListener;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.LabelSettingFactory;
import com.quadaria.label.driver.label.LabelSettingReadEvent;
import com.quadaria.label.driver.label.LabelSettingReadListener;
import com.quadaria.label.driver.label.LabelSettingWriteListener;
import com.quadaria.label.driver.label.LabelStatusEvent;
import com.quadaria.label.driver.label.LabelStatusListener;
import com.quadaria.label.driver.label.LabelStatusManager;
import com.quadaria.label.driver.label.adapter.Adapter;
import com.quadaria.label.driver.label.adapter.AdapterConnectListener;
import com.quadaria.label.driver.label.usb.AdapterScanUsbListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.codec2.ByteConverter;
import app.codec2.HexTimeCodec;
import app.setting.ThSetting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {UsbLabel.Connection.class, UsbLabel.Manager.class})
public class UsbLabelJobsTest {
    // Each entry holds the listener method's name and its first argument, or null when the call
    // had no arguments.
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    private UsbAdapterDevice usb;

    @Before
    public void setUp() {
        UsbLabel.reset();
        LabelDriver.INSTANCE.init(RuntimeEnvironment.getApplication());
        // Fails with ClassCastException if the driver's USB device is not a UsbAdapterDevice.
        usb = (UsbAdapterDevice) LabelDriver.INSTANCE.getDevice(Device.TYPE_USB);
        usb.setAdapterScanListener(listener(AdapterScanUsbListener.class));
        usb.setAdapterConnectListener(listener(AdapterConnectListener.class));
        usb.setLabelListener(listener(LabelListener.class));
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the device is destroyed and unlocked
        // before the next setUp initialises the driver again.
        usb.destroy();
        usb.unlock();
    }

    @Test
    public void scanListsTheLabelAdapterOnly() throws Exception {
        UsbLabel.plugIn(UsbLabel.VENDOR_ID, true);
        // Both devices are plugged in with permission granted, so only the vendor id can exclude
        // this one.
        UsbLabel.plugIn(1234, true); // another vendor's mass-storage device
        usb.scanAdapter(100);
        List<?> found = (List<?>) await("onScanResult");
        // A single entry shows the device with vendor 1234 was left out.
        assertEquals(1, found.size());
        assertEquals(UsbLabel.VENDOR_ID, ((UsbAdapter) found.get(0)).getDevice().getVendorId());
    }

    @Test
    public void connectLoadsTheLabel() throws Exception {
        Label label = connect();
        assertEquals(UsbLabel.ID, label.getId());
        assertEquals(UsbLabel.TEXT, label.getLabelSetting().getText());
        assertEquals(UsbLabel.SAMPLE_INTERVAL, label.getLabelSetting().getSampleInterval());
        assertEquals("V4.1", label.getFirmwareInfo().getStcFirmwareVersion());
        assertEquals(Label.Status.STOP, label.getStatus());
        assertArrayEquals(new int[]{10, 20}, label.getMarkPoints());
    }

    @Test
    public void readGivesTheRecords() throws Exception {
        Label label = connect();
        // The mode is set before the reader is taken. The empty string is the reader's second
        // argument.
        usb.setMode(Device.MODE_READ_ONLY);
        usb.getLabelSettingReader(label, "").read(label.getLabelSetting(), listener(LabelSettingReadListener.class));
        LabelSettingReadEvent finished = (LabelSettingReadEvent) await("onReadFinish");
        // The finish event names a file, and that file's whole content must equal the shadow's
        // record bytes.
        assertArrayEquals(UsbLabel.RECORDS, Files.readAllBytes(new File(finished.getFilePath()).toPath()));
    }

    @Test
    public void writeStoresTheBuiltSettings() throws Exception {
        Label label = connect();
        usb.setMode(Device.MODE_WRITE_ONLY);
        // The builder starts from the connected label with the text frozen 3, which is checked
        // below as the append bytes.
        LabelSetting.BuilderUsb builder = LabelSettingFactory.INSTANCE.usbBuilder(label, "frozen 3");
        builder.setSampleInterval((short) 30);
        usb.getLabelSettingWriter(label, "").write(builder.build(), listener(LabelSettingWriteListener.class));
        await("onWriteFinish");
        // Reads the stored 1024-byte region straight from the shadow's memory, without going
        // through the driver, to see what was actually written.
        byte[] region = Arrays.copyOfRange(UsbLabel.memory, UsbLabel.SETTING_ADDRESS, UsbLabel.SETTING_ADDRESS + 1024);
        // ThSetting parses the region, so the sample interval set as 30 reads back as the report
        // period.
        ThSetting written = new ThSetting(UsbLabel.SETTING_ADDRESS, region, 1024, false);
        assertEquals(30, written.getReportPeriod());
        assertEquals("frozen 3", ByteConverter.byteToString(written.getAppendBytes()));
    }

    @Test
    public void statusJobsBootReportSyncAndReadTheClock() throws Exception {
        Label label = connect();
        // Each of the four jobs below is preceded by its own setMode call, and all four use the
        // same manager.
        usb.setMode(Device.MODE_STATUS_MANAGE_BOOT);
        LabelStatusManager manager = usb.getLabelStatusManager(label);
        manager.boot(listener(LabelStatusListener.class));
        assertTrue(((LabelStatusEvent) await("onBooted")).isBooted());
        usb.setMode(Device.MODE_STATUS_MANAGE_LOAD_STATUS);
        manager.loadStatus(listener(LabelStatusListener.class));
        assertEquals(25.0f, ((LabelStatusEvent) await("onLoadedStatus")).getRawPower(), 0.001f);
        usb.setMode(Device.MODE_STATUS_MANAGE_TIME_SYNC);
        // The two BCD strings bracket the sync. The clock written to the shadow must fall between
        // them. Because both are fixed-width yyyyMMddHHmmss digits, string order matches time
        // order.
        String before = bcdNow();
        manager.timeSync(listener(LabelStatusListener.class));
        assertTrue(((LabelStatusEvent) await("onTimeSync")).isSucceed());
        String written = HexTimeCodec.bcd2Str(UsbLabel.clock, 0);
        assertTrue(before.compareTo(written) <= 0 && written.compareTo(bcdNow()) <= 0);
        usb.setMode(Device.MODE_STATUS_READ_CLOCK);
        manager.readDeviceClock(listener(LabelStatusListener.class));
        DeviceClockEvent clock = (DeviceClockEvent) await("onTimeClockLoaded");
        // The event's clock must equal the shadow's clock bytes decoded as GMT+08:00.
        assertEquals(HexTimeCodec.bcdToCalendar(UsbLabel.clock).getTime(), clock.getTimeClock().getTime());
    }

    @Test
    public void deniedPermissionFailsTheConnect() throws Exception {
        // Without permission, the connect must end in onException instead of onConnected.
        scanAndConnect(false);
        await("onException");
    }

    /** Scans, then connects to the adapter the user picks from the scan's list. */
    private void scanAndConnect(boolean permission) throws InterruptedException {
        UsbLabel.plugIn(UsbLabel.VENDOR_ID, permission);
        usb.scanAdapter(100);
        // Takes the first scanned adapter. A scan with no results would throw
        // IndexOutOfBoundsException here.
        usb.connect((Adapter) ((List<?>) await("onScanResult")).get(0));
    }

    private Label connect() throws InterruptedException {
        scanAndConnect(true);
        // The order of these two waits matters. await drops any call whose name does not match, so
        // if onLabelChanged arrived before onConnected it would be lost and the second wait would
        // time out.
        await("onConnected");
        return ((LabelEvent) await("onLabelChanged")).getNewLabel();
    }

    private static String bcdNow() {
        // Offset 1 skips the 0xFF lead byte, leaving the 14 digits of yyyyMMddHHmmss.
        return HexTimeCodec.bcd2Str(HexTimeCodec.nowBcdTime(), 1);
    }

    /** A listener of the given type that records each call for {@link #await}. */
    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods are sent to the calls queue instead of the proxy, so they neither
            // recurse nor get recorded.
            if (method.getDeclaringClass() == Object.class) return method.invoke(calls, args); // equals, hashCode, toString
            calls.add(new Object[]{method.getName(), args == null ? null : args[0]});
            return null;
        }));
    }

    /** Runs the main looper until the listener call of that name arrives and returns its argument. */
    private Object await(String name) throws InterruptedException {
        // Gives up after 10 seconds of wall time. Each pass idles the main looper, then waits up
        // to 10 ms for a queued call.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Object[] call = calls.poll(10, TimeUnit.MILLISECONDS);
            // A call with a different name has already been removed by poll and is not put back.
            if (call != null && call[0].equals(name)) return call[1];
        }
        throw new AssertionError("no " + name);
    }
}
