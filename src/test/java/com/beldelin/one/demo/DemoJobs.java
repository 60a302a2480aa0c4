package com.beldelin.one.demo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.beldelin.one.R;
import com.beldelin.one.stubs.BleLabel;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelDriver;
import com.quadaria.label.driver.label.LabelEvent;
import com.quadaria.label.driver.label.LabelListener;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.LabelSettingFactory;
import com.quadaria.label.driver.label.LabelSettingWriteListener;
import com.quadaria.label.driver.label.LabelSettingWriter;
import com.quadaria.label.driver.label.LabelStatusListener;
import com.quadaria.label.driver.label.LabelStatusManager;
import com.quadaria.label.driver.label.adapter.AdapterConnectListener;
import com.quadaria.label.driver.label.adapter.AdapterDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the demo screens' tests share: the stand-in label, the scan screen, waiting. */
public class DemoJobs {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final long ID = 1234567890L;
    /** Two records of 4 bytes as the label stores them: 25.00 ℃ 55 %RH, then -5.50 ℃ 40 %RH. */
    static final byte[] SAMPLES = {0x1C, 0x11, 0x15, 0x7C, 0x10, 0x27, 0x0F, (byte) 0xA0};

    /** Runs the main looper (and real time for the SDK's and the app's threads) until done. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("no " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts demo.MainActivity as Android does and grants its permission request as the user would. */
    static MainActivity startScanScreen() {
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        return main;
    }

    /** The scan list's rows once it holds count of them. */
    static List<View> rows(MainActivity main, int count) {
        RecyclerView list = main.findViewById(R.id.rvBleList);
        await(count + " labels listed", () -> list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** The next activity of the app's that it starts (the system's permission screen left out), once it has. */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        await("activity started", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
        return next[0];
    }

    /**
     * Connects to the label over the SDK's BLE device in mode and waits for the label it reads; the
     * listener methods named in calls are recorded there.
     */
    static Label connect(int mode, List<String> calls) {
        AdapterDevice device = (AdapterDevice) LabelDriver.INSTANCE.getDevice("BLE");
        Label[] label = new Label[1];
        Object events = Proxy.newProxyInstance(DemoJobs.class.getClassLoader(), new Class<?>[]{LabelListener.class,
                AdapterConnectListener.class, LabelSettingWriteListener.class, LabelStatusListener.class}, (proxy, method, args) -> {
            calls.add(method.getName());
            if (method.getName().equals("onLabelChanged")) label[0] = ((LabelEvent) args[0]).getNewLabel();
            return null;
        });
        device.setLabelListener((LabelListener) events);
        device.setAdapterConnectListener((AdapterConnectListener) events);
        device.setMode(mode);
        device.connect(ADDRESS);
        await("label read", () -> calls.contains("onLabelChanged"));
        return label[0];
    }

    /**
     * A label set up earlier with the SDK (a record a minute, no start delay, -10..30 ℃ and 10..60 %RH, empty shipment text), as the maker
     * ships it; started, it has taken SAMPLES. It advertises.
     */
    public static BleLabel configuredLabel(long id, boolean started) throws Exception {
        BleLabel ble = new BleLabel(ADDRESS, id);
        AdapterDevice device = (AdapterDevice) LabelDriver.INSTANCE.getDevice("BLE");
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        Label label = connect(22, calls);
        LabelSettingWriter writer = device.getLabelSettingWriter(label, "");
        LabelSetting.BuilderBleV2 setting = LabelSettingFactory.INSTANCE.bleBuilderV2(label, "{}");
        setting.setSampleInterval((short) 1);
        setting.setDelayTime((short) 0);
        setting.setTempUpperLower(30f, -10f);
        setting.setHumidityUpperLower(60, 10);
        writer.write(setting.build(),
                (LabelSettingWriteListener) device.getLabelListener());
        await("setting written", () -> calls.contains("onWriteFinish"));
        writer.close();
        if (started) {
            device.setMode(4097);
            LabelStatusManager manager = device.getLabelStatusManager(label);
            manager.change(device.getMode(), (LabelStatusListener) device.getLabelListener());
            await("label started", () -> calls.contains("onBooted"));
            manager.close();
        }
        device.disconnect();
        if (started) ble.record(SAMPLES);
        ble.advertise(-60);
        return ble;
    }

    /** A label set up and started earlier, that has taken SAMPLES. */
    static BleLabel recordingLabel() throws Exception {
        return configuredLabel(ID, true);
    }

    /** Scans, taps the label and returns what the read opens (demo.MainActivity2 for a recording label). */
    static Intent readLabel() throws Exception {
        MainActivity main = startScanScreen();
        rows(main, 1).get(0).performClick();
        return nextStarted();
    }
}
