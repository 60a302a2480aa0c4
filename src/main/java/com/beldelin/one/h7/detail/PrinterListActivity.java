/*
 * Fills a list of the phone's bonded Bluetooth devices and passes the chosen device's address back
 * through the activity result. onCreate adds each device to mDevices and its row text to rows in
 * the same loop, so a row's position in the list view is also its index in mDevices, which
 * onItemClick relies on.
 */
package com.beldelin.one.h7.detail;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beldelin.one.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the printers paired with this phone; picking one returns RESULT_OK with its address in
 * EXTRA_DEVICE_ADDRESS (PrintActivity then connects it). Back returns RESULT_CANCELED.
 */
public class PrinterListActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private final List<BluetoothDevice> mDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_list);
        // Set before anything can finish, so back, the im_back button or leaving without a choice
        // all give the caller RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<String> rows = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth switched off, nothing is added and the list shows
        // tv_no_printer instead.
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                mDevices.add(device);
                // Each row is the device name and its address on two lines.
                rows.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView list = (ListView) findViewById(R.id.lv_printers);
        list.setEmptyView(findViewById(R.id.tv_no_printer));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The position indexes mDevices directly because rows and mDevices were filled together in
        // one pass.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDevices.get(position).getAddress());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
