/*
 * Shows one label's stored settings and exports its logged readings to a CSV file, with every
 * setting row disabled and every text field unfocusable. onCreateView inflates the layout and
 * calls init, which fills the text fields and SettingItem subtitles from extras of the static
 * MainActivity2.intent, builds the option lists the pickers use, and wires the export button. The
 * picker methods, reached through onClick, write the chosen value into static fields of
 * MainActivity2 and update the matching subtitle. The export reads one to three JSON strings from
 * MainActivity2.prefer, chosen by MainActivity2.set, and writes all of their rows into one file
 * named after the first string's DeviceNo.
 */
package com.beldelin.one.demo.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity2;
import com.beldelin.one.h7.detail.views.DelayRangePicker;
import com.beldelin.one.h7.detail.views.TemperatureRangePicker;
import com.beldelin.one.h7.detail.views.picker.HumidityRangePicker1;
import com.beldelin.one.h7.detail.views.picker.SinglePicker;
import com.beldelin.one.h7.detail.views.picker.popup.ConfirmPopup;
import com.beldelin.one.h7.setting.views.SettingItem;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.utils.CustomDialog;
import com.beldelin.one.utils.StringUtil;
import com.beldelin.one.zxinglibrary.android.CaptureActivity;
import com.beldelin.one.zxinglibrary.bean.ZxingConfig;
import com.quadaria.label.driver.label.LabelSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State lives in MainActivity2's static members: intent supplies what is shown, prefer and set
 * drive the export, and the pickers write back into fields such as internel, delaytime and shiqu,
 * so MainActivity2.intent must be set before this fragment's view is created.
 */
public class FragmentOne extends Fragment implements View.OnClickListener {

    /**
     * Passed to startActivityForResult for the scanner; onActivityResult does not compare it, so
     * any returned result with data lands in the same field.
     */
    private int REQUEST_CODE_SCAN = 111;
    private ImageView image_sao;
    SettingItem itemInterval;
    SettingItem itemDeleyTime;
    SettingItem itemTemUnit;
    SettingItem itemWarnMode;
    SettingItem itemTemThreshold;
    SettingItem itemHumThreshold;
    SettingItem itemDeleyTime1;
    SettingItem itemTimezoneSelect;
    /**
     * Filled from the extras send, receive, jizhuang, descrip and tuopan; tuopan is also
     * overwritten by a scan result.
     */
    private EditText fahuoren, shouhuoren, jizhuangxiang, miaoshu, tuopan;
    SettingItem open_type;
    /**
     * Option lists for the SinglePicker dialogs; each list's index order is what the matching
     * picker callback maps to a stored value, so reordering an entry changes what gets saved.
     */
    ArrayList<String> jiange;
    ArrayList<String> warn_type;
    ArrayList<String> open;
    ArrayList<String> tempunit;
    ArrayList<String> timezonsArrays;
    private TextView text_name;
    Context context;
    /**
     * Raw JSON strings read from the prefer keys data4, data5 and data6 during one export click;
     * their values between clicks have no further use.
     */
    String data1 = "";
    String data2 = "";
    String data3 = "";
    /**
     * CSV lines in file order; each export branch clears it first so rows from an earlier click
     * are never written again.
     */
    List<String> list = new ArrayList<>();
    private TextView peizhi;
    /**
     * Target CSV path; the multi-source branches reset it to empty so that an empty path means no
     * file name was derived and the export is skipped.
     */
    String path = "";
    private TextView xiazai;

    /**
     * Signed value for each timezone picker index, paired one to one with timezonsArrays: index 0
     * gives 0, indexes 1 to 12 (the east_1 to east_12 entries) give 1 to 12, and indexes 13 to 24
     * (west_1 to west_12) give -1 to -12. Both hold 25 entries.
     */
    int[] item2 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.detail_peizhi, container, false);
        // Cached host activity, used later for getFilesDir during export; getActivity returns null
        // if the fragment is not attached at this point.
        context = getActivity();

        init(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Routes taps on the setting rows to their pickers; open_type is registered as a listener
        // in init but has no case here, so taps on it do nothing.
        switch (v.getId()) {
            case R.id.item_interval:
                showjiange();
                break;
            case R.id.item_deley_time:
                showDelayPicker();
                break;
            case R.id.item_tem_unit:
                showTemUnitPicker();
                break;
            case R.id.item_timezone_select:
                showTimezonePicker();
                break;
            case R.id.item_warn_mode:
                showWarnTypePicker();
                break;
            case R.id.item_deley_time1:
                showDelayPicker1();
                break;
            case R.id.item_tem_threshold:
                showTemperatuePicker();
                break;
            case R.id.item_hum_threshold:
                showHumidityPicker();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Neither requestCode nor resultCode is checked; any non-null result Intent is treated as
        // a scan.
        super.onActivityResult(requestCode, resultCode, data);
        // 处理扫描结果（在界面上显示）
        if (data != null) {
            // Reads the scanned text under the codedContent key and shows it in the tuopan field.
            String stringExtra = data.getStringExtra("codedContent");
            tuopan.setText(stringExtra);
            Log.i("content11111", "content1111" + stringExtra);
        }
    }

    /**
     * Uses the raw offset, which leaves out daylight saving time; an offset of eight hours east
     * gives "GMT+08:00".
     */
    public String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return createGmtOffsetString(true, true, tz.getRawOffset());
    }

    /**
     * Formats a millisecond offset as a sign, two-digit hours and two-digit minutes. Example:
     * -19800000 ms becomes -330 minutes, the sign flips to '-' with 330 left, 330 / 60 = 5 and 330
     * % 60 = 30, giving "GMT-05:30", or "-0530" with both flags false.
     */
    public String createGmtOffsetString(boolean includeGmt,
                                        boolean includeMinuteSeparator, int offsetMillis) {
        // Integer division drops any leftover seconds and truncates toward zero before the sign is
        // split off, so the hour and minute parts below are computed on a non-negative value.
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        // Capacity 9 fits the longest normal result, "GMT+hh:mm".
        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }
        builder.append(sign);
        // Hours and minutes are each padded to two digits; an hour value of three digits would be
        // written in full, not cut.
        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    /**
     * Left-pads value with zeros to count digits without truncating: count 2 turns 5 into "05" and
     * leaves 123 as "123". Negative values are not expected, since the only caller passes
     * non-negative parts.
     */
    private void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);
        // string.length() is fixed, so this appends exactly count minus that length zeros, or none
        // if the number is already long enough.
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    private void init(View view) {
        // The scan icon is hidden, but its listener still opens the full-screen scanner whose
        // result comes back through onActivityResult into tuopan.
        image_sao = view.findViewById(R.id.image_sao);
        image_sao.setVisibility(View.GONE);
        image_sao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Fragment's own startActivityForResult is used so the result is delivered to
                // this fragment's onActivityResult.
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

        // Each of the five fields is made unfocusable so its text can be shown but not edited by
        // typing.
        fahuoren.setFocusable(false);
        fahuoren.setFilterTouchesWhenObscured(false);
        shouhuoren.setFocusable(false);
        shouhuoren.setFilterTouchesWhenObscured(false);
        jizhuangxiang.setFocusable(false);
        jizhuangxiang.setFilterTouchesWhenObscured(false);
        miaoshu.setFocusable(false);
        miaoshu.setFilterTouchesWhenObscured(false);
        tuopan.setFocusable(false);
        tuopan.setFilterTouchesWhenObscured(false);

        // Reads extras from the static MainActivity2.intent; if that is null, this throws
        // NullPointerException and the view is not built.
        fahuoren.setText(MainActivity2.intent.getStringExtra("send"));
        shouhuoren.setText(MainActivity2.intent.getStringExtra("receive"));
        jizhuangxiang.setText(MainActivity2.intent.getStringExtra("jizhuang"));
        miaoshu.setText(MainActivity2.intent.getStringExtra("descrip"));
        tuopan.setText(MainActivity2.intent.getStringExtra("tuopan"));

        // Labels join a number, the dayclock string, a slash, a second number and the minuteclock
        // string; showjiange maps these indexes to "1", "3", "6" and "9".
        jiange = new ArrayList<>();
        jiange.add("10" + getActivity().getResources().getString(R.string.dayclock) + "/1" + getActivity().getResources().getString(R.string.minuteclock));
        jiange.add("30" + getActivity().getResources().getString(R.string.dayclock) + "/3" + getActivity().getResources().getString(R.string.minuteclock));
        jiange.add("60" + getActivity().getResources().getString(R.string.dayclock) + "/6" + getActivity().getResources().getString(R.string.minuteclock));
        jiange.add("90" + getActivity().getResources().getString(R.string.dayclock) + "/9" + getActivity().getResources().getString(R.string.minuteclock));

        // Index 0 is Celsius and index 1 Fahrenheit, matching showTemUnitPicker and the temp_type
        // true/false display below.
        tempunit = new ArrayList<>();
        tempunit.add("℃");
        tempunit.add("℉");

        // Order SINGLE, ACCUMULATE, NO_ALARM by index, the same mapping showWarnTypePicker applies
        // and the same strings init uses for the baojing_type subtitles.
        warn_type = new ArrayList<>();
        warn_type.add(getActivity().getResources().getString(R.string.baojing_type1));
        warn_type.add(getActivity().getResources().getString(R.string.baojing_type2));
        warn_type.add(getActivity().getResources().getString(R.string.baojing_type3));

        // Zero, then east 1 to 12, then west 1 to 12, so that index i pairs with item2[i].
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

        // These two strings are the ones init shows for open_type BUTTON and DELAY.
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

        // All nine rows share onClick, which dispatches by view id.
        itemInterval.setOnClickListener(this);
        itemDeleyTime.setOnClickListener(this);
        itemTemUnit.setOnClickListener(this);
        itemWarnMode.setOnClickListener(this);
        itemDeleyTime1.setOnClickListener(this);
        itemTimezoneSelect.setOnClickListener(this);
        itemTemThreshold.setOnClickListener(this);
        itemHumThreshold.setOnClickListener(this);
        open_type.setOnClickListener(this);

        // The interval extra is used twice: a value of "3" shows as "30" + dayclock + "/3" +
        // minuteclock, the same text as jiange entry 1.
        itemInterval.setSubTitle(MainActivity2.intent.getStringExtra("interval") + "0" + getActivity().getResources().getString(R.string.dayclock) + "/" + MainActivity2.intent.getStringExtra("interval") + getActivity().getResources().getString(R.string.minuteclock));
        // String concatenation turns a missing open_delay extra into the text "null" before the
        // unit.
        itemDeleyTime.setSubTitle(MainActivity2.intent.getStringExtra("open_delay") + getActivity().getResources().getString(R.string.minuteclock));
        // A missing temp_type defaults to false, so the unit shows as Fahrenheit.
        if (MainActivity2.intent.getBooleanExtra("temp_type", false) == true) {
            itemTemUnit.setSubTitle("℃");
        } else {
            itemTemUnit.setSubTitle("℉");
        }
        // A missing open_type or a value other than BUTTON or DELAY leaves the open_type subtitle
        // unset here (ui.MainActivity1 shows this tab with no label's extras).
        if ("BUTTON".equals(MainActivity2.intent.getStringExtra("open_type"))) {
            open_type.setSubTitle(getActivity().getResources().getString(R.string.button_start));
        } else if ("DELAY".equals(MainActivity2.intent.getStringExtra("open_type"))) {
            open_type.setSubTitle(getActivity().getResources().getString(R.string.app_start));
        }
        // SINGLE and ACCUMULATE show the thresholds, and min_temp and max_temp must then parse as
        // floats, or Float.parseFloat throws NumberFormatException. Any other type, NO_ALARM or a
        // missing one included, shows N/A.
        if ("SINGLE".equals(MainActivity2.intent.getStringExtra("baojing_type"))) {
            itemWarnMode.setSubTitle(getActivity().getResources().getString(R.string.baojing_type1));
            itemDeleyTime1.setSubTitle(MainActivity2.intent.getStringExtra("baojing_delay") + getActivity().getResources().getString(R.string.minuteclock));
            itemTemThreshold.setSubTitle(String.format("%s~%s",
                    AppUtils.getTemAndUnit(Float.parseFloat(MainActivity2.intent.getStringExtra("min_temp")), MainActivity2.intent.getBooleanExtra("temp_type", false)),
                    AppUtils.getTemAndUnit(Float.parseFloat(MainActivity2.intent.getStringExtra("max_temp")), MainActivity2.intent.getBooleanExtra("temp_type", false))));
            // temponly hides the humidity row entirely; otherwise it shows the min_hum~max_hum
            // range with percent signs.
            if (MainActivity2.intent.getBooleanExtra("temponly", false) == true) {
                itemHumThreshold.setVisibility(View.GONE);
            } else {
                itemHumThreshold.setVisibility(View.VISIBLE);
                itemHumThreshold.setSubTitle(MainActivity2.intent.getStringExtra("min_hum") + "%~" + MainActivity2.intent.getStringExtra("max_hum") + "%");
            }
        } else if ("ACCUMULATE".equals(MainActivity2.intent.getStringExtra("baojing_type"))) {
            itemWarnMode.setSubTitle(getActivity().getResources().getString(R.string.baojing_type2));
            itemDeleyTime1.setSubTitle(MainActivity2.intent.getStringExtra("baojing_delay") + getActivity().getResources().getString(R.string.minuteclock));
            itemTemThreshold.setSubTitle(String.format("%s~%s",
                    AppUtils.getTemAndUnit(Float.parseFloat(MainActivity2.intent.getStringExtra("min_temp")), MainActivity2.intent.getBooleanExtra("temp_type", false)),
                    AppUtils.getTemAndUnit(Float.parseFloat(MainActivity2.intent.getStringExtra("max_temp")), MainActivity2.intent.getBooleanExtra("temp_type", false))));
            if (MainActivity2.intent.getBooleanExtra("temponly", false) == true) {
                itemHumThreshold.setVisibility(View.GONE);
            } else {
                itemHumThreshold.setVisibility(View.VISIBLE);
                itemHumThreshold.setSubTitle(MainActivity2.intent.getStringExtra("min_hum") + "%~" + MainActivity2.intent.getStringExtra("max_hum") + "%");
            }
        } else {
            itemWarnMode.setSubTitle(getActivity().getResources().getString(R.string.baojing_type3));
            itemTemThreshold.setSubTitle("N/A");
            itemDeleyTime1.setSubTitle("N/A");
            if (MainActivity2.intent.getBooleanExtra("temponly", false) == true) {
                itemHumThreshold.setVisibility(View.GONE);
            } else {
                itemHumThreshold.setVisibility(View.VISIBLE);
                itemHumThreshold.setSubTitle("N/A");
            }
        }
        // The timezone subtitle text comes entirely from StringUtil.shiqu applied to the shiqu
        // extra.
        itemTimezoneSelect.setSubTitle(StringUtil.shiqu(MainActivity2.intent.getStringExtra("shiqu")));

        text_name = view.findViewById(R.id.text_name);

        // Export button: one click writes the label's stored readings to a CSV file and tries to
        // open it.
        peizhi = view.findViewById(R.id.peizhi);
        peizhi.setText(App.mApp.getResources().getString(R.string.csv));
        peizhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown, the whole export runs synchronously inside this handler,
                // and dismissProgressDialog at the end closes it.
                showProgressDialog(getActivity());
                // temponly picks the column layout: three columns (date, time, Temperature) with
                // header csvbiaoge1/2, or four columns adding Humidity with header csvbiaoge3/4.
                if (MainActivity2.intent.getBooleanExtra("temponly", false) == true) {
                    // set picks how many stored strings are merged: 0 uses data4 only, 1 adds
                    // data5, 2 adds data5 and data6. Any other value exports nothing.
                    if (MainActivity2.set == 0) {
                        list.clear();
                        data1 = MainActivity2.prefer.getString("data4", "");
                        try {
                            // If data1 does not parse as a JSON object whose DevData is a JSON
                            // array string, the exception goes to the catch below and no file is
                            // written.
                            JSONArray jsonArray = new JSONArray(new JSONObject(data1).getString("DevData"));
                            File cqImgSave = new File(context.getFilesDir(), "Fieldlogs");
                            // File name comes from DeviceNo of the first string: DeviceNo "AB12"
                            // gives <filesDir>/Fieldlogs/AB12.csv.
                            path = cqImgSave.getAbsolutePath() + "/" + new JSONObject(data1).getString("DeviceNo") + ".csv";
                            // Preamble lines come before the column header: a note, the device
                            // serial from MainActivity2.id and a time zone line built by
                            // StringUtil.
                            list.add("Note:this file was generated by the Bluetooth Direct function from the Fieldlog App.");
                            list.add("Device Serial," + MainActivity2.id);
                            list.add("Time Zone," + StringUtil.shiqus1(StringUtil.shiqus()));
                            if (MainActivity2.intent.getBooleanExtra("temp_type", false) == true) {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge1));
                            } else {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge2));
                            }
                            // Each DevData entry becomes one row. TimeStamp is split on spaces, so
                            // "<date> 12:30:00" with Temperature "25.1" gives
                            // "<date>,12:30:00,25.1"; a TimeStamp without a space makes [1] throw
                            // ArrayIndexOutOfBoundsException, which drops the rest of the rows and
                            // the export.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature"));
                            }
                            // The toast and the open attempt happen only when exportCsv reports
                            // success.
                            if (StringUtil.exportCsv(path, list)) {
                                Toast.makeText(App.mApp, App.mApp.getResources().getString(R.string.csv1), Toast.LENGTH_LONG).show();
                                // A failure to open the file is only logged here; the CSV has
                                // already been written and the toast shown.
                                try {
                                    Intent openTxtFileIntent = StringUtil.getWordFileIntent(path);
                                    startActivity(openTxtFileIntent);
                                } catch (Exception exception) {
                                    Log.i("ceshi1", "ceshi11111111:" + exception.getMessage());
                                    exception.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (MainActivity2.set == 1) {
                        list.clear();
                        // Clearing path matters here: if data1 fails before path is assigned, the
                        // check further down sees an empty path and skips writing a file with no
                        // header.
                        path = "";
                        data1 = MainActivity2.prefer.getString("data4", "");
                        data2 = MainActivity2.prefer.getString("data5", "");
                        try {
                            // data1 has its own try so that a failure here still lets data2's rows
                            // be tried; a failure after path is set leaves a partial list that is
                            // still exported.
                            JSONArray jsonArray = new JSONArray(new JSONObject(data1).getString("DevData"));

                            File cqImgSave = new File(context.getFilesDir(), "Fieldlogs");
                            path = cqImgSave.getAbsolutePath() + "/" + new JSONObject(data1).getString("DeviceNo") + ".csv";
                            list.add("Note:this file was generated by the Bluetooth Direct function from the Fieldlog App.");
                            list.add("Device Serial," + MainActivity2.id);
                            list.add("Time Zone," + StringUtil.shiqus1(StringUtil.shiqus()));
                            if (MainActivity2.intent.getBooleanExtra("temp_type", false) == true) {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge1));
                            } else {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge2));
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // data2 rows follow data1 rows with no second header. The export sits
                            // in this block, so if data2 fails to parse, nothing is written even
                            // when data1 succeeded.
                            JSONArray jsonArray = new JSONArray(new JSONObject(data2).getString("DevData"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Log.i("ceshi111", "ceshi111:" + jsonArray.getJSONObject(i).getString("TimeStamp"));
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature"));
                            }
                            // Writes only if a path was derived from data1 and exportCsv succeeds.
                            if (!"".equals(path) && StringUtil.exportCsv(path, list)) {
                                Toast.makeText(App.mApp, App.mApp.getResources().getString(R.string.csv1), Toast.LENGTH_LONG).show();
                                // Unlike the set 0 branch, a failure to start the viewer lands in
                                // the catch below, after the file is written and the toast shown.
                                Intent openTxtFileIntent = StringUtil.getWordFileIntent(path);
                                startActivity(openTxtFileIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (MainActivity2.set == 2) {
                        // Same as set 1 with a third string; here the export sits in the data3
                        // block, so a data2 failure only drops data2's rows, while a data3 failure
                        // stops the export.
                        list.clear();
                        path = "";
                        data1 = MainActivity2.prefer.getString("data4", "");
                        data2 = MainActivity2.prefer.getString("data5", "");
                        data3 = MainActivity2.prefer.getString("data6", "");
                        try {
                            JSONArray jsonArray = new JSONArray(new JSONObject(data1).getString("DevData"));

                            File cqImgSave = new File(context.getFilesDir(), "Fieldlogs");
                            path = cqImgSave.getAbsolutePath() + "/" + new JSONObject(data1).getString("DeviceNo") + ".csv";
                            list.add("Note:this file was generated by the Bluetooth Direct function from the Fieldlog App.");
                            list.add("Device Serial," + MainActivity2.id);
                            list.add("Time Zone," + StringUtil.shiqus1(StringUtil.shiqus()));
                            if (MainActivity2.intent.getBooleanExtra("temp_type", false) == true) {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge1));
                            } else {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge2));
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // data2's rows are appended in their own try, so a bad data2 still
                            // lets data3 and the export run.
                            JSONArray jsonArray = new JSONArray(new JSONObject(data2).getString("DevData"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // data3 rows come last; the file is written only after this array has
                            // been read completely.
                            JSONArray jsonArray = new JSONArray(new JSONObject(data3).getString("DevData"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature"));
                            }
                            // Same guard as above: a non-empty path shows that data1 at least
                            // produced a file name.
                            if (!"".equals(path) && StringUtil.exportCsv(path, list)) {
                                Toast.makeText(App.mApp, App.mApp.getResources().getString(R.string.csv1), Toast.LENGTH_LONG).show();
                                Intent openTxtFileIntent = StringUtil.getWordFileIntent(path);
                                startActivity(openTxtFileIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Four-column layout: the same branches by set as above, with Humidity added
                    // to every row.
                    if (MainActivity2.set == 0) {
                        list.clear();
                        data1 = MainActivity2.prefer.getString("data4", "");
                        try {
                            JSONArray jsonArray = new JSONArray(new JSONObject(data1).getString("DevData"));

                            File cqImgSave = new File(context.getFilesDir(), "Fieldlogs");
                            path = cqImgSave.getAbsolutePath() + "/" + new JSONObject(data1).getString("DeviceNo") + ".csv";
                            list.add("Note:this file was generated by the Bluetooth Direct function from the Fieldlog App.");
                            list.add("Device Serial," + MainActivity2.id);
                            list.add("Time Zone," + StringUtil.shiqus1(StringUtil.shiqus()));
                            if (MainActivity2.intent.getBooleanExtra("temp_type", false) == true) {
                                // csvbiaoge3/4 are the four-column headers, chosen by temp_type
                                // like csvbiaoge1/2 above.
                                list.add(getContext().getResources().getString(R.string.csvbiaoge3));
                            } else {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge4));
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Example row: TimeStamp "<date> 12:30:00", Temperature "25.1",
                                // Humidity "60" gives "<date>,12:30:00,25.1,60".
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature") + "," +
                                        jsonArray.getJSONObject(i).getString("Humidity"));
                            }
                            // Here startActivity is not wrapped in its own try, so a failure to
                            // open goes to the outer catch after the toast.
                            if (StringUtil.exportCsv(path, list)) {
                                Toast.makeText(App.mApp, App.mApp.getResources().getString(R.string.csv1), Toast.LENGTH_LONG).show();
                                Intent openTxtFileIntent = StringUtil.getWordFileIntent(path);
                                startActivity(openTxtFileIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (MainActivity2.set == 1) {
                        list.clear();
                        // Cleared for the same reason as in the three-column set 1 branch: an
                        // empty path after data1 fails means nothing is written.
                        path = "";
                        data1 = MainActivity2.prefer.getString("data4", "");
                        data2 = MainActivity2.prefer.getString("data5", "");
                        try {
                            JSONArray jsonArray = new JSONArray(new JSONObject(data1).getString("DevData"));

                            File cqImgSave = new File(context.getFilesDir(), "Fieldlogs");
                            path = cqImgSave.getAbsolutePath() + "/" + new JSONObject(data1).getString("DeviceNo") + ".csv";
                            list.add("Note:this file was generated by the Bluetooth Direct function from the Fieldlog App.");
                            list.add("Device Serial," + MainActivity2.id);
                            list.add("Time Zone," + StringUtil.shiqus1(StringUtil.shiqus()));
                            if (MainActivity2.intent.getBooleanExtra("temp_type", false) == true) {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge3));
                            } else {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge4));
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature") + "," +
                                        jsonArray.getJSONObject(i).getString("Humidity"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // data2 rows are appended without a header; export depends on this
                            // block parsing fully.
                            JSONArray jsonArray = new JSONArray(new JSONObject(data2).getString("DevData"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature") + "," +
                                        jsonArray.getJSONObject(i).getString("Humidity"));
                            }
                            if (!"".equals(path) && StringUtil.exportCsv(path, list)) {
                                Toast.makeText(App.mApp, App.mApp.getResources().getString(R.string.csv1), Toast.LENGTH_LONG).show();
                                Intent openTxtFileIntent = StringUtil.getWordFileIntent(path);
                                startActivity(openTxtFileIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (MainActivity2.set == 2) {
                        list.clear();
                        // Three-source four-column branch; a data2 failure drops only data2's
                        // rows, while a data3 failure prevents the write.
                        path = "";
                        data1 = MainActivity2.prefer.getString("data4", "");
                        data2 = MainActivity2.prefer.getString("data5", "");
                        data3 = MainActivity2.prefer.getString("data6", "");
                        try {
                            JSONArray jsonArray = new JSONArray(new JSONObject(data1).getString("DevData"));

                            File cqImgSave = new File(context.getFilesDir(), "Fieldlogs");
                            path = cqImgSave.getAbsolutePath() + "/" + new JSONObject(data1).getString("DeviceNo") + ".csv";
                            list.add("Note:this file was generated by the Bluetooth Direct function from the Fieldlog App.");
                            list.add("Device Serial," + MainActivity2.id);
                            list.add("Time Zone," + StringUtil.shiqus1(StringUtil.shiqus()));
                            if (MainActivity2.intent.getBooleanExtra("temp_type", false) == true) {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge3));
                            } else {
                                list.add(getContext().getResources().getString(R.string.csvbiaoge4));
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature") + "," +
                                        jsonArray.getJSONObject(i).getString("Humidity"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONArray jsonArray = new JSONArray(new JSONObject(data2).getString("DevData"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature") + "," +
                                        jsonArray.getJSONObject(i).getString("Humidity"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // data3 rows are appended last, then the file is written if a path was
                            // derived.
                            JSONArray jsonArray = new JSONArray(new JSONObject(data3).getString("DevData"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[0] + "," +
                                        jsonArray.getJSONObject(i).getString("TimeStamp").split(" ")[1] + "," +
                                        jsonArray.getJSONObject(i).getString("Temperature") + "," +
                                        jsonArray.getJSONObject(i).getString("Humidity"));
                            }
                            if (!"".equals(path) && StringUtil.exportCsv(path, list)) {
                                Toast.makeText(App.mApp, App.mApp.getResources().getString(R.string.csv1), Toast.LENGTH_LONG).show();
                                Intent openTxtFileIntent = StringUtil.getWordFileIntent(path);
                                startActivity(openTxtFileIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached after every branch above because each one catches its own parsing and
                // writing exceptions.
                dismissProgressDialog();
            }
        });
        // Title shows the canshu1 string, a dash and the device id.
        text_name.setText(getActivity().getResources().getString(R.string.canshu1) + "-" + MainActivity2.id);
        // All nine setting rows are disabled after their listeners are set.
        itemInterval.setEnabled(false);
        itemDeleyTime.setEnabled(false);
        itemTemUnit.setEnabled(false);
        itemWarnMode.setEnabled(false);
        itemDeleyTime1.setEnabled(false);
        itemTimezoneSelect.setEnabled(false);
        itemTemThreshold.setEnabled(false);
        itemHumThreshold.setEnabled(false);
        open_type.setEnabled(false);
    }

    /**
     * Record interval picker: the chosen index becomes MainActivity2.internel and the label
     * becomes the subtitle.
     */
    private void showjiange() {

        SinglePicker<String> picker = new SinglePicker<>(getActivity(), jiange);
        picker.setTitleText(getString(R.string.record_interval));
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // The stored value is the second number in each jiange label; the first is ten
                // times it. Index 2 stores "6" for the "60.../6..." label, and any other index
                // leaves internel unchanged.
                if (index == 0) {
                    MainActivity2.internel = "1";
                } else if (index == 1) {
                    MainActivity2.internel = "3";
                } else if (index == 2) {
                    MainActivity2.internel = "6";
                } else if (index == 3) {
                    MainActivity2.internel = "9";
                }
                itemInterval.setSubTitle(item);
            }
        });
        picker.show();
    }

    /**
     * Open delay picker; cancelling does nothing, so the previous value and subtitle stay.
     */
    private void showDelayPicker() {
        DelayRangePicker picker = new DelayRangePicker(getActivity());
        picker.setTitleText(getString(R.string.deley_time));
        picker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {
            }
        });
        picker.setOnPickListener(new DelayRangePicker.OnPickListener() {
            @Override
            public void onPicked(String selectedText) {
                // Parsing before storing drops leading zeros ("05" is stored as "5"); text that is
                // not an integer throws NumberFormatException, which nothing here catches.
                int time = Integer.parseInt(selectedText);
                MainActivity2.delaytime = "" + time;
                itemDeleyTime.setSubTitle(time + getActivity().getResources().getString(R.string.minuteclock));
            }
        });
        picker.show();
    }

    /**
     * Unit picker: index 0 (Celsius) stores temp_type true and index 1 stores false, the same
     * meaning init uses when reading the temp_type extra.
     */
    private void showTemUnitPicker() {
        SinglePicker<String> picker = new SinglePicker<>(getActivity(), tempunit);
        picker.setTitleText(getString(R.string.tem_unit));
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                if (index == 0) {
                    MainActivity2.temp_type = true;
                } else if (index == 1) {
                    MainActivity2.temp_type = false;
                }
                itemTemUnit.setSubTitle(item);
            }
        });
        picker.show();
    }

    /**
     * Alarm mode picker; it updates only the mode row, so the threshold and delay subtitles keep
     * whatever init showed.
     */
    private void showWarnTypePicker() {
        SinglePicker<String> picker = new SinglePicker<>(getActivity(), warn_type);
        picker.setTitleText(getString(R.string.warn_mode));
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                if (index == 0) {
                    // Index order follows warn_type: 0 SINGLE, 1 ACCUMULATE, 2 NO_ALARM.
                    MainActivity2.warn_type = LabelSetting.WarningType.SINGLE;
                } else if (index == 1) {
                    MainActivity2.warn_type = LabelSetting.WarningType.ACCUMULATE;
                } else if (index == 2) {
                    MainActivity2.warn_type = LabelSetting.WarningType.NO_ALARM;
                }
                itemWarnMode.setSubTitle(item);
            }
        });
        picker.show();
    }

    /**
     * Alarm delay picker: the same flow as showDelayPicker, but it writes
     * MainActivity2.warning_delay and the itemDeleyTime1 subtitle.
     */
    private void showDelayPicker1() {
        DelayRangePicker picker = new DelayRangePicker(getActivity());
        picker.setTitleText(getString(R.string.baogao_baojing));
        picker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {
            }
        });
        picker.setOnPickListener(new DelayRangePicker.OnPickListener() {
            @Override
            public void onPicked(String selectedText) {
                // Same parsing rule as the open delay: leading zeros are dropped, and non-integer
                // text throws.
                int time = Integer.parseInt(selectedText);
                MainActivity2.warning_delay = "" + time;
                itemDeleyTime1.setSubTitle(time + getActivity().getResources().getString(R.string.minuteclock));
            }
        });
        picker.show();
    }

    /**
     * Timezone picker: the list index is turned into a signed value through item2.
     */
    private void showTimezonePicker() {
        SinglePicker<String> picker = new SinglePicker<>(getActivity(), timezonsArrays);
        picker.setTitleText(getString(R.string.timezone_select));
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // Example: index 14 is the west_2 entry and stores item2[14] = -2; index 5 is
                // east_5 and stores 5.
                MainActivity2.shiqu = item2[index];
                itemTimezoneSelect.setSubTitle(item);
            }
        });
        picker.show();
    }

    private void showTemperatuePicker() {
        TemperatureRangePicker picker = new TemperatureRangePicker(getActivity(), 0, 0, 200, 100,
                true);
        picker.setTitleText(getString(R.string.temperature_range));
        picker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {
            }
        });
        picker.setOnPickListener(new TemperatureRangePicker.OnPickListener() {
            @Override
            public void onPicked(String selectedMinText, String selectedMaxText) {
                // Values are stored as Java float text, so "25" becomes "25.0" in
                // MainActivity2.temp_min or temp_max.
                float tspLow = Float.parseFloat(selectedMinText);
                float tspHigh = Float.parseFloat(selectedMaxText);
                MainActivity2.temp_max = "" + tspHigh;
                MainActivity2.temp_min = "" + tspLow;
                // The subtitle is built with true as the unit flag for both ends, while init
                // passes the temp_type extra.
                itemTemThreshold.setSubTitle(String.format("%s~%s",
                        AppUtils.getTemAndUnit(tspLow, true),
                        AppUtils.getTemAndUnit(tspHigh, true)));
            }
        });
        picker.show();
    }

    private void showHumidityPicker() {
        HumidityRangePicker1 picker = new HumidityRangePicker1(getActivity(), 50, 10, 100, 0);
        picker.setTitleText(getString(R.string.humidity_range));
        picker.setCancelListener(new ConfirmPopup.OnCancelListener() {
            @Override
            public void onCancel() {
            }
        });
        picker.setOnPickListener(new HumidityRangePicker1.OnPickListener() {
            @Override
            public void onPicked(String selectedMinText, String selectedMaxText) {
                // Parsed values are stored in normalized form, but the subtitle uses the picker's
                // raw text: "10" and "50" show as "10%~50%".
                int humLow = Integer.parseInt(selectedMinText);
                int humHigh = Integer.parseInt(selectedMaxText);
                MainActivity2.hum_max = "" + humHigh;
                MainActivity2.hum_min = "" + humLow;
                itemHumThreshold.setSubTitle(selectedMinText + "%~" + selectedMaxText + "%");
            }
        });
        picker.show();
    }

    /**
     * One dialog is created lazily and reused for every export click.
     */
    public CustomDialog mDialog = null;

    /**
     * The context argument is used only when the dialog is first built; later calls reuse that
     * dialog.
     */
    public void showProgressDialog(Context context) {
        if (mDialog == null) {
            mDialog = new CustomDialog(context, R.style.CustomDialog);
        }
        // The message is set again on each show, so it is correct even for a reused dialog.
        mDialog.setMessages(getActivity().getResources().getString(R.string.freshing));
        mDialog.show();
    }

    /**
     * 消失
     */
    public void dismissProgressDialog() {
        // Calling this before any show does nothing, since no dialog exists yet.
        if (null != mDialog) {
            mDialog.dismiss();
        }
    }

}
