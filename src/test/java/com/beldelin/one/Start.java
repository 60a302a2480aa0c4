package com.beldelin.one;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.beldelin.one.demo.DemoJobs;
import com.beldelin.one.stubs.EscPosPrinter;
import com.beldelin.one.stubs.M600Logger;
import com.beldelin.one.stubs.NfcLabelTag;
import com.beldelin.one.stubs.WebBackEnd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a phone would (not a test): the launcher activity of the
 * manifest, or the one named by -Dactivity=..., with string extras from -Dextras=key=value,key=value.
 * It lets the looper run, follows each activity that is started (up to -Dsteps, default 5),
 * prints what each screen shows (the texts of the visible views, with their ids) and writes a PNG
 * of each screen under target/screens/. Dialogs that are showing are printed with their screen.
 * It starts the web back end's stand-in first (stubs' WebBackEnd: an ephemeral port for NetUtils,
 * and -Dbackend.port, default 80, for the app's fixed http:// URLs, -Dbackend.tlsport, default 443,
 * for the https:// ones) and answers permission requests
 * as the user would: it grants them, or refuses them with -Dpermissions=deny. With -Dblelabel=ID a
 * BLE label (stubs' BleLabel, that id, holding settings written with the SDK as the maker ships it,
 * not started) advertises nearby; with -Dm600=N so do N "m600" loggers
 * (stubs' M600Logger, not started, every second one with humidity) at 00:11:22:33:60:10 and on.
 * With -Dprinter=NAME a paired Bluetooth printer of that name (stubs' EscPosPrinter) is at hand,
 * and what it printed is shown at the end.
 * An extra written key=a.Class{json} is that Serializable class read from the JSON.
 * With -Dtag=HEX the activity starts from a tapped NFC label (stubs' NfcLabelTag, configured, a
 * 5-minute interval) holding those record bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = NfcLabelTag.ShadowLabelIsoDep.class)
public class Start {

    @Test
    public void start() throws Exception {
        WebBackEnd backEnd = new WebBackEnd();
        System.setProperty("netutils.base", WebBackEnd.netUtilsBase(backEnd.listen(0)));
        int port = Integer.getInteger("backend.port", 80);
        try {
            backEnd.listen(port);
        } catch (IOException e) {
            System.out.println("(back end: port " + port + " not available (" + e.getMessage() + "); the fixed http:// URLs get no answer)");
        }
        int tlsPort = Integer.getInteger("backend.tlsport", 443);
        try {
            backEnd.listenTls(tlsPort);
        } catch (IOException e) {
            System.out.println("(back end: port " + tlsPort + " not available (" + e.getMessage() + "); the fixed https:// URLs get no answer)");
        }
        if (System.getProperty("blelabel") != null) {
            DemoJobs.configuredLabel(Long.parseLong(System.getProperty("blelabel")), false);
        }
        for (int i = 0; i < Integer.getInteger("m600", 0); i++) {
            new M600Logger("00:11:22:33:60:" + (10 + i), 1001 + i, i % 2 == 1).advertise();
        }
        EscPosPrinter printer = System.getProperty("printer") == null ? null : new EscPosPrinter(System.getProperty("printer"), "66:55:44:33:22:11");
        String tag = System.getProperty("tag"); // records hex: the screen starts from a tapped NFC label holding them
        Intent intent = tag == null ? new Intent() : NfcLabelTag.configured(new byte[]{4, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F},
                "http://www.label-vendor.example/t/1", (short) 5, java.util.Arrays.copyOfRange(new java.math.BigInteger("10" + tag, 16).toByteArray(), 1, 1 + tag.length() / 2)).intent();
        String name = System.getProperty("activity");
        if (name == null || name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, PackageManager.MATCH_ALL);
            name = null;
            List<String> launchers = new ArrayList<>();
            for (ResolveInfo entry : found) launchers.add(entry.activityInfo.name);
            System.out.println("=== launcher entries: " + launchers);
            // the first launcher entry in the manifest's order, which the query does not keep
            for (android.content.pm.ActivityInfo declared : RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (name == null && launchers.contains(declared.name)) name = declared.name;
            }
        }
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",(?=[\\w.]+=)")) {
            int eq = pair.indexOf('='), json = pair.indexOf('{');
            if (eq > 0 && json > eq + 1 && pair.substring(eq + 1, json).matches("[\\w.$]+")) intent.putExtra(pair.substring(0, eq),
                    (java.io.Serializable) new com.google.gson.Gson().fromJson(pair.substring(json), Class.forName(pair.substring(eq + 1, json))));
            else if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        int steps = Integer.parseInt(System.getProperty("steps", "5"));
        new File("target/screens").mkdirs();
        for (int step = 1; step <= steps && intent != null; step++) {
            if (intent.getComponent() == null) {
                System.out.println("=== leaves the app: " + intent);
                break;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            answerPermissions(activity);
            for (int i = 0; i < 30; i++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(100); // real time for the app's worker threads (uploads, downloads)
            }
            show(step, activity);
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // the system's permission screen was answered in answerPermissions
            while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        System.out.println("=== back end received: " + backEnd.received());
        if (printer != null) System.out.println("=== printer printed:\n" + printer.paper());
    }

    /** Answers the activity's last permission request, as granted or (-Dpermissions=deny) refused. */
    private static void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        boolean grant = !"deny".equals(System.getProperty("permissions"));
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        System.out.println("(permissions " + (grant ? "granted" : "refused") + ": " + Arrays.toString(request.requestedPermissions) + ")");
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void show(int step, Activity activity) throws Exception {
        System.out.println("=== screen " + step + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        List<String> lines = new ArrayList<>();
        collect(root, lines);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            lines.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), lines);
        }
        for (String line : lines) System.out.println("  " + line);
        int width = 480, height = 854;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", step + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + file.getPath() + ")");
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String hint = ((TextView) view).getHint() == null ? "" : " hint=\"" + ((TextView) view).getHint() + "\"";
            if ((text != null && text.length() > 0) || !hint.isEmpty()) {
                String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
                lines.add(id + "\"" + text + "\"" + hint);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
        }
    }
}
