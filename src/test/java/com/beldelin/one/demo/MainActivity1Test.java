/*
 * Drives the settings screen under Robolectric through four cases: an interval chosen in its
 * picker and written to a label, a failed configuration that must close the connecting dialog, a
 * temperature range that survives being reopened, and a QR scan that fills the tray field. Each
 * test builds MainActivity1 from an intent, either the one startSettingsScreen assembles or the
 * one the scan screen itself starts. It then clicks views and dialogs and checks what the activity
 * or the label ends up holding. DemoJobs' helpers supply the labels, the scan screen and the next
 * started intent.
 */
package com.beldelin.one.demo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import com.beldelin.one.R;
import com.beldelin.one.demo.config.FragmentConfigBle;
import com.beldelin.one.demo.connect.FragmentConnectBook;
import com.beldelin.one.stubs.QrCamera;
import com.beldelin.one.zxinglibrary.android.CaptureActivity;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelStatusEvent;
import com.quadaria.label.driver.label.adapter.AdapterEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.beldelin.one.demo.DemoJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: writing a label's settings, and the tray number from a QR code. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity1Test {

    /** demo.MainActivity1 as StatisticsLoader starts it for a label holding settings. */
    private static MainActivity1 startSettingsScreen() {
        // Every extra is passed as a string except set (an int) and temponly and temp_type
        // (booleans), and the last five extras are empty strings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity1.class)
                .putExtra("labelid", "1234567890").putExtra("set", 0).putExtra("temponly", false)
                .putExtra("interval", "1").putExtra("max_temp", "30.0").putExtra("min_temp", "-10.0")
                .putExtra("max_hum", "60").putExtra("min_hum", "10").putExtra("open_delay", "0")
                .putExtra("baojing_delay", "0").putExtra("baojing_type", "SINGLE").putExtra("open_type", "DELAY")
                .putExtra("temp_type", true).putExtra("shiqu", "8").putExtra("jizhuang", "").putExtra("tuopan", "")
                .putExtra("send", "").putExtra("receive", "").putExtra("descrip", "");
        // setup() runs create, start, resume and makes the activity visible, so the returned
        // screen's views can be clicked straight away.
        return Robolectric.buildActivity(MainActivity1.class, intent).setup().get();
    }

    /**
     * Depth-first search for the first view of the given type; with a non-null text the view's
     * text, read as a Button's, must also equal it. Returns null when nothing in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) return type.cast(view);
        // The loop condition is false at once for a view that is not a ViewGroup, so only groups
        // are descended, and the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theWrittenIntervalIsWhatTheLabelHolds() throws Exception {
        configuredLabel(ID, false);
        MainActivity main = startScanScreen();
        rows(main, 1).get(0).performClick(); // a label holding settings, not started: the read opens the settings screen
        Intent opened = nextStarted();
        assertEquals(MainActivity1.class.getName(), opened.getComponent().getClassName());
        // Building from the intent the scan screen started, rather than from
        // startSettingsScreen's, checks the extras the app itself passes.
        MainActivity1 settings = Robolectric.buildActivity(MainActivity1.class, opened).setup().get();

        settings.findViewById(R.id.item_interval).performClick();
        // The picker is a dialog, so its views are searched from the dialog window's decor view
        // and not from the activity.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(picker, NumberPicker.class, null).setValue(1); // "30 days/3 min"
        // The OK button is found by its text, the platform's ok string.
        find(picker, Button.class, settings.getString(android.R.string.ok)).performClick();
        // peizhi brings up a dialog whose btn_ok confirms the write.
        settings.findViewById(R.id.peizhi).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick(); // start from the app

        // After the write the app goes back to the scan screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        Label label = connect(21, Collections.synchronizedList(new ArrayList<>()));
        // Picker index 1 must arrive as a sample interval of 3 and the label must be recording;
        // both are read back from the label, not from the screen.
        assertEquals(3, label.getLabelSetting().getSampleInterval());
        assertEquals(Label.Status.RECORDING, label.getStatus());
    }

    @Test
    public void aFailedConfigurationLeavesNoConnectingDialog() {
        MainActivity1 settings = startSettingsScreen();
        FragmentConfigBle config = null;
        // The configuration fragment sits inside the FragmentConnectBook page, so it is looked up
        // by tag in that page's child fragment manager.
        for (Fragment page : settings.getSupportFragmentManager().getFragments()) {
            if (page instanceof FragmentConnectBook) {
                config = (FragmentConfigBle) page.getChildFragmentManager().findFragmentByTag("KEY_FRAGMENT_CONFIG_BLE");
            }
        }
        // The presenter's calls for a label that connects and then fails to take its settings.
        config.showConnectStart("Label");
        // Taken right after showConnectStart, so this is the connecting dialog and not any later
        // one.
        Dialog connecting = ShadowDialog.getLatestDialog();
        config.showConnected(new AdapterEvent(null));
        config.showConfigResult(new LabelStatusEvent());
        // The dialog opened at the start must be closed once the failed result has been shown.
        assertFalse(connecting.isShowing());
    }

    @Test
    public void aReopenedTemperaturePickerKeepsThePickedRange() {
        MainActivity1 settings = startSettingsScreen();
        settings.findViewById(R.id.item_tem_threshold).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) picker.findViewById(R.id.et_min)).setText("2.0");
        ((EditText) picker.findViewById(R.id.et_max)).setText("8.0");
        find(picker, Button.class, settings.getString(android.R.string.ok)).performClick();
        settings.findViewById(R.id.item_tem_threshold).performClick(); // reopened and confirmed as shown
        picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(picker, Button.class, settings.getString(android.R.string.ok)).performClick();
        // temp_min and temp_max are static fields of MainActivity1, read off the class; after the
        // second OK they must still hold 2.0 and 8.0 as typed.
        assertEquals("2.0", MainActivity1.temp_min);
        assertEquals("8.0", MainActivity1.temp_max);
    }

    @Test
    @Config(shadows = QrCamera.class)
    public void aScannedQrCodeFillsTheTrayField() {
        MainActivity1 settings = startSettingsScreen();
        // image_sao starts the capture screen for a result; its intent is kept both to build
        // CaptureActivity and to route the result back.
        settings.findViewById(R.id.image_sao).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(settings).getNextStartedActivityForResult();

        // QrCamera is installed as a shadow by @Config and is given the text to decode before
        // CaptureActivity is built.
        QrCamera.aimAt("TRAY-0042");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        QrCamera.showPreview(capture);
        // Idling the main looper for 200 ms lets the queued work run; after that the capture
        // screen must be finishing with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The result is handed back by hand because Robolectric does not pass one activity's
        // result to another.
        shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

        assertEquals("TRAY-0042", ((EditText) settings.findViewById(R.id.edit_tuopan)).getText().toString());
    }
}
