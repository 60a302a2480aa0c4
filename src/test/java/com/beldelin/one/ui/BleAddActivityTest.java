/*
 * Exercises BleAddActivity under Robolectric against a local WebBackEnd. A BLE scan should list
 * the advertising M600Logger devices, upload each one to the back end and open a detail screen on
 * tap. A disabled adapter should lead to a prompt that opens the system Bluetooth settings. Each
 * test starts the back end on a free port and publishes its address through the netutils.base
 * system property; teardown clears that property and the BleHelper singleton, so the next test's
 * activity starts from a fresh helper.
 */
package com.beldelin.one.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.beldelin.one.R;
import com.beldelin.one.h7.ble.BleHelper;
import com.beldelin.one.h7.ble.bean.BleDevice;
import com.beldelin.one.h7.detail.BleDeviceDetailActivity;
import com.beldelin.one.stubs.M600Logger;
import com.beldelin.one.stubs.WebBackEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleAddActivityTest {
    private final WebBackEnd backEnd = new WebBackEnd();

    @Before
    public void startBackEnd() throws Exception {
        // Port 0 lets listen pick a free port. The property is set before the activity is built,
        // so the activity's uploads are expected to reach this back end.
        System.setProperty("netutils.base", WebBackEnd.netUtilsBase(backEnd.listen(0)));
    }

    @After
    public void stop() throws Exception {
        backEnd.stop();
        System.clearProperty("netutils.base");
        Field helper = BleHelper.class.getDeclaredField("sInstance"); // the app's singleton outlives the test's app
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @Test
    public void theScanListsAndUploadsTheM600LoggersAndATapOpensOne() throws Exception {
        // Two loggers with different numbers and flags; the uploads checked below must carry
        // device ids ending in 1001 and 1002.
        new M600Logger("00:11:22:33:60:01", 1001, false).advertise();
        new M600Logger("00:11:22:33:60:02", 1002, true).advertise();
        BleAddActivity activity = Robolectric.buildActivity(BleAddActivity.class, new Intent()).setup().get();
        // A device with an unrelated address and name, with a zero-filled 62-byte scan record, is
        // fed to every registered LE scan callback. The count of 2 below shows the list leaves it
        // out.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Label");
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(other, -50, new byte[62]);
        }
        // Advances the main looper by two seconds, so delayed work posted by the activity runs
        // before the list is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        ListView list = activity.findViewById(R.id.lv_devices);
        assertEquals(2, list.getCount());
        assertEquals(activity.getString(R.string.search_device_num) + "2", ((TextView) activity.findViewById(R.id.tv_device_num)).getText().toString());
        // Uploads run off the main thread, so this polls up to 100 times at 50 ms, about 5
        // seconds, until both bodies arrive. The assertions below print the joined bodies when
        // they fail.
        for (int i = 0; i < 100 && backEnd.posted("/app/addBluetoothBroadcast").size() < 2; i++) Thread.sleep(50);
        String uploads = String.join("\n", backEnd.posted("/app/addBluetoothBroadcast"));
        assertTrue(uploads, uploads.contains("\"deviceid\":\"BBAA1001\"") && uploads.contains("\"deviceid\":\"BBAA1002\""));
        assertTrue(uploads, uploads.contains("\"temperature\":23.5") && uploads.contains("\"device_type\":4"));

        // The test expects position 1 to hold the logger advertised second, so the started intent
        // must carry its address in the extra_device BleDevice.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BleDeviceDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:60:02", ((BleDevice) next.getSerializableExtra("extra_device")).getMac());
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOn() {
        // Disabling the default adapter before setup makes the activity show its tips dialog while
        // starting, which getLatestDialog then picks up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleAddActivity activity = Robolectric.buildActivity(BleAddActivity.class, new Intent()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ble_failed_tips), ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString());
        // Tapping OK must start an intent with the system Bluetooth settings action.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
