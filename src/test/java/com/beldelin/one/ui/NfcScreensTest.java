/*
 * Drives three NFC screens under Robolectric with NfcLabelTag, whose shadow IsoDep answers
 * commands as a configured label would, and a local WebBackEnd that records each posted body. Tags
 * arrive either as a new intent to a resumed activity or as the intent that launches it. until
 * then pumps the main looper while the command and upload threads work. The tests cover the done
 * hint on MainActivity, the failed hint on PeizhiActivity1 and the readings RecordActivity
 * uploads.
 */
package com.beldelin.one.ui;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.beldelin.one.MainActivity;
import com.beldelin.one.R;
import com.beldelin.one.stubs.NfcLabelTag;
import com.beldelin.one.stubs.WebBackEnd;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The NFC screens with the stand-in label: an instruction's hint, and the record's upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcLabelTag.ShadowLabelIsoDep.class)
public class NfcScreensTest {
    /**
     * Seven-byte tag id; the back end must see it as the upper-case hex DeviceNo 041A2B3C4D5E6F.
     */
    private static final byte[] UID = {0x04, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F};
    private static final String URI = "http://www.label-vendor.example/t/17";
    private final WebBackEnd backEnd = new WebBackEnd();

    @After
    public void stopBackEnd() {
        backEnd.stop();
    }

    /** Runs the main looper until done holds; the command thread and the uploads run on their own threads. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds, before the final check fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // Evaluating done once more here turns a timeout into an assertion failure instead of
        // letting the test continue with stale state.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startInstructionShowsTheDoneHintAndTheTagsSettingsArePosted() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn_start).performClick(); // the first page's start instruction
        // Pausing, delivering the tag as a new intent and resuming reproduces a tag tapped while
        // the screen is in front. The tag is configured with interval 5 and no records.
        controller.pause().newIntent(NfcLabelTag.configured(UID, URI, (short) 5, new byte[0]).intent()).resume();
        // The hint arrives as a toast after the command thread finishes, so the loop waits for any
        // toast to appear.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.hint_text3), ShadowToast.getTextOfLatestToast());

        // The settings read from the tag are expected in the body posted to DevConfig on the back
        // end's free port, checked here through DeviceNo and TemperatureH.
        MainActivity.sendHttpPost("http://bridge.example:" + backEnd.listen(0) + "/api/Ble/DevConfig");
        JsonObject posted = JsonParser.parseString(backEnd.posted("/api/Ble/DevConfig").get(0)).getAsJsonObject();
        assertEquals("041A2B3C4D5E6F", posted.get("DeviceNo").getAsString());
        assertEquals("27", posted.get("TemperatureH").getAsString());
    }

    @Test
    public void instructionToATagThatIsGoneShowsTheFailedHint() throws Exception {
        // A bare mock tag with only ISO-DEP and an empty extras bundle, not built through
        // NfcLabelTag, which the test treats as a tag that is no longer there.
        Tag gone = Tag.createMockTag(UID, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
        ActivityController<PeizhiActivity1> controller = Robolectric.buildActivity(PeizhiActivity1.class,
                new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, gone)).create();
        // mStatu is set between create and start, so the tag is handled with status 9 once the
        // activity resumes.
        controller.get().mStatu = 9;
        controller.start().resume();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(controller.get().getString(R.string.hint_text4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordReadFromTheTagReachesTheBackEndAsItsReadings() throws Exception {
        backEnd.listenTls(443); // RecordActivity's fixed https://bridge.example/ addresses: nothing answers http
        // Two 4-byte records; the test expects their readings as 25.0 and 28.15, in the order they
        // are stored.
        byte[] records = {0x1C, 0x11, 0x10, 0x27, 0x1D, 0x4C, 0x10, 0x27}; // raw 7185 and 7500
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class,
                NfcLabelTag.configured(UID, URI, (short) 5, records).intent()).setup();
        // Waits for the ExecBee post; the DevUpload body is then read with no further wait, so the
        // test expects the upload to be recorded by then.
        until(() -> !backEnd.posted("/api/Ble/ExecBee").isEmpty());

        JsonObject upload = JsonParser.parseString(backEnd.posted("/api/Ble/DevUpload").get(0)).getAsJsonObject();
        assertEquals("041A2B3C4D5E6F", upload.get("DeviceNo").getAsString());
        JsonArray readings = upload.getAsJsonArray("DevData");
        assertEquals(2, readings.size());
        // Raw 7185 gives 25.0 and raw 7500 gives 28.15: 315 raw units apart and 3.15 degrees
        // apart.
        assertEquals("25.0", readings.get(0).getAsJsonObject().get("Temperature").getAsString());
        assertEquals("28.15", readings.get(1).getAsJsonObject().get("Temperature").getAsString());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsing is fixed to one zone, whatever the host's default zone is.
        format.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        long first = format.parse(readings.get(0).getAsJsonObject().get("TimeStamp").getAsString()).getTime();
        long second = format.parse(readings.get(1).getAsJsonObject().get("TimeStamp").getAsString()).getTime();
        assertEquals(5 * 60 * 1000L, second - first); // the label's interval of 5 minutes
        JsonObject execBee = JsonParser.parseString(backEnd.posted("/api/Ble/ExecBee").get(0)).getAsJsonObject();
        assertEquals("041A2B3C4D5E6F", execBee.get("DeviceNo").getAsString());

        // a second label tapped while the screen is in front uploads its own reading alone
        byte[] secondUid = {0x04, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77};
        controller.pause().newIntent(NfcLabelTag.configured(secondUid, URI, (short) 5, new byte[]{0x1C, 0x11, 0x10, 0x27}).intent()).resume();
        // Waiting for a second DevUpload body, then checking the new DeviceNo and a single
        // reading, shows the upload holds only the second label's reading and none of the first
        // label's.
        until(() -> backEnd.posted("/api/Ble/DevUpload").size() == 2);
        upload = JsonParser.parseString(backEnd.posted("/api/Ble/DevUpload").get(1)).getAsJsonObject();
        assertEquals("04223344556677", upload.get("DeviceNo").getAsString());
        assertEquals(1, upload.getAsJsonArray("DevData").size());
    }
}
