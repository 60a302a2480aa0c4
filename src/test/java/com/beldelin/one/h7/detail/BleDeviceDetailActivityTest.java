/*
 * Runs the logger detail screen end to end. An M600Logger advertises, BleAddActivity lists it, a
 * tap opens BleDeviceDetailActivity, and that screen reads the logger and posts its settings and
 * records to WebBackEnd. The tests keep pace with the screen's background work by idling the main
 * looper and polling the bodies posted to the back end. The first addDeviceDeploy post marks the
 * end of the initial read. Tear-down stops the listeners, clears the property and resets
 * BleHelper's static instance.
 */
package com.beldelin.one.h7.detail;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.beldelin.one.R;
import com.beldelin.one.h7.ble.BleHelper;
import com.beldelin.one.h7.setting.views.SettingItem;
import com.beldelin.one.stubs.M600Logger;
import com.beldelin.one.stubs.WebBackEnd;
import com.beldelin.one.ui.BleAddActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceDetailActivityTest {
    private final WebBackEnd backEnd = new WebBackEnd();

    @Before
    public void startBackEnd() throws Exception {
        System.setProperty("netutils.base", WebBackEnd.netUtilsBase(backEnd.listen(0)));
        backEnd.listenTls(443); // btn_set's fixed https://bridge.example/ address
    }

    @After
    public void stop() throws Exception {
        backEnd.stop();
        System.clearProperty("netutils.base");
        Field helper = BleHelper.class.getDeclaredField("sInstance"); // the app's singleton outlives the test's app
        helper.setAccessible(true);
        // The private static field is set to null through reflection, so the next test creates its
        // own helper.
        helper.set(null, null);
    }

    /** Opens the logger as the app does (scan, tap) and lets it connect and read its settings. */
    private BleDeviceDetailActivity open(M600Logger logger) throws Exception {
        // The logger advertises before the scan screen starts, so the scan lists it at row 0.
        logger.advertise();
        ActivityController<BleAddActivity> scan = Robolectric.buildActivity(BleAddActivity.class, new Intent()).setup();
        // One second of main-looper time lets the scan results reach the list.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf((ListView) scan.get().findViewById(R.id.lv_devices)).performItemClick(0);
        Intent intent = shadowOf(scan.get()).getNextStartedActivity();
        // The scan screen is paused and stopped before the detail screen is built, so it leaves
        // the foreground as it would in the app.
        scan.pause().stop();
        BleDeviceDetailActivity detail = Robolectric.buildActivity(BleDeviceDetailActivity.class, intent).setup().get();
        waitFor("/app/addDeviceDeploy", 1); // the read is done: settings, texts and summary
        return detail;
    }

    /**
     * Up to 200 rounds of 300 ms looper time plus a 50 ms sleep each; on timeout it returns
     * quietly, and callers check the result themselves.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            Thread.sleep(50); // the screen's worker threads
        }
    }

    /**
     * Returns the newest body posted to path once at least count bodies have arrived, or an empty
     * string if none came in time, so the callers' contains checks fail with the body as their
     * message.
     */
    private String waitFor(String path, int count) throws InterruptedException {
        idleUntil(() -> backEnd.posted(path).size() >= count);
        List<String> bodies = backEnd.posted(path);
        return bodies.isEmpty() ? "" : bodies.get(bodies.size() - 1);
    }

    /**
     * The subtitle of a SettingItem row is the value the screen shows for that setting.
     */
    private static String subTitle(BleDeviceDetailActivity detail, int id) {
        return ((SettingItem) detail.findViewById(id)).getSubTitle();
    }

    @Test
    public void detailsShowAndUploadTheLoggersSettingsAndRecords() throws Exception {
        M600Logger logger = new M600Logger("00:11:22:33:60:01", 1001, false);
        // Three records, 21.5, 22 and -0.5, so 22 is the highest.
        logger.record(21.5f, 0);
        logger.record(22f, 0);
        logger.record(-0.5f, 0);
        BleDeviceDetailActivity detail = open(logger);

        assertEquals("BBAA1001", subTitle(detail, R.id.item_id));
        // An interval of 1 minute is shown as 10 days/1 minute; the threshold shows as 2.0 to 30.0
        // ℃.
        assertEquals("10" + detail.getString(R.string.dayclock) + "/1" + detail.getString(R.string.minuteclock), subTitle(detail, R.id.item_interval));
        assertEquals("2.0℃~30.0℃", subTitle(detail, R.id.item_tem_threshold));
        assertEquals(detail.getString(R.string.ble_state_recording), subTitle(detail, R.id.item_state));
        ListView records = detail.findViewById(R.id.lv_data);
        // The list fills after the settings are shown, so it is awaited on its own.
        idleUntil(() -> records.getCount() == 3);
        assertEquals(3, records.getCount());
        // getView builds the row at position 2, the last record, straight from the adapter.
        View last = records.getAdapter().getView(2, null, records);
        assertEquals("-0.5", ((TextView) last.findViewById(R.id.tv_data)).getText().toString());

        String deploy = waitFor("/app/addDeviceDeploy", 1);
        // The JSON is matched by substring, so field order does not matter but spacing and number
        // format do.
        assertTrue(deploy, deploy.contains("\"deviceid\":\"BBAA1001\"") && deploy.contains("\"interval\":1") && deploy.contains("\"temperature_limax\":30.0"));
        String data = waitFor("/app/addBluetoothDeviceData", 1);
        assertTrue(data, data.contains("\"temperature\":21.5") && data.contains("\"temperature\":22.0") && data.contains("\"temperature\":-0.5"));
        // Three records with 22.0 the highest; whole values are sent with a decimal point (22
        // becomes 22.0).
        assertTrue(data, data.contains("\"data_number\":3") && data.contains("\"highest_temperature\":22.0"));
    }

    @Test
    public void anIntervalPickedAndSentWithBtnSetIsWhatTheLoggerHoldsAndBtnSet1ReadsIt() throws Exception {
        M600Logger logger = new M600Logger("00:11:22:33:60:02", 1002, false);
        BleDeviceDetailActivity detail = open(logger);

        detail.findViewById(R.id.item_interval).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        View popup = picker.getWindow().getDecorView();
        ((NumberPicker) find(popup, v -> v instanceof NumberPicker)).setValue(2);
        find(popup, v -> v instanceof Button && ((Button) v).getText().toString().equals(detail.getString(android.R.string.ok))).performClick();
        detail.findViewById(R.id.btn_set).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The second addDeviceDeploy post; the first came from the initial read in open.
        String deploy = waitFor("/app/addDeviceDeploy", 2);
        // Picker index 2 must become 6 minutes, both on the logger and in the deploy body, and 6 ×
        // 60 = 360 seconds, as a string, in the DevConfig body.
        assertEquals(6, logger.interval());
        assertTrue(deploy, deploy.contains("\"interval\":6"));
        String config = waitFor("/api/Ble/DevConfig", 1);
        assertTrue(config, config.contains("\"Interval\":\"360\""));

        detail.findViewById(R.id.btn_set1).performClick();
        // After the read-back, 6 minutes shows as 60 days, ten times the minutes, as 1 minute
        // showed as 10 days.
        assertEquals("60" + detail.getString(R.string.dayclock) + "/6" + detail.getString(R.string.minuteclock), subTitle(detail, R.id.item_interval));
    }

    /**
     * Depth-first search returning the first view, in child order, that the predicate accepts, or
     * null.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }
}
