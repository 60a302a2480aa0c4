/*
 * Shows a Bluetooth logger's readings and settings and lets the user edit the settings before
 * sending them to the device. onCreateView binds the rows (set1), copies the device, builds the
 * picker option lists and collapses the extra rows (initView). Each picker writes its result into
 * the working copy mCopyConfigBean and into its row's subtitle; only the temperature-unit picker
 * also writes straight to the device and to mBleDevice. The host activity pushes updates through
 * onConfigChange, onGoogInfoChange and onTemChange, which replace the working copy and redraw rows
 * on the UI thread. The copy goes back through getCopyDevice and onPause, and the btn_set dialog
 * picks a start mode and calls the activity's sendConfig.
 */
package com.beldelin.one.h7.detail.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.h7.ble.BlePackUtils;
import com.beldelin.one.h7.ble.bean.BleConfigBean;
import com.beldelin.one.h7.ble.bean.BleDevice;
import com.beldelin.one.h7.detail.BleDeviceDetailActivity;
import com.beldelin.one.h7.detail.views.DelayRangePicker;
import com.beldelin.one.h7.detail.views.EditTextPicker;
import com.beldelin.one.h7.detail.views.HumidityRangePicker;
import com.beldelin.one.h7.detail.views.TemperatureRangePicker;
import com.beldelin.one.h7.detail.views.TemperatureUnitPicker;
import com.beldelin.one.h7.detail.views.picker.SinglePicker;
import com.beldelin.one.h7.detail.views.picker.popup.ConfirmPopup;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.setting.views.SettingItem;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.h7.utils.LogUtil;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener so that set1 can register the fragment itself on most rows;
 * onClick then routes each row by view id to its picker.
 */
public class BleDetailFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Minutes of the record delay, kept equal to recordDeley by showDelayPicker and
     * onConfigChange.
     */
    int delay = 0;

    /**
     * Toggle for the extra rows, flipped by showMore after each call; false at start, so the first
     * call (from initView) collapses them.
     */
    private boolean isShow;
    /**
     * The device as last received; its configBean holds the device's own settings, and
     * configBean.state 0 is the only state in which the text editors open and rows are enabled.
     */
    private BleDevice mBleDevice;

    /**
     * ButterKnife binding made in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;
    /**
     * Host activity, cast in onCreateView; used to hide its pop menu, request the config
     * (startGetConfig) and send the edited config (sendConfig).
     */
    BleDeviceDetailActivity BleActivity;
    //----------------------------------基本信息---------------------------------------------------
    SettingItem itemId;//设备号
    SettingItem itemModelName;//名称
    //---------------------------------记录设置----------------------------------------------------
    SettingItem itemInterval;//采样频率

    SettingItem itemDeleyTime;//运输延时
    SettingItem itemTem;//温度
    SettingItem itemState;//状态
    SettingItem itemBattery;//电池
    SettingItem itemCommucaTime;//最后通讯时间

    SettingItem itemProductVersion;//产品版本

    SettingItem itemTemUnit;//温度单位
    SettingItem itemTemThreshold;//温度范围
    SettingItem itemHumThreshold;//湿度范围
    SettingItem itemCloudPsw;//设备密码

    SettingItem itemTimezoneSelect;//时区选择

    SettingItem itemPdfLanguage;//pdf语言

    SettingItem itemWarnMode;//报警模式

    SettingItem itemStartMode;//启动模式

    SettingItem itemManualClose;//手动关


    SettingItem itemWaybillNo;//运单号
    SettingItem itemBoxNo;//箱号
    SettingItem itemSendMan;//发信人
    SettingItem itemReceivedMan;//收信人
    SettingItem itemGoodsDesc;//货物描述
    SettingItem itemPdfRemark;//pdf备注

    SettingItem itemDeleyTime1;//延时后报警时间

    SettingItem itemMore;//更多
    boolean isScanWaybill;
    /**
     * Working copy of the settings that every picker edits; it is assigned in setDevices,
     * onConfigChange and onGoogInfoChange, so pickers depend on one of these having run first.
     */
    BleConfigBean mCopyConfigBean;
    /**
     * Copy of the device handed back to the activity; its configBean is re-pointed at
     * mCopyConfigBean whenever that copy is replaced.
     */
    BleDevice mCopyDevice;
    private TextView text_name;
    Button btn_set;
    Button btn_set1;
    /**
     * Picker options whose list index is the byte stored in the config: time zone 0 is zero, 1–12
     * east, 13–24 west; start mode 0 button, 1 app; language 0 English, 1 Chinese; allow 0
     * disabled, 1 enabled; warnType is stored as index + 1.
     */
    ArrayList<String> timezonsArrays;
    ArrayList<String> startModeArrays;
    ArrayList<String> languageArrays;
    ArrayList<String> warnTypeArrays;
    ArrayList<String> allowArrays;
    /**
     * Record-interval labels; index 0–3 maps to recordDuration 1, 3, 6, 9 in showjiange.
     */
    ArrayList<String> jiange;
    /**
     * The start-mode dialog built by dialogs(), kept in a field so its listeners can dismiss it.
     */
    AlertDialog ad;

    /**
     * Returns the cloud password row's text, or "" before the view exists (row still null).
     */
    public String getCloudPsw() {
        if (itemCloudPsw != null) {
            return itemCloudPsw.getSubTitle();
        }
        return "";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params come from the container.
        View view = inflater.inflate(R.layout.fragment_device_detail_ble, null);
        BleActivity = (BleDeviceDetailActivity) getActivity();
        unbinder = ButterKnife.bind(this, view);
        // set1 must run before initView and the visibility steps below, because those touch the
        // rows that set1 looks up.
        set1(view);
        // mDevice comes from the base class; a non-BleDevice here throws ClassCastException.
        mBleDevice = (BleDevice) mDevice;
        // The copy is made here, but mCopyConfigBean is not taken from it; getCopyDevice
        // re-attaches the working bean before handing the copy out.
        mCopyDevice = mBleDevice.copyDevice();
        initArray();
        // The humidity range row is shown only for devices that report humidity.
        if (mBleDevice.isHumDevice()) {
            itemHumThreshold.setVisibility(View.VISIBLE);
        } else {
            itemHumThreshold.setVisibility(View.GONE);
        }
        initView();
        itemWaybillNo.setEtNeedChinese(false);
        itemBoxNo.setEtNeedChinese(false);
        itemSendMan.setEtNeedChinese(false);
        itemReceivedMan.setEtNeedChinese(false);
        itemGoodsDesc.setEtNeedChinese(false);
        itemPdfRemark.setEtNeedChinese(false);
        LogUtil.e(TAG, "初始化蓝牙详细");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setDevices(ResultGetDevice device) {
        // Accepts only BleDevice; any other type is logged and leaves the current device, copy and
        // working bean unchanged.
        if (device instanceof BleDevice) {
            mBleDevice = (BleDevice) device;
            mCopyDevice = mBleDevice.copyDevice();
            mCopyConfigBean = mCopyDevice.configBean;
        } else {
            LogUtil.logE("这个是Ble的详情页，传错Device:" + device);
        }
    }

    /**
     * The order of each list matters: the picked index is written straight into the config bytes,
     * and onConfigChange reads the bytes back by the same index.
     */
    private void initArray() {
        timezonsArrays = new ArrayList<>();
        timezonsArrays.add(getString(R.string.time_zone_zero));
        timezonsArrays.add(getString(R.string.time_zone_east_1));
        timezonsArrays.add(getString(R.string.time_zone_east_2));
        timezonsArrays.add(getString(R.string.time_zone_east_3));
        timezonsArrays.add(getString(R.string.time_zone_east_4));
        timezonsArrays.add(getString(R.string.time_zone_east_5));
        timezonsArrays.add(getString(R.string.time_zone_east_6));
        timezonsArrays.add(getString(R.string.time_zone_east_7));
        timezonsArrays.add(getString(R.string.time_zone_east_8));
        timezonsArrays.add(getString(R.string.time_zone_east_9));
        timezonsArrays.add(getString(R.string.time_zone_east_10));
        timezonsArrays.add(getString(R.string.time_zone_east_11));
        timezonsArrays.add(getString(R.string.time_zone_east_12));
        timezonsArrays.add(getString(R.string.time_zone_west_1));
        timezonsArrays.add(getString(R.string.time_zone_west_2));
        timezonsArrays.add(getString(R.string.time_zone_west_3));
        timezonsArrays.add(getString(R.string.time_zone_west_4));
        timezonsArrays.add(getString(R.string.time_zone_west_5));
        timezonsArrays.add(getString(R.string.time_zone_west_6));
        timezonsArrays.add(getString(R.string.time_zone_west_7));
        timezonsArrays.add(getString(R.string.time_zone_west_8));
        timezonsArrays.add(getString(R.string.time_zone_west_9));
        timezonsArrays.add(getString(R.string.time_zone_west_10));
        timezonsArrays.add(getString(R.string.time_zone_west_11));
        timezonsArrays.add(getString(R.string.time_zone_west_12));
        startModeArrays = new ArrayList<>();
        startModeArrays.add(getString(R.string.button_start));
        startModeArrays.add(getString(R.string.app_start));

        languageArrays = new ArrayList<>();
        languageArrays.add(getString(R.string.english));
        languageArrays.add(getString(R.string.chinese));

        warnTypeArrays = new ArrayList<>();
        warnTypeArrays.add(getString(R.string.baojing_type1));
        warnTypeArrays.add(getString(R.string.baojing_type2));
        warnTypeArrays.add(getString(R.string.baojing_type3));

        allowArrays = new ArrayList<>();
        allowArrays.add(getString(R.string.diable));
        allowArrays.add(getString(R.string.enable));
        jiange = new ArrayList<>();
        // Builds labels such as "30" + dayclock + "/" + "3" + minuteclock; the first number is
        // recordDuration × 10, the same form onConfigChange makes by appending "0" to
        // recordDuration (3 → "30").
        jiange.add("10" + getActivity().getResources().getString(R.string.dayclock) + "/" + "1"+getActivity().getResources().getString(R.string.minuteclock));
        jiange.add("30" + getActivity().getResources().getString(R.string.dayclock) + "/" + "3"+getActivity().getResources().getString(R.string.minuteclock));
        jiange.add("60" + getActivity().getResources().getString(R.string.dayclock) + "/" + "6"+getActivity().getResources().getString(R.string.minuteclock));
        jiange.add("90" + getActivity().getResources().getString(R.string.dayclock) + "/" + "9"+getActivity().getResources().getString(R.string.minuteclock));
    }

    /**
     * Fills the fixed rows (id, name, last contact time), wires the six text rows and btn_set,
     * restores the cloud password from preferences, then collapses the extra rows.
     */
    private void initView() {
        LogUtil.e(TAG, "initView," + "Device:" + mDevice);
        itemId.setSubTitle(mBleDevice.getDeviceNumber());
        text_name.setText(getActivity().getResources().getString(R.string.canshu1) + "-" + mBleDevice.getDeviceNumber());
        itemModelName.setSubTitle(mBleDevice.getFullName(mActivity));
        // Falls back to the current time when no "last_connect_time" has been stored.
        itemCommucaTime.setSubTitle(AppUtils.getLocalFormat().format(mActivity.mSp.getLong("last_connect_time", System.currentTimeMillis())));
        // Waybill and box rows open their editor from the sub icon; sender, receiver, goods and
        // remark rows use the accessory click instead.
        itemWaybillNo.setSubIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditPicker(itemWaybillNo);
            }
        });
        btn_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception thrown while building the start-mode dialog is logged and
                // swallowed, so the button tap never crashes the screen.
                try {
                    dialogs();
                } catch (Exception e) {
                    Log.i("exception111", "exception111" + e.toString());
                    e.printStackTrace();
                }

            }
        });
        itemBoxNo.setSubIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditPicker(itemBoxNo);
            }
        });
        itemSendMan.setAccessoryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditPicker(itemSendMan);
            }
        });
        itemReceivedMan.setAccessoryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditPicker(itemReceivedMan);
            }
        });
        itemGoodsDesc.setAccessoryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditPicker(itemGoodsDesc);
            }
        });
        itemPdfRemark.setAccessoryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditPicker(itemPdfRemark);
            }
        });
        // The cloud password lives only in shared preferences under "item_cloud_psw", not in the
        // config bean.
        itemCloudPsw.setSubTitle(mActivity.mSp.getString("item_cloud_psw", ""));
        // With isShow still false this call hides the extra rows and sets isShow to true, so the
        // next tap on itemMore expands them.
        showMore();
    }

    /**
     * Opens only while the device state is 0; the typed text (max 50) is stored with commit(),
     * which writes preferences synchronously.
     */
    private void showCloudPswPicker() {
        if (mBleDevice.configBean.state != 0) return;
        EditTextPicker editTextPicker = new EditTextPicker(mActivity, itemCloudPsw.getSubTitle(), 50);
        editTextPicker.setOnPickListener(new EditTextPicker.OnPickListener() {
            @Override
            public void onPicked(String content) {
                itemCloudPsw.setSubTitle(content);
                mActivity.mSp.edit().putString("item_cloud_psw", content).commit();
            }
        });
        editTextPicker.show();
    }


    /**
     * Opens only while the device state is 0. The view id selects the StringBuilder in the working
     * bean; waybill and box allow 20 characters, the others 50, and the default branch covers the
     * PDF remark and any other id.
     */
    private void showEditPicker(final SettingItem item) {
        if (mBleDevice.configBean.state != 0) return;
        StringBuilder builder;
        int maxLen = 20;
        switch (item.getId()) {
            case R.id.item_waybill_no:
                builder = mCopyConfigBean.waybillNo;
                break;
            case R.id.item_box_no:
                builder = mCopyConfigBean.boxNo;
                break;
            case R.id.item_send_man:
                builder = mCopyConfigBean.sendMan;
                maxLen = 50;
                break;
            case R.id.item_received_man:
                builder = mCopyConfigBean.receiveMan;
                maxLen = 50;
                break;
            case R.id.item_goods_desc:
                builder = mCopyConfigBean.goodDesc;
                maxLen = 50;
                break;
            default:
                builder = mCopyConfigBean.remark;
                maxLen = 50;
                break;
        }
        // The editor starts from the builder's current text, so an earlier unsent edit is shown
        // again.
        EditTextPicker editTextPicker = new EditTextPicker(mActivity, builder.toString(), maxLen);
        // Captured as final for the anonymous listener; editing this builder in place changes the
        // working bean without reassigning its field.
        final StringBuilder finalBuilder = builder;
        editTextPicker.setOnPickListener(new EditTextPicker.OnPickListener() {

            @Override
            public void onPicked(String content) {
                // Clearing then appending replaces the whole text; e.g. "AB12" followed by the
                // pick "XY" leaves "XY".
                if (finalBuilder.length() > 0) {
                    finalBuilder.delete(0, finalBuilder.length());
                }
                finalBuilder.append(content);
                item.setSubTitle(content);
            }
        });
        editTextPicker.show();
    }

    /**
     * Looks up every row by id and registers this fragment on the rows that open pickers; the six
     * text rows and btn_set get their listeners in initView.
     */
    private void set1(View view) {
        text_name = view.findViewById(R.id.text_name);
        itemId = view.findViewById(R.id.item_id);
        itemModelName = view.findViewById(R.id.item_model_name);
        itemInterval = view.findViewById(R.id.item_interval);
        itemDeleyTime = view.findViewById(R.id.item_deley_time);
        itemDeleyTime1 = view.findViewById(R.id.item_deley_time1);
        itemProductVersion = view.findViewById(R.id.item_product_version);
        itemTemUnit = view.findViewById(R.id.item_tem_unit);
        itemTemThreshold = view.findViewById(R.id.item_tem_threshold);
        itemStartMode = view.findViewById(R.id.item_start_mode);
        itemTimezoneSelect = view.findViewById(R.id.item_timezone_select);
        itemPdfLanguage = view.findViewById(R.id.item_pdf_language);
        itemWarnMode = view.findViewById(R.id.item_warn_mode);
        itemManualClose = view.findViewById(R.id.item_manual_close);
        itemWaybillNo = view.findViewById(R.id.item_waybill_no);
        itemBoxNo = view.findViewById(R.id.item_box_no);
        itemSendMan = view.findViewById(R.id.item_send_man);
        itemReceivedMan = view.findViewById(R.id.item_received_man);
        itemGoodsDesc = view.findViewById(R.id.item_goods_desc);
        itemPdfRemark = view.findViewById(R.id.item_pdf_remark);
        itemCommucaTime = view.findViewById(R.id.item_commuca_time);
        itemState = view.findViewById(R.id.item_state);
        itemTem = view.findViewById(R.id.item_tem);
        itemBattery = view.findViewById(R.id.item_battery);
        itemHumThreshold = view.findViewById(R.id.item_hum_threshold);
        itemCloudPsw = view.findViewById(R.id.item_cloud_psw);

        itemMore = view.findViewById(R.id.item_more);

        btn_set = view.findViewById(R.id.btn_set);
        btn_set1 = view.findViewById(R.id.btn_set1);

        itemInterval.setOnClickListener(this);
        itemDeleyTime.setOnClickListener(this);
        itemDeleyTime1.setOnClickListener(this);
        btn_set1.setOnClickListener(this);
        itemMore.setOnClickListener(this);
        itemHumThreshold.setOnClickListener(this);
        itemTemUnit.setOnClickListener(this);
        itemTemThreshold.setOnClickListener(this);
        itemStartMode.setOnClickListener(this);

        itemTimezoneSelect.setOnClickListener(this);
        itemPdfLanguage.setOnClickListener(this);
        itemWarnMode.setOnClickListener(this);
        itemManualClose.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // btn_set1 asks the activity to read the config back from the device; the reply then
        // arrives through onConfigChange.
        switch (v.getId()) {
            case R.id.btn_set1:
                BleActivity.hidePopMenu();
                BleActivity.startGetConfig();
                break;
            case R.id.item_interval:
                showjiange();
                break;

            case R.id.item_deley_time:
                showDelayPicker();
                break;
            case R.id.item_deley_time1:
                showDelayPicker1();
                break;
            case R.id.item_tem_unit:
                showTemUnitPicker();
                break;
            case R.id.item_tem_threshold:
                showTemperatuePicker();
                break;
            case R.id.item_hum_threshold:
                showHumidityPicker();
                break;
            case R.id.item_start_mode:
                showStartModePicker();
                break;
            case R.id.item_timezone_select:
                showTimezonePicker();
                break;
            case R.id.item_pdf_language:
                showLanguagePicker();
                break;
            case R.id.item_warn_mode:
                showWarnTypePicker();
                break;
            case R.id.item_manual_close:
                showManualClosePicker();
                break;
            case R.id.item_more:
                showMore();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife binding made in onCreateView.
        unbinder.unbind();
    }


    /**
     * Expands the extra rows and points the itemMore arrow down.
     */
    private void showMoreInfo() {
        itemMore.setAccessory(R.drawable.icon_blue_downarrow);
        itemProductVersion.setVisibility(View.VISIBLE);
        itemCloudPsw.setVisibility(View.VISIBLE);
        itemProductVersion.setVisibility(View.VISIBLE);
        itemStartMode.setVisibility(View.VISIBLE);
        itemManualClose.setVisibility(View.VISIBLE);
        itemWaybillNo.setVisibility(View.VISIBLE);
        itemBoxNo.setVisibility(View.VISIBLE);
        itemSendMan.setVisibility(View.VISIBLE);
        itemReceivedMan.setVisibility(View.VISIBLE);
        itemGoodsDesc.setVisibility(View.VISIBLE);
        itemPdfRemark.setVisibility(View.VISIBLE);
        itemCommucaTime.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the extra rows and points the itemMore arrow left.
     */
    private void hideMoreInfo() {
        itemMore.setAccessory(R.drawable.icon_blue_leftarrow);
        itemProductVersion.setVisibility(View.GONE);
        itemCloudPsw.setVisibility(View.GONE);
        itemProductVersion.setVisibility(View.GONE);
        itemManualClose.setVisibility(View.GONE);
        itemWaybillNo.setVisibility(View.GONE);
        itemBoxNo.setVisibility(View.GONE);
        itemSendMan.setVisibility(View.GONE);
        itemReceivedMan.setVisibility(View.GONE);
        itemGoodsDesc.setVisibility(View.GONE);
        itemPdfRemark.setVisibility(View.GONE);
        itemCommucaTime.setVisibility(View.GONE);
    }

    /**
     * Applies the current flag and then flips it, so successive calls alternate between hide and
     * show.
     */
    private void showMore() {
        if (isShow) {
            showMoreInfo();
        } else {
            hideMoreInfo();
        }
        isShow = !isShow;
    }


    /**
     * Preselects allowButtonShutDown as the list index, so the stored byte must be 0 or 1.
     */
    private void showManualClosePicker() {

        SinglePicker<String> singlePicker = new SinglePicker<>(mActivity, allowArrays);
        singlePicker.setTitleText(getString(R.string.manual_close));
        singlePicker.setSelectedIndex(mCopyConfigBean.allowButtonShutDown);
        singlePicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                mCopyConfigBean.allowButtonShutDown = (byte) index;
                itemManualClose.setSubTitle(item);
            }
        });
        singlePicker.show();
    }

    /**
     * Preselects the index of recordDuration in 1, 3, 6, 9 (6 → 2), or -1 when the value is none
     * of these.
     */
    private void showjiange() {
        SinglePicker<String> singlePicker = new SinglePicker<>(mActivity, jiange);
        singlePicker.setTitleText(getString(R.string.record_interval));
        singlePicker.setSelectedIndex(java.util.Arrays.asList(1, 3, 6, 9).indexOf((int) mCopyConfigBean.recordDuration));
        singlePicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // An index outside 0–3 leaves recordDuration as it was but still updates the
                // subtitle.
                if (index == 0) {
                    mCopyConfigBean.recordDuration = 1;
                } else if (index == 1) {
                    mCopyConfigBean.recordDuration = 3;
                } else if (index == 2) {
                    mCopyConfigBean.recordDuration = 6;
                } else if (index == 3) {
                    mCopyConfigBean.recordDuration = 9;
                }
                itemInterval.setSubTitle(item);
            }
        });
        singlePicker.show();
    }

    /**
     * The picked text is parsed as whole minutes; a non-numeric value throws NumberFormatException
     * inside the listener.
     */
    private void showDelayPicker() {
        DelayRangePicker timeConstantPicker = new DelayRangePicker(mActivity);
        timeConstantPicker.setTitleText(getString(R.string.deley_time));
        timeConstantPicker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {

            }
        });
        timeConstantPicker.setOnPickListener(new DelayRangePicker.OnPickListener() {
            @Override
            public void onPicked(String content) {
                int minuteValue = Integer.parseInt(content);
                delay = minuteValue;
                // The byte cast keeps only the low 8 bits, so values above 127 wrap (130 → -126).
                mCopyConfigBean.recordDeley = (byte) minuteValue;
                itemDeleyTime.setSubTitle(minuteValue + mActivity.getResources().getString(R.string.minuteclock));
            }
        });
        timeConstantPicker.show();
    }

    /**
     * warnType is 1-based on the device and the list is 0-based, hence the -1 here and +1 on pick
     * (warnType 2 ↔ index 1).
     */
    private void showWarnTypePicker() {
        SinglePicker<String> singlePicker = new SinglePicker<>(mActivity, warnTypeArrays);
        singlePicker.setTitleText(getString(R.string.warn_mode));
        singlePicker.setSelectedIndex(mCopyConfigBean.warnType - 1);
        singlePicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                mCopyConfigBean.warnType = (byte) (index + 1);
                itemWarnMode.setSubTitle(item);
            }
        });
        singlePicker.show();
    }

    /**
     * reportLanguage doubles as the list index: 0 English, 1 Chinese.
     */
    private void showLanguagePicker() {
        SinglePicker<String> singlePicker = new SinglePicker<>(mActivity, languageArrays);
        singlePicker.setTitleText(getString(R.string.pdf_language));
        singlePicker.setSelectedIndex(mCopyConfigBean.reportLanguage);
        singlePicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                mCopyConfigBean.reportLanguage = (byte) index;
                itemPdfLanguage.setSubTitle(item);
            }
        });
        singlePicker.show();
    }

    /**
     * startMode doubles as the list index: 0 button start, 1 app start, matching the choice made
     * in dialogs().
     */
    private void showStartModePicker() {
        SinglePicker<String> singlePicker = new SinglePicker<>(mActivity, startModeArrays);
        singlePicker.setTitleText(getString(R.string.start_mode));
        singlePicker.setSelectedIndex(mCopyConfigBean.startMode);
        singlePicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                mCopyConfigBean.startMode = (byte) index;
                itemStartMode.setSubTitle(item);
            }
        });
        singlePicker.show();
    }

    /**
     * reportTimeZone is the index into timezonsArrays, range 0–24.
     */
    private void showTimezonePicker() {
        SinglePicker<String> singlePicker = new SinglePicker<>(mActivity, timezonsArrays);
        singlePicker.setTitleText(getString(R.string.timezone_select));
        singlePicker.setSelectedIndex(mCopyConfigBean.reportTimeZone);
        singlePicker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                Log.i("ceshi111", "ceshi111:" + index);
                mCopyConfigBean.reportTimeZone = (byte) index;
                itemTimezoneSelect.setSubTitle(item);
            }
        });
        singlePicker.show();
    }


    /**
     * Same flow as showDelayPicker but writes alarm_deley, with the same parse and byte-cast
     * rules.
     */
    private void showDelayPicker1() {
        DelayRangePicker timeConstantPicker = new DelayRangePicker(mActivity);
        timeConstantPicker.setTitleText(getString(R.string.baogao_baojing));
        timeConstantPicker.setCancelListener(new ConfirmPopup.OnCancelListener() {

            @Override
            public void onCancel() {

            }
        });
        timeConstantPicker.setOnPickListener(new DelayRangePicker.OnPickListener() {
            @Override
            public void onPicked(String content) {
                int minuteValue = Integer.parseInt(content);

                mCopyConfigBean.alarm_deley = (byte) minuteValue;
                itemDeleyTime1.setSubTitle(minuteValue + mActivity.getResources().getString(R.string.minuteclock));
            }
        });
        timeConstantPicker.show();
    }


    /**
     * Unlike the other pickers, a changed unit is sent at once with BlePackUtils.setConfig and
     * mirrored into mBleDevice.configBean; reportTemUnit 1 means Celsius and 0 Fahrenheit.
     */
    private void showTemUnitPicker() {
        TemperatureUnitPicker temperatureUnitPicker = new TemperatureUnitPicker(mActivity);
        temperatureUnitPicker.setTitleText(getString(R.string.tem_unit));
        temperatureUnitPicker.isC = mCopyConfigBean.isC();
        temperatureUnitPicker.setOnPickListener(new TemperatureUnitPicker.OnPickListener() {
            @Override
            public void onPicked(boolean isC) {
                itemTemUnit.setSubTitle(getString(isC ? R.string.temperature_unit_c : R.string.temperature_unit_f));
                // Sends only when the unit really changed; the rows are redrawn either way.
                if (isC != mCopyConfigBean.isC()) {
                    if (isC) {
                        mCopyConfigBean.reportTemUnit = (byte) (1);
                    } else {
                        mCopyConfigBean.reportTemUnit = (byte) (0);
                    }
                    BlePackUtils.setConfig(new byte[]{3, mCopyConfigBean.reportTemUnit});
                    mBleDevice.configBean.reportTemUnit = mCopyConfigBean.reportTemUnit;
                }
                //根据单位的变化转变当前温度单位
                itemTem.setSubTitle(AppUtils.getTemAndUnit(mBleDevice.getTem(), isC));
                //根据单位转变温度预警范围
                itemTemThreshold.setSubTitle(String.format("%s~%s", AppUtils.getTemAndUnit((mCopyConfigBean.warnTemMinH + mCopyConfigBean.warnTemMinL * 0.01f), isC),
                        AppUtils.getTemAndUnit((mCopyConfigBean.warnTemMaxH + mCopyConfigBean.warnTemMaxL * 0.01f), isC)));
            }
        });
        temperatureUnitPicker.show();
    }

    /**
     * The upper limit is 70 °C. The lower limit is -30 °C, or -20 °C when the device code is 1. The
     * picker gets the current bounds, the limits in the shown unit and the unit flag.
     */
    private void showTemperatuePicker() {
        float max = mCopyConfigBean.getWarnMax();
        float min = mCopyConfigBean.getWarnMin();
        TemperatureRangePicker temperatureRangePicker;
        float limitMin = -30f;
        if (mBleDevice.getDeviceCode() == 1) {
            limitMin = -20f;
        }
        // Current bounds come from the working bean, and the 70° and lower limits are converted
        // into the unit shown so the picker works in that unit.
        temperatureRangePicker = new TemperatureRangePicker(mActivity, max, min, AppUtils.getTem(70.0f, mCopyConfigBean.isC()), AppUtils.getTem(limitMin, mCopyConfigBean.isC()), mCopyConfigBean.isC());
        temperatureRangePicker.setTitleText(getString(R.string.temperature_range));
        temperatureRangePicker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {

            }
        });
        temperatureRangePicker.setOnPickListener(new TemperatureRangePicker.OnPickListener() {
            @Override
            public void onPicked(String minLimit, String maxLimit) {
                float minValue = Float.parseFloat(minLimit);
                float maxValue = Float.parseFloat(maxLimit);
                // Values picked in Fahrenheit are converted to Celsius first, so the stored bytes
                // are always Celsius.
                if (!mCopyConfigBean.isC()) {//如果当前单位F，那么取出的浮点值为F，
                    minValue = AppUtils.getTemFromF(minValue);
                    maxValue = AppUtils.getTemFromF(maxValue);
                }
                // Each bound is split into a whole part (truncated toward zero) and hundredths:
                // 25.5 → H 25, L 50; -10.25 → H -10, L -25, which the readers rebuild as H + L ×
                // 0.01.
                mCopyConfigBean.warnTemMaxH = (byte) (1.0f * maxValue);
                mCopyConfigBean.warnTemMaxL = (byte) (1.0f * (maxValue * 100) % 100);
                mCopyConfigBean.warnTemMinH = (byte) (1.0f * minValue);
                mCopyConfigBean.warnTemMinL = (byte) (1.0f * (minValue * 100) % 100);
                itemTemThreshold.setSubTitle(String.format("%s~%s", AppUtils.getTemAndUnit(minValue, mCopyConfigBean.isC()), AppUtils.getTemAndUnit(maxValue, mCopyConfigBean.isC())));
            }
        });
        temperatureRangePicker.show();
    }

    private void showHumidityPicker() {
        float max = mCopyConfigBean.getHumMax();
        float min = mCopyConfigBean.getHumMin();
        // Humidity bounds are fixed at 0–100 and split into whole and hundredths bytes the same
        // way as temperature; the subtitle uses the picked strings as they are.
        HumidityRangePicker humidityRangePicker = new HumidityRangePicker(mActivity, max, min, 100.0f, 0);
        humidityRangePicker.setTitleText(getString(R.string.humidity_range));
        humidityRangePicker.setCancelListener(new ConfirmPopup.OnCancelListener() {

            @Override
            public void onCancel() {

            }
        });
        humidityRangePicker.setOnPickListener(new HumidityRangePicker.OnPickListener() {
            @Override
            public void onPicked(String leftLimit, String rightLimit) {
                float min = Float.parseFloat(leftLimit);
                float max = Float.parseFloat(rightLimit);
                mCopyConfigBean.warnHumMaxH = (byte) (1.0f * max);
                mCopyConfigBean.warnHumMaxL = (byte) (1.0f * (max * 100) % 100);
                mCopyConfigBean.warnHumMinH = (byte) (1.0f * min);
                mCopyConfigBean.warnHumMinL = (byte) (1.0f * (min * 100) % 100);
                LogUtil.logE("设置后：" + mCopyConfigBean.getHumMax() + "   " + mCopyConfigBean.getHumMin());
                itemHumThreshold.setSubTitle(leftLimit + "%~" + rightLimit + "%");
            }
        });
        humidityRangePicker.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the working copy to the activity each time the fragment pauses.
        mActivity.setCopyDevice(mCopyDevice);
    }

    /**
     * Ignored unless the fragment is added and visible. Otherwise, on the UI thread, it replaces
     * the working copy with a fresh copy of the device config, so unsent edits are dropped,
     * redraws every setting row, and enables the editable rows only in state 0.
     */
    public void onConfigChange(final BleDevice device) {
        LogUtil.logE("onConfigChange：" + device.configBean);
        if (!isAdded() || !isVisible()) return;
        final BleConfigBean configBean = device.configBean;
        mBleDevice.setState(configBean.state + "");
        if (configBean == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCopyConfigBean = configBean.copyBean();
                mCopyDevice.configBean = mCopyConfigBean;
                // Rebuilds the interval label from recordDuration: 6 → "60" + dayclock + "/6" +
                // minuteclock, matching jiange index 2.
                itemInterval.setSubTitle(configBean.recordDuration + "0" + getActivity().getResources().getString(R.string.dayclock) + "/" + configBean.recordDuration + getActivity().getResources().getString(R.string.minuteclock));
                itemDeleyTime.setSubTitle(configBean.recordDeley + mActivity.getResources().getString(R.string.minuteclock));
                delay = configBean.recordDeley;
                itemDeleyTime1.setSubTitle(configBean.alarm_deley + mActivity.getResources().getString(R.string.minuteclock));
                itemState.setSubTitle(mBleDevice.getWorkStatusStr(mActivity));
                itemBattery.setSubTitle(device.getBatteryData() + "%");
                // Three version bytes become "V1.2.3" for 1, 2, 3.
                itemProductVersion.setSubTitle(String.format("V%d.%d.%d", configBean.versionH, configBean.versionM, configBean.versionL));

                boolean isC = configBean.isC();
                itemTem.setSubTitle(AppUtils.getTemAndUnit(device.getTem(), isC));
                itemTemUnit.setSubTitle(getString(configBean.isC() ? R.string.temperature_unit_c : R.string.temperature_unit_f));
                // Threshold bytes are rebuilt as H + L × 0.01 (H 25, L 50 → 25.5) and shown in the
                // device's unit.
                itemTemThreshold.setSubTitle(String.format("%s~%s", AppUtils.getTemAndUnit((configBean.warnTemMinH + configBean.warnTemMinL * 0.01f), isC),
                        AppUtils.getTemAndUnit((configBean.warnTemMaxH + configBean.warnTemMaxL * 0.01f), isC)));
                itemHumThreshold.setSubTitle((configBean.warnHumMinH + configBean.warnHumMinL * 0.01f) + "%~" + (configBean.warnHumMaxH + configBean.warnHumMaxL * 0.01f) + "%");
                itemStartMode.setSubTitle(configBean.startMode == 0 ? getString(R.string.button_start) : getString(R.string.app_start));
                // reportTimeZone is used as a list index; a value outside 0–24 throws
                // IndexOutOfBoundsException.
                itemTimezoneSelect.setSubTitle(timezonsArrays.get(configBean.reportTimeZone));
                itemPdfLanguage.setSubTitle(configBean.reportLanguage == 0 ? getString(R.string.english) : getString(R.string.chinese));
                itemWarnMode.setSubTitle(configBean.getWarnTypeStr(mActivity));
                itemManualClose.setSubTitle(configBean.allowButtonShutDown == 0 ? getString(R.string.diable) : getString(R.string.enable));
                // State 0 allows editing; any other state disables the rows and hides btn_set, and
                // the text editors also refuse to open then.
                if (configBean.state == 0) {
                    itemDeleyTime1.setEnabled(true);
                    itemDeleyTime.setEnabled(true);
                    itemInterval.setEnabled(true);
                    itemTemUnit.setEnabled(true);
                    itemTemThreshold.setEnabled(true);
                    itemHumThreshold.setEnabled(false);
                    itemCloudPsw.setEnabled(true);

                    itemStartMode.setEnabled(true);
                    itemTimezoneSelect.setEnabled(true);
                    itemPdfLanguage.setEnabled(true);
                    itemWarnMode.setEnabled(true);
                    itemStartMode.setEnabled(true);
                    itemManualClose.setEnabled(true);
                    itemWaybillNo.setEnabled(true);
                    itemBoxNo.setEnabled(true);
                    itemReceivedMan.setEnabled(true);
                    itemSendMan.setEnabled(true);
                    itemGoodsDesc.setEnabled(true);
                    itemPdfRemark.setEnabled(true);

                } else {
                    itemDeleyTime1.setEnabled(false);
                    btn_set.setVisibility(View.GONE);
                    itemDeleyTime.setEnabled(false);
                    itemInterval.setEnabled(false);
                    itemTemUnit.setEnabled(false);
                    itemTemThreshold.setEnabled(false);
                    itemStartMode.setEnabled(false);
                    itemHumThreshold.setEnabled(false);
                    itemCloudPsw.setEnabled(false);
                    itemTimezoneSelect.setEnabled(false);
                    itemPdfLanguage.setEnabled(false);
                    itemWarnMode.setEnabled(false);
                    itemStartMode.setEnabled(false);
                    itemManualClose.setEnabled(false);
                    itemWaybillNo.setEnabled(false);
                    itemBoxNo.setEnabled(false);
                    itemReceivedMan.setEnabled(false);
                    itemSendMan.setEnabled(false);
                    itemGoodsDesc.setEnabled(false);
                    itemPdfRemark.setEnabled(false);
                }
            }

        });
    }

    /**
     * Ignored unless the fragment is added and visible; replaces the working copy with the
     * device's config, dropping other unsent edits, then shows the six text fields.
     */
    public void onGoogInfoChange(final BleDevice device) {
        if (!isAdded() || !isVisible()) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BleConfigBean configBean = device.configBean;
                mCopyConfigBean = configBean.copyBean();
                mCopyDevice.configBean = mCopyConfigBean;
                LogUtil.logE("onGoogInfoChange：" + mCopyConfigBean);
                itemWaybillNo.setSubTitle(configBean.waybillNo.toString());
                itemBoxNo.setSubTitle(configBean.boxNo.toString());
                itemSendMan.setSubTitle(configBean.sendMan.toString());
                itemReceivedMan.setSubTitle(configBean.receiveMan.toString());
                itemGoodsDesc.setSubTitle(configBean.goodDesc.toString());
                itemPdfRemark.setSubTitle(configBean.remark.toString());
            }
        });
    }

    /**
     * Updates the copy's temperature and the temperature row, shown in the unit of the device's
     * own config.
     */
    public void onTemChange(final BleDevice device) {
        if (!isAdded() || !isVisible()) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCopyDevice.setTem(device.getTem());
                itemTem.setSubTitle(AppUtils.getTemAndUnit(device.getTem(), mBleDevice.configBean.isC()));
            }
        });
    }

    /**
     * Re-attaches the working bean first, since mCopyDevice may have been replaced by onCreateView
     * after mCopyConfigBean was set.
     */
    public BleDevice getCopyDevice() {
        mCopyDevice.configBean = mCopyConfigBean;
        return mCopyDevice;
    }

    /**
     * Builds a full-screen dialog with a transparent background from the application context,
     * showing R.layout.dialog with a cancel image that dismisses it.
     */
    private void dialog() {
        final AlertDialog ad = new AlertDialog.Builder(App.getmContext()).create();
        ad.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // 关键代码
        // The content view is set on the window after show(), replacing the alert's default
        // layout; the focus flags are cleared so that fields in it can take keyboard input.
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.dialog);
        ad.getWindow()
                .clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); // 关键代码
        ad.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams params = ad.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        ad.getWindow().setAttributes(params);
        ImageView cancel = (ImageView) window.findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });

    }

    /**
     * For humidity devices it first forces the humidity range to 0–99 (H 99, L 0 and H 0, L 0). It
     * then opens dialog_warn1: OK sets startMode 1 (app start) and Cancel sets 0 (button start),
     * and each hides the pop menu, sends the config and dismisses.
     */
    public void dialogs() {

        if (mBleDevice.isHumDevice()) {
            float max = Float.parseFloat("99");
            float min = Float.parseFloat("0");
            mCopyConfigBean.warnHumMaxH = (byte) (1.0f * max);
            mCopyConfigBean.warnHumMaxL = (byte) (1.0f * (max * 100) % 100);
            mCopyConfigBean.warnHumMinH = (byte) (1.0f * min);
            mCopyConfigBean.warnHumMinL = (byte) (1.0f * (min * 100) % 100);
        }

        // Assigned to the field so the listeners below dismiss this instance.
        ad = new AlertDialog.Builder(getContext()).create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // 关键代码
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.dialog_warn1);
        ad.getWindow()
                .clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); // 关键代码
        ad.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ad.dismiss();

            }
        });
        final Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // startMode is set before sendConfig so that the value sent includes the choice.
                mCopyConfigBean.startMode = 1;
                BleActivity.hidePopMenu();
                BleActivity.sendConfig();
                ad.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.e(TAG, "点击发送数据");
                mCopyConfigBean.startMode = 0;
                BleActivity.hidePopMenu();
                BleActivity.sendConfig();
                ad.dismiss();
            }
        });
    }

}
