/*
 * Shows a web details page for a label and, on a worker thread, uploads up to three stored JSON
 * payloads one after another before asking the server to run an execution request for the device.
 * onCreate reads the payloads from default shared preferences according to the "set" extra, loads
 * the page and starts the thread that enters sendHttpPost. Each upload posts its payload, and only
 * a ResponseCode of 0x0001 moves on to the next upload or to send; any other code or any thrown
 * exception ends the chain with a failure toast. sendHttpPost stores the time window in fields
 * that send reads later, so send must run after it. Dialog, reload and toast calls are posted to
 * the UI thread with runOnUiThread.
 */
package com.beldelin.one.demo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.beldelin.one.R;
import com.beldelin.one.demo.utils.Lg;
import com.beldelin.one.entry.ExecBee;
import com.beldelin.one.utils.StringUtil;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebActivity extends FragmentActivity {
    /**
     * Number of extra payloads beyond data1: 0, 1 or 2 decides how many of data1..data3 are read
     * and how many uploads run before send. It is static, so the latest onCreate overwrites it for
     * every instance.
     */
    public static int set;
    WebView view;
    /**
     * JSON bodies for the DevUpload requests; each stays empty unless set selects it.
     */
    String data1 = "",data2 = "",data3 = "";
    public static SharedPreferences prefer;
    public static SharedPreferences.Editor sharedit;
    /**
     * Start of the window that send reports, formatted by getCurrentTime and written by
     * sendHttpPost on the worker thread.
     */
    private String time1 = "";
    /**
     * End of that window, seven seconds after time1.
     */
    private String time2 = "";
    public static String id;
    private Window window;
    /**
     * Single dialog instance, created by showProgressDialog and closed by dismissProgressDialog.
     */
    public ProgressDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        prefer = PreferenceManager.getDefaultSharedPreferences(this);
        sharedit = prefer.edit();
        // Label id that goes into the page URL; null if the intent has no such extra.
        id = getIntent().getStringExtra("labelid");
        set = getIntent().getIntExtra("set", 0);
        // Example: set == 1 reads data1 and data2 and leaves data3 empty, so the chain runs two
        // uploads and then send. Any value other than 0, 1 or 2 reads nothing, so all three
        // payloads stay empty.
        if (set == 0) {
            data1 = prefer.getString("data1", "");
        } else if (set == 1) {
            data1 = prefer.getString("data1", "");
            data2 = prefer.getString("data2", "");
        }else if (set == 2) {
            data1 = prefer.getString("data1", "");
            data2 = prefer.getString("data2", "");
            data3 = prefer.getString("data3", "");
        }
        Log.i("temphum1", "ceshi111:" + set);
        Log.i("temphum1", "ceshi111:" + data1);
        Log.i("temphum1", "ceshi111:" + data2);
        Log.i("temphum1", "ceshi111:" + data3);
        try {
            //5.0以上修改状态栏
            if (Build.VERSION.SDK_INT >= 21) {
                window = getWindow();
                //добавляем флаг, показывающий, что мы будем сами отрисовывать все фоны
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //установка цвета
                window.setStatusBarColor(getResources().getColor(R.color.btn_color1));
                // Light status bar mode draws the status bar icons in a dark tint.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        view = findViewById(R.id.webview);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.getSettings().setJavaScriptEnabled(true);      //允许使用JS
        view.getSettings().setAllowFileAccess(true);        //允许读取文件
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setAllowContentAccess(true);
        // Exposes this activity to page scripts under the name android; it is registered again
        // below under the name wst.
        view.addJavascriptInterface(this, "android");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Loading the URL here and returning true keeps followed links inside this WebView instead
        // of handing them to another app.
        view.setWebViewClient(new WebViewClient() {
            //在本页显示网页，而非调用浏览器显示
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        view.getSettings().setSupportZoom(false);          //禁用缩放
        view.getSettings().setBuiltInZoomControls(true);   //启用内置缩放装置
        view.getSettings().setDisplayZoomControls(false);   //禁用缩放控制支持
        view.setHorizontalScrollBarEnabled(false);         //取消滚动条
        view.setVerticalScrollBarEnabled(false);           //取消滚动条
        view.getSettings().setUseWideViewPort(true);       //将图片调整到合适的大小
        view.getSettings().setLoadWithOverviewMode(true);  //缩放至屏幕的大小
        view.getSettings().setDefaultFontSize(15);  //设置默认字体大小
        view.addJavascriptInterface(this, "wst");
        // No cache, together with clearing the cache and form data, makes each opening fetch the
        // page from the network again.
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.clearCache(true);
        view.clearFormData();
        view.getSettings().setDefaultTextEncodingName("utf-8");
        // The page gets the label id, the MAC address from StringUtil and a language code derived
        // from the device locale as query parameters.
        view.loadUrl("http://mp.vendor.example/#/details?id="+id+"&uuid="+StringUtil.getMacAddress()+"&lg="+StringUtil.language(Locale.getDefault().getLanguage()));
        // Runs the whole request chain off the main thread. Any exception thrown anywhere in the
        // chain ends up in the catch below, including a body that is not JSON or one with no
        // ResponseCode. The catch reports it as a failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    sendHttpPost("https://bridge.vendor.example/api/Ble/DevUpload",data1);
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            Toast.makeText(WebActivity.this, getResources().getString(R.string.shuju_flash2),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
        Log.i("url","urlhttp://mp.vendor.example/#/details?id="+id+"&uuid="+StringUtil.getMacAddress());
    }

    /**
     * First step of the chain. It fixes the time window, shows the progress dialog, posts json to
     * url and picks the next step from ResponseCode. With 0x0001, set 0 goes straight to send and
     * any other set continues with data2 in sendHttpPost1. Any other code reloads the page and
     * shows the failure toast. Exceptions reach the caller's catch.
     */
    private void sendHttpPost(String url,String json) throws Exception {
        time1 = getCurrentTime(Calendar.getInstance().getTimeInMillis());
        // Example: a current time of 10:00:00 in GMT+08 gives a time1 ending in 10:00:00 and a
        // time2 ending in 10:00:07.
        time2 = getCurrentTime(Calendar.getInstance().getTimeInMillis()+7000L);
        Log.i("temphum1", "ceshi111:" + time1);
        Log.i("temphum1", "ceshi111:" + time2);
        // The dialog is a view, so it is shown from the UI thread; it stays up until a later step
        // dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(WebActivity.this);
            }
        });
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json");
        StringEntity entity = new StringEntity(json, "UTF-8");
        httpPost.setEntity(entity);
        //执行发送请求
        CloseableHttpResponse response = null;
        String responseBody;
        // The finally block closes the response and the client whether execute and reading the
        // body succeed or throw; on a throw, the exception leaves the method after cleanup and
        // responseBody is never read.
        try {
            response = httpClient.execute(httpPost);
            //处理响应结果
            responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            if (response != null) {
                response.close();
            }
            httpClient.close();
        }
        // A body that is not a JSON object, or that lacks ResponseCode, throws here and ends the
        // chain in onCreate's catch.
        JSONObject responseJson = new JSONObject(responseBody);
        //获取响应码
        String responseCode = responseJson.getString("ResponseCode");
        Lg.i("ceshi111:"+responseCode);
        if (responseCode.equals("0x0001")) {
            if(set==0){
                send("https://bridge.vendor.example/api/Ble/ExecBee");
            }else {
                sendHttpPost1("https://bridge.vendor.example/api/Ble/DevUpload",data2);
            }
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(WebActivity.this, getResources().getString(R.string.shuju_flash2),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Second upload, sending data2. On 0x0001, set 1 has no third payload and calls send, while
     * any other set continues with data3; other codes end with a reload and the failure toast.
     */
    private void sendHttpPost1(String url,String json) throws Exception {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json");
        StringEntity entity = new StringEntity(json, "UTF-8");
        httpPost.setEntity(entity);
        //执行发送请求
        CloseableHttpResponse response = null;
        String responseBody;
        try {
            response = httpClient.execute(httpPost);
            //处理响应结果
            responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            if (response != null) {
                response.close();
            }
            httpClient.close();
        }
        JSONObject responseJson = new JSONObject(responseBody);
        //获取响应码
        String responseCode = responseJson.getString("ResponseCode");
        Lg.i("ceshi111:"+responseCode);
        if (responseCode.equals("0x0001")) {
            if(set==1){
                send("https://bridge.vendor.example/api/Ble/ExecBee");
            }else {
                sendHttpPost2("https://bridge.vendor.example/api/Ble/DevUpload",data3);
            }
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(WebActivity.this, getResources().getString(R.string.shuju_flash2),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Third and last upload, sending data3. 0x0001 always leads to send, and anything else ends
     * with a reload and the failure toast.
     */
    private void sendHttpPost2(String url,String json) throws Exception {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/json");
        StringEntity entity = new StringEntity(json, "UTF-8");
        httpPost.setEntity(entity);
        //执行发送请求
        CloseableHttpResponse response = null;
        String responseBody;
        try {
            response = httpClient.execute(httpPost);
            //处理响应结果
            responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            if (response != null) {
                response.close();
            }
            httpClient.close();
        }
        JSONObject responseJson = new JSONObject(responseBody);
        //获取响应码
        String responseCode = responseJson.getString("ResponseCode");
        Lg.i("ceshi111:"+responseCode);
        if (responseCode.equals("0x0001")) {
                send("https://bridge.vendor.example/api/Ble/ExecBee");
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(WebActivity.this, getResources().getString(R.string.shuju_flash2),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Final request of the chain. It posts a Gson-serialized ExecBee that holds the window from
     * sendHttpPost, the device number from MainActivity.device_id and constant user name, pass and
     * signature values. Either response dismisses the dialog and reloads the page; 0x0001 shows
     * shuju_flash1, any other code shows shuju_flash2.
     */
    private void send(String url) throws Exception {
        ExecBee student = new ExecBee();
        // time1 and time2 are set only in sendHttpPost, which runs on every path before this
        // point.
        student.setBeginTime(time1);
        student.setEndTime(time2);
        student.setDeviceNo(MainActivity.device_id);
        student.setPass("PASSWORD_PLACEHOLDER");
        student.setSignature("SIGNATURE_PLACEHOLDER");
        student.setUserName("admin");

        Log.i("data","data111temp:"+getJsonStringByEntity(student));

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        //设置请求头
        httpPost.addHeader("Content-Type", "application/json");
        //设置请求体
        StringEntity entity = new StringEntity(getJsonStringByEntity(student), "UTF-8");
        httpPost.setEntity(entity);
        //执行发送请求
        CloseableHttpResponse response = null;
        String responseBody;
        try {
            response = httpClient.execute(httpPost);
            //处理响应结果
            responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            //关闭连接
            if (response != null) {
                response.close();
            }
            httpClient.close();
        }
        JSONObject responseJson = new JSONObject(responseBody);
        //获取响应码
        String responseCode = responseJson.getString("ResponseCode");
        Lg.i("ceshi111:"+responseCode);
        if (responseCode.equals("0x0001")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(WebActivity.this, getResources().getString(R.string.shuju_flash1),Toast.LENGTH_SHORT).show();
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(WebActivity.this, getResources().getString(R.string.shuju_flash2),Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Creates the dialog once, then only refreshes its message and shows it again on later calls;
     * callers here run it on the UI thread.
     */
    public void showProgressDialog(Context context) {
        if (mDialog == null) {
            mDialog = new ProgressDialog(context);
        }
        mDialog.setMessage(getResources().getString(R.string.freshing));
        mDialog.show();
    }
    /**
     * Does nothing if showProgressDialog has not created the dialog yet.
     */
    public void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
    /**
     * Builds a new Gson for each call; here it serializes the ExecBee both for the log line and
     * for the request body.
     */
    private String getJsonStringByEntity(Object entity) {
        Gson gson = new Gson();
        //将对象转换成json字符串
        String jsonStr = gson.toJson(entity);
        return jsonStr;
    }
    /**
     * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in fixed GMT+08, whatever the device time
     * zone; for example an instant at 02:00 UTC comes out with a time part of 10:00:00.
     */
    public String getCurrentTime(long t) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//要转换的时间格式
        df.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String times = df.format(new Date(t));
        Log.d("xxx-------->", "转换后时间: " + times);
        return times;
    }
}
