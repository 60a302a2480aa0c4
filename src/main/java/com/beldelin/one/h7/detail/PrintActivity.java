/*
 * Prints a data report for one monitoring device on a Bluetooth receipt printer and manages the
 * connection to that printer. The screen restores the report's text fields and the last printer
 * from shared preferences, and reconnects to that printer through the shared BluetoothService;
 * mPrinterHandler receives the service's state messages and enables the print button only while
 * connected. Pressing print runs LoadDataTask, which fetches sensor readings for the chosen time
 * range, thins them, splits them into one list per sensor in mDatas and then calls startPrint on
 * its background thread. startPrint writes a header, the text fields and one row per reading, and
 * every write is dropped unless the service reports state 3.
 */
package com.beldelin.one.h7.detail;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.beldelin.one.R;
import com.beldelin.one.h7.BaseActivity;
import com.beldelin.one.h7.detail.bean.ResultDeviceData;
import com.beldelin.one.h7.detail.views.picker.DateTimePicker;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.printer.sdk.BluetoothService;
import com.beldelin.one.h7.printer.sdk.Command;
import com.beldelin.one.h7.printer.sdk.PrinterCommand;
import com.beldelin.one.h7.utils.DialogUtils;
import com.beldelin.one.h7.utils.LogUtil;
import com.beldelin.one.h7.utils.NetUtils;
import com.suke.widget.SwitchButton;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 打印界面
 */
public class PrintActivity extends BaseActivity implements SwitchButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Both are set in initPrinter; mService is the shared instance that every send and connect
     * goes through, and its state 3 is the only state in which SendDataString and SendDataByte
     * write anything.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothService mService = null;

    /**
     * Intent extra keys. The start and end times must follow the mDateFormat pattern, because both
     * time pickers parse them with it before they open.
     */
    public static final String EXTRA_START_TIME = "extra_start_time";
    public static final String EXTRA_END_TIME = "extra_end_time";
    public static final String EXTRA_DEVICE = "extra_device";
    /**
     * Charset used to turn all header, cell and row text into printer bytes.
     */
    private static final String GBK = "GBK";
    TextView tvStartTime;
    TextView tvEndTime;
    EditText etPrintHeader;
    SwitchButton sbTrainInfo;
    EditText etFrom;
    EditText etFromMan;
    EditText etReceive;
    EditText etReceiveMan;
    EditText etTransCompany;
    EditText etAttention;
    TextView tvSelectPrint;
    LinearLayout llFrom;
    LinearLayout llFromMan;
    LinearLayout llReceive;
    LinearLayout llReceiveMan;
    LinearLayout llTransCompany;
    Button btnPrint;
    ImageView im_back;
    /**
     * Current report range, first taken from the intent and then replaced by the pickers;
     * LoadDataTask sends both to the server and compares them with the cached range.
     */
    private String mStartTime;
    private String mEndTime;
    private ResultGetDevice mDevice;
    /**
     * True while the transport fields are shown: showTransInfo sets it and hideTransInfo clears
     * it, and the same value is saved under SP_IS_TRANS_INFO_CLOSE.
     */
    private boolean mIsTransInfoClose;
    /**
     * mDateFormat parses and matches the range strings; mPrintDateFormat shortens each reading's
     * time to month, day, hour and minute for a printed row.
     */
    SimpleDateFormat mDateFormat;
    SimpleDateFormat mPrintDateFormat;
    /**
     * Preference keys. The text fields are saved on each print and restored in init; the printer
     * name and address are saved only once the handler sees state 3, and toPrinterList removes
     * them.
     */
    public static final String SP_IS_TRANS_INFO_CLOSE = "sp_is_transinfo_close";
    public static final String SP_PRINT_HEADER = "sp_print_header";
    public static final String SP_FROM = "sp_from";
    public static final String SP_FROM_MAN = "sp_from_man";
    public static final String SP_RECEIVE = "sp_receive";
    public static final String SP_RECEIVE_MAN = "sp_receive_man";
    public static final String SP_TRANS_COMPANY = "sp_trans_company";
    public static final String SP_ATTENTION = "sp_attention";
    public static final String SP_PRINTER = "sp_printer";
    public static final String SP_PRINTER_ADDRESS = "sp_printer_address";


    private String mPrintHeader;
    private String mFrom;
    private String mFromMan;
    private String mReceive;
    private String mReceiveMan;
    private String mTransCompany;
    private String mAttention;
    private String mSelectPrinter;
    private String mPrinterAddress;
    /**
     * Cache of the last request: the range it used and its result. LoadDataTask reuses mLastResult
     * only when both times match and it is non-null.
     */
    private String lastStartTime;
    private String lastEndTime;
    private ResultDeviceData mLastResult;
    /**
     * Request codes that onActivityResult switches on.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static final String DEVICE_NAME = "device_name";
    /**
     * Message codes handled by mPrinterHandler; MESSAGE_STATE_CHANGE carries the new service state
     * in arg1.
     */
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final String TOAST = "toast";
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_UNABLE_CONNECT = 7;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    private static final int QR_WIDTH = 350;
    private static final int QR_HEIGHT = 350;
    private static final int REQUEST_CHOSE_BMP = 3;
    private static final int REQUEST_CAMER = 4;
    final byte[][] byteCommands = {
            {0x1b, 0x40, 0x0a},// 初始化打印机
            {0x0a},// 换行
            {0x1b, 0x4d, 0x00},// 标准ASCII字体
            {0x1b, 0x4d, 0x01},// 压缩ASCII字体
            {0x1d, 0x21, 0x00},// 字体不放大
            {0x1d, 0x21, 0x11},// 宽高加倍
            {0x1d, 0x21, 0x22},
            {0x1d, 0x21, 0x33},
            {0x1b, 0x45, 0x00},// 取消加粗模式
            {0x1b, 0x45, 0x01},// 选择加粗模式
            {0x1b, 0x7b, 0x00},// 取消倒置打印
            {0x1b, 0x7b, 0x01},// 选择倒置打印
            {0x1d, 0x42, 0x00},// 取消黑白反显
            {0x1d, 0x42, 0x01},// 选择黑白反显
            {0x1b, 0x56, 0x00},// 取消顺时针旋转90°
            {0x1b, 0x56, 0x01},// 选择顺时针旋转90°
            {0x0a, 0x1D, 0x56, 0x42, 0x01, 0x0a},// 打印并进纸切纸
            {0x1B, 0x42, 0x03, 0x03},
            {0x1b, 0x70, 0x00, 0x50, 0x50},//打开钱箱
            {0x10, 0x14, 0x00, 0x05, 0x05},//查询打印机状态
            {0x1c, 0x2e},// 取消汉字模式
            {0x1c, 0x26},// 选择汉字模式
            {0x1f, 0x11, 0x04},//选择紧凑型（12 x24）打印汉字
            {0x1b, 0x63, '5', 0x01},
            {0x1b, 0x63, '5', 0x00},
            {0x1b, 0x2d, 2, 0x1c, 0x2d, 2},//绘制下划线
            {0x1b, 0x2d, 0, 0x1c, 0x2d, 0},//取消下划线
            {0x1f, 0x11, 0x03}//选择标准（24 x24）打印汉字

    };
    /**
     * 条码指令
     */
    final byte[][] byteCodebar = {
            {0x1b, 0x40},
            {0x1b, 0x40},
            {0x1b, 0x40},
            {0x1b, 0x40},
            {0x1b, 0x40},
            {0x1b, 0x40},
            {0x1b, 0x40},
            {0x1b, 0x40},
            {0x1b, 0x40},
            {0x1b, 0x40},

    };
    /**
     * Filled together by LoadDataTask: sensor addresses and names at the same index, temperature
     * sensors first and the humidity sensor last. mDatas holds one reading list per sensor, and
     * only for one or two sensors.
     */
    private ArrayList<String> mMacAdrs = new ArrayList<>();
    private ArrayList<String> mBNames = new ArrayList<>();
    private List<List<ResultDeviceData.HsBean>> mDatas = new ArrayList<>();
    /**
     * Pattern of the timestamps in each reading; the two printData methods parse with it before
     * reformatting.
     */
    SimpleDateFormat mSrcFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Turns BluetoothService messages into UI changes. The state-change branch also saves the
     * printer, so a printer is only remembered once it has actually connected.
     */
    Handler mPrinterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PrintActivity.MESSAGE_STATE_CHANGE:
                    LogUtil.logE(TAG + "   MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // Connected: take the name from the service, enable printing and store
                        // address and name so init and initPrinter can reconnect next time.
                        case 3: // 已连接
                            mSelectPrinter = mService.getDeviceName();
                            LogUtil.logE(TAG + "  获取到的打印机名字：" + mSelectPrinter);
                            initConnectedView();
                            mSp.edit().putString(SP_PRINTER_ADDRESS, mPrinterAddress).commit();
                            mSp.edit().putString(SP_PRINTER, mSelectPrinter).commit();
                            break;
                        // States 0 and 1 show the disconnected view; any other state value leaves
                        // the view as it is.
                        case 1:
                        case 0:
                            initDisConnectedView();
                            break;
                    }
                    break;

                // Only stores the name and shows a toast; the label changes when the state-change
                // message arrives.
                case PrintActivity.MESSAGE_DEVICE_NAME:
                    mSelectPrinter = msg.getData().getString(PrintActivity.DEVICE_NAME);
                    DialogUtils.showToast(mContext, getString(R.string.printer_connected));
                    break;
                case PrintActivity.MESSAGE_CONNECTION_LOST:
                    initDisConnectedView();
                    DialogUtils.showToast(mContext, getString(R.string.device_lost));
                    break;
                case PrintActivity.MESSAGE_UNABLE_CONNECT:
                    DialogUtils.showToast(mContext, getString(R.string.unable_connect_device));
                    break;
                case PrintActivity.MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(PrintActivity.TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * Shows the printer name with a connected suffix and enables the print button, the only place
     * the button is enabled.
     */
    private void initConnectedView() {
        tvSelectPrint.setText(mSelectPrinter + "（" + getString(R.string.connected) + "）");
        tvSelectPrint.setTextColor(getResources().getColor(R.color.colorPrimary));
        btnPrint.setEnabled(true);
        LogUtil.logE(TAG + " 显示设备连接视图");
    }

    /**
     * Greys the label and disables printing. The name keeps its disconnected suffix only when a
     * real printer was chosen, so the placeholder text and a null name leave the label untouched.
     */
    private void initDisConnectedView() {
        tvSelectPrint.setTextColor(getResources().getColor(R.color.gray));
        if (mSelectPrinter != null && !mSelectPrinter.equals(getString(R.string.pls_select_printer))) {
            tvSelectPrint.setText(mSelectPrinter + "（" + getString(R.string.disconnnected) + "）");
        }
        btnPrint.setEnabled(false);
        LogUtil.logE(TAG + " 显示设备断开视图");
    }

    /**
     * Binds views, restores saved values and then connects. The order matters: the views and
     * mPrinterAddress must be set before initPrinter, which updates the label and may connect to
     * the saved address.
     */
    @Override
    protected void init() {
        setContentView(R.layout.activity_print);
        ButterKnife.bind(this);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        etPrintHeader = (EditText) findViewById(R.id.et_print_header);
        sbTrainInfo = (SwitchButton) findViewById(R.id.sb_train_info);
        etFrom = (EditText) findViewById(R.id.et_from);
        etFromMan = (EditText) findViewById(R.id.et_from_man);
        etReceive = (EditText) findViewById(R.id.et_receive);
        etReceiveMan = (EditText) findViewById(R.id.et_receive_man);
        etTransCompany = (EditText) findViewById(R.id.et_trans_company);
        etAttention = (EditText) findViewById(R.id.et_attention);
        tvSelectPrint = (TextView) findViewById(R.id.tv_select_print);
        llFrom = (LinearLayout) findViewById(R.id.ll_from);
        llFromMan = (LinearLayout) findViewById(R.id.ll_from_man);
        llReceive = (LinearLayout) findViewById(R.id.ll_receive);
        llReceiveMan = (LinearLayout) findViewById(R.id.ll_receive_man);
        llTransCompany = (LinearLayout) findViewById(R.id.ll_trans_company);
        btnPrint = (Button) findViewById(R.id.btn_print);
        im_back = (ImageView) findViewById(R.id.im_back);

        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        tvSelectPrint.setOnClickListener(this);
        btnPrint.setOnClickListener(this);
        im_back.setOnClickListener(this);
        // The switch is restored before its listener is attached, so restoring does not fire
        // onCheckedChanged; the matching show or hide call is therefore made here by hand.
        mIsTransInfoClose = mSp.getBoolean(SP_IS_TRANS_INFO_CLOSE, false);
        sbTrainInfo.setChecked(mIsTransInfoClose);
        sbTrainInfo.setOnCheckedChangeListener(this);
        btnPrint.setEnabled(false);
        if (sbTrainInfo.isChecked()) {
            showTransInfo();
        } else {
            hideTransInfo();
        }

        // The extras are not checked; a missing time leaves the pickers unable to parse and
        // LoadDataTask unable to compare ranges.
        mStartTime = getIntent().getStringExtra(EXTRA_START_TIME);
        mEndTime = getIntent().getStringExtra(EXTRA_END_TIME);
        mDevice = (ResultGetDevice) getIntent().getSerializableExtra(EXTRA_DEVICE);
        mPrintHeader = mSp.getString(SP_PRINT_HEADER, "");
        mFrom = mSp.getString(SP_FROM, "");
        mFromMan = mSp.getString(SP_FROM_MAN, "");
        mReceive = mSp.getString(SP_RECEIVE, "");
        mReceiveMan = mSp.getString(SP_RECEIVE_MAN, "");
        mTransCompany = mSp.getString(SP_TRANS_COMPANY, "");
        mAttention = mSp.getString(SP_ATTENTION, "");
        // With no saved printer the name defaults to the placeholder string, which
        // initDisConnectedView recognises and leaves on the label.
        mSelectPrinter = mSp.getString(SP_PRINTER, getString(R.string.pls_select_printer));
        mPrinterAddress = mSp.getString(SP_PRINTER_ADDRESS, "");

        tvStartTime.setText(mStartTime);
        tvEndTime.setText(mEndTime);
        etPrintHeader.setText(mPrintHeader);
        etFrom.setText(mFrom);
        etFromMan.setText(mFromMan);
        etReceive.setText(mReceive);
        etReceiveMan.setText(mReceiveMan);
        etTransCompany.setText(mTransCompany);
        etAttention.setText(mAttention);

        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mPrintDateFormat = new SimpleDateFormat("MM-dd HH:mm");

        // Last step, because it may call connect and needs the label, the print button and the
        // saved address ready.
        initPrinter();
    }

    /**
     * Routes taps: print starts a fresh LoadDataTask each time, the time labels open pickers and
     * the printer label opens the printer list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_print:
                new LoadDataTask().execute();
                break;

            case R.id.im_back:
                finish();
                break;

            case R.id.tv_end_time:
                showEndTimePicker();
                break;

            case R.id.tv_select_print:
                toPrinterList();
                break;

            case R.id.tv_start_time:
                showStartTimePicker();
                break;
        }
    }

    /**
     * Gets the adapter and the shared service. If the service is already in state 3 the screen
     * only shows it as connected; otherwise it shows disconnected and reconnects to the saved
     * address, if there is one.
     */
    private void initPrinter() {
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }
        // The service is handed mPrinterHandler, so its state and connection messages reach this
        // screen.
        mService = BluetoothService.getInstance(this, mPrinterHandler);

        // 3: 已连接
        if (mService.getState() != 3) {
            initDisConnectedView();
            if (!TextUtils.isEmpty(mPrinterAddress)) {
                connect(mPrinterAddress);
            }
        } else {
            initConnectedView();
        }
    }

    /**
     * Restarts the service when it is in state 0 or 1, then asks the user to enable Bluetooth if
     * it is off; the answer arrives as REQUEST_ENABLE_BT.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();

        LogUtil.logE(TAG + "   初始化状态：" + mService.getState());
        if (mService != null && (mService.getState() == 0 || mService.getState() == 1)) {
            mService.start();
        }

        if (!mBluetoothAdapter.isEnabled()) {
            initDisConnectedView();
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Handles the printer list and the Bluetooth prompt. A chosen printer replaces the current
     * connection; refusing Bluetooth closes the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When PrinterListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getExtras().getString(PrinterListActivity.EXTRA_DEVICE_ADDRESS);
                    // A null address or the one already in use changes nothing. toPrinterList
                    // clears mPrinterAddress before opening the list, so after that path any
                    // returned address counts as new.
                    if (address != null && !address.equals(mPrinterAddress)) {
                        mService.stop();
                        mPrinterAddress = address;
                        connect(address);
                        // The label shows a connecting state straight away; name and address are
                        // saved only later, when the handler gets state 3.
                        mSelectPrinter = mService.getDeviceName();
                        tvSelectPrint.setText(mSelectPrinter + "（" + getString(R.string.connecting) + "）");
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    initDisConnectedView();
                    // Bluetooth is on again, so reconnect to the saved printer if there is one.
                    if (!TextUtils.isEmpty(mPrinterAddress)) {
                        connect(mPrinterAddress);
                    }
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    /**
     * Connects only when the string is a well-formed Bluetooth address; a malformed one is logged
     * and nothing else happens.
     */
    private void connect(String address) {
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            // Get the BLuetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Attempt to connect to the device
            mService.connect(device);
        } else {
            LogUtil.logE(TAG + "  蓝牙地址检测失败");
        }
    }

    /**
     * Opening the list always drops the current printer first: its address and name are cleared in
     * memory and preferences and the service stops, so printing stays disabled until a new choice
     * connects.
     */
    private void toPrinterList() {
        if (!TextUtils.isEmpty(mPrinterAddress) && mBluetoothAdapter.getRemoteDevice(mPrinterAddress) != null) {
            try {
                mPrinterAddress = null;
                mSelectPrinter = getString(R.string.pls_select_printer);
                tvSelectPrint.setText(R.string.pls_select_printer);
                mSp.edit().remove(SP_PRINTER_ADDRESS).commit();
                mSp.edit().remove(SP_PRINTER).commit();
                mService.stop();
                initDisConnectedView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Open the printer list
        Intent serverIntent = new Intent(this, PrinterListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * Saves the edited fields, then sends the report: a large centred header, the time range and
     * optional transport cells, the device number, a column header and the reading rows, then a
     * paper feed. Runs on LoadDataTask's background thread.
     */
    private void startPrint() {
        mPrintHeader = etPrintHeader.getText().toString();
        mFrom = etFrom.getText().toString();
        mFromMan = etFromMan.getText().toString();
        mReceive = etReceive.getText().toString();
        mReceiveMan = etReceiveMan.getText().toString();
        mTransCompany = etTransCompany.getText().toString();
        mAttention = etAttention.getText().toString();

        // Saved before printing, so the entered values come back on the next visit even when
        // nothing is connected.
        SharedPreferences.Editor editor = mSp.edit();
        editor.putString(SP_PRINT_HEADER, mPrintHeader);
        editor.putString(SP_FROM, mFrom);
        editor.putString(SP_FROM_MAN, mFromMan);
        editor.putString(SP_RECEIVE, mReceive);
        editor.putString(SP_RECEIVE_MAN, mReceiveMan);
        editor.putString(SP_TRANS_COMPANY, mTransCompany);
        editor.putString(SP_ATTENTION, mAttention);
        editor.commit();

        try {
            //打印筒子头标题
            Command.ESC_Align[2] = 1;
            // Command.ESC_Align and Command.GS_ExclamationMark are arrays changed in place; the
            // value in slot 2 stays for every later user until reset, which is why alignment and
            // size are set back to 0 after the header.
            this.SendDataByte(Command.ESC_Align);
            Command.GS_ExclamationMark[2] = 0x11;
            this.SendDataByte(Command.GS_ExclamationMark);
            this.SendDataByte((mPrintHeader + '\n').getBytes(GBK));

            //恢复标准字体
            Command.ESC_Align[2] = 0;
            this.SendDataByte(Command.ESC_Align);
            Command.GS_ExclamationMark[2] = 0x00;
            this.SendDataByte(Command.GS_ExclamationMark);
            this.SendDataString("\n");

            // Each cell is followed by a separator line from printCell.
            printCell(getString(R.string.start_time) + "    " + mStartTime + "\n");
            printCell(getString(R.string.end_time) + "    " + mEndTime + "\n");
            // The five transport cells print only while the switch is on, matching the fields
            // shown on screen.
            if (sbTrainInfo.isChecked()) {
                printCell(getString(R.string.from_address) + "    " + mFrom + "\n");
                printCell(getString(R.string.from_man) + "      " + mFromMan + "\n");
                printCell(getString(R.string.receive_address) + "    " + mReceive + "\n");
                printCell(getString(R.string.receive_man) + "      " + mReceiveMan + "\n");
                printCell(getString(R.string.trans_company) + "      " + mTransCompany + "\n");
            }
            printCell(getString(R.string.attention) + "        " + mAttention + "\n");
            printCell(getString(R.string.device) + "        " + mDevice.getDeviceNumber() + "\n");

            // One sensor gives one value column. mMacAdrs holds one address only when there are no
            // temperature sensors and a humidity sensor, or one temperature sensor and none for
            // humidity, so a non-null humidity here means the single column is humidity.
            if (mMacAdrs.size() == 1) {
                String name = mBNames.get(0);
                if (mDevice.getHumidity() != null) {
                    this.SendDataString('\n' + name + "(%)    时间\n");
                } else {
                    this.SendDataString('\n' + name + "(" + getString(R.string.temperature_unit) + ")    时间\n");
                }
                for (int i = 0; i < mDatas.get(0).size(); i++) { //一个
                    printData(mDatas.get(0).get(i));
                }
            } else {
                // Several sensors: each name gets a unit, temperature when the name contains the
                // checked text and percent otherwise, and the names are joined into one header
                // line.
                String names = "\n";
                for (int i = 0; i < mBNames.size(); i++) {//两个
                    String name = mBNames.get(i);
                    if (name.contains("温度")) {
                        names += name + "(" + getString(R.string.temperature_unit) + ")   ";
                    } else {
                        names += name + "(%)   ";
                    }
                }
                this.SendDataString(names + "时间\n");
                // Rows print only with exactly two lists. With three addresses LoadDataTask fills
                // no lists, so the header prints with no rows under it.
                if (mDatas.size() == 2) {
                    printData(mDatas);
                }
            }
            //打印并进纸
            SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(48));


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints one row per entry of the first list. Each row pairs that entry with the second list's
     * entry at the same index and takes the time from the first list's entry. So mDatas must hold
     * two lists, and rows stop at the end of the shorter one. A timestamp that fails to
     * parse stops all remaining rows.
     */
    private void printData(List<List<ResultDeviceData.HsBean>> mDatas) {
        try {
            for (int i = 0; i < Math.min(mDatas.get(0).size(), mDatas.get(1).size()); i++) { //所有数据极其对应的湿度信息
                String temp = mDatas.get(0).get(i).getVal();
                String hum = mDatas.get(1).get(i).getVal();
                Date parse = mSrcFormat.parse(mDatas.get(0).get(i).getDateTime());
                String date = mPrintDateFormat.format(parse);

                StringBuilder sb = new StringBuilder();
                // Builds fixed columns: a value shorter than 11 characters is padded to 11 and
                // humidity to 10, then the time is added; a value of that length or more is left
                // out of the row. Example: "25.3" gets 7 spaces and "60" gets 8.
                if (temp.length() < 11) {
                    sb.append(temp);
                    for (int a = 0; a < (11 - temp.length()); a++) {
                        sb.append(" ");
                    }
                }
                if (hum.length() < 10) {
                    sb.append(hum);
                    for (int a = 0; a < (10 - hum.length()); a++) {
                        sb.append(" ");
                    }
                }
                sb.append(date);
                sb.append("\n");
                String data = sb.toString();
                LogUtil.logTemp("打印数据：" + data);
                this.SendDataString(data);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints one reading as a value padded to 12 characters plus its short time, e.g. "25.3" and 8
     * spaces. A value of 12 or more characters is dropped, and a bad timestamp skips only this
     * row.
     */
    private void printData(ResultDeviceData.HsBean data) {
        String temp = data.getVal();
        try {
            Date parse = mSrcFormat.parse(data.getDateTime());
            String date = mPrintDateFormat.format(parse);
            StringBuilder sb = new StringBuilder();
            if (temp.length() < 12) {
                sb.append(temp);
                for (int i = 0; i < (12 - temp.length()); i++) {
                    sb.append(" ");
                }
            }
            sb.append(date);
            sb.append("\n");
            String data0 = sb.toString();
            LogUtil.logTemp("打印数据：" + data0);
            this.SendDataString(data0);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints one report line and the separator line under it, both encoded in GBK.
     */
    private void printCell(String str) throws UnsupportedEncodingException {
        this.SendDataByte(str.getBytes(GBK));
        this.SendDataByte("━━━━━━━━━━━━━━━━\n".getBytes(GBK));
    }

    /**
     * Sends a fixed greeting in English or Chinese, depending on the strLang resource, and then
     * cut and init commands; any other language value sends nothing.
     */
    private void Print_Test() {

        String lang = getString(R.string.strLang);

        if ((lang.compareTo("en")) == 0) {

            String message = "Congratulations!\n\n";
            this.SendDataByte(PrinterCommand.POS_Print_Text(message, GBK, 0, 1, 1, 0));
            message = "You have sucessfully created communications between your device and our bluetooth printer.\n\n\n";
            this.SendDataByte(PrinterCommand.POS_Print_Text(message, GBK, 0, 0, 0, 0));
            SendDataByte(PrinterCommand.POS_Set_Cut(1));
            SendDataByte(PrinterCommand.POS_Set_PrtInit());

        } else if ((lang.compareTo("cn")) == 0) {

            String message = "恭喜您!\n\n";
            this.SendDataByte(PrinterCommand.POS_Print_Text(message, GBK, 0, 1, 1, 0));
            message = "您已经成功的连接上了我们的便携式蓝牙打印机！\n\n\n";
            this.SendDataByte(PrinterCommand.POS_Print_Text(message, GBK, 0, 0, 0, 0));
            SendDataByte(PrinterCommand.POS_Set_Cut(1));
            SendDataByte(PrinterCommand.POS_Set_PrtInit());

        }

    }

    /**
     * Writes text only in state 3 and only when it is non-empty; otherwise it silently does
     * nothing.
     */
    private void SendDataString(String data) {

        // 3: 已连接
        if (mService.getState() != 3) {
            return;
        }

        if (data.length() > 0) {
            try {
                mService.write(data.getBytes(GBK));
                // Each text write is followed by a 100 ms pause; with one write per row, a
                // report's rows add about a tenth of a second each to the time spent printing.
                SystemClock.sleep(100);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same state 3 check as SendDataString, but with no pause after the write, so command bytes go
     * out back to back.
     */
    private void SendDataByte(byte[] data) {

        if (mService.getState() != 3) {
            return;
        }
        mService.write(data);
    }

    /**
     * Opens a picker preset to mEndTime and limited to five years either side of today; a pick
     * rewrites mEndTime. If mEndTime cannot be parsed, the exception is caught and no picker
     * appears.
     */
    private void showEndTimePicker() {
        DateTimePicker picker = null;
        try {
            picker = new DateTimePicker(this, 0, 3);
            picker.setTitleText(R.string.end_time);
            Calendar calendar = Calendar.getInstance();
            // Rolling the year back 5 gives the range start; rolling forward 10 from there gives
            // the end, five years ahead of today.
            calendar.roll(Calendar.YEAR, -5);
            int startYear = calendar.get(Calendar.YEAR);
            int startMonth = calendar.get(Calendar.MONTH) + 1;
            int startDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            picker.setDateRangeStart(startYear, startMonth, startDayOfMonth); // 年月日；
            calendar.roll(Calendar.YEAR, 10);
            int endYear = calendar.get(Calendar.YEAR);
            int endMonth = calendar.get(Calendar.MONTH) + 1;
            int endDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            picker.setDateRangeEnd(endYear, endMonth, endDayOfMonth); // 年月日；
            picker.setTimeRangeStart(0, 0);
            picker.setTimeRangeEnd(23, 59);
            LogUtil.logE(TAG + "   结束时间：" + mEndTime);
            // The parse sits inside the try, so a malformed time stops the method before show.
            calendar.setTime(mDateFormat.parse(mEndTime));
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH) + 1;
            int currentDayOfMonth = calendar.get(Calendar.DATE);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);
            picker.setSelectedItem(currentYear, currentMonth, currentDayOfMonth, currentHour, currentMinute); // 选中日期

            picker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
                @Override
                public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                    // The chosen values are rebuilt in the mDateFormat pattern with seconds set to
                    // 00, so the next picker can parse the string and LoadDataTask sends it as is.
                    mEndTime = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":00";
                    tvEndTime.setText(mEndTime);
                    LogUtil.logTemp(TAG + "   选中结束时间：" + mEndTime);
                }
            });
            picker.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showEndTimePicker, but reads and writes mStartTime and tvStartTime.
     */
    private void showStartTimePicker() {
        DateTimePicker picker = null;
        try {
            picker = new DateTimePicker(this, 0, 3);
            picker.setTitleText(R.string.start_time);
            Calendar calendar = Calendar.getInstance();
            calendar.roll(Calendar.YEAR, -5);
            int startYear = calendar.get(Calendar.YEAR);
            int startMonth = calendar.get(Calendar.MONTH) + 1;
            int startDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            picker.setDateRangeStart(startYear, startMonth, startDayOfMonth); // 年月日；
            calendar.roll(Calendar.YEAR, 10);
            int endYear = calendar.get(Calendar.YEAR);
            int endMonth = calendar.get(Calendar.MONTH) + 1;
            int endDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            picker.setDateRangeEnd(endYear, endMonth, endDayOfMonth); // 年月日；
            picker.setTimeRangeStart(0, 0);
            picker.setTimeRangeEnd(23, 59);
            LogUtil.logE(TAG + "   开始时间：" + mStartTime);
            calendar.setTime(mDateFormat.parse(mStartTime));
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH) + 1;
            int currentDayOfMonth = calendar.get(Calendar.DATE);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);
            picker.setSelectedItem(currentYear, currentMonth, currentDayOfMonth, currentHour, currentMinute); // 选中日期
            picker.setOnDateTimePickListener(new DateTimePicker.OnYearMonthDayTimePickListener() {
                @Override
                public void onDateTimePicked(String year, String month, String day, String hour, String minute) {
                    mStartTime = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":00";
                    tvStartTime.setText(mStartTime);
                    LogUtil.logTemp(TAG + "   选中开始时间：" + mStartTime);
                }
            });
            picker.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the transport fields; each call also saves the new state to preferences.
     */
    @Override
    public void onCheckedChanged(SwitchButton view, boolean isChecked) {
        if (isChecked) {
            showTransInfo();
        } else {
            hideTransInfo();
        }
    }

    /**
     * Hides the five transport rows and saves false, so the next visit starts with them hidden.
     */
    private void hideTransInfo() {
        mIsTransInfoClose = false;
        mSp.edit().putBoolean(SP_IS_TRANS_INFO_CLOSE, mIsTransInfoClose).commit();
        llFrom.setVisibility(View.GONE);
        llFromMan.setVisibility(View.GONE);
        llReceive.setVisibility(View.GONE);
        llReceiveMan.setVisibility(View.GONE);
        llTransCompany.setVisibility(View.GONE);
    }

    /**
     * Shows the five transport rows and saves true, so the next visit restores them.
     */
    private void showTransInfo() {
        mIsTransInfoClose = true;
        mSp.edit().putBoolean(SP_IS_TRANS_INFO_CLOSE, mIsTransInfoClose).commit();
        llFrom.setVisibility(View.VISIBLE);
        llFromMan.setVisibility(View.VISIBLE);
        llReceive.setVisibility(View.VISIBLE);
        llReceiveMan.setVisibility(View.VISIBLE);
        llTransCompany.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches and prints a report off the UI thread: the loading dialog shows first, the network
     * call and printing run in the background, and the result only drives the no-data toast.
     */
    class LoadDataTask extends AsyncTask<Void, Void, ResultDeviceData> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected ResultDeviceData doInBackground(Void... params) {
            // A repeated request for the same time range reuses the previous result without a
            // network call, and prints it again. A null result is never reused, because mLastResult must be non-null.
            if (mStartTime.equals(lastStartTime) && mEndTime.equals(lastEndTime) && mLastResult != null) {
                // A cached empty result is still returned without printing, so onPostExecute shows
                // the no-data toast again.
                if (!mLastResult.getHs().isEmpty()) {
                    startPrint();
                }
                return mLastResult;
            }
            // The request names the device, the range and every sensor address, comma-joined:
            // temperature sensors first, humidity last, e.g. "A,B,H".
            HashMap<String, Object> paramsMap = NetUtils.getParamsMap(mApp.getUser_2());
            paramsMap.put("deviceNumber", mDevice.getDeviceNumber());
            paramsMap.put("startTime", mStartTime);
            paramsMap.put("endTime", mEndTime);
            StringBuilder addressBuilder = new StringBuilder();
            List<ResultGetDevice.RsBean> rsBeans = mDevice.getTemperature();
            mMacAdrs.clear();
            mBNames.clear();
            mDatas.clear();
            // The lists are rebuilt in the same order as the address string, so index 0 of
            // mMacAdrs and mBNames is always the first temperature sensor when one exists.
            if (rsBeans.size() > 0) {
                addressBuilder.append(rsBeans.get(0).getMaddress());
                mMacAdrs.add(rsBeans.get(0).getMaddress());
                mBNames.add(rsBeans.get(0).getBname());
                for (int i = 1; i < rsBeans.size(); i++) {
                    addressBuilder.append("," + rsBeans.get(i).getMaddress());
                    mMacAdrs.add(rsBeans.get(i).getMaddress());
                    mBNames.add(rsBeans.get(i).getBname());
                }
            }
            if (mDevice.getHumidity() != null) {
                addressBuilder.append("," + mDevice.getHumidity().getMaddress());
                mMacAdrs.add(mDevice.getHumidity().getMaddress());
                mBNames.add(mDevice.getHumidity().getBname());
            }
            paramsMap.put("maddress", addressBuilder.toString());
            // The range is cached even if this call fails, but mLastResult becomes null then, so
            // the next tap fetches again.
            ResultDeviceData result = NetUtils.get("getData", paramsMap, ResultDeviceData.class);
            lastStartTime = mStartTime;
            lastEndTime = mEndTime;
            LogUtil.logTemp("打印机->传感器Mac：" + String.valueOf(mMacAdrs));
            List<ResultDeviceData.HsBean> splits = new ArrayList<>();
            if (result != null) {
                LogUtil.logTemp("打印机->获取到数据：" + result.getHs().size());
                // Thins large results. Above 4000 readings, one in every size/2000 is kept; e.g.
                // 5000 readings give a step of 2, keeping 2500. From 2001 to 4000, only the first
                // 1999 are kept.
                if (result.getHs().size() > 4000) {
                    int interver = result.getHs().size() / 2000;
                    for (int i = 0; i < result.getHs().size(); i++) {
                        if (i % interver == 0) {
                            splits.add(result.getHs().get(i));
                        }
                    }
                    result.setHs(splits);
                } else if (result.getHs().size() > 2000) {
                    result.setHs(result.getHs().subList(0, 1999));
                }
            }
            if (result != null) {
                // With one address the whole result is one column. With two, readings whose
                // address matches the first sensor go to the first list and all others to the
                // second, which the two-list printData pairs row by row.
                if (mMacAdrs.size() == 1) {//一个
                    mDatas.add(result.getHs());
                } else if (mMacAdrs.size() == 2) {//两个
                    List<ResultDeviceData.HsBean> temps = new ArrayList<>();
                    List<ResultDeviceData.HsBean> hum = new ArrayList<>();
                    for (int i = 0; i < result.getHs().size(); i++) {
                        String mac = result.getHs().get(i).getMaddress();
                        String mac0 = mMacAdrs.get(0);
                        if (mac0.equals(mac)) {
                            temps.add(result.getHs().get(i));
                        } else {
                            hum.add(result.getHs().get(i));
                        }
                    }
                    mDatas.add(temps);
                    mDatas.add(hum);
                }

            }
            // Stored before printing, so a later tap with the same range reuses this result.
            mLastResult = result;
            if (result != null && !result.getHs().isEmpty()) {
                startPrint();
            }
            return result;
        }

        /**
         * Back on the UI thread: hides the loading dialog and shows a toast when nothing came back
         * or the result was empty.
         */
        @Override
        protected void onPostExecute(ResultDeviceData result) {
            super.onPostExecute(result);
            hideLoading();
            if (result == null || result.getHs().isEmpty()) {
                DialogUtils.showToast(mContext, getString(R.string.no_data));
            }
        }
    }
}
