/*
 * Exercises the scan screen through three cases. Two advertising labels are each listed once as
 * not configured. Reading a recording label opens the data screen and stores its records in
 * preferences as JSON. And a scan runs again after the user comes back from the location settings.
 * BleLabel sets up the advertisers, and DemoJobs' helpers start the screen, collect its rows and
 * read a label.
 */
package com.beldelin.one.demo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.beldelin.one.R;
import com.beldelin.one.stubs.BleLabel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.beldelin.one.demo.DemoJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The scan screen: scanning for the BLE labels and reading one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void scanListsTheLabelsNearby() {
        // Two labels with different ids and signal strengths; the rows are compared as a set, so
        // their order does not matter.
        new BleLabel(ADDRESS, ID).advertise(-60);
        new BleLabel("00:11:22:33:44:66", 1234567891L).advertise(-70);
        Set<String> listed = new HashSet<>();
        for (View row : rows(startScanScreen(), 2)) {
            listed.add(((TextView) row.findViewById(R.id.tvBleId)).getText().toString());
            assertEquals("Not configured", ((TextView) row.findViewById(R.id.status)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("1234567890", "1234567891")), listed);
    }

    @Test
    public void readingARecordingLabelOpensTheDataScreenWithItsRecords() throws Exception {
        recordingLabel();
        Intent data = readLabel();
        assertEquals(MainActivity2.class.getName(), data.getComponent().getClassName());
        assertEquals("1234567890", data.getStringExtra("labelid"));
        // The records are read from MainActivity's static preferences under data1, a JSON object
        // whose DevData array has one object per record with string values.
        JSONArray records = new JSONObject(MainActivity.prefer.getString("data1", "")).getJSONArray("DevData");
        assertEquals(2, records.length());
        assertEquals("25.0", records.getJSONObject(0).getString("Temperature"));
        assertEquals("55", records.getJSONObject(0).getString("Humidity"));
        assertEquals("-5.5", records.getJSONObject(1).getString("Temperature"));
    }

    @Test
    public void comingBackFromTheLocationSettingsScansAgain() {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        // Location is turned off before the screen starts, so the screen shows the location dialog
        // instead of a result list.
        Settings.Secure.putInt(settings, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        MainActivity main = startScanScreen();
        // The test waits instead of checking at once, so a dialog shown after the startup work
        // still counts.
        await("location dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // btn_ok must lead to the system location settings, started for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.intent.getAction());

        // The user turns location on; the label nearby is found by the scan that follows.
        Settings.Secure.putInt(settings, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        new BleLabel(ADDRESS, ID).advertise(-60);
        // The result is CANCELED with no data; the screen must still scan on return and list the
        // one label now advertising.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, rows(main, 1).size());
    }
}
