/*
 * Tests PrintActivity with an EscPosPrinter and a WebBackEnd holding sensor records. The cases
 * cover picking the printer from PrinterListActivity, printing a time range under a custom header,
 * pairing rows from two sensors, and the screen with no printer chosen. start builds the screen
 * from a device parsed by Gson plus start and end time extras. Saving the printer address in
 * SP_NAME preferences lets the screen connect without the list. waitFor polls the main looper
 * until connecting or printing has finished.
 */
package com.beldelin.one.h7.detail;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.beldelin.one.R;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.printer.sdk.BluetoothService;
import com.beldelin.one.stubs.EscPosPrinter;
import com.beldelin.one.stubs.WebBackEnd;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printing a device's records on a Bluetooth printer (here the stand-in EscPosPrinter). */
@RunWith(RobolectricTestRunner.class)
public class PrintActivityTest {
    /**
     * The same address is given to the printer and saved as the chosen printer, so the screen's
     * connection reaches this printer.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final WebBackEnd backEnd = new WebBackEnd();
    /**
     * Created anew in setUp for each test, under the name Printer 58 that the printer list shows
     * above the address.
     */
    private EscPosPrinter printer;

    @Before
    public void setUp() throws Exception {
        System.setProperty("netutils.base", WebBackEnd.netUtilsBase(backEnd.listen(0)));
        printer = new EscPosPrinter("Printer 58", ADDRESS);
    }

    @After
    public void tearDown() {
        // the link outlives the screen, as in the app
        BluetoothService.getInstance(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())).stop();
        backEnd.stop();
        System.clearProperty("netutils.base");
    }

    private static PrintActivity start() {
        // With no extra sensors the device has only the temperature probe A1.
        return start("");
    }

    private static PrintActivity start(String moreSensors) {
        // moreSensors is spliced in after the temperature array, so a non-empty value must begin
        // with a comma.
        ResultGetDevice device = new Gson().fromJson(
                "{\"deviceNumber\":\"D1\",\"temperature\":[{\"maddress\":\"A1\",\"bname\":\"Probe\"}]" + moreSensors + "}", ResultGetDevice.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintActivity.class)
                .putExtra(PrintActivity.EXTRA_DEVICE, device)
                .putExtra(PrintActivity.EXTRA_START_TIME, "2024-05-01 08:30:00")
                .putExtra(PrintActivity.EXTRA_END_TIME, "2024-05-01 10:30:00");
        return Robolectric.buildActivity(PrintActivity.class, intent).setup().get();
    }

    /**
     * Up to 200 rounds of a 50 ms sleep and a main-looper idle, about 10 s; returns on timeout
     * without failing.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pickingThePrinterInTheListConnectsIt() throws Exception {
        PrintActivity print = start();
        print.findViewById(R.id.tv_select_print).performClick();
        // tv_select_print starts the printer list for a result; the same intent builds
        // PrinterListActivity so its result can be routed back.
        Intent pick = shadowOf(print).getNextStartedActivityForResult().intent;
        PrinterListActivity list = Robolectric.buildActivity(PrinterListActivity.class, pick).setup().get();
        ListView printers = list.findViewById(R.id.lv_printers);
        // Each entry is the printer's name and address on two lines.
        assertEquals("Printer 58\n" + ADDRESS, printers.getAdapter().getItem(0));
        printers.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        // The list's result is handed to the print screen by hand, since Robolectric does not pass
        // it on.
        shadowOf(print).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        TextView selected = print.findViewById(R.id.tv_select_print);
        // An enabled btn_print is awaited as the sign that the connection has finished.
        waitFor(() -> print.findViewById(R.id.btn_print).isEnabled());
        assertTrue(printer.isConnected());
        // The label puts the connected string in full-width parentheses after the name.
        assertEquals("Printer 58（" + print.getString(R.string.connected) + "）", selected.getText().toString());
    }

    @Test
    public void printingARangeSendsTheHeaderAndTheRowsOfThatRangeOnly() throws Exception {
        // Four hourly records from 08:00 to 11:00; with the window 08:30 to 09:30, only the 09:00
        // reading, 22.5, falls inside.
        backEnd.record("D1", "A1", "2024/05/01 08:00:00", "21.0");
        backEnd.record("D1", "A1", "2024/05/01 09:00:00", "22.5");
        backEnd.record("D1", "A1", "2024/05/01 10:00:00", "23.0");
        backEnd.record("D1", "A1", "2024/05/01 11:00:00", "24.5");
        // the printer chosen on an earlier visit
        RuntimeEnvironment.getApplication().getSharedPreferences("SP_NAME", 0).edit()
                .putString(PrintActivity.SP_PRINTER_ADDRESS, ADDRESS).commit();
        PrintActivity print = start();
        waitFor(() -> print.findViewById(R.id.btn_print).isEnabled());
        // the end time picked on the wheels: 10:30 -> 09:30
        print.findViewById(R.id.tv_end_time).performClick();
        // The picker's views are reached by position: the content's first child, then its second
        // child's fourth wheel, set to 9 for the hour, and its first child's third view, which
        // confirms.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((NumberPicker) ((ViewGroup) picker.getChildAt(1)).getChildAt(3)).setValue(9);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("2024-05-01 09:30:00", ((TextView) print.findViewById(R.id.tv_end_time)).getText().toString());
        ((EditText) print.findViewById(R.id.et_print_header)).setText("Cold chain 42");
        print.findViewById(R.id.btn_print).performClick();
        // The loading dialog going away marks the end of the print task.
        waitFor(() -> !print.isLoadingDialogShow());

        String paper = printer.paper();
        assertTrue(paper, paper.startsWith("Cold chain 42\n"));
        // The paper must end with the column line, led by the probe's bname and unit, and then one
        // row per record in range: 22.5 with its month-day and time.
        assertTrue(paper, paper.endsWith("\nProbe(℃)    时间\n22.5        05-01 09:00\n"));
        assertFalse(paper, paper.contains("21.0"));
        assertFalse(paper, paper.contains("23.0"));
        assertFalse(paper, paper.contains("24.5"));

        // printing the same range again reuses the records and prints them again
        print.findViewById(R.id.btn_print).performClick();
        waitFor(() -> !print.isLoadingDialogShow());
        // The same paper twice over: the second print appends to the first.
        assertEquals(paper + paper, printer.paper());
    }

    @Test
    public void twoSensorsWithUnequalRecordCountsPrintThePairedRows() throws Exception {
        // A1 has two records and H1 only one; only paired rows are printed, so 22.7, with no
        // humidity partner, must be absent.
        backEnd.record("D1", "A1", "2024/05/01 09:00:00", "22.5");
        backEnd.record("D1", "A1", "2024/05/01 09:10:00", "22.7");
        backEnd.record("D1", "H1", "2024/05/01 09:00:00", "55");
        RuntimeEnvironment.getApplication().getSharedPreferences("SP_NAME", 0).edit()
                .putString(PrintActivity.SP_PRINTER_ADDRESS, ADDRESS).commit();
        // Humidity is given as a single object, not as an array like temperature.
        PrintActivity print = start(",\"humidity\":{\"maddress\":\"H1\",\"bname\":\"Hum\"}");
        waitFor(() -> print.findViewById(R.id.btn_print).isEnabled());
        print.findViewById(R.id.btn_print).performClick();
        waitFor(() -> !print.isLoadingDialogShow());
        // Checked again because waitFor does not fail on timeout: a dialog still showing means the
        // print task never ended.
        assertFalse("the print task died", print.isLoadingDialogShow());
        String paper = printer.paper();
        assertTrue(paper, paper.contains("22.5") && paper.contains("55"));
        assertFalse(paper, paper.contains("22.7"));
    }

    @Test
    public void withNoPrinterChosenItAsksForOneAndCannotPrint() {
        // No SP_PRINTER_ADDRESS is saved in this test, so there is no printer to connect to.
        PrintActivity print = start();
        assertEquals(print.getString(R.string.pls_select_printer),
                ((TextView) print.findViewById(R.id.tv_select_print)).getText().toString());
        assertFalse(print.findViewById(R.id.btn_print).isEnabled());
        assertFalse(printer.isConnected());
    }
}
