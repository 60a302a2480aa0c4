/*
 * Checks the data screen opened for a label that has just been read. Its peizhi button writes the
 * records to a CSV file under the app's files and opens it for viewing, and btn_two posts them to
 * the web back end. Each test prepares a recording label and reads it with DemoJobs helpers, then
 * builds MainActivity2 from the resulting intent. Each test has its own WebBackEnd, which is
 * stopped after it.
 */
package com.beldelin.one.demo;

import android.content.Intent;

import com.beldelin.one.R;
import com.beldelin.one.stubs.WebBackEnd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static com.beldelin.one.demo.DemoJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The data screen of a label just read: the CSV export and the upload of its records. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {
    private final WebBackEnd backEnd = new WebBackEnd();

    @After
    public void stopBackEnd() {
        backEnd.stop();
    }

    @Test
    public void theCsvHoldsTheRecordsRows() throws Exception {
        recordingLabel();
        MainActivity2 data = Robolectric.buildActivity(MainActivity2.class, readLabel()).setup().get();
        data.findViewById(R.id.peizhi).performClick();

        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/csv", open.getType());
        List<String> lines = Files.readAllLines(new File(data.getFilesDir(), "Fieldlogs/1234567890.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals(6, lines.size());
        assertEquals("Device Serial,1234567890", lines.get(1));
        assertEquals(data.getString(R.string.csvbiaoge3), lines.get(3));
        // The first record's row is date, time, 25.0 and 55; date and time are matched by shape
        // only, since the test does not fix their values.
        assertTrue(lines.get(4), lines.get(4).matches("\\d{4}-\\d\\d-\\d\\d,\\d\\d:\\d\\d:\\d\\d,25.0,55"));
        assertTrue(lines.get(5), lines.get(5).endsWith(",-5.5,40"));
    }

    @Test
    public void theUploadReachesTheBackEnd() throws Exception {
        backEnd.listenTls(443); // FragmentTwo's fixed https:// addresses: nothing answers http
        recordingLabel();
        MainActivity2 data = Robolectric.buildActivity(MainActivity2.class, readLabel()).setup().get();
        data.findViewById(R.id.btn_two).performClick();

        // Only ExecBee is awaited, so DevUpload is expected to have been posted by then; its body
        // must name the label and carry both records.
        await("records uploaded", () -> !backEnd.posted("/api/Ble/ExecBee").isEmpty());
        JSONObject upload = new JSONObject(backEnd.posted("/api/Ble/DevUpload").get(0));
        assertEquals("1234567890", upload.getString("DeviceNo"));
        assertEquals(2, upload.getJSONArray("DevData").length());
        assertEquals("1234567890", new JSONObject(backEnd.posted("/api/Ble/ExecBee").get(0)).getString("DeviceNo"));
    }
}
