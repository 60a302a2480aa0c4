/*
 * Shows and edits the recording configuration of a BLE label: five free-text fields, recording
 * interval, start delay, temperature unit, alarm mode, alarm delay, time zone, thresholds and
 * start mode. init fills the widgets and a set of static fields on MainActivity1 from the extras
 * of MainActivity1.intent. Each picker callback then overwrites one of those statics and refreshes
 * its own row's subtitle, so the statics always hold the working values. Pressing peizhi copies
 * the text fields into the statics, shows a dialog whose two buttons fix the start mode, and hands
 * MainActivity.mAdapter to the presenter's bookAdapter. A headless child FragmentConfigBle takes
 * connection requests passed in through showTemplate.
 */
package com.beldelin.one.demo.connect;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity;
import com.beldelin.one.demo.MainActivity1;
import com.beldelin.one.demo.config.BleConfigPresenterImpl;
import com.beldelin.one.demo.config.FragmentConfigBle;
import com.beldelin.one.h7.detail.views.DelayRangePicker;
import com.beldelin.one.h7.detail.views.TemperatureRangePicker;
import com.beldelin.one.h7.detail.views.picker.HumidityRangePicker1;
import com.beldelin.one.h7.detail.views.picker.SinglePicker;
import com.beldelin.one.h7.detail.views.picker.popup.ConfirmPopup;
import com.beldelin.one.h7.setting.views.SettingItem;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.utils.StringUtil;
import com.beldelin.one.zxinglibrary.android.CaptureActivity;
import com.beldelin.one.zxinglibrary.bean.ZxingConfig;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.ble.AdapterBle;

import java.util.ArrayList;

/**
 * Serves as both the BookConfigView and the single click listener for the nine setting rows. The
 * clicked row's id decides which picker opens.
 */
public class FragmentConnectBook extends FragmentConnect implements BleContract.BookConfigView, View.OnClickListener {

    /***
     * 二维码扫描
     */
    private ImageView image_sao;
    /***
     * 开启方式
     */
    SettingItem open_type;
    /***
     * 记录配置
     */
    private TextView peizhi;

    /***
     * 标题名称
     */
    private TextView text_name;

    /**
     * Copied into the inherited presenter in onCreate, so it has to be assigned before onCreate
     * runs. If it is not, presenter stays null: scan() then does nothing, and the dialog buttons
     * call bookAdapter on null.
     */
    public BleBookConfigPresenter bleBookConfigPresenter;

    /**
     * Created in onCreate with its own BleConfigPresenterImpl. showTemplate reaches the connection
     * logic through this instance's presenter, so it cannot be used before onCreate.
     */
    private FragmentConfigBle fragmentConfigBle;

    @Override
    public void showTemplate(AdapterBle adapterBle) {
        // Only the adapter's address and label id are passed on; the connect call itself is
        // handled by FragmentConfigBle's presenter.
        fragmentConfigBle.presenter.connect(adapterBle.getAddress(), adapterBle.getLabelId());
    }

    /**
     * 报告发送人
     */
    private EditText fahuoren;
    /**
     * 报告收取人
     */
    private EditText shouhuoren;
    /**
     * 集装箱
     */
    private EditText jizhuangxiang;
    /**
     * 货物描述
     */
    private EditText miaoshu;
    /**
     * 托盘
     */
    private EditText tuopan;


    /***
     * 记录间隔
     */
    SettingItem itemInterval;
    /**
     * jiange holds the four interval labels, whose positions showjiange maps to "1", "3", "6" and
     * "9". open holds the two start-mode labels, with index 0 meaning button start.
     */
    ArrayList<String> jiange, open;

    /***
     * 启动延迟
     */
    SettingItem itemDeleyTime;
    /***
     * 温度单位
     */
    SettingItem itemTemUnit;
    /**
     * The order is part of the logic: index 0 (℃) maps to temp_type true and index 1 (℉) to false.
     */
    ArrayList<String> tempunit;
    /***
     * 告警方式
     */
    SettingItem itemWarnMode;
    /**
     * The order fixes the mapping in showWarnTypePicker: index 0 is SINGLE, 1 is ACCUMULATE and 2
     * is NO_ALARM.
     */
    ArrayList<String> warn_type;
    /***
     * 报警延迟
     */
    SettingItem itemDeleyTime1;
    /***
     * 时区选择
     */
    SettingItem itemTimezoneSelect;
    /***
     * 温度阈值
     */
    SettingItem itemTemThreshold;
    /***
     * 湿度阈值
     */
    SettingItem itemHumThreshold;

    /**
     * Filled with zero, then east 1 to 12, then west 1 to 12. item2 turns a picked position into
     * the stored offset, so the two must keep the same order.
     */
    ArrayList<String> timezonsArrays;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited presenter field is what scan() and the dialog buttons use. The buttons
        // cast it to BleContract.BookConfigPresenter, so the assigned object has to implement that
        // interface.
        presenter = bleBookConfigPresenter;

        fragmentConfigBle = new FragmentConfigBle();
        fragmentConfigBle.presenter = new BleConfigPresenterImpl();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The headless child is added only when no fragment with this tag exists yet, so a
        // recreated parent does not gain a second copy. The fragmentConfigBle field still refers
        // to the instance built just above in either case. commitAllowingStateLoss lets the add go
        // through even after state has been saved.
        if (fragmentManager.findFragmentByTag("KEY_FRAGMENT_CONFIG_BLE") == null) {
            transaction.add(fragmentConfigBle, "KEY_FRAGMENT_CONFIG_BLE").commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_peizhi, root, false);
        // init must run before the peizhi listener is attached, because init is what assigns
        // peizhi and the five EditTexts that the listener reads.
        init(view);
        peizhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The five texts are read when the button is pressed. They are stored in the
                // MainActivity1 statics before the dialog appears, so any text typed later is not
                // included in this press.
                MainActivity1.descriptions = miaoshu.getText().toString();
                MainActivity1.tuopans = tuopan.getText().toString();
                MainActivity1.jizhuangxiangs = jizhuangxiang.getText().toString();
                MainActivity1.receiver = shouhuoren.getText().toString();
                MainActivity1.senders = fahuoren.getText().toString();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
                AlertDialog ad = builder1.create();
                // FLAG_ALT_FOCUSABLE_IM is cleared both before and after the custom content is
                // set. This lets views in that layout take input focus and show the soft keyboard,
                // which SOFT_INPUT_STATE_VISIBLE then asks for.
                ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                ad.show();
                Window window = ad.getWindow();
                // The custom layout is set only after show(), replacing the dialog's default
                // content. btn_cancel and btn_ok are looked up in this layout, so dialog_warn2
                // must define both ids.
                window.setContentView(R.layout.dialog_warn2);
                ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ad.dismiss();
                    }
                });
                Button buttonCancel = window.findViewById(R.id.btn_cancel);
                Button buttonOk = window.findViewById(R.id.btn_ok);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel selects button start. It sets open_types to true, replacing
                        // whatever the start-mode picker stored, and then makes the bookAdapter
                        // call with the shared adapter.
                        MainActivity1.open_types = true;
                        ((BleContract.BookConfigPresenter) presenter).bookAdapter(MainActivity.mAdapter);
                        ad.dismiss();
                    }
                });
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK stores false (app start) and makes the same call. The two buttons
                        // differ only in the start mode they leave in MainActivity1.open_types.
                        MainActivity1.open_types = false;
                        ((BleContract.BookConfigPresenter) presenter).bookAdapter(MainActivity.mAdapter);
                        ad.dismiss();
                    }
                });
            }
        });
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Only the nine rows registered in init use this fragment as their listener. Any other id
        // matches no case and does nothing.
        switch (view.getId()) {
            case R.id.item_interval:
                showjiange();
                break;
            case R.id.item_deley_time:
                showDelayPicker();
                break;
            case R.id.item_tem_unit:
                showTemUnitPicker();
                break;
            case R.id.item_warn_mode:
                showWarnTypePicker();
                break;
            case R.id.item_deley_time1:
                showDelayPicker1();
                break;
            case R.id.item_timezone_select:
                showTimezonePicker();
                break;
            case R.id.item_tem_threshold:
                showTemperatuePicker();
                break;
            case R.id.item_hum_threshold:
                showHumidityPicker();
                break;
            case R.id.open_type:
                showopentype();
                break;
        }
    }

    /**
     * Passed to startActivityForResult when the scanner is launched; onActivityResult never
     * compares against it.
     */
    private int REQUEST_CODE_SCAN = 111;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries an Intent is treated as a scan, whatever its request or result
        // code. The "codedContent" extra replaces the tuopan text. A result with no data leaves
        // the field unchanged.
        if (data != null) {

            String content = data.getStringExtra("codedContent");
            tuopan.setText(content);
            Log.i("content11111", "content1111" + content);
        }
    }

    private void init(View view) {
        image_sao = view.findViewById(R.id.image_sao);
        image_sao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner is launched with a full-screen config under the "zxingConfig" extra.
                // The decoded text returns through onActivityResult.
                Intent intent = new Intent(App.getmContext(), CaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setFullScreenScan(true);
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, REQUEST_CODE_SCAN);
            }
        });
        fahuoren = view.findViewById(R.id.edit_fahuo);
        shouhuoren = view.findViewById(R.id.edit_shouhuo);
        jizhuangxiang = view.findViewById(R.id.edit_jizhuangxiang);
        miaoshu = view.findViewById(R.id.edit_miaoshu);
        tuopan = view.findViewById(R.id.edit_tuopan);
        // Each of the five text fields starts from its own extra. A missing extra gives null,
        // which an EditText shows as empty text.
        fahuoren.setText(MainActivity1.intent.getStringExtra("send"));
        shouhuoren.setText(MainActivity1.intent.getStringExtra("receive"));
        jizhuangxiang.setText(MainActivity1.intent.getStringExtra("jizhuang"));
        miaoshu.setText(MainActivity1.intent.getStringExtra("descrip"));
        tuopan.setText(MainActivity1.intent.getStringExtra("tuopan"));
        jiange = new ArrayList<>();
        // Each label pairs a number ending in 0 with its leading digit, for example "30…/3…".
        // Later in this method the stored interval is rendered the same way, so the initial
        // subtitle matches one of these entries.
        jiange.add("10" + getActivity().getResources().getString(R.string.dayclock) + "/1" + getActivity().getResources().getString(R.string.minuteclock));
        jiange.add("30" + getActivity().getResources().getString(R.string.dayclock) + "/3" + getActivity().getResources().getString(R.string.minuteclock));
        jiange.add("60" + getActivity().getResources().getString(R.string.dayclock) + "/6" + getActivity().getResources().getString(R.string.minuteclock));
        jiange.add("90" + getActivity().getResources().getString(R.string.dayclock) + "/9" + getActivity().getResources().getString(R.string.minuteclock));
        tempunit = new ArrayList<>();
        tempunit.add("℃");
        tempunit.add("℉");
        warn_type = new ArrayList<>();
        warn_type.add(getActivity().getResources().getString(R.string.baojing_type1));
        warn_type.add(getActivity().getResources().getString(R.string.baojing_type2));
        warn_type.add(getActivity().getResources().getString(R.string.baojing_type3));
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
        open = new ArrayList<>();
        open.add(getActivity().getResources().getString(R.string.button_start));
        open.add(getActivity().getResources().getString(R.string.app_start));


        itemInterval = view.findViewById(R.id.item_interval);
        itemDeleyTime = view.findViewById(R.id.item_deley_time);
        itemTemUnit = view.findViewById(R.id.item_tem_unit);
        itemWarnMode = view.findViewById(R.id.item_warn_mode);
        itemDeleyTime1 = view.findViewById(R.id.item_deley_time1);
        itemTimezoneSelect = view.findViewById(R.id.item_timezone_select);
        itemTemThreshold = view.findViewById(R.id.item_tem_threshold);
        itemHumThreshold = view.findViewById(R.id.item_hum_threshold);
        open_type = view.findViewById(R.id.open_type);

        itemInterval.setOnClickListener(this);
        itemDeleyTime.setOnClickListener(this);
        itemTemUnit.setOnClickListener(this);
        itemWarnMode.setOnClickListener(this);
        itemDeleyTime1.setOnClickListener(this);
        itemTimezoneSelect.setOnClickListener(this);
        itemTemThreshold.setOnClickListener(this);
        itemHumThreshold.setOnClickListener(this);
        open_type.setOnClickListener(this);

        // These statics are seeded from the intent so that the pickers, the threshold rendering
        // and the peizhi dialog all start from the values the caller passed in.
        MainActivity1.temp_only = MainActivity1.intent.getBooleanExtra("temponly", true);
        //记录间隔
        MainActivity1.internel = MainActivity1.intent.getStringExtra("interval");
        //启动延迟
        MainActivity1.delaytime = MainActivity1.intent.getStringExtra("open_delay");
        MainActivity1.temp_type = MainActivity1.intent.getBooleanExtra("temp_type", false);
        MainActivity1.warning_delay = MainActivity1.intent.getStringExtra("baojing_delay");
        // Integer.parseInt throws on a missing or non-numeric "shiqu" extra, so the caller must
        // supply it as integer text.
        MainActivity1.shiqu = Integer.parseInt(MainActivity1.intent.getStringExtra("shiqu"));
        MainActivity1.temp_min = MainActivity1.intent.getStringExtra("min_temp");
        MainActivity1.temp_max = MainActivity1.intent.getStringExtra("max_temp");

        Log.i("ceshi1212", "ceshi1212:" + MainActivity1.intent.getStringExtra("min_hum"));
        Log.i("ceshi1212", "ceshi1212:" + MainActivity1.intent.getStringExtra("max_hum"));
        //记录间隔
        itemInterval.setSubTitle(MainActivity1.intent.getStringExtra("interval") + "0" + getActivity().getResources().getString(R.string.dayclock) + "/" + MainActivity1.intent.getStringExtra("interval")
                + getActivity().getResources().getString(R.string.minuteclock));
        //启动延迟
        itemDeleyTime.setSubTitle(MainActivity1.intent.getStringExtra("open_delay") + getActivity().getResources().getString(R.string.minuteclock));
        //温度单位
        if (MainActivity1.intent.getBooleanExtra("temp_type", false)) {
            // true shows ℃, matching tempunit index 0. A missing extra defaults to false and shows
            // ℉.
            itemTemUnit.setSubTitle("℃");
        } else {
            itemTemUnit.setSubTitle("℉");
        }
        //开启方式
        if (MainActivity1.intent.getStringExtra("open_type").equals("BUTTON")) {
            //按钮开启
            MainActivity1.open_types = true;
            // Only "BUTTON" and "DELAY" are recognised. Any other value leaves both open_types and
            // the subtitle unchanged, and a missing "open_type" extra makes equals throw.
            open_type.setSubTitle(getActivity().getResources().getString(R.string.button_start));

        } else if (MainActivity1.intent.getStringExtra("open_type").equals("DELAY")) {
            //app开启
            open_type.setSubTitle(getActivity().getResources().getString(R.string.app_start));
            MainActivity1.open_types = false;
        }
        //告警方式

        if (MainActivity1.intent.getStringExtra("baojing_type").equals("SINGLE")) {
            //单次告警
            MainActivity1.warn_type = LabelSetting.WarningType.SINGLE;
            // The SINGLE and ACCUMULATE branches fill the rows the same way. Any other
            // "baojing_type" falls through to NO_ALARM. Both threshold extras must parse as floats
            // here.
            itemWarnMode.setSubTitle(getActivity().getResources().getString(R.string.baojing_type1));
            itemDeleyTime1.setSubTitle(MainActivity1.intent.getStringExtra("baojing_delay") + getActivity().getResources().getString(R.string.minuteclock));
            itemTemThreshold.setSubTitle(String.format("%s~%s", AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.intent.getStringExtra("min_temp")), MainActivity1.intent.getBooleanExtra("temp_type", false)), AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.intent.getStringExtra("max_temp")), MainActivity1.intent.getBooleanExtra("temp_type", false))));
            // When temponly is true the humidity row is hidden. In that case hum_min and hum_max
            // are not loaded and keep whatever values they already had.
            if (MainActivity1.intent.getBooleanExtra("temponly", false)) {
                itemHumThreshold.setVisibility(View.GONE);
            } else {
                MainActivity1.hum_min = MainActivity1.intent.getStringExtra("min_hum");
                MainActivity1.hum_max = MainActivity1.intent.getStringExtra("max_hum");
                itemHumThreshold.setVisibility(View.VISIBLE);
                itemHumThreshold.setSubTitle(MainActivity1.intent.getStringExtra("min_hum") + "%~" + MainActivity1.intent.getStringExtra("max_hum") + "%");
            }
        } else if (MainActivity1.intent.getStringExtra("baojing_type").equals("ACCUMULATE")) {
            //累计告警
            MainActivity1.warn_type = LabelSetting.WarningType.ACCUMULATE;
            itemWarnMode.setSubTitle(getActivity().getResources().getString(R.string.baojing_type2));
            itemDeleyTime1.setSubTitle(MainActivity1.intent.getStringExtra("baojing_delay") + getActivity().getResources().getString(R.string.minuteclock));
            itemTemThreshold.setSubTitle(String.format("%s~%s", AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.intent.getStringExtra("min_temp")), MainActivity1.intent.getBooleanExtra("temp_type", false)), AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.intent.getStringExtra("max_temp")), MainActivity1.intent.getBooleanExtra("temp_type", false))));
            if (MainActivity1.intent.getBooleanExtra("temponly", false)) {
                itemHumThreshold.setVisibility(View.GONE);
            } else {
                MainActivity1.hum_min = MainActivity1.intent.getStringExtra("min_hum");
                MainActivity1.hum_max = MainActivity1.intent.getStringExtra("max_hum");
                itemHumThreshold.setVisibility(View.VISIBLE);
                itemHumThreshold.setSubTitle(MainActivity1.intent.getStringExtra("min_hum") + "%~" + MainActivity1.intent.getStringExtra("max_hum") + "%");
            }

        } else {
            //不告警
            MainActivity1.warn_type = LabelSetting.WarningType.NO_ALARM;
            // This branch changes only subtitles; the rows stay enabled, because enabling is
            // toggled only in showWarnTypePicker. temp_min, temp_max and warning_delay were loaded
            // above, so choosing an alarm mode later shows real values again.
            itemWarnMode.setSubTitle(getActivity().getResources().getString(R.string.baojing_type3));
            itemTemThreshold.setSubTitle("N/A");
            itemDeleyTime1.setSubTitle("N/A");
            if (MainActivity1.intent.getBooleanExtra("temponly", false)) {
                itemHumThreshold.setVisibility(View.GONE);
            } else {
                MainActivity1.hum_min = MainActivity1.intent.getStringExtra("min_hum");
                MainActivity1.hum_max = MainActivity1.intent.getStringExtra("max_hum");
                itemHumThreshold.setVisibility(View.VISIBLE);
                // The humidity row stays visible here but reads "N/A", while hum_min and hum_max
                // are still loaded for later use.
                itemHumThreshold.setSubTitle("N/A");
            }
        }

        // The subtitle is formatted by StringUtil.shiqu from the raw extra, while
        // MainActivity1.shiqu keeps the parsed int.
        itemTimezoneSelect.setSubTitle(StringUtil.shiqu(MainActivity1.intent.getStringExtra("shiqu")));
        text_name = view.findViewById(R.id.text_name);
        peizhi = view.findViewById(R.id.peizhi);
        peizhi.setBackground(getResources().getDrawable(R.drawable.btn_frame_sao));
        // The title joins the canshu1 text and MainActivity1.id with a hyphen.
        text_name.setText(getActivity().getResources().getString(R.string.canshu1) + "-" + MainActivity1.id);
    }

    @Override
    public void scan() {
        if (presenter != null) {
            // Sends request code 119 to the presenter's scan, which differs from the 111 used by
            // the image_sao scanner.
            presenter.scan(119);
        }
    }

    /**
     * 记录间隔
     */
    private void showjiange() {


        // The picked label is shown unchanged, but the stored interval keeps only the digit after
        // the slash; for example, index 2 stores "6". Any index outside 0 to 3 leaves the interval
        // as it was, yet still updates the subtitle.
        SinglePicker<String> picker = new SinglePicker<>(getActivity(), jiange);
        picker.setTitleText(getString(R.string.record_interval));

        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {

                if (index == 0) {
                    MainActivity1.internel = "1";
                } else if (index == 1) {
                    MainActivity1.internel = "3";
                } else if (index == 2) {
                    MainActivity1.internel = "6";
                } else if (index == 3) {
                    MainActivity1.internel = "9";
                }
                itemInterval.setSubTitle(item);
            }
        });
        picker.show();
    }

    /***
     * 开启延迟
     */
    private void showDelayPicker() {


        // Cancelling does nothing, so delaytime and the subtitle keep their previous values.
        DelayRangePicker picker = new DelayRangePicker(getActivity());
        picker.setTitleText(getString(R.string.deley_time));
        picker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {

            }

        });
        picker.setOnPickListener(new DelayRangePicker.OnPickListener() {
            @Override
            public void onPicked(String min) {
                // The picker returns text. Parsing it and turning it back into a string normalises
                // it, so "05" becomes "5". Non-numeric text would throw NumberFormatException.
                int delay = Integer.parseInt(min);
                MainActivity1.delaytime = delay + "";
                Log.i("ceshi8888:", "ceshi88881:" + delay);
                itemDeleyTime.setSubTitle(delay + getActivity().getResources().getString(R.string.minuteclock));
            }
        });
        picker.show();
    }

    /***
     * 温度单位
     */
    private void showTemUnitPicker() {


        SinglePicker<String> picker = new SinglePicker<>(getActivity(), tempunit);
        picker.setTitleText(getString(R.string.tem_unit));
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                if (index == 0) {
                    MainActivity1.temp_type = true;
                } else if (index == 1) {
                    MainActivity1.temp_type = false;
                }
                itemTemUnit.setSubTitle(item);
                // Re-renders the stored thresholds in the new unit unless alarms are off. temp_min
                // and temp_max must hold float text, e.g. "25.0" as written by the temperature picker.
                if (MainActivity1.warn_type != LabelSetting.WarningType.NO_ALARM) {
                    itemTemThreshold.setSubTitle(String.format("%s~%s", AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.temp_min), MainActivity1.temp_type), AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.temp_max), MainActivity1.temp_type)));
                }
            }
        });
        picker.show();
    }

    /***
     * 告警方式
     */
    private void showWarnTypePicker() {


        // The warning mode decides whether the three dependent rows (thresholds and alarm delay)
        // are usable and what they display.
        SinglePicker<String> picker = new SinglePicker<>(getActivity(), warn_type);
        picker.setTitleText(getString(R.string.warn_mode));
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // SINGLE and ACCUMULATE both re-enable the dependent rows and rebuild their
                // subtitles from the stored statics. Values kept while alarms were off therefore
                // reappear.
                if (index == 0) {
                    //单次告警
                    MainActivity1.warn_type = LabelSetting.WarningType.SINGLE;
                    itemTemThreshold.setEnabled(true);
                    itemDeleyTime1.setEnabled(true);
                    itemHumThreshold.setEnabled(true);
                    // warning_delay must hold integer text and temp_min and temp_max float text,
                    // or these parses throw.
                    itemDeleyTime1.setSubTitle(Integer.parseInt(MainActivity1.warning_delay) + getActivity().getResources().getString(R.string.minuteclock));
                    itemTemThreshold.setSubTitle(String.format("%s~%s", AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.temp_min), MainActivity1.temp_type), AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.temp_max), MainActivity1.temp_type)));
                    itemHumThreshold.setSubTitle(MainActivity1.hum_min + "%~" + MainActivity1.hum_max + "%");
                } else if (index == 1) {
                    //累计告警
                    MainActivity1.warn_type = LabelSetting.WarningType.ACCUMULATE;
                    itemTemThreshold.setEnabled(true);
                    itemDeleyTime1.setEnabled(true);
                    itemHumThreshold.setEnabled(true);
                    itemDeleyTime1.setSubTitle(Integer.parseInt(MainActivity1.warning_delay) + getActivity().getResources().getString(R.string.minuteclock));
                    itemTemThreshold.setSubTitle(String.format("%s~%s", AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.temp_min), MainActivity1.temp_type), AppUtils.getTemAndUnit(Float.parseFloat(MainActivity1.temp_max), MainActivity1.temp_type)));
                    itemHumThreshold.setSubTitle(MainActivity1.hum_min + "%~" + MainActivity1.hum_max + "%");
                } else if (index == 2) {
                    //不告警
                    MainActivity1.warn_type = LabelSetting.WarningType.NO_ALARM;
                    // NO_ALARM disables the rows and shows "N/A" but does not clear the stored
                    // values.
                    itemTemThreshold.setEnabled(false);
                    itemDeleyTime1.setEnabled(false);
                    itemHumThreshold.setEnabled(false);
                    itemTemThreshold.setSubTitle("N/A");
                    itemDeleyTime1.setSubTitle("N/A");
                    itemHumThreshold.setSubTitle("N/A");
                }
                // The mode label is updated last, after the dependent rows.
                itemWarnMode.setSubTitle(item);
            }
        });
        picker.show();
    }

    /***
     * 告警延迟
     */
    private void showDelayPicker1() {

        // Same flow as showDelayPicker, but the result goes to warning_delay and the alarm-delay
        // row. Cancelling changes nothing.
        DelayRangePicker picker = new DelayRangePicker(getActivity());
        picker.setTitleText(getString(R.string.baogao_baojing));
        picker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {

            }

        });
        picker.setOnPickListener(new DelayRangePicker.OnPickListener() {
            @Override
            public void onPicked(String min) {
                // Normalised the same way, for example "07" becomes "7". This keeps warning_delay
                // as integer text, which showWarnTypePicker parses.
                int delay = Integer.parseInt(min);
                MainActivity1.warning_delay = delay + "";
                itemDeleyTime1.setSubTitle(delay + getActivity().getResources().getString(R.string.minuteclock));

            }
        });
        picker.show();
    }


    /***
     * 时区选择
     */
    private void showTimezonePicker() {

        SinglePicker<String> picker = new SinglePicker<>(getActivity(), timezonsArrays);
        picker.setTitleText(getString(R.string.timezone_select));
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // item2 turns the position into a signed offset; for example, index 14 (west 2)
                // stores -2. The subtitle shows the picker's own label.
                MainActivity1.shiqu = item2[index];
                itemTimezoneSelect.setSubTitle(item);
            }
        });
        picker.show();
    }

    /***
     * 开启方式
     */
    private void showopentype() {
        SinglePicker<String> picker = new SinglePicker<>(getActivity(), open);
        picker.setTitleText(getString(R.string.open_type));
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // Index 0 means button start (true); any other index means app start.
                if (index == 0) {
                    //按钮开启
                    MainActivity1.open_types = true;

                } else {
                    //app开启
                    MainActivity1.open_types = false;
                }
                open_type.setSubTitle(item);
            }
        });
        picker.show();
    }

    /**
     * Maps timezonsArrays positions to offsets: positions 0 to 12 give 0 to +12, and positions 13
     * to 24 give -1 to -12.
     */
    int[] item2 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};

    /**
     * 温度阈值
     */
    private void showTemperatuePicker() {


        // The picker is seeded from the stored thresholds, which must parse as floats.
        float max = Float.parseFloat(MainActivity1.temp_max);
        float min = Float.parseFloat(MainActivity1.temp_min);
        // The picker is given the stored maximum first and then the minimum, so it opens at the
        // current thresholds.
        TemperatureRangePicker picker = new TemperatureRangePicker(getActivity(), max, min, 70f, -30f, true);
        picker.setTitleText(getString(R.string.temperature_range));

        picker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {

            }
        });
        picker.setOnPickListener(new TemperatureRangePicker.OnPickListener() {
            @Override
            public void onPicked(String min, String max) {
                // The picked strings are parsed and stored back through float concatenation, so
                // "25" becomes "25.0". This keeps the float text that showTemUnitPicker and
                // showWarnTypePicker parse.
                float minFloat = Float.parseFloat(min);
                float maxFloat = Float.parseFloat(max);
                MainActivity1.temp_max = maxFloat + "";
                MainActivity1.temp_min = minFloat + "";
                // The subtitle uses the current temp_type, so the range is shown in whichever unit
                // was last picked.
                itemTemThreshold.setSubTitle(String.format("%s~%s", AppUtils.getTemAndUnit(minFloat, MainActivity1.temp_type), AppUtils.getTemAndUnit(maxFloat, MainActivity1.temp_type)));
            }
        });
        picker.show();
    }


    /***
     * 湿度阈值
     */
    private void showHumidityPicker() {


        // Built with fixed arguments rather than from hum_min and hum_max, so it does not open at
        // the stored thresholds.
        HumidityRangePicker1 picker = new HumidityRangePicker1(getActivity(), 90, 10, 100, 0);
        picker.setTitleText(getString(R.string.humidity_range));
        picker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {

            }
        });
        picker.setOnPickListener(new HumidityRangePicker1.OnPickListener() {
            @Override
            public void onPicked(String min, String max) {

                // Parsing to int and back normalises the stored text, so "045" would be stored as
                // "45". The subtitle, however, shows the raw strings from the picker.
                int minInt = Integer.parseInt(min);
                int maxInt = Integer.parseInt(max);
                MainActivity1.hum_max = maxInt + "";
                MainActivity1.hum_min = minInt + "";
                itemHumThreshold.setSubTitle(min + "%~" + max + "%");
            }
        });
        picker.show();
    }

}
