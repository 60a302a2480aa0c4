/*
 * Shows one Bluetooth LE logger's configuration and recorded readings on two tabbed fragments,
 * talking to the device through BleHelper/BlePackUtils and to a server through NetUtils. After a
 * connect, bleCallBack walks a chain: config packets (0x0D), goods info (0x0E), detail (0x0F). The
 * chain then uploads the config, loads server history with getDBData, and asks the device for the
 * records after the ones already held. Device records gather in mBleTemDatas/mBleHumDatas until an
 * 0x88 end frame. endLoadAllTemData/endLoadAllHumData then timestamp them, append them to
 * mAllTemDatas/mAllHumDatas, and uploadData posts the new rows. The flags isLoadingData,
 * isLoadingBTData and isGetAllData are written from worker threads, the BLE callback and the main
 * thread, and they gate which step may run. Timeouts are Handler runnables that are posted,
 * re-posted and removed around each request.
 */
package com.beldelin.one.h7.detail;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import butterknife.ButterKnife;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.entry.HttpBleDevInfoRequest;
import com.beldelin.one.h7.BaseActivity;
import com.beldelin.one.h7.ble.BleHelper;
import com.beldelin.one.h7.ble.BlePackUtils;
import com.beldelin.one.h7.ble.CONNECTION_STATE;
import com.beldelin.one.h7.ble.IBleCallBack;
import com.beldelin.one.h7.ble.bean.BleConfigBean;
import com.beldelin.one.h7.ble.bean.BleDataBean;
import com.beldelin.one.h7.ble.bean.BleDevice;
import com.beldelin.one.h7.ble.bean.BlePack;
import com.beldelin.one.h7.common.views.WarnDialog;
import com.beldelin.one.h7.detail.bean.ResultBleData;
import com.beldelin.one.h7.detail.bean.ResultGetLastIndex;
import com.beldelin.one.h7.detail.bean.ResultPdf;
import com.beldelin.one.h7.detail.fragments.BleDataFragment;
import com.beldelin.one.h7.detail.fragments.BleDetailFragment;
import com.beldelin.one.h7.detail.views.NoScrollViewPager;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.login.bean.ResultState;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.h7.utils.HexUtil;
import com.beldelin.one.h7.utils.LogUtil;
import com.beldelin.one.h7.utils.NetUtils;
import com.beldelin.one.h7.utils.ShareFileUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One onClick serves the two tab buttons, back, the overflow icon and the three popup menu items,
 * because each of these views registers this activity as its listener.
 */
public class BleDeviceDetailActivity extends BaseActivity implements View.OnClickListener {


    LinearLayout llDetail;
    LinearLayout llData;
    LinearLayout llTab;
    ImageView im_back;
    /**
     * Reconnect dialog, built once on first use by showReconnectDialog and reused after that; the
     * CONNECTED handler dismisses it.
     */
    WarnDialog dialog;
    private Window window;
    /**
     * Becomes true only when a device download finishes in endLoadAllTemData or endLoadAllHumData;
     * from then on onDismiss no longer offers the reconnect dialog.
     */
    private boolean isGotData;
    /**
     * True while getDBData's worker thread is rebuilding the history lists; getAllDeviceData's
     * thread polls it and does not request device records until it is false.
     */
    public boolean isLoadingData;
    /**
     * Set first in onDestroy so the waiting loop in getAllDeviceData, the load timeout and
     * onDismiss all stop acting on a finished activity.
     */
    boolean isDestroy;

    NoScrollViewPager vpPage;
    ImageView imMore;

    PopupWindow llPopMenu;


    /**
     * The intent extra as received, kept under its base type; getDevice returns this reference,
     * while mBleDevice holds the same object cast to BleDevice.
     */
    ResultGetDevice mDevice;
    /**
     * Edited copy of the device from the detail fragment; SendConfigTask compares it field by
     * field with mBleDevice and writes only the differences.
     */
    BleDevice mCopyDevice;
    BleDataFragment mDataFragment;
    BleDetailFragment mDetailFragment;
    BleHelper mBleHelper;
    /**
     * Live device state, static, so there is one value per process; init replaces it with each new
     * extra and SendConfigTask replaces it with a copy of the edited device.
     */
    public static BleDevice mBleDevice;
    /**
     * Records received from the device in the current download only; getAllDeviceData swaps in
     * fresh lists before each request, and the end handlers move them into the full lists.
     */
    ArrayList<BleDataBean> mBleTemDatas = new ArrayList<>();
    ArrayList<BleDataBean> mBleHumDatas = new ArrayList<>();
    /**
     * Full history: rows loaded from the server come first and device rows are appended after
     * them, so the list size is also the next record number to ask for.
     */
    List<BleDataBean> mAllTemDatas = new ArrayList<>();
    List<BleDataBean> mAllHumDatas = new ArrayList<>();

    public void setCopyDevice(BleDevice mCopyDevice) {
        this.mCopyDevice = mCopyDevice;
    }

    /**
     * Shared pattern that parses the device start time and formats every computed timestamp, so
     * uploadData can parse the same strings back when comparing with the server's last time.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * List order fixes the page indices: 0 is the detail fragment and 1 is the data fragment,
     * which is what selectDetail and selectData pass to setCurrentItem.
     */
    ArrayList<Fragment> mFragmens = new ArrayList<>();
    /**
     * Config timeout that startGetConfig posts 30 seconds out and the last detail packet removes;
     * when it fires, it drops the loading view and shows a dialog whose button calls
     * startGetConfig again.
     */
    private Runnable isDoneGotConfingRunable = new Runnable() {
        @Override
        public void run() {
            String msg = getString(R.string.get_config_failed);
            hideLoading();
            new WarnDialog(mContext, "提示", msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGetConfig();
                }
            }, getString(R.string.retry), true
            ).show();

        }
    };
    /**
     * Type of the last bulk-data packet (0x04 temperature or 0x12 humidity); the 0x88 end frame
     * reads it to tell which pass has just finished.
     */
    private byte preMsgType = -1;

    /**
     * True while device records are streaming; with isLoadingData it decides whether selectData
     * draws the lists or shows a loading view.
     */
    private boolean isLoadingBTData = false;//正在获取蓝牙数据

    /**
     * Builds the screen, validates the device extra, starts the cloud key fetch and the pager,
     * then registers bleCallBack before connectDevice so that connection state changes reach it.
     */
    @Override
    protected void init() {
        setContentView(R.layout.activity_device_detail);

        prefer = PreferenceManager.getDefaultSharedPreferences(this);
        sharedit = prefer.edit();

        ButterKnife.bind(this);

        // Status bar tinting runs only on API 21 and above; any exception is printed and ignored
        // so that init continues.
        try {//5.0以上修改状态栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.btn_color1));
                View decorView = window.getDecorView();
                int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(option);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        llDetail = (LinearLayout) findViewById(R.id.ll_detail);
        llData = (LinearLayout) findViewById(R.id.ll_data);
        llTab = (LinearLayout) findViewById(R.id.ll_tab);
        im_back = (ImageView) findViewById(R.id.im_back);
        llDetail.setOnClickListener(this);
        llData.setOnClickListener(this);
        vpPage = (NoScrollViewPager) findViewById(R.id.vp_pages);
        imMore = (ImageView) findViewById(R.id.im_more);
        im_back.setOnClickListener(this);
        imMore.setOnClickListener(this);

        ResultGetDevice serializableExtra = (ResultGetDevice) getIntent().getSerializableExtra("extra_device");
        mDevice = serializableExtra;
        // The extra must be a BleDevice; a null or any other ResultGetDevice ends init with a
        // RuntimeException.
        if (serializableExtra == null || !(serializableExtra instanceof BleDevice)) {
            throw new RuntimeException("设备信息有误:" + mDevice);
        }
        mBleDevice = (BleDevice) serializableExtra;
        // Runs on its own thread; until it stores the key, uploadConfig and downLoadPdf read an
        // empty download key from preferences.
        getClouldPsw();

        imMore.setVisibility(View.VISIBLE);
        mDataFragment = new BleDataFragment();
        mDetailFragment = new BleDetailFragment();

        mFragmens.add(mDetailFragment);
        mFragmens.add(mDataFragment);

        vpPage.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager()));
        // Swiping is off, so pages change only through the tab buttons.
        vpPage.setScroll(false);

        // Runs before mBleHelper is assigned, which works because selectDetail queries
        // BleHelper.getInstance directly.
        selectDetail();
        mBleHelper = BleHelper.getInstance(mContext);
        mBleHelper.registListener(bleCallBack);
        connectDevice();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_data:
                selectData();
                break;
            case R.id.ll_detail:
                selectDetail();
                break;
            case R.id.im_back:
                finish();
                break;
            case R.id.im_more:
                showPopMenu();
                break;
            case R.id.tv_send_config:
                // Hands the send-config menu item to the detail fragment; the other two items
                // close the popup first.
                mDetailFragment.dialogs();
                break;
            case R.id.tv_read_config:
                hidePopMenu();
                startGetConfig();
                break;
            case R.id.tv_read_data:
                hidePopMenu();
                // A manual read shows the loading view, unlike the automatic read started after
                // the detail packets, which passes false.
                getAllDeviceData(true);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds mAllTemDatas/mAllHumDatas from the server on a new thread. Each server row is a
     * list holding temperature at index 0 and humidity at index 1, and the row's time is derived
     * from the start timestamp and interval.
     */
    private void getDBData() {
        isLoadingData = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing the lists first means any failure below leaves only the rows parsed so
                // far, and the device download then restarts from that count.
                isLoadingData = true;
                LogUtil.logE("开始拿数据库数据");
                mAllTemDatas.clear();
                mAllHumDatas.clear();
                try {
                    String result = null;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("deviceid", mBleDevice.getDeviceNumber());

                    result = NetUtils.get("getAllBluetoothDeviceData", params, false);

                    if (result != null) {
                        Gson gson = new Gson();
                        ResultBleData resultBleData = gson.fromJson(result, ResultBleData.class);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        if (resultBleData != null && resultBleData.getData() != null && resultBleData.getData().size() > 0) {
                            long startTime = resultBleData.getTimestamps();
                            int time = resultBleData.getJg();
                            for (int i = 0; i < resultBleData.getData().size(); i++) {
                                BleDataBean dataBean = new BleDataBean();
                                dataBean.setData((Float) ((ArrayList) resultBleData.getData().get(i)).get(0));
                                // The timestamp is in seconds and the interval jg in minutes.
                                // Example: start 1,000,000, jg 5, i 3 gives 1,000,000 + 900 =
                                // 1,000,900 s, multiplied by 1000 for Date.
                                Date date = new Date((startTime + time * i * 60) * 1000);
                                String timeStr = simpleDateFormat.format(date);
                                dataBean.setTime(timeStr);
                                dataBean.setIstem(true);
                                dataBean.setIndex(i);
                                // Each bean carries the alarm limits current at load time:
                                // temperature limits for temperature beans and humidity limits for
                                // humidity beans.
                                dataBean.setMax(mBleDevice.configBean.getWarnMax());
                                dataBean.setMin(mBleDevice.configBean.getWarnMin());
                                mAllTemDatas.add(dataBean);
                                BleDataBean  humDataBean = new BleDataBean();
                                humDataBean.setData((Float) ((ArrayList) resultBleData.getData().get(i)).get(1));
                                humDataBean.setTime(timeStr);
                                humDataBean.setIstem(false);
                                humDataBean.setIndex(i);
                                humDataBean.setMax(mBleDevice.configBean.getHumMax());
                                humDataBean.setMin(mBleDevice.configBean.getHumMin());
                                mAllHumDatas.add(humDataBean);


                            }
                         }
                    }
                } catch (Exception e) {
                    // A network or parse failure is only printed; the flag is still cleared below,
                    // so a waiting download is never blocked by it.
                    e.printStackTrace();
                }

                if (mAllTemDatas.size() > 0) {
                    LogUtil.logTemp("最后一条数据：" + mAllTemDatas.get(mAllTemDatas.size() - 1).getTime());
                }
                LogUtil.logTemp("结束拿数据库数据,数据温度：" + mAllTemDatas.size() + "   湿度：" + mAllHumDatas.size());
                // Clearing this releases the polling loop in getAllDeviceData's thread.
                isLoadingData = false;

            }
        }).start();
    }

    /**
     * Dispatches every incoming BLE packet by its message byte. The branches form the read chain
     * and also record replies for SendConfigTask's success check.
     */
    IBleCallBack bleCallBack = new IBleCallBack() {
        @Override
        public void handleLeData(byte[] val) {
            BlePack blePack = new BlePack();
            blePack.parsePack(val);
            LogUtil.logTemp("蓝牙回调数据:类型：" + String.format("0x%02X", blePack.msg) + "    " + HexUtil.encodeHexStr(val));
            if (blePack.data != null && blePack.data.length > 0) {
                // Replies are stored by their first data byte; SendConfigTask waits until this map
                // holds as many entries as sendMsgType and then inspects each one.
                BlePackUtils.receiveMsgType.put(blePack.data[0], blePack);
            }
            if (blePack.msg == (byte) 0X82) {//对时
                // Only a one-byte payload of 5 is logged; no other payload changes any state.
                if (blePack.data != null && blePack.data.length == 1 && blePack.data[0] == 5) {//成功
                    LogUtil.logTemp("对时成功");
                }
            } else if (blePack.msg == (byte) 0X0D) {//配置
                // Config arrives in numbered packs that are merged into configBean, and only the
                // final pack starts the next step.
                mBleDevice.configBean.parseConfigPack(blePack.data);
                // 湿度设备的配置分两包下发
                int lastPackIndex = mBleDevice.isHumDevice() ? 2 : 1;
                if (mBleDevice.configBean.packIndex == lastPackIndex) {
                    LogUtil.logE("获取配置信息结束");
                    // On the final pack the detail bean takes the conversion time, the detail page
                    // is refreshed, and goods info on both the live device and the edited copy is
                    // cleared before requesting it again.
                    mBleDevice.temDetailBean.convertTimeMs = mBleDevice.configBean.convertTimeMs;
                    mDetailFragment.onConfigChange(mBleDevice);

                    isGetBaseConfig = true;
                    // Pauses this callback for 100 ms before the goods-info request is written.
                    SystemClock.sleep(100);
                    mBleDevice.configBean.clearGoodInfos();
                    if (mCopyDevice != null && mCopyDevice.configBean != null) {
                        mCopyDevice.configBean.clearGoodInfos();
                    }
                    BlePackUtils.getGoodInfos();
                }

            } else if (blePack.msg == (byte) 0X0E) {//货物信息
                mBleDevice.configBean.parseGoodPack(blePack.data);
                // Goods info is complete only when the first data byte is 5 and the declared
                // length equals the payload length; the detail request is then posted 200 ms later
                // on the handler.
                if (blePack.data[0] == 5 && blePack.length == blePack.data.length) {
                    mDetailFragment.onGoogInfoChange(mBleDevice);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BlePackUtils.getTemDetail();
                        }
                    }, 200);

                    isGetGoodInfo = true;
                }

            } else if (blePack.msg == (byte) 0X0F) {//详情
                // Detail packets are numbered; the last one is 5 for humidity devices and 3
                // otherwise, and only that one moves the chain on.
                mBleDevice.temDetailBean.parseData(blePack.data);
                int lastPackIndex = mBleDevice.isHumDevice() ? 5 : 3;
                if (blePack.data[0] == lastPackIndex) {
                    // Fragment updates, cancelling the config timeout and hiding the loading view
                    // run on the UI thread, while the uploads and the data request below stay on
                    // the callback thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.logE("获取详情，设置设备，isGetAllData：" + isGetAllData);
                            mDataFragment.setDevices(mBleDevice);
                            LogUtil.logE(mBleDevice.temDetailBean);
                            mDetailFragment.setDevices(mBleDevice);
                            mDataFragment.onTemDetailChange();
                            mDetailFragment.onTemDetailChange();
                            mHandler.removeCallbacks(isDoneGotConfingRunable);
                            hideLoading();
                        }
                    });
                    uploadConfig();
                    // Server history is loaded only when configBean.state is non-zero; otherwise
                    // the full lists keep their contents and the device download starts from their
                    // current size.
                    if (mBleDevice.configBean.state != 0) {
                        getDBData();
                    }
                    // getDBData sets isLoadingData before it returns. The 100 ms pause comes before
                    // getAllDeviceData checks it.
                    SystemClock.sleep(100);
                    getAllDeviceData(false);
                }

            } else if (blePack.msg == (byte) 0X04) {//温度所有数据

                preMsgType = blePack.msg;
                // The same 0x04 packet means bulk history while isGetAllData is true, and a single
                // live reading otherwise.
                if (isGetAllData) {
                    isLoadingBTData = true;
                    BleDataBean[] bleDataBeansTemp = BleDataBean.parseBleData(blePack.data);
                    for (BleDataBean bleDataBean : bleDataBeansTemp) {
                        mBleTemDatas.add(bleDataBean);
                    }
                    if (mBleDevice.temDetailBean.getRecordCount() > 0)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Progress counts only this download's records. Example: 150
                                // received of 600 recorded gives 100 * 150 / 600 = 25 %; the
                                // recordCount > 0 check above prevents a division by zero.
                                int progress = (int) (100 * mBleTemDatas.size() / mBleDevice.temDetailBean.getRecordCount());
                                Log.i("6666","6666666666666666666");
                                updateLoading(getString(R.string.temperature) + ":" + progress + "%");
                            }
                        });

                    // Each data packet re-arms the 60-second timeout, so it fires only after a
                    // full minute without any packet.
                    mHandler.removeCallbacks(loadDataTimeoutRunnable);
                    mHandler.postDelayed(loadDataTimeoutRunnable, 60 * 1000);
                } else {
                    BleDataBean bleDataBean = BleDataBean.parseLiveData(blePack.data, mBleDevice.isHumDevice());
                    mBleDevice.setTem(bleDataBean.data);
                    if (mBleDevice.isHumDevice()) {
                        mBleDevice.setHum(bleDataBean.humidity);
                    }

                    isGetTem = true;
                }
            } else if (blePack.msg == (byte) 0X12) {//湿度所有数据

                // Unlike 0x04, humidity packets are always treated as bulk history, whatever the
                // value of isGetAllData.
                preMsgType = blePack.msg;
                isLoadingBTData = true;
                BleDataBean[] bleDataBeansHumTemp = BleDataBean.parseBleData(blePack.data);
                for (BleDataBean bleDataBean : bleDataBeansHumTemp) {
                    mBleHumDatas.add(bleDataBean);
                }
                if (mBleDevice.temDetailBean.getRecordCount() > 0)
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            int progress = (int) (100 * mBleHumDatas.size() / mBleDevice.temDetailBean.getRecordCount());
                            Log.i("6666","66666666666666666667");
                            updateLoading(getString(R.string.humidity) + ":" + progress + "%");
                        }
                    });

                mHandler.removeCallbacks(loadDataTimeoutRunnable);
                mHandler.postDelayed(loadDataTimeoutRunnable, 60 * 1000);
            } else if (blePack.msg == (byte) 0X88) {
                //本帧数据结束帧
                LogUtil.logE("结束获取数据" + preMsgType);
                mHandler.removeCallbacks(loadDataTimeoutRunnable);

                // For humidity devices a temperature pass (preMsgType 4) is followed by a humidity
                // pass; any other previous type means humidity has just finished, which closes the
                // download.
                if (mBleDevice.isHumDevice()) {
                    if (preMsgType == 4) {
                        //获取湿度数据
                        int start = (mAllHumDatas.size()>mBleDevice.temDetailBean.getRecordCount()?(int)mBleDevice.temDetailBean.getRecordCount():mAllHumDatas.size())+1;

                        BlePackUtils.getRAllDataHumTem((short) (start));
                        // Appends the temperature rows; for humidity devices it leaves the loading
                        // view and the upload to endLoadAllHumData.
                        endLoadAllTemData();
                    } else {
                        isLoadingBTData = false;
                        endLoadAllHumData();
                    }
                }else{
                    endLoadAllTemData();
                    isLoadingBTData = false;
                }
            } else if (blePack.msg == (byte) 0X80) {
                //通用数据结束帧
                mHandler.removeCallbacks(loadDataTimeoutRunnable);
                // The general end frame ends any pending read: it hides the loading view and
                // clears both download flags.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });

                isLoadingBTData = false;
                isGetAllData = false;
            }
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        }

        @Override
        public void onBleStateChanged(final CONNECTION_STATE st) {
            // STOP_SCAN only hides the loading view; CONNECTED starts the config chain 200 ms
            // later on the handler; DISCONNECT matters only during a download.
            if(st==CONNECTION_STATE.STOP_SCAN){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }else if (st == CONNECTION_STATE.CONNECTED) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        hideLoading();
                        startGetConfig();

                        // Stores the connect time and saves the device list on every successful
                        // connect, after the config request has been sent.
                        mSp.edit().putLong("last_connect_time", System.currentTimeMillis()).commit();
                        saveDevice();
                    }
                }, 200);

            } else if (st == CONNECTION_STATE.DISCONNECT && isGetAllData) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showMsg(R.string.tips_device_disconnect, true);
                        isGetAllData = false;
                    }
                });
            }
        }
    };

    ResultGetLastIndex resultLastIndex = null;

    /**
     * Does nothing when Bluetooth is off or a connection already exists; otherwise it connects by
     * MAC and shows the connecting view.
     */
    private void connectDevice() {
        if (BleHelper.getInstance(mContext).isBluetoothOpen()) {
            if (!BleHelper.getInstance(mContext).isConnected()) {
                mBleHelper.connect(mBleDevice.getMac());
                showLoading(getString(R.string.connecting), true);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LogUtil.e(TAG, "是否在获取数据：" + isGetAllData);
        // The reconnect dialog is offered only when the link is down, the activity is alive, no
        // download is running and no download has completed yet.
        if (!mBleHelper.isConnected() && !isDestroy && !isGetAllData && !isGotData) {
            mBleHelper.stopScan(false);
            showReconnectDialog();
        }
    }

    private void showReconnectDialog() {
        // Shows the dialog unless it is already showing while a loading dialog is also up; the
        // retry button reconnects and the other button closes the activity.
        if (dialog == null || !dialog.isShowing() || !isLoadingDialogShow()) {
            if (dialog == null) {
                dialog = new WarnDialog(mContext, this.getString(R.string.connect_failed), this.getString(R.string.connect_failed_tips), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectDevice();
                    }
                }, getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            dialog.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning with Bluetooth off prompts again.
        if (!AppUtils.isBluetoothEnabled()) {

            showBleOpenDialog();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the data timeout from showing its failure view while the activity is not visible.
        mHandler.removeCallbacks(loadDataTimeoutRunnable);
    }

    /**
     * Replaces this device in the per-user list saved in preferences. Removal relies on BleDevice
     * equality; the alarm bytes and state are refreshed from configBean before the device is
     * appended.
     */
    private void saveDevice() {
        List<BleDevice> list = getLocalBleDevice();
        Gson gson = new Gson();
        if (list.contains(mBleDevice)) {
            list.remove(mBleDevice);
        }
        mBleDevice.setTemMaxH(mBleDevice.configBean.warnTemMaxH);
        mBleDevice.setTemMaxL(mBleDevice.configBean.warnTemMaxL);
        mBleDevice.setTemMinH(mBleDevice.configBean.warnTemMinH);
        mBleDevice.setTemMinL(mBleDevice.configBean.warnTemMinL);
        mBleDevice.setState("" + mBleDevice.configBean.state);
        list.add(mBleDevice);
        String json = gson.toJson(list);
        String username;
        // With no logged-in user the key suffix is empty, so such devices share one list under the
        // bare prefix.
        if (mApp.getUser_2() != null)
            username = mApp.getUser_2().getUsername();
        else username = "";
        mSp.edit().putString("sp_ble_devices" + username, json).commit();
        LogUtil.logE("保存本地数据:" + json);
    }

    /**
     * Posts the edited copy's settings to the server on a new thread. The body is a one-element
     * list whose map carries a one-element "data" list with the settings.
     */
    private void uploadConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reassigns the field from the fragment, so this thread may replace the copy that
                // other code is using at the same time.
                mCopyDevice = mDetailFragment.getCopyDevice();
                Gson gson = new Gson();
                ArrayList<Map<String, Object>> partData = new ArrayList<>();
                HashMap<String, Object> map = NetUtils.getDataBaseMap();
                map.put("deviceid", mCopyDevice.getDeviceNumber());
                ArrayList<Map<String, Object>> partMap = new ArrayList<>();
                HashMap<String, Object> partItemMap = new HashMap<>();
                partItemMap.put("download_key", mSp.getString("item_cloud_psw", ""));
                partItemMap.put("start_delay", mCopyDevice.configBean.recordDeley + "");
                partItemMap.put("temperature_limin", mCopyDevice.configBean.getWarnMin());
                partItemMap.put("temperature_limax", mCopyDevice.configBean.getWarnMax());
                partItemMap.put("temperature_unit", mCopyDevice.configBean.reportTemUnit);
                partItemMap.put("humidity_limin", mCopyDevice.configBean.getHumMin());
                partItemMap.put("humidity_limax", mCopyDevice.configBean.getHumMax());
                partItemMap.put("alarm_delay", mCopyDevice.configBean.alarm_deley);
                partItemMap.put("alarm_type", mCopyDevice.configBean.warnType);
                partItemMap.put("interval", mCopyDevice.configBean.recordDuration);
                partItemMap.put("container_number", mCopyDevice.configBean.boxNo.toString());
                partItemMap.put("shipper", mCopyDevice.configBean.sendMan.toString());
                partItemMap.put("pallet", mCopyDevice.configBean.waybillNo.toString());
                partItemMap.put("consignee", mCopyDevice.configBean.receiveMan.toString());
                partItemMap.put("description", mCopyDevice.configBean.goodDesc.toString());
                partItemMap.put("pdf_time_zone", mCopyDevice.configBean.reportTimeZone);
                partItemMap.put("remark", mCopyDevice.configBean.remark.toString());

                partMap.add(partItemMap);
                map.put("data", partMap);
                partData.add(map);
                NetUtils.post("addDeviceDeploy", gson.toJson(partData), ResultState.class);
            }
        }).start();
    }

    /**
     * Timestamps the records just received by their position in the full list: device start time +
     * interval × index. Example: start 08:00:00, 5-minute interval, 10 rows already held, i 0
     * gives 08:50:00.
     */
    private void endLoadAllTemData() {
        try {
            Date toDate = format.parse(mBleDevice.temDetailBean.getRecordTime());
            LogUtil.logTemp("设备开始记录时间：" + mBleDevice.temDetailBean.getRecordTime());
            long toLong = toDate.getTime();
            long duration = mBleDevice.configBean.recordDuration * 60 * 1000;
            int startIndex = mAllTemDatas.size();
            for (int i = 0; i < mBleTemDatas.size(); i++) {
                BleDataBean dataBean = mBleTemDatas.get(i);

                dataBean.max = mBleDevice.configBean.getWarnMax();
                dataBean.min = mBleDevice.configBean.getWarnMin();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(toLong + duration * (startIndex + i));
                dataBean.setTime(format.format(calendar.getTime()));
                dataBean.startdatatime = toDate;
                mAllTemDatas.add(dataBean);
                // Only humidity devices get an index, the 1-based position in the full list after
                // appending.
                if (mBleDevice.isHumDevice())
                    dataBean.index = mAllTemDatas.size();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // For devices without humidity this is the last pass, so it uploads, refreshes the data
        // page and clears the download flags.
        if (!mBleDevice.isHumDevice()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    LogUtil.logE("结束获取Hum数据");
                    uploadData();
                    mDataFragment.onDataChange(mAllTemDatas, mAllHumDatas);
                    isGotData = true;
                    isGetAllData = false;
                }
            });
        }


    }

    /**
     * Humidity counterpart of endLoadAllTemData; it also finishes the whole download for humidity
     * devices.
     */
    private void endLoadAllHumData() {
        try {
            Date toDate = format.parse(mBleDevice.temDetailBean.getRecordTime());
            long toLong = toDate.getTime();
            long duration = mBleDevice.configBean.recordDuration * 60 * 1000;
            int startIndex = mAllHumDatas.size();
            for (int i = 0; i < mBleHumDatas.size(); i++) {
                BleDataBean dataBean = mBleHumDatas.get(i);

                dataBean.max = mBleDevice.configBean.getHumMax();
                dataBean.min = mBleDevice.configBean.getHumMin();
                Calendar calendar = Calendar.getInstance();
                dataBean.istem = false;
                calendar.setTimeInMillis(toLong + duration * (startIndex + i));
                dataBean.startdatatime = toDate;
                dataBean.setTime(format.format(calendar.getTime()));
                mAllHumDatas.add(dataBean);
                dataBean.index = mAllHumDatas.size();
            }
            // Sits inside the try, so a start time that cannot be parsed skips the upload but
            // still refreshes the page.
            uploadData();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                LogUtil.logE("结束获取数据");
                isGotData = true;
                mDataFragment.onDataChange(mAllTemDatas, mAllHumDatas);
                isGetAllData = false;
            }
        });
    }

    /**
     * Uploads on a new thread only the rows newer than the server's latest timestamp, together
     * with a summary of the detail statistics.
     */
    private void uploadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Map<String, Object>> partData = new ArrayList<>();
                HashMap<String, Object> map = NetUtils.getDataBaseMap();
                map.put("deviceid", mBleDevice.getDeviceNumber());
                map.put("apptype", "DK001_01");
                ArrayList<Map<String,Object>> listData = new ArrayList<>();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    resultLastIndex = getLastDataIndex();
                    LogUtil.logE("last_data:" + resultLastIndex);
                    long lastTime = 0;
                    LogUtil.logE("mAllTemDatas:---" + mAllTemDatas.size());
                    // With no server record lastTime stays 0, so every row is sent.
                    if (resultLastIndex != null) {
                        lastTime = format.parse(resultLastIndex.getTimestamps()).getTime();
                    }
                    for (int i = 0; i < mAllTemDatas.size(); i++) {
                        HashMap<String, Object> temp = new HashMap<>();
                        BleDataBean bleDataBean = mAllTemDatas.get(i);
                        long beanTime = format.parse(bleDataBean.getTime()).getTime();
                        // Strictly later only. Example: server last 10:00:00 skips a 10:00:00 row
                        // and sends a 10:05:00 row.
                        if (beanTime > lastTime) {
                            temp.put("temperature", bleDataBean.data);
                            temp.put("timestamp", bleDataBean.getTime());
                            // Humidity is paired with temperature by list index, and rows without
                            // a humidity entry send 0.
                            if (i < mAllHumDatas.size()) {
                                temp.put("humidity", mAllHumDatas.get(i).getData());
                            } else {
                                temp.put("humidity", 0);
                            }
                            listData.add(temp);
                        }
                    }
                    map.put("data", listData);
                    map.put("Mark",new ArrayList<Map<String,Object>>());
                    ArrayList<Map<String,Object>> summary = new ArrayList<>();
                    HashMap<String, Object> summaryMap = new HashMap<>();
                    summaryMap.put("highest_temperature", mBleDevice.temDetailBean.getMax());
                    summaryMap.put("highest_temperature_time", mBleDevice.temDetailBean.getMaxTemTime());
                    summaryMap.put("lowest_temperature", mBleDevice.temDetailBean.getMin());
                    summaryMap.put("lowest_temperature_time", mBleDevice.temDetailBean.getMinTemTime());
                    summaryMap.put("average_temperature", mBleDevice.temDetailBean.getTemAvg());
                    summaryMap.put("highest_humidity", mBleDevice.temDetailBean.getHumMax());
                    summaryMap.put("highest_humidity_time", mBleDevice.temDetailBean.getMaxHumTime());
                    summaryMap.put("lowest_humidity", mBleDevice.temDetailBean.getHumMin());
                    summaryMap.put("lowest_humidity_time", mBleDevice.temDetailBean.getMinHumTime());
                    summaryMap.put("average_humidity", mBleDevice.temDetailBean.getHumAvg());
                    summaryMap.put("start_time", mBleDevice.temDetailBean.getRecordTime());
                    summaryMap.put("Last_time", mBleDevice.temDetailBean.getEndRecordTime());
                    summaryMap.put("elapsed_time", mBleDevice.temDetailBean.getRecordLength().getSummaryStr());
                    summaryMap.put("data_number", mBleDevice.temDetailBean.getRecordCount());
                    summaryMap.put("MKT_value", mBleDevice.temDetailBean.getTemMKT());
                    summaryMap.put("high_alarm_time", mBleDevice.temDetailBean.getWarnMaxLength().getSummaryStr());
                    summaryMap.put("low_alarm_time", mBleDevice.temDetailBean.getWarnMinLength().getSummaryStr());
                    summaryMap.put("humidity_high_alarm_time", mBleDevice.temDetailBean.getHumWarnMaxLength().getSummaryStr());
                    summaryMap.put("humidity_low_alarm_time", mBleDevice.temDetailBean.getHumWarnMinLength().getSummaryStr());
                    summary.add(summaryMap);
                    Gson gson = new Gson();
                    map.put("Summary",summary);
                    partData.add(map);
                    LogUtil.logTemp(gson.toJson(partData));
                    NetUtils.post("addBluetoothDeviceData", gson.toJson(partData), ResultState.class);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the device record and returns its first array element, also caching it in
     * resultLastIndex; an empty or null array yields null.
     */
    private ResultGetLastIndex getLastDataIndex() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("deviceid", mBleDevice.getDeviceNumber());
        String result = NetUtils.get("getBluetoothDevice", params, false);
        Gson gson = new Gson();
        ArrayList<ResultGetLastIndex> devices = gson.fromJson(result, new TypeToken<ArrayList<ResultGetLastIndex>>() {
        }.getType());
        if (devices != null && devices.size() > 0) {
            resultLastIndex = devices.get(0);
            return resultLastIndex;
        }
        return null;
    }

    /**
     * Fetches the device download key for the current user, with an empty username when none is
     * logged in, and stores the raw response in preferences.
     */
    private void getClouldPsw() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("deviceid", mBleDevice.getDeviceNumber());
                if (mApp.getUser_2() != null && mApp.getUser_2().getUsername() != null) {
                    params.put("username", mApp.getUser_2().getUsername());
                } else {
                    params.put("username", "");
                }
                String result = NetUtils.get("getDeviceKey", params, false);
                // A null response passed to putString removes the entry, so later reads get their
                // "" default.
                mSp.edit().putString("item_cloud_psw", result).commit();
            }
        }).start();
    }


    /**
     * Asks the server to generate a PDF report, downloads it to external storage as report.pdf and
     * opens the share flow when that succeeds.
     */
    public void downLoadPdf() {

        new AsyncTask<Void, Integer, Boolean>() {
            private String fileName = "report.pdf";
            private String path = Environment.getExternalStorageDirectory().getPath() + "/" + fileName;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading(R.string.creating_pdf);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // publishProgress codes: 300 means the download is starting, 200 means failure,
                // and any other value is shown as a percentage.
                if (values[0] == 300) {
                    updateLoading(getString(R.string.downloading_pdf));
                } else if (values[0] == 200) {
                    updateLoading(getString(R.string.download_pdf_failed));
                } else {
                    updateLoading(getString(R.string.downloading) + values[0] + "%");
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceid", mBleDevice.getDeviceNumber());
                map.put("apptype", "DK001_01");
                map.put("download_key", mSp.getString("item_cloud_psw", ""));
                ResultPdf resultPdf = NetUtils.get("getGeneratePdf", map, ResultPdf.class);
                // On failure the message stays visible for 2 seconds before onPostExecute hides
                // the loading view.
                if (resultPdf == null) {
                    publishProgress(200);
                    SystemClock.sleep(2000);
                    return false;
                } else {
                    // Only code "0" counts as success; any other code takes the same failure path
                    // as a null result.
                    if ("0".equals(resultPdf.getCode())) {
                        try {
                            publishProgress(300);
                            NetUtils.downloadFile(resultPdf.getData(), fileName, Environment.getExternalStorageDirectory().getPath(), new NetUtils.IProgressListener() {
                                @Override
                                public void onProgressChanged(int progress) {
                                    publishProgress(progress);
                                }
                            });
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        publishProgress(200);
                        SystemClock.sleep(2000);
                        return false;
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                hideLoading();
                if (aBoolean) {
                    ShareFileUtils.shareFile(mContext, path);
                }
            }
        }.execute();


    }

    /**
     * Progress markers for the config chain: startGetConfig resets all three, and bleCallBack sets
     * them as config, goods info and a live temperature arrive.
     */
    boolean isGetBaseConfig;
    boolean isGetGoodInfo;
    boolean isGetTem;


    /**
     * Sends the config request and then arms the 30-second timeout on the UI thread; when the link
     * is down it connects instead, and the CONNECTED handler calls this method again.
     */
    public void startGetConfig() {
        if (mBleHelper.isConnected()) {
            BlePackUtils.getConfigs();
            isGetBaseConfig = false;
            isGetGoodInfo = false;
            isGetTem = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(getString(R.string.getting_config));
                    mHandler.removeCallbacks(isDoneGotConfingRunable);
                    mHandler.postDelayed(isDoneGotConfingRunable, 30 * 1000);
                }
            });
        } else {
            connectDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause so the stored list holds the latest alarm values and state.
        saveDevice();
        hidePopMenu();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before anything else; the listener is removed before disconnect, so this
        // activity does not handle the disconnect it causes.
        isDestroy = true;
        mHandler.removeCallbacks(loadDataTimeoutRunnable);
        mBleHelper.unRegistListener(bleCallBack);
        mBleHelper.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the detail fragment, which started the requests.
        mDetailFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the fragment's edited copy and writes it only when connected; otherwise it offers the
     * reconnect dialog.
     */
    public void sendConfig() {//发送配置
        mCopyDevice = mDetailFragment.getCopyDevice();
        if (mBleHelper.isConnected()) {
            new SendConfigTask().execute();

        } else {
            showReconnectDialog();
        }
    }

    /**
     * Static preference handles assigned in init and shared by every instance in the process.
     */
    public static SharedPreferences prefer;
    public static SharedPreferences.Editor sharedit;


    /**
     * Writes the differences between the edited copy and the live config to the device, checks the
     * replies, and then adopts the copy as the new live device.
     */
    class SendConfigTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(getString(R.string.sending_config), false);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            if (mCopyDevice != null && mBleDevice != null) { //本地copy数据为空什么都不发了
                BleConfigBean bleConfigCopy = mCopyDevice.configBean;
                BleConfigBean bleConfigSrc = mBleDevice.configBean;
                boolean isAllSuccess = true;
                // Clearing the sent and received type maps first limits the reply check to this
                // run's writes.
                BlePackUtils.clearMsgType();
                LogUtil.logE("copy:" + bleConfigCopy + "   \nsrc:" + bleConfigSrc);

                // Each changed setting is written separately with a 100 ms pause between writes;
                // unchanged settings are not sent.
                if (bleConfigSrc.reportTemUnit != bleConfigCopy.reportTemUnit) {
                    BlePackUtils.setConfig(new byte[]{3, bleConfigCopy.reportTemUnit});
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.reportLanguage != bleConfigCopy.reportLanguage) {
                    BlePackUtils.setConfig(new byte[]{1, bleConfigCopy.reportLanguage});
                    SystemClock.sleep(100);
                }
                Log.i("ceshi111", "ceshi111:" + toHexString(bleConfigSrc.alarm_deley));
                Log.i("ceshi111", "ceshi111:" + toHexString(bleConfigCopy.alarm_deley));
                if (bleConfigSrc.recordDeley != bleConfigCopy.recordDeley) {
                    // The value goes in as two hex digits between a fixed prefix and a fixed
                    // suffix. Example: recordDeley 10 becomes "0a" in the string before
                    // hexStringToByteArray converts it to bytes.
                    byte[] bytes = hexStringToByteArray("AA010A" + toHexString(bleConfigCopy.recordDeley) + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
                    BlePackUtils.writeDate(
                            bytes
                    );
                    SystemClock.sleep(100);

                }
                if (bleConfigSrc.alarm_deley != bleConfigCopy.alarm_deley) {
                    Log.i("ceshi111", "ceshi111:" + hexStringToByteArray("AA020900" + toHexString(bleConfigCopy.alarm_deley) + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"));
                    byte[] bytes = hexStringToByteArray("AA020900" + toHexString(bleConfigCopy.alarm_deley) + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
                    BlePackUtils.writeDate(
                            bytes
                    );
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.recordDuration != bleConfigCopy.recordDuration) {
                    // The interval is cast to byte, so only its low 8 bits are sent. Example: 300
                    // becomes "2c".
                    byte[] bytes = hexStringToByteArray("AA020100" + toHexString((byte) bleConfigCopy.recordDuration) + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");

                    BlePackUtils.writeDate(
                            bytes
                    );
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.deviceProperty != bleConfigCopy.deviceProperty) {
                    BlePackUtils.setConfig(new byte[]{2, bleConfigCopy.deviceProperty});
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.reportTimeZone != bleConfigCopy.reportTimeZone) {
                    BlePackUtils.setReportTimeZone(new byte[]{bleConfigCopy.reportTimeZone});
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.getWarnMax() != bleConfigCopy.getWarnMax()) {
                    // The high byte passes through AppUtils.toTemHeight, while the low byte is
                    // sent unchanged.
                    BlePackUtils.setTemWarnMax(new byte[]{AppUtils.toTemHeight(bleConfigCopy.warnTemMaxH), bleConfigCopy.warnTemMaxL});
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.getWarnMin() != bleConfigCopy.getWarnMin()) {
                    BlePackUtils.setTemWarnMin(new byte[]{AppUtils.toTemHeight(bleConfigCopy.warnTemMinH), bleConfigCopy.warnTemMinL});
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.warnType != bleConfigCopy.warnType) {
                    BlePackUtils.setWarnType(new byte[]{bleConfigCopy.warnType});
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.allowButtonShutDown != bleConfigCopy.allowButtonShutDown) {
                    BlePackUtils.setStopButtonShutDown(new byte[]{bleConfigCopy.allowButtonShutDown});
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.getHumMax() != bleConfigCopy.getHumMax()) {
                    BlePackUtils.setHumWarnMax(new byte[]{AppUtils.toTemHeight(bleConfigCopy.warnHumMaxH), bleConfigCopy.warnHumMaxL});
                    SystemClock.sleep(100);
                }
                if (bleConfigSrc.getHumMin() != bleConfigCopy.getHumMin()) {
                    BlePackUtils.setHumWarnMin(new byte[]{AppUtils.toTemHeight(bleConfigCopy.warnHumMinH), bleConfigCopy.warnHumMinL});
                    SystemClock.sleep(100);
                }


                // Goods text is compared as strings and sent as bytes in the platform default
                // charset, with no pause between these writes.
                if (!bleConfigCopy.waybillNo.toString().equals(bleConfigSrc.waybillNo.toString())) {
                    BlePackUtils.setGoodInfo((byte) 0, bleConfigCopy.waybillNo.toString().getBytes());
                } //运单号
                if (!bleConfigCopy.boxNo.toString().equals(bleConfigSrc.boxNo.toString())) {
                    BlePackUtils.setGoodInfo((byte) 1, bleConfigCopy.boxNo.toString().getBytes());
                }//柜号
                if (!bleConfigCopy.sendMan.toString().equals(bleConfigSrc.sendMan.toString())) {
                    BlePackUtils.setGoodInfo((byte) 2, bleConfigCopy.sendMan.toString().getBytes());
                }//发货人信息
                if (!bleConfigCopy.receiveMan.toString().equals(bleConfigSrc.receiveMan.toString())) {
                    BlePackUtils.setGoodInfo((byte) 3, bleConfigCopy.receiveMan.toString().getBytes());
                }//收货人信息
                if (!bleConfigCopy.goodDesc.toString().equals(bleConfigSrc.goodDesc.toString())) {
                    BlePackUtils.setGoodInfo((byte) 4, bleConfigCopy.goodDesc.toString().getBytes());
                }//货物描述
                if (!bleConfigCopy.remark.toString().equals(bleConfigSrc.remark.toString())) {
                    BlePackUtils.setGoodInfo((byte) 5, bleConfigCopy.remark.toString().getBytes());
                }//备注信息


                // Start mode is written only when it changes to 1; a change to any other value is
                // not sent.
                if (bleConfigSrc.startMode != bleConfigCopy.startMode) {
                    if (bleConfigCopy.startMode == (byte) 1) {
                        BlePackUtils.startRecord2();
                        SystemClock.sleep(100);
                    }
                }

                int count = 0;
                // Waits up to ten seconds for as many replies as messages sent.
                while ((BlePackUtils.sendMsgType.size() != BlePackUtils.receiveMsgType.size()) && count < 10) {
                    SystemClock.sleep(1000);
                    count++;
                }

                if (BlePackUtils.sendMsgType.size() == BlePackUtils.receiveMsgType.size()) {
                    for (int i = 0; i < BlePackUtils.sendMsgType.size(); i++) {
                        BlePack blePack = BlePackUtils.receiveMsgType.get(BlePackUtils.sendMsgType.get(i));
                        // A sent type counts as accepted when it has no stored reply or its
                        // reply's message byte is 0x82; any other reply marks the whole run as
                        // failed.
                        if (blePack == null || String.format("0x%02X", blePack.msg).equals("0x82")) {
                            continue;
                        } else {
                            isAllSuccess = false;
                            break;
                        }
                    }

                    if (isAllSuccess) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.success, Toast.LENGTH_SHORT).show();
                            }
                        });
                        try {
                            // Runs only after a fully accepted write; its exceptions are printed
                            // and do not change the result toast.
                            sendHttpPost("https://bridge.example/api/Ble/DevConfig");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.i("xiafa","xiafa111:"+getJsonStringByEntity(mBleDevice));
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, "失败1", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, R.string.failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            //在写入配置要对时
            BlePackUtils.setTime();
            SystemClock.sleep(100);
            if (mCopyDevice != null) {
                mBleDevice = mCopyDevice.copyDevice();
                mDetailFragment.setDevices(mBleDevice);
            }

            saveDevice();
            uploadConfig();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            hideLoading();
        }
    }

    /**
     * Turns a hex string into bytes, two digits per byte, after removing spaces. Example: "AA 01"
     * gives {0xAA, 0x01}. An odd length makes charAt throw, and a non-hex character adds
     * Character.digit's -1 into the byte.
     */
    public static byte[] hexStringToByteArray(String s) {
        s = s.replaceAll(" ", "");
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Since & binds tighter than |, the low byte is forced into an 8-digit "ffffffXX" string, and
     * substring(6) keeps the last two lowercase digits. Example: 10 gives "ffffff0a" and then
     * "0a"; -1 gives "ff".
     */
    public static String toHexString(byte b) {
        return Integer.toHexString(b & 0xFF | 0xFFFFFF00).substring(6);
    }

    /**
     * The 150×180 dp popup is built on first use and reused; being focusable and outside-touchable
     * lets a tap elsewhere close it, and the print item is hidden.
     */
    private void showPopMenu() {
        if (llPopMenu == null) {
            llPopMenu = new PopupWindow(AppUtils.dip2px(mContext, 150), AppUtils.dip2px(mContext, 180));
            View view = View.inflate(mContext, R.layout.pop_detail_ble_menu, null);
            view.findViewById(R.id.tv_send_config).setOnClickListener(this);
            view.findViewById(R.id.tv_read_config).setOnClickListener(this);
            view.findViewById(R.id.tv_read_data).setOnClickListener(this);
            view.findViewById(R.id.tv_print_data).setVisibility(View.GONE);
            llPopMenu.setContentView(view);
            llPopMenu.setOutsideTouchable(true);
            llPopMenu.setFocusable(true);
            llPopMenu.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        llPopMenu.showAsDropDown(imMore);
    }


    public void hidePopMenu() {
        if (llPopMenu != null) {
            llPopMenu.dismiss();
        }
    }

    private TextView text1;
    private TextView text2;

    private void selectDetail() {
        llDetail.setBackgroundColor(getResources().getColor(R.color.btn_color));
        text1.setTextColor(getResources().getColor(R.color.btn_color1));
        llData.setBackgroundColor(getResources().getColor(R.color.btn_color1));
        text2.setTextColor(getResources().getColor(R.color.btn_color));
        vpPage.setCurrentItem(0);
        // When connected with an edited copy, the detail page is refreshed from the copy rather
        // than the live device, so unsent edits remain visible.
        if (BleHelper.getInstance(mContext).isConnected() && mCopyDevice != null) {
            mDetailFragment.onConfigChange(mCopyDevice);
            mDetailFragment.onGoogInfoChange(mCopyDevice);
            mDetailFragment.onTemChange(mCopyDevice);
        }


    }

    private void selectData() {
        llDetail.setBackgroundColor(getResources().getColor(R.color.btn_color1));
        text1.setTextColor(getResources().getColor(R.color.btn_color));
        llData.setBackgroundColor(getResources().getColor(R.color.btn_color));
        text2.setTextColor(getResources().getColor(R.color.btn_color1));
        vpPage.setCurrentItem(1);
        LogUtil.logE("是否在加载数据："+isLoadingBTData);
        // The lists are drawn only when neither the server load nor a device download is running;
        // otherwise a loading view is shown instead.
        if(!isLoadingBTData && !isLoadingData){
            mDataFragment.onDataChange(mAllTemDatas,mAllHumDatas);
        }else{
            showLoading(getString(R.string.tip_reading_data), false);
        }
    }

    /**
     * True while a device download runs. It changes how 0x04 packets are read, blocks the
     * reconnect dialog, and is cleared by the end handlers, the 0x80 frame or a disconnect.
     */
    private boolean isGetAllData;

    /**
     * Starts a device download after any server load. Fresh session lists are created here, so
     * records from an earlier download cannot be appended twice.
     */
    public void getAllDeviceData(boolean isShowLoading) {
        if (mBleHelper.isConnected()) {
            if (isShowLoading) {
                showLoading(getString(R.string.tip_reading_data), false);
            }
            LogUtil.logE("已有数据：" + mBleTemDatas.size());
            mBleTemDatas = new ArrayList<>();
            mBleHumDatas = new ArrayList<>();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms until getDBData finishes and gives up if the activity is
                    // destroyed in the meantime.
                    while (isLoadingData){
                        if(isDestroy){
                            return;
                        }
                        LogUtil.logE("还在加载数据库数据，稍等");
                        SystemClock.sleep(100);
                    }
                    SystemClock.sleep(50);
                    isGetAllData = true;
                    // Requests only records past those already held. Example: 200 rows from the
                    // server and a device count of 250 gives a request starting at 201; with 250
                    // or more rows held, the held data is simply shown.
                    if (mAllTemDatas.size() < mBleDevice.temDetailBean.getRecordCount()) {     //开始连接获取数据
                        isLoadingBTData = true;
                        BlePackUtils.getRAllData((short) (mAllTemDatas.size() + 1));//+1是为了取不重复
                        mHandler.removeCallbacks(loadDataTimeoutRunnable);
                        mHandler.postDelayed(loadDataTimeoutRunnable, 60 * 1000);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                mDataFragment.onDataChange(mAllTemDatas,mAllHumDatas);
                            }
                        });
                    }
                }
            }).start();
        } else {
            connectDevice();
        }
    }

    /**
     * Fires after 60 seconds without data packets and shows the read-failure message in the
     * loading view, unless the activity has been destroyed.
     */
    Runnable loadDataTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroy) {
                return;
            }
            showLoading(getString(R.string.tips_read_data_failed), true);
        }
    };

    /**
     * Sends the edited copy's interval, delay and temperature limits as JSON. Minutes are turned
     * into seconds, e.g. recordDuration 5 gives "300", and the limits use only the high bytes cast
     * to int.
     */
    public void sendHttpPost(String uri) throws Exception {
        HttpBleDevInfoRequest httpBleDevInfoRequest = new HttpBleDevInfoRequest();
        httpBleDevInfoRequest.setDelayTime(""+(mCopyDevice.configBean.recordDeley)*60);
        httpBleDevInfoRequest.setDeviceNo(mCopyDevice.getDeviceNumber());
        httpBleDevInfoRequest.setEmail("");
        httpBleDevInfoRequest.setInterval(""+(mCopyDevice.configBean.recordDuration*60));
        httpBleDevInfoRequest.setPass("PASSWORD_PLACEHOLDER");
        httpBleDevInfoRequest.setSignature("example");
        httpBleDevInfoRequest.setTemperatureH(""+(int)mCopyDevice.configBean.warnTemMaxH);
        httpBleDevInfoRequest.setTemperatureL(""+(int)mCopyDevice.configBean.warnTemMinH);
        httpBleDevInfoRequest.setUserName("admin");

        Log.i("data","data111temp:"+getJsonStringByEntity(httpBleDevInfoRequest));
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPost httpPost = new HttpPost(uri);
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.setEntity(new StringEntity(getJsonStringByEntity(httpBleDevInfoRequest), "UTF-8"));
            CloseableHttpResponse httpResponse =httpClient.execute(httpPost);
            try {
                HttpEntity entity = httpResponse.getEntity();
                String resultStr = EntityUtils.toString(entity,"UTF-8");
                JSONObject jsonObject = new JSONObject(resultStr);
                // A body without "ResponseCode" throws JSONException to the caller; only "0x0001"
                // shows the success toast, and any other code is silent.
                String code = jsonObject.getString("ResponseCode");//获取code值
                if(code.equals("0x0001")){//接口调用成功即刻给用户反馈"提交成功"
                    runOnUiThread(() -> Toast.makeText(App.getmContext(),R.string.offer_success, Toast.LENGTH_LONG).show());
                    Log.i("data111temp:","data111temp:提交成功");
                }
            } finally {
                // The response and the client are both closed in finally blocks, even when parsing
                // throws.
                httpResponse.close();
            }
        } finally {
            httpClient.close();
        }
    }

    /**
     * Serializes any object with a new default Gson; it is used for the HTTP body and for log
     * output.
     */
    public static String getJsonStringByEntity(Object o) {
        Gson gson = new Gson();
        return gson.toJson(o);
    }

    public ResultGetDevice getDevice() {
        return mDevice;
    }


    /**
     * Pages are the fragments in mFragmens, so the pager has exactly the two pages added in init.
     */
    class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmens.get(position);
        }

        @Override
        public int getCount() {
            return mFragmens.size();
        }
    }
}
