/*
 * Robolectric tests of the NFC label device reading a shadow tag built by NfcLabelTag. Before each
 * test, LabelDriver is initialised, its NFC device gets an Events listener, and a configured tag
 * is created. load then hands the tag's intent to setIntent with an allowed URI list and takes the
 * label from the next queued event. Events queues label changes and finished reads. For exceptions
 * and unattached labels it queues only the message string. So when one of those arrives first,
 * next fails on a ClassCastException instead of waiting.
 */
package app.nfc;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.beldelin.one.stubs.NfcLabelTag;
import com.quadaria.label.driver.label.Device;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelDriver;
import com.quadaria.label.driver.label.LabelEvent;
import com.quadaria.label.driver.label.LabelListener;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.LabelSettingReadEvent;
import com.quadaria.label.driver.label.LabelSettingReadListener;
import com.quadaria.label.driver.label.UnauthorizedException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = NfcLabelTag.ShadowLabelIsoDep.class) // the SDK alone, without the app's App
public class NfcCardDeviceTest {
    /**
     * The record bytes the tag holds. The reader test expects exactly these bytes back in its
     * file.
     */
    private static final byte[] RECORDS = {0x1C, 0x11, 0x10, 0x27, 0x15, 0x7C, 0x0F, (byte) 0xA0};
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private NfcCardDevice device;
    private NfcLabelTag tag;

    @Before
    public void tapLabel() {
        LabelDriver.INSTANCE.init(RuntimeEnvironment.getApplication());
        device = (NfcCardDevice) LabelDriver.INSTANCE.getDevice(Device.TYPE_NFC);
        device.setLabelListener(new Events());
        // A configured label that has booted: boot region at 0, page table at 2048, settings on page 3, records at 4096.
        tag = NfcLabelTag.configured(new byte[]{0x04, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F}, "http://www.label-vendor.example/t/17", (short) 5, RECORDS);
    }

    @Test
    public void allowedTagLoadsTheLabelItHolds() throws Exception {
        Label label = load();
        // The expected id is the hex of the tag id bytes from index 2 on, 0x2B through 0x6F.
        assertEquals("2B3C4D5E6F", label.getId());
        assertEquals(Uri.parse("http://www.label-vendor.example/t/17"), label.getLabelUri());
        assertTrue(label.isNfcLabel());
        LabelSetting setting = label.getLabelSetting();
        // 5 is the sample interval passed to configured above.
        assertEquals(5, setting.getSampleInterval());
        assertEquals("Cold chain", setting.getText());
        assertEquals(NfcLabelTag.CONFIG_ID, setting.getConfigId());
    }

    @Test(expected = UnauthorizedException.class)
    public void tagOutsideTheAllowedUrisIsRefused() throws Exception {
        // The tag's host does not match the only allowed host, so setIntent must throw here. The
        // refusal does not go through the listener.
        device.setIntent(tag.intent(), Collections.singletonList(Uri.parse("http://www.other-vendor.example")));
    }

    @Test
    public void readerReturnsTheRecordsOfTheLabel() throws Exception {
        Label label = load();
        device.setMode(Device.MODE_READ_ONLY);
        device.getLabelSettingReader(label, "").read(label.getLabelSetting(), new Events());
        LabelSettingReadEvent finish = next(LabelSettingReadEvent.class);
        // The finish event names a file, whose full content must equal RECORDS.
        assertArrayEquals(RECORDS, Files.readAllBytes(new File(finish.getFilePath()).toPath()));
    }

    private Label load() throws Exception {
        device.setIntent(tag.intent(), Collections.singletonList(Uri.parse("http://www.label-vendor.example")));
        return next(LabelEvent.class).getNewLabel();
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        // Up to 200 passes of idling the main looper and polling for 50 ms, about ten seconds in
        // all.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object event = events.poll(50, TimeUnit.MILLISECONDS);
            // Returns the first event of any kind. An event of another type fails the cast at
            // once.
            if (event != null) return type.cast(event);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Queues label changes and finished reads; exceptions and cancelled reads fail the wait. */
    private class Events implements LabelListener, LabelSettingReadListener {
        public void onLabelChanged(LabelEvent event) { events.add(event); }
        public void onLabelNotApplicable(LabelEvent event) { events.add(event); }
        public void onLabelAttached(LabelEvent event) { }
        /**
         * Only the message is queued, so a waiting next fails on the cast to the type it expects.
         */
        public void onLabelUnattached(LabelEvent event) { events.add(event.getMessage()); }
        public void onLabelException(LabelEvent event) { events.add(event.getMessage()); }
        public void onReadStart(LabelSettingReadEvent event) { }
        public void onReadProgress(LabelSettingReadEvent event) { }
        public void onReadFinish(LabelSettingReadEvent event) { events.add(event); }
        public void onReadPause(LabelSettingReadEvent event) { }
        public void onReadResume(LabelSettingReadEvent event) { }
        /**
         * A cancelled read queues a string, which fails the wait in the same way.
         */
        public void onReadCancel(LabelSettingReadEvent event) { events.add("read cancelled"); }
    }
}
