/*
 * Hosts the three-tab main screen and drives a tag command exchange. Tab clicks recolor the three
 * bottom buttons and swap the matching fragment into view_content. Once onResume registers it, an
 * instruct broadcast with mTag present and FLAG at 0 takes the tag id as imei, stores it, closes
 * the NFC hint dialog and calls sendInstruct, which maps mStatu to a message code for the worker
 * thread handler. UiHandler, installed through UIUtils before each send, toasts the result of code
 * 35 messages, while sendHttpPost separately posts stored settings as JSON to a server.
 */
package com.beldelin.one;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.beldelin.one.entry.HttpBleDevInfoRequest;
import com.beldelin.one.demo.MainActivity2;
import com.beldelin.one.demo.fragment.FragmentOne;
import com.beldelin.one.fragment.FragmentThree;
import com.beldelin.one.demo.fragment.FragmentTwo;
import com.beldelin.one.tools.BroadcastManager;
import com.beldelin.one.ui.BaseActivity;
import com.beldelin.one.utils.MyConstant;
import com.beldelin.one.utils.SpUtils;
import com.beldelin.one.utils.UIUtils;
import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private TextView btn_one;
    private TextView btn_two;
    private TextView btn_three;
    private FragmentOne mFragmentone;
    private FragmentTwo mFragmenttwo;
    private FragmentThree mFragmentthree;
    private Window window;
    /**
     * Static and shared: init points both this field and MainActivity2.prefer at the default
     * preferences, and the instruct receiver writes imei through sharedit.
     */
    public static SharedPreferences prefer;
    public static SharedPreferences.Editor sharedit;
    /**
     * Set by the instruct receiver and read statically by sendHttpPost as the device number; stays
     * empty until a tag has been handled.
     */
    public static String imei = "";
    private String[] delayTime = {"no delay", "1 minutes", "2 minutes", " 5 minutes", "10 minutes", "15 minutes", "30 minutes", "1 hour", "2 hour", "4 hour"};
    private final String[] intervals = {"1s", "2s", "3s", "4s", "5s", "6s", "8s", "10s", "12s", "15s", "20s", "25s", "30s", "35s", "40s", "50s", "60s", "75s", "90s", "100s", "120s", "5 minutes", "10 minutes", "15 minutes", "30 minutes", "1 hour"};
    private final String[] counts = {"2", "3", "5", "8", "10", "20", "30", "50", "80", "100",
            "200", "300", "500","800", "1000","2000", "3000","4000", "4864"};
    private UiHandler mUiHandler = new UiHandler();
    /**
     * Selects the command sendInstruct posts (0 to 7, or 9); closing the NFC dialog by either path
     * resets it to 0.
     */
    public int mStatu = 0;
    /**
     * The instruct receiver acts only while this is 0; sendInstruct's case 9 and closing the
     * dialog from status 7 or 9 set it back to 1.
     */
    public int FLAG = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main2;
    }

    @Override
    protected void initData() {
        init();
    }

    @Override
    protected void initView() {
    }

    private void init() {

        // The chained assignment makes MainActivity2 read the same preferences instance;
        // MainActivity2.intent also receives this activity's launch intent.
        prefer = MainActivity2.prefer = PreferenceManager.getDefaultSharedPreferences(this);
        sharedit = prefer.edit();
        MainActivity2.intent = getIntent();
        // On API 21 and later, colors the status bar and asks for dark status icons over that
        // color. Any exception is only logged, so the rest of setup still runs.
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.btn_color1));
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // permitAll lifts StrictMode checks for this thread, so blocking calls such as network I/O
        // on the main thread are not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        //底部导航栏
        btn_one = (TextView) findViewById(R.id.btn_one);
        btn_two = (TextView) findViewById(R.id.btn_two);
        btn_three = (TextView) findViewById(R.id.btn_three);
        btn_one.setOnClickListener(this);
        btn_two.setOnClickListener(this);
        btn_three.setOnClickListener(this);
        // Opens on FragmentThree, the same instance the third tab reuses later.
        if (mFragmentthree == null) {
            mFragmentthree = new FragmentThree();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.view_content, mFragmentthree).commit();

    }

    //发送指令
    public void sendInstruct() {
        // Every path posts a message carrying mTag in obj, with arg1 1 except for status 7. Status
        // 8 or any unlisted value leaves what at its default 0 and still sends. Example: mStatu 4
        // gives what 26 and arg1 1.
        Message message = new Message();
        message.obj = mTag;
        message.arg1 = 1;
        switch (mStatu) {
            case 0:
                // Only the status 0 command shows the loading indicator before sending.
                loading();
                message.what = 11;
                break;
            case 1:
                message.what = 2;
                break;
            case 2:
                message.what = 24;
                break;
            case 3:
                message.what = 25;
                break;
            case 4:
                message.what = 26;
                break;
            case 5:
                message.what = 27;
                break;
            case 6:
                message.what = 9;
                break;
            case 7:
                message.what = 3;
                message.arg1 = 0;
                break;
            case 9:
                // Sets the gate back to 1, so the receiver stops acting on broadcasts until FLAG
                // is 0 again.
                FLAG = 1;
                message.what = 35;
                break;
            default:
                break;
        }
        // Posted to the handler that mCommThread.getWorkerThreadHan returns; this method does not
        // wait for a result.
        mCommThread.getWorkerThreadHan().sendMessage(message);
    }

    /**
     * Serializes the object with a fresh Gson; used for both the log line and the POST body, so
     * the two match.
     */
    public static String getJsonStringByEntity(Object entity) {
        String jsonStr = "";
        jsonStr = new Gson().toJson(entity);
        return jsonStr;
    }

    /**
     * Builds the request from stored settings, defaulting delay and interval to 0 and the high and
     * low temperature points to 27 and 12, then POSTs it as UTF-8 JSON. Network and JSON errors
     * propagate to the caller. Being static, it shows its toast through the application context.
     */
    public static void sendHttpPost(String serverUrl) throws Exception {

        HttpBleDevInfoRequest httpRequest = new HttpBleDevInfoRequest();
        httpRequest.setDelayTime("" + SpUtils.getIntValue(MyConstant.delayTime, 0));
        // Uses whatever imei holds at call time, which is empty if no tag has been handled yet.
        httpRequest.setDeviceNo(MainActivity.imei);
        httpRequest.setEmail("");
        httpRequest.setInterval("" + SpUtils.getIntValue(MyConstant.intervalTime, 0));
        httpRequest.setPass("admin");
        httpRequest.setSignature("acmesign");
        //大数-温度点
        httpRequest.setTemperatureH("" + SpUtils.getIntValue(MyConstant.tpMax, 27));
        //小数-温度点
        httpRequest.setTemperatureL("" + SpUtils.getIntValue(MyConstant.tpMin, 12));
        httpRequest.setUserName("admin");

        Log.i("data", "data111temp:" + getJsonStringByEntity(httpRequest));

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse closeableHttpResponse = null;
        httpClient = HttpClients.createDefault();
        try {
        HttpPost httpPost = new HttpPost(serverUrl);
        httpPost.addHeader("Content-Type", "application/json");
        StringEntity stringEntity = new StringEntity(getJsonStringByEntity(httpRequest), "UTF-8");
        httpPost.setEntity(stringEntity);
        closeableHttpResponse = httpClient.execute(httpPost);
        HttpEntity entity = closeableHttpResponse.getEntity();
        String content = EntityUtils.toString(entity, "UTF-8");
        // The body must be a JSON object with a ResponseCode string; getString throws when that
        // key is absent, and any code other than the literal 0x0001 ends without a message.
        JSONObject _jsonObject = new JSONObject(content);
        String _responseCode = _jsonObject.getString("ResponseCode");
        if (_responseCode.equals("0x0001")) {
            Toast.makeText(App.getmContext(), R.string.offer_success, Toast.LENGTH_LONG).show();
            Log.i("data111temp:", "data111temp:" + "提交成功");
        }
        } finally {
            // Closes the response before the client whether the call succeeded or threw; the
            // response is still null if execute failed.
            if (closeableHttpResponse != null) {
                closeableHttpResponse.close();
            }
            httpClient.close();
        }
    }

    AlertDialog alertDialog;

    public void nfcDialog() {
        alertDialog = new AlertDialog.Builder(this).create();
        // AlertDialog blocks the soft keyboard when it has no input view, so this flag is cleared
        // before show and again, together with FLAG_NOT_FOCUSABLE, after the content is set,
        // letting the keyboard appear.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);//核心
        alertDialog.show();
        Window window = alertDialog.getWindow();
        // Set after show, so this layout replaces the content the dialog installs while it is
        // being shown.
        window.setContentView(R.layout.dialog_nfc_hint);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);//必选
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);//必选
        // Both this listener and the cancel button reset mStatu to 0, first restoring FLAG to 1
        // for status 7 or 9. The cancel button's dismiss also fires this listener, which then
        // finds mStatu already 0.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (mStatu == 7 || mStatu == 9) {
                    FLAG = 1;
                }
                mStatu = 0;
                alertDialog.dismiss();
            }
        });


        ((ImageView) window.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (mStatu == 7 || mStatu == 9) {
                    FLAG = 1;
                }
                mStatu = 0;
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Does nothing if nfcDialog has not created a dialog yet.
     */
    public void disNFCDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Expects obj to hold a String reply. Only code 35 is handled, and it picks the toast
            // by whether the reply contains 0100.
            String str = (String) msg.obj;
            switch (msg.what) {
                case 35:

                    if(str.contains("0100")){
                        Toast.makeText(MainActivity.this, UIUtils.getString(R.string.hint_text3), Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(MainActivity.this, UIUtils.getString(R.string.hint_text4), Toast.LENGTH_LONG).show();

                    }

                    break;

            }
        }
    }

    @Override
    protected void onResume() {
        // A new receiver is added under the instruct action on every resume and removed only in
        // onDestroy.
        BroadcastManager.getInstance(mContext).addAction("instruct", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mTag != null) {
                    if (FLAG == 0) {
                        Log.i("ceshi333", "ceshi333" + mStrId.toUpperCase());
                        // Upper-cases the id and strips colons; for example, 04:a1:b2:c3 becomes
                        // 04A1B2C3, which is then committed under the imei key.
                        imei = mStrId.toUpperCase().replace(":", "");
                        sharedit.putString("imei", imei);
                        sharedit.commit();
                        disNFCDialog();
                        // The handler is installed before sending, so messages routed through
                        // UIUtils for this command reach mUiHandler.
                        UIUtils.setHandler(mUiHandler);
                        sendInstruct();
                    }
                }
            }
        });
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages and releases the handler before unregistering the receiver, so
        // nothing queued runs against the finishing activity.
        if (mUiHandler != null){
            mUiHandler.removeCallbacksAndMessages(null);
            mUiHandler = null;
        }
        BroadcastManager.getInstance(mContext).destroy("instruct");
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Each tab gives its own button the inverse text and background colors of the other two,
        // creates its fragment on the first click and reuses that instance after.
        switch (view.getId()) {
            case R.id.btn_one://主页
                btn_one.setTextColor(getResources().getColor(R.color.btn_color1));
                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color));
                btn_two.setTextColor(getResources().getColor(R.color.btn_color));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                btn_three.setTextColor(getResources().getColor(R.color.btn_color));
                btn_three.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                if (mFragmentone == null) {
                    mFragmentone = new FragmentOne();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.view_content, mFragmentone).commit();
                break;
            case R.id.btn_two://所有设备
                btn_one.setTextColor(getResources().getColor(R.color.btn_color));
                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                btn_two.setTextColor(getResources().getColor(R.color.btn_color1));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color));
                btn_three.setTextColor(getResources().getColor(R.color.btn_color));
                btn_three.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                if (mFragmenttwo == null) {
                    mFragmenttwo = new FragmentTwo();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.view_content, mFragmenttwo).commit();
                break;
            case R.id.btn_three://我的
                btn_one.setTextColor(getResources().getColor(R.color.btn_color));
                btn_three.setTextColor(getResources().getColor(R.color.btn_color1));
                btn_two.setTextColor(getResources().getColor(R.color.btn_color));
                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                btn_three.setBackgroundColor(getResources().getColor(R.color.btn_color));
                if (mFragmentthree == null) {
                    mFragmentthree = new FragmentThree();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.view_content, mFragmentthree).commit();
                break;
        }
    }

}
