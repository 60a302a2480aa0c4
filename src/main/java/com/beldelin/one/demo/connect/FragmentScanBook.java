/*
 * Shows the scan list in configuration mode and turns a tapped label into a settings dialog whose
 * values are written into static fields on MainActivity and MainActivity1. On confirm, the tapped
 * item's adapter goes to the presenter, and a background thread posts a JSON request built from
 * those same static fields. The spinners and the text fields fill those statics independently, so
 * the request reflects whatever was last selected or typed. A headless child fragment, added in
 * onCreate, holds the config presenter that showTemplate uses to connect to a device.
 */
package com.beldelin.one.demo.connect;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity;
import com.beldelin.one.demo.MainActivity1;
import com.beldelin.one.demo.config.BleConfigPresenterImpl;
import com.beldelin.one.demo.config.FragmentConfigBle;
import com.beldelin.one.demo.utils.Lg;
import com.beldelin.one.entry.HttpBleDevInfoRequest;
import com.google.gson.Gson;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.ble.AdapterBle;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Scan list for configuration mode. Tapping a label opens a settings dialog; its values go into
 * MainActivity1's static fields, then to the presenter and to the server.
 */
public class FragmentScanBook extends FragmentScan implements BleContract.BookConfigView {
    /**
     * Copied into the inherited presenter in onCreate, so it must be assigned before that runs; a
     * later assignment does not reach presenter.
     */
    public BleBookConfigPresenter bleBookConfigPresenter;
    /**
     * Rebuilt on every onCreate with a fresh BleConfigPresenterImpl; showTemplate connects through
     * its presenter.
     */
    private FragmentConfigBle fragmentConfigBle;
    /**
     * Spinner labels, paired by index with item2; both arrays must stay the same length and in the
     * same order.
     */
    String[] item1 = new String[]{"零时区", "东一区", "东二区", "东三区", "东四区", "东五区", "东六区", "东七区", "东八区", "东九区", "东十区", "东十一区", "东十二区",
                                  "西一区", "西二区", "西三区", "西四区", "西五区", "西六区", "西七区", "西八区", "西九区", "西十区", "西十一区", "西十二区"};
    /**
     * Offset stored for the selected label: index 13 gives -1, index 12 gives 12.
     */
    int[] item2 = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};

    /**
     * Paired by index with temp_type1: position 0 stores true, position 1 stores false.
     */
    boolean[] temp_type2 = new boolean[]{true, false};
    String[] temp_type1 = new String[]{"℃", "℉"};
    /**
     * Paired by index with warn_type1; position 2 stores NO_ALARM.
     */
    LabelSetting.WarningType[] warn_type2 = new LabelSetting.WarningType[]{LabelSetting.WarningType.SINGLE, LabelSetting.WarningType.ACCUMULATE, LabelSetting.WarningType.NO_ALARM};
    String[] warn_type1 = new String[]{"连续报警", "累计报警", "不报警"};

    String[] interval1 = new String[]{"10天(1minute)", "30天(3minute)", "60天(6minute)", "90天(9minute)"};

    /**
     * Paired by index with interval1 and stored as text: position 3 stores "9", which sendHttpPost
     * later turns into "540".
     */
    int[] interval2 = new int[]{1, 3, 6, 9};

    /**
     * Builds and shows the dialog for one tapped item; the values reach the presenter and server
     * only through the confirm button.
     */
    @Override
    public void onBleScanItemClick(ScanItem item) {
        Lg.i("onBleScanItemClick" + item.labelId);
        // Set before the dialog opens, so sendHttpPost sends this label even if the dialog is
        // cancelled and reopened for another.
        MainActivity.device_id = item.labelId;
        final AlertDialog ad = new AlertDialog.Builder(getContext()).create();
        ad.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The dialog is shown before its window content is replaced, so the custom layout is
        // installed on a window that already exists.
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.dialog_peizhi);
        // Clearing these flags lets the EditTexts take focus and raise the soft keyboard, which
        // the next line asks to show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        TextView sureView = window.findViewById(R.id.text_sure);
        TextView cancelView = window.findViewById(R.id.text_cancel);
        final EditText edit_name = window.findViewById(R.id.edit_name);
        final EditText max_temp = window.findViewById(R.id.max_temp);
        final EditText min_temp = window.findViewById(R.id.min_temp);
        final EditText max_hum = window.findViewById(R.id.max_hum);
        final EditText min_hum = window.findViewById(R.id.min_hum);
        final EditText delay_time = window.findViewById(R.id.delay_time);
        final EditText warning_time = window.findViewById(R.id.warning_time);

        final Spinner spinner_interval = window.findViewById(R.id.interval_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, interval1);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner_interval.setAdapter(adapter);
        // Spinner also reports its initial selection, so MainActivity1.internel receives "1" as
        // soon as the dialog lays out, even without user input.
        spinner_interval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected view comes from simple_spinner_item, a TextView, so the cast holds;
                // restyling it here affects only the closed spinner, not the drop-down rows.
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.color_peizhi));
                tv.setTextSize(15.0f);
                tv.setGravity(Gravity.CENTER);

                MainActivity1.internel = interval2[position] + "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final Spinner spinner_warn = window.findViewById(R.id.warn_spinner);
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, warn_type1);
        adapter1.setDropDownViewResource(R.layout.spinner_item);
        spinner_warn.setAdapter(adapter1);
        spinner_warn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.color_peizhi));
                tv.setTextSize(15.0f);
                tv.setGravity(Gravity.CENTER);

                // Stored as the enum itself; sendHttpPost does not read it.
                MainActivity1.warn_type = warn_type2[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final Spinner spinner_temp = window.findViewById(R.id.temp_spinner);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
                temp_type1);
        adapter2.setDropDownViewResource(R.layout.spinner_item);
        spinner_temp.setAdapter(adapter2);
        spinner_temp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.color_peizhi));
                tv.setTextSize(15.0f);
                tv.setGravity(Gravity.CENTER);

                // True means the first label, false the second.
                MainActivity1.temp_type = temp_type2[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final Spinner spinner = window.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
                item1);
        adapter3.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter3);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.color_peizhi));
                tv.setTextSize(15.0f);
                tv.setGravity(Gravity.CENTER);

                // sendHttpPost does not read this value.
                MainActivity1.shiqu = item2[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in the order shown and only the first empty one is reported;
                // warning_time is not checked and may be empty.
                if(edit_name.getText().toString().equals("")){
                    Toast.makeText(getContext(), "采样设备命名不可为空", Toast.LENGTH_LONG).show();
                }else if(max_temp.getText().toString().equals("")){
                    Toast.makeText(getContext(), "温度警戒上限不可为空", Toast.LENGTH_LONG).show();
                }else if(min_temp.getText().toString().equals("")){
                    Toast.makeText(getContext(), "温度警戒下限不可为空", Toast.LENGTH_LONG).show();
                }else if(max_hum.getText().toString().equals("")){
                    Toast.makeText(getContext(), "湿度警戒上限不可为空", Toast.LENGTH_LONG).show();
                }else if(min_hum.getText().toString().equals("")){
                    Toast.makeText(getContext(), "湿度警戒下限不可为空", Toast.LENGTH_LONG).show();
                }else if(delay_time.getText().toString().equals("")){
                    Toast.makeText(getContext(), "开机启动延迟不可为空", Toast.LENGTH_LONG).show();
                }else {
                    // Values are stored as raw text; only delay and interval are parsed later.
                    MainActivity.name = edit_name.getText().toString();
                    MainActivity1.temp_max = max_temp.getText().toString();
                    MainActivity1.temp_min = min_temp.getText().toString();
                    MainActivity1.hum_max = max_hum.getText().toString();
                    MainActivity1.hum_min = min_hum.getText().toString();
                    MainActivity1.delaytime = delay_time.getText().toString();
                    MainActivity1.warning_delay = warning_time.getText().toString();

                    ((BleContract.BookConfigPresenter) presenter).bookAdapter(((BleScanItem) item).adapter);
                    // The request runs off the UI thread. Any failure in it, including a
                    // non-numeric delay or interval, is only printed. The dialog closes either way.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs after the statics above are set, which is the order
                                // sendHttpPost requires.
                                sendHttpPost("https://bridge.labelcloud.example/api/Ble/DevConfig");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // Dismissed right after the thread starts, so the user sees no result of the
                    // request.
                    ad.dismiss();
                }

            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });

    }

    @Override
    public void showTemplate(AdapterBle ble) {
        // Uses the child fragment's presenter, not this fragment's, to open the connection with
        // the adapter's address and label id.
        fragmentConfigBle.presenter.connect(ble.getAddress(), ble.getLabelId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = bleBookConfigPresenter;
        fragmentConfigBle = new FragmentConfigBle();
        fragmentConfigBle.presenter = new BleConfigPresenterImpl();

        // The child is added without a container, so it has no view; the tag check keeps a
        // restored instance from being added twice, in which case the new instance is left
        // unattached.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentByTag("KEY_FRAGMENT_CONFIG_BLE") == null) {
            // commitAllowingStateLoss avoids an exception if state was already saved, at the cost
            // of the add possibly being lost.
            ft.add(fragmentConfigBle, "KEY_FRAGMENT_CONFIG_BLE").commitAllowingStateLoss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews( ) {
        // The observer is tied to this fragment's view lifecycle, so it is removed when the view is
        // destroyed; the attach check remains as a safeguard.
        ViewModelProviders.of(activity).get(FragmentTypeViewModel.class).mode.observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object o) {
                // Only stops the pull-to-refresh spinner; mode's value is ignored.
                if (isAttachedToActivity()) {
                    srlScan.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void scan() {
        if (presenter != null) {
            // The argument is passed unchanged to the presenter's scan.
            presenter.scan(119);
        }
    }

    /**
     * Serializes the object's fields with a default Gson, so field names become JSON keys.
     */
    public static String getJsonStringByEntity(Object object) {
        String jsonString;
        Gson gson = new Gson();
        jsonString = gson.toJson(object);
        return jsonString;
    }

    //post提交
    public static void sendHttpPost(String httpUrl)
            throws Exception {
        // The request is built from MainActivity1's static fields, so those must be set first.
        // Delay and interval are entered in minutes and sent in seconds: a delay of "5" becomes
        // "300". Integer.parseInt throws on empty or non-numeric text.
        HttpBleDevInfoRequest client = new HttpBleDevInfoRequest();
        // Fails with NumberFormatException if delaytime is empty, for example when the dialog was
        // never confirmed.
        client.setDelayTime(String.valueOf(Integer.parseInt(MainActivity1.delaytime) * 60));
        client.setDeviceNo(MainActivity.device_id);
        client.setEmail("");
        // Parsed from the string stored by the interval spinner: "6" becomes "360".
        client.setInterval(String.valueOf(Integer.parseInt(MainActivity1.internel) * 60));
        client.setPass("YOUR_PASSWORD");
        client.setSignature("YOUR_SIGNATURE");
        // temp_max is already a String, so valueOf returns it unchanged; a null field becomes the
        // text "null".
        client.setTemperatureH(String.valueOf(MainActivity1.temp_max));
        client.setTemperatureL(String.valueOf(MainActivity1.temp_min));
        client.setUserName("admin");


        Log.i("data", "data111temp:" + MainActivity.device_id);

        // A new client is created per call and closed in the finally block below.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(httpUrl);
        // 设置header
        httpPost.addHeader("Content-Type", "application/json");
        // Encoded as UTF-8 to match the JSON content type set above.
        httpPost.setEntity(new StringEntity(getJsonStringByEntity(client), "UTF-8"));
        CloseableHttpResponse response = null;
        try {

        // 执行http请求
        response = httpClient.execute(httpPost);
        String resultString = EntityUtils.toString(response.getEntity(), "UTF-8");
        // A non-JSON body or a missing ResponseCode throws here, and the exception reaches the
        // caller's catch after the finally block runs.
        JSONObject jsonObject = new JSONObject(resultString);
        String result222 = jsonObject.getString("ResponseCode");
        // Any other code only skips the log line; nothing is reported to the user.
        if (result222.equals("0x0001")) {
            Log.i("data111temp:", "data111temp:提交成功");
        }

        } finally {
        // The response is closed before the client; if execute threw, response is still null and
        // only the client is closed.
        if (response != null) response.close();
        httpClient.close();
        }

    }
}
