/*
 * Scans for BLE devices whose names contain "m600", lists them, and opens a detail screen when a
 * complete entry is tapped. init builds the list and registers bleCallBack with the shared
 * BleHelper. onResume starts a scan when Bluetooth is on, onPause stops it, and the button toggles
 * scanning. In normal mode each scan clears the list and de-duplicates results, putting warning
 * devices first. When the activity is launched with "extra_device_id", the list holds one
 * placeholder that is swapped for the matching scanned device. List and label updates are posted
 * to the UI thread.
 */
package com.beldelin.one.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.beldelin.one.R;
import com.beldelin.one.h7.BaseActivity;
import com.beldelin.one.h7.ble.BleHelper;
import com.beldelin.one.h7.ble.CONNECTION_STATE;
import com.beldelin.one.h7.ble.IBleCallBack;
import com.beldelin.one.h7.ble.bean.BleDevice;
import com.beldelin.one.h7.common.adapter.DeviceAdapter;
import com.beldelin.one.h7.detail.BleDeviceDetailActivity;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.login.bean.ResultState;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.h7.utils.LogUtil;
import com.beldelin.one.h7.utils.NetUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleAddActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	TextView tvDeviceNum;
	ListView lvDevices;

	private DeviceAdapter mAdapter;
	Button btnCtl;
	ImageView image_back;

	/**
	 * Declared as ResultGetDevice, but every entry added is a BleDevice, which is why reads cast
	 * to BleDevice.
	 */
	private ArrayList<ResultGetDevice> mDevices;

	private boolean isScanning;

	BleHelper mBleHelper;

	/**
	 * Set only in init when an id extra is present. It switches the screen to single-device mode
	 * for the rest of its life.
	 */
	boolean isScanAddDevice;



	@Override
	protected void init() {
		setContentView(R.layout.activity_device_add_ble);
		ButterKnife.bind(this);
		tvDeviceNum = (TextView) findViewById(R.id.tv_device_num);
		lvDevices = (ListView) findViewById(R.id.lv_devices);
		btnCtl = (Button) findViewById(R.id.btn_ctl);
		image_back = (ImageView) findViewById(R.id.im_back);
		btnCtl.setOnClickListener(this);
		image_back.setOnClickListener(this);
		mDevices = new ArrayList<>();
		final String deviceId = getIntent().getStringExtra("extra_device_id");
		if (!TextUtils.isEmpty(deviceId)) {
			// The placeholder carries only a device number. onItemClick ignores it because it has
			// no name or MAC.
			BleDevice device = new BleDevice();
			device.setDeviceNumber(deviceId);
			mDevices.add(device);
			isScanAddDevice = true;
		}
		mAdapter = new DeviceAdapter(this, mDevices);
		lvDevices.setAdapter(mAdapter);
		lvDevices.setDividerHeight(10);
		lvDevices.setOnItemClickListener(this);
		tvDeviceNum.setText(getString(R.string.search_device_num) + "0");

		mBleHelper = BleHelper.getInstance(mContext);
		mBleHelper.registListener(bleCallBack);
		checkUpdate();

		if (isScanAddDevice) {
			startScan();
		}

	}

	IBleCallBack bleCallBack = new IBleCallBack() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The name match ignores case, and devices with no name are skipped.
			if (device.getName() != null && device.getName().toLowerCase().contains("m600")) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < scanRecord.length; i++) {
					sb.append(String.format("%x ", scanRecord[i]));
				}
				// Records of 28 bytes or fewer return before parsing, so a 28-byte record adds
				// nothing. The hex string above exists only for the log line.
				if (scanRecord.length <= 28) {
					return;
				}
				BleDevice blDevice = BleDevice.parseDevice(scanRecord);
				blDevice.setName(device.getName());
				blDevice.setMac(device.getAddress());
				LogUtil.logE("名称：" + device.getName() + "    扫描到数据：" + sb.toString());
				LogUtil.logE("设备：" + blDevice);
				if (isScanAddDevice) {
					// The placeholder is replaced only when the device numbers match. Every other
					// m600 device is ignored in this mode.
					if (mDevices.size() > 0 && ((BleDevice) mDevices.get(0)).getDeviceNumber().equals(blDevice.getDeviceNumber())) {
						mDevices.remove(0);
						mDevices.add(blDevice);
						updateLabel();
					}
				} else {

					// contains and indexOf rely on BleDevice equality. Putting the fresh object
					// back at the same index keeps rows stable: a device at index 2 seen again
					// stays at 2 with new data.
					if (mDevices.contains(blDevice)) {
						int index = mDevices.indexOf(blDevice);
						mDevices.remove(blDevice);
						mDevices.add(index, blDevice);
					} else {

						// Warning devices go to the top of the list, and others are appended.
						if (blDevice.isWarning()) {
							mDevices.add(0, blDevice);
						} else {
							mDevices.add(blDevice);
						}

						// Uploads only for devices seen for the first time in this scan.
						blDevice.uploadScanDevice();   //接口调用
					}
					updateLabel();
				}

			}
		}

		@Override
		public void onBleStateChanged(CONNECTION_STATE state) {
			switch (state) {
			case STOP_SCAN:
				// STOP_SCAN restores the button and hides loading on the UI thread. Every other
				// state is ignored.
				BleAddActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						setStopScanStatus();
					}
				});
				break;
			default:
				break;
			}
		}

		@Override
		public void handleLeData(byte[] data) {

		}
	};

	/**
	 * Posts to the UI thread so the scan callback can call it.
	 */
	private void updateLabel() {
		runOnUiThread(new Runnable() {
			public void run() {
				lvDevices.setVisibility(View.VISIBLE);
				tvDeviceNum.setText(getString(R.string.search_device_num) + mDevices.size());
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!AppUtils.isBluetoothEnabled()) {
			showBleOpenDialog();
		} else {
			startScan();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing passes false to BleHelper.stopScan, while the button passes true.
		stopScan(false);
	}

	private void startScan() {
		setScanStatus();

		// In single-device mode the placeholder is kept and its progress indicator is shown
		// instead of clearing the list.
		if (!isScanAddDevice) {
			mDevices.clear();
		} else {
			if (mDevices.size() > 0) {
				((BleDevice) mDevices.get(0)).isShowPb = true;
			}
		}

		tvDeviceNum.setText(getString(R.string.search_device_num) + "0");
		mAdapter.notifyDataSetChanged();
		mBleHelper.scanBleDevice();
	}

	private void setScanStatus() {
		isScanning = true;
		if (!isScanAddDevice) {
			showLoading(true);
		}
		btnCtl.setText(R.string.stop);
	}

	private void setStopScanStatus() {
		isScanning = false;
		hideLoading();
		btnCtl.setText(R.string.scan);
	}

	private void stopScan(boolean isNeedEnable) {
		// Hides the placeholder's progress indicator when scanning stops in single-device mode.
		if (isScanAddDevice && mDevices.size() > 0) {
			((BleDevice) mDevices.get(0)).isShowPb = false;
		}
		setStopScanStatus();
		mBleHelper.stopScan(isNeedEnable);
		mAdapter.notifyDataSetChanged();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops BleHelper from calling into a destroyed activity.
		mBleHelper.unRegistListener(bleCallBack);
	}


	//接口调用
	public void uploadScanDevice() {
		// Runs the network post off the UI thread. It sends a JSON array with one map from
		// NetUtils.getDataBaseMap whose "data" holds one entry per listed device, with device_type
		// 4 for humidity devices and 3 otherwise.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Gson mGson = new Gson();
				List<Object> array = new ArrayList<>();
				HashMap<String, Object> map = NetUtils.getDataBaseMap();
				List<Object> list = new ArrayList<>();
				for (int i = 0; i < mDevices.size(); i++) {
					BleDevice device = (BleDevice) mDevices.get(i);
					Map<String, Object> map2 = new HashMap<>();
					map2.put("deviceid", device.getDeviceNumber());
					if (device.isHumDevice()) {
						map2.put("device_type", 4);
					} else {
						map2.put("device_type", 3);
					}

					map2.put("device_status",device.state);
					map2.put("temperature", device.getTem());
					map2.put("humidity", device.getHum());
					map2.put("Battery",device.batteryData);
					list.add(map2);
				}
				map.put("data", list);
				array.add(map);
				String jsonArray = mGson.toJson(array);
				NetUtils.post("addBluetoothBroadcast", jsonArray, ResultState.class);
			}
		}).start();
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Placeholder entries have no name or MAC, so tapping them does nothing.
		BleDevice device = (BleDevice) mDevices.get(position);
		if(device.getName()==null){
			return;
		}else if(device.getMac()==null){
			return;
		}
		Intent intent = new Intent();
		intent.setClass(mContext, BleDeviceDetailActivity.class);
		intent.putExtra("extra_device", device);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ctl:
			// The one button toggles scanning, based on isScanning.
			if (isScanning) {
				stopScan(true);
			} else {
				startScan();
			}
			break;
		case R.id.im_back:
			finish();
			break;
		default:
			break;
		}
	}


}
