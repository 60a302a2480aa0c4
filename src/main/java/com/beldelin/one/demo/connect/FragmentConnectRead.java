/*
 * A fragment that drives a Bluetooth label read and shows an embedded web page, with a chain of
 * JSON POST requests whose outcome refreshes that page. The read callbacks from
 * BleContract.BleReadView control one progress dialog: it shows on connect or resume, its message
 * updates with the progress count, and it closes on finish, pause, cancel, disconnect or error.
 * The web page is loaded once the view is created. The upload chain starts at sendHttpPost, which
 * computes a seven-second time window. The window is stored in fields so the final send call can
 * read it. Every branch of the chain ends by closing the refresh dialog, reloading the page and
 * showing a toast.
 */
package com.beldelin.one.demo.connect;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity;
import com.beldelin.one.demo.MainActivity1;
import com.beldelin.one.demo.statistics.StatisticsLoader;
import com.beldelin.one.demo.utils.Lg;
import com.beldelin.one.demo.utils.ToastUtil;
import com.beldelin.one.entry.ExecBee;
import com.beldelin.one.utils.StringUtil;
import com.google.gson.Gson;
import com.quadaria.label.driver.label.LabelSettingReadEvent;
import com.quadaria.label.driver.label.adapter.AdapterEvent;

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

/**
 * Assumes the host sets bleReadPresenter before onCreate runs, because that is the only point
 * where it is copied into the inherited presenter field used by scan.
 */
public class FragmentConnectRead extends FragmentConnect implements BleContract.BleReadView{
    public BleReadPresenter bleReadPresenter;
    //读数据LoadingDialog
    private ProgressDialog readLabelDialog = null;
    WebView view;
    String data1 = "";
    /**
     * data2 and data3 are the bodies for the second and third DevUpload posts in the chain, chosen
     * by MainActivity1.set.
     */
    String data2 = "";
    String data3 = "";
    /**
     * Both are written by sendHttpPost and read only by send, so send must not run before
     * sendHttpPost has set them, or it posts empty times.
     */
    private String time1 = "";
    private String time2 = "";
    public ProgressDialog mDialog = null;

    /**
     * Unlike showLabelSettingEmpty, this callback also disconnects through the presenter after
     * closing the dialog and clearing the inherited exception flag.
     */
    @Override
    public void showLabelResolveException() {
        ToastUtil.toastShow(getActivity().getResources().getString(R.string.biaoqian));
        if (readLabelDialog != null && readLabelDialog.isShowing()) {
            readLabelDialog.dismiss();
        }
        isShowException = false;
        bleReadPresenter.disconnect();
    }
    @Override
    public void showLabelSettingEmpty() {
        ToastUtil.toastShow(getActivity().getResources().getString(R.string.biaoqian));
        if (readLabelDialog != null && readLabelDialog.isShowing()) {
            readLabelDialog.dismiss();
        }
        isShowException = false;
    }

    @Override
    public void showConnected(AdapterEvent event) {
        // The base class handles the connection state first, and then the read dialog replaces the
        // connection progress dialog.
        super.showConnected(event);
        showReadStart();
    }
    @Override
    public void showDisconnect(AdapterEvent event) {
        super.showDisconnect(event);
        if (readLabelDialog != null && readLabelDialog.isShowing()) {
            readLabelDialog.dismiss();
        }
    }

    @Override
    public void showReadStart() {
        // Every step below calls getActivity(), so a callback that arrives after the fragment
        // detaches is ignored.
        if(!isAttachedToActivity()){
            return;
        }
        keepScreenOn();
        // 启动读数据
        if (readLabelDialog != null && !readLabelDialog.isShowing()) {
            readLabelDialog.setMessage(getActivity().getResources().getString(R.string.reading_data) );
            readLabelDialog.show();
        }
        // 关闭连接进度框
        if (leConnProgressDialog != null && leConnProgressDialog.isShowing()) {
            leConnProgressDialog.dismiss();
        }
    }

    @Override
    public void showReadProgress(LabelSettingReadEvent event) {
        // 更新进度
        if (readLabelDialog != null) {
            // The displayed count is getCurrentAmount()/4 in integer division, capped at 14400.
            // For example, 40000 shows 10000, 57603 shows 14400, and 60000 gives 15000, which is
            // above the cap, so the fixed 14400 text is shown.
            if(event.getCurrentAmount()/4 > 14400){
                String result = getActivity().getResources().getString(R.string.reading_data) + " 14400 " +getActivity().getResources().getString(R.string.reading_data1);
                readLabelDialog.setMessage(result);
            }else{
                String result = getActivity().getResources().getString(R.string.reading_data) + " " + event.getCurrentAmount()/4 + " " +getActivity().getResources().getString(R.string.reading_data1);
                readLabelDialog.setMessage(result);
            }
        }
    }
    @Override
    public void showReadFinish(LabelSettingReadEvent event) {
        // The attachment check comes first because the final toast resolves a string through
        // getActivity().
        if(!isAttachedToActivity()){
            return;
        }
        // 停止读取数据
        if (readLabelDialog != null && readLabelDialog.isShowing()) {
            readLabelDialog.dismiss();
        }
        isShowException = false;
        // The label from the finished read is handed to StatisticsLoader before the screen-on flag
        // is cleared and the toast appears.
        StatisticsLoader.loadStatistics(event.getLabel());
        clsKeepScreenOn();
        ToastUtil.toastShow(getActivity().getResources().getString(R.string.read_data_finish));
    }

    @Override
    public void showReadCancel(LabelSettingReadEvent event) {
        // The screen-on flag is cleared even if the dialog is already gone.
        clsKeepScreenOn();
        // 停止取数据
        if (readLabelDialog != null && readLabelDialog.isShowing()) {
            readLabelDialog.dismiss();
        }
    }
    @Override
    public void showReadResume() {
        keepScreenOn();
        // The dialog is shown again without resetting its message, so it keeps the last progress
        // text until the next progress event.
        if (readLabelDialog != null && !readLabelDialog.isShowing()) {
            readLabelDialog.show();
        }
    }
    @Override
    public void showReadPause(LabelSettingReadEvent event) {
        clsKeepScreenOn();
        // 停止取数据
        if (readLabelDialog != null && readLabelDialog.isShowing()) {
            readLabelDialog.dismiss();
            // The toast appears only when a visible dialog was actually closed.
            ToastUtil.toastShow("读数据暂停");
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This copies whatever bleReadPresenter holds at this moment. If it is still null, scan
        // later does nothing.
        presenter = bleReadPresenter;//初始化
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Builds a full-screen WebView page and exposes this fragment to the page's JavaScript
        // under two names, "android" and "wst".
        View root = inflater.inflate(R.layout.web_activity, container, false);
        view = root.findViewById(R.id.webview);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        view.addJavascriptInterface(this, "android");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //设置WebViewClient
        view.setWebViewClient(new WebViewClient(){
            // Each link is loaded back into the same WebView and returns true, so navigation stays
            // inside the fragment instead of opening another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        settings.setSupportZoom(false);
        // Built-in zoom controls are turned on while their on-screen buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        view.setHorizontalScrollBarEnabled(false);//水平不显示小滚动条
        view.setVerticalScrollBarEnabled(false);//垂直不显示小滚动条
        settings.setUseWideViewPort(true);//是wap显示适应屏幕
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultFontSize(15);

        view.addJavascriptInterface(this, "wst");
        //清除webView缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.clearCache(true);
        //清除表单数据
        view.clearFormData();
        //设置编码集
        settings.setDefaultTextEncodingName("utf-8");

        // The query carries MainActivity1.id as id, StringUtil.getMacAddress() as uuid, and
        // StringUtil.language applied to the device's language code as lg. All three are read
        // once, when the view is created.
        view.loadUrl("http://mp.vendor.example/#/details?id=" + MainActivity1.id +"&uuid=" + StringUtil.getMacAddress() +"&lg="+StringUtil.language(Locale.getDefault().getLanguage()));

        Log.i("ceshi8888","ceshi8888:"+"http://mp.vendor.example/#/details?id=" + MainActivity1.id +"&uuid=" + StringUtil.getMacAddress() +"&lg="+StringUtil.language(Locale.getDefault().getLanguage()));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog is created here with the inherited activity field, after onCreateView, so
        // read callbacks that arrive before this point skip the dialog.
        readLabelDialog = new ProgressDialog(activity);
        readLabelDialog.setMessage("");
    }
    //重写FragmentConnect的scan方法，区分读数据的扫描模式
    @Override
    public void scan() {
        if (presenter != null) {
            // The read variant of scanning passes 7 to the presenter. If no presenter was
            // assigned, nothing happens.
            presenter.scan(7);
        }
    }
    /**
     * Step one of the upload chain, and the only step that computes the time window and opens the
     * refresh dialog. The HTTP calls block the calling thread, while dialog, page and toast work
     * is posted to the UI thread.
     */
    private void sendHttpPost(String urlAddress, final String json) throws Exception {
        time1 = getCurrentTime(Calendar.getInstance().getTimeInMillis());
        // For example, if the time is 12:00:00 at GMT+08, time1 is "…12:00:00" and time2 is
        // "…12:00:07". The two values come from separate Calendar reads, so a few milliseconds may
        // fall between them.
        time2 = getCurrentTime(Calendar.getInstance().getTimeInMillis() + 7000);
        Log.i("temphum1", "ceshi111:" +time1);
        Log.i("temphum1", "ceshi111:" +time2);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getActivity());
            }
        });

        CloseableHttpClient client = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(urlAddress);//创建httpPost
        httpPost.addHeader("Content-Type", "application/json");//添加请求头
        httpPost.setEntity(new StringEntity(json, "UTF-8"));//添加请求文本
        String result;
        try {
            // The response is closed before the client, and the body is read before either is
            // closed. If execute or the read throws, both finally blocks still close what was
            // opened, and the exception leaves the method.
            CloseableHttpResponse execute = client.execute(httpPost);//发送请求并获取响应
            try {
                result = EntityUtils.toString(execute.getEntity(), "UTF-8");//获取响应文本
            } finally {
                execute.close();
            }
        } finally {
            client.close();
        }
        // getString throws if ResponseCode is missing, and that exception also propagates out
        // through throws Exception.
        JSONObject object = new JSONObject(result);
        String responsecode = object.getString("ResponseCode");
        Lg.i("ceshi111:"+responsecode);
        // Only the exact string "0x0001" moves the chain on. With set == 0 the chain is one upload
        // followed by send. Any other value posts data2 next.
        if (responsecode.equals("0x0001")) {
            if (MainActivity1.set == 0) {
                send("https://bridge.vendor.example/api/Ble/ExecBee");
            } else {
                // With set == 1, the chain goes on to send after this second upload. With any
                // other value, a third upload of data3 follows.
                sendHttpPost1("https://bridge.vendor.example/api/Ble/DevUpload", data2);
            }
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * This follows the same request and close pattern as sendHttpPost, but it opens no dialog and
     * leaves time1 and time2 unchanged.
     */
    private void sendHttpPost1(String urlAddress, final String json) throws Exception {
        CloseableHttpClient client = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(urlAddress);//创建httpPost
        httpPost.addHeader("Content-Type", "application/json");//添加请求头
        httpPost.setEntity(new StringEntity(json, "UTF-8"));//添加请求文本
        String result;
        try {
            CloseableHttpResponse execute = client.execute(httpPost);//发送请求并获取响应
            try {
                result = EntityUtils.toString(execute.getEntity(), "UTF-8");//获取响应文本
            } finally {
                execute.close();
            }
        } finally {
            client.close();
        }
        JSONObject object = new JSONObject(result);
        String responsecode = object.getString("ResponseCode");
        Lg.i("ceshi111:"+responsecode );
        if (responsecode.equals("0x0001")) {
            if (MainActivity1.set == 1) {
                send("https://bridge.vendor.example/api/Ble/ExecBee");
            } else {
                sendHttpPost2("https://bridge.vendor.example/api/Ble/DevUpload", data3);
            }
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Third and last upload step. A ResponseCode of "0x0001" always leads to send.
     */
    private void sendHttpPost2(String urlAddress, final String json) throws Exception {

        CloseableHttpClient client = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(urlAddress);//创建httpPost
        httpPost.addHeader("Content-Type", "application/json");//添加请求头
        httpPost.setEntity(new StringEntity(json, "UTF-8"));//添加请求文本
        String result;
        try {
            CloseableHttpResponse execute = client.execute(httpPost);//发送请求并获取响应
            try {
                result = EntityUtils.toString(execute.getEntity(), "UTF-8");//获取响应文本
            } finally {
                execute.close();
            }
        } finally {
            client.close();
        }
        JSONObject object = new JSONObject(result);
        String responsecode = object.getString("ResponseCode");
        Lg.i("ceshi111:"+responsecode );
        if (responsecode.equals("0x0001")) {
            send("https://bridge.vendor.example/api/Ble/ExecBee");
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Final step of the chain. It posts an ExecBee body that Gson builds from the stored time
     * window, MainActivity.device_id and fixed login fields.
     */
    private void send(String urlAddress) throws Exception {
        ExecBee entity = new ExecBee();
        entity.setBeginTime(time1);
        entity.setEndTime(time2);
        entity.setDeviceNo(MainActivity.device_id);
        entity.setPass("YOUR_PASSWORD");
        entity.setSignature("YOUR_SIGNATURE");
        entity.setUserName("admin");

        Log.i("data", "data111temp:" + MainActivity.device_id);
        CloseableHttpClient client = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(urlAddress);//创建httpPost
        httpPost.addHeader("Content-Type", "application/json");//添加请求头
        httpPost.setEntity(new StringEntity(getJsonStringByEntity(entity), "UTF-8"));//添加请求文本
        String result;
        try {
            CloseableHttpResponse execute = client.execute(httpPost);//发送请求并获取响应
            try {
                result = EntityUtils.toString(execute.getEntity(), "UTF-8");//获取响应文本
            } finally {
                execute.close();
            }
        } finally {
            client.close();
        }
        JSONObject object = new JSONObject(result);
        String responsecode = object.getString("ResponseCode");
        Lg.i("ceshi111:"+responsecode );
        // Both branches close the dialog and reload the page. Only the toast text differs:
        // shuju_flash1 for "0x0001" and shuju_flash2 for any other code.
        if (responsecode.equals("0x0001")) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash1), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    public void showProgressDialog(Context context) {
        // The dialog is created once, with the first context passed in, and reused on later calls.
        // Its message is reset on every call.
        if (mDialog == null) {
            mDialog = new ProgressDialog(context);
        }
        mDialog.setMessage(getActivity().getResources().getString(R.string.freshing));
        mDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing if showProgressDialog was never called.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private String getJsonStringByEntity(Object entity) {
        // Gson serializes the entity's fields reflectively, and a new instance is built on each
        // call.
        Gson gson = new Gson();
        String strJson = gson.toJson(entity);
        return strJson;
    }

    /**
     * The time is formatted as "yyyy-MM-dd HH:mm:ss" in the fixed GMT+08 zone, whatever the
     * device's zone is, so the same instant gives the same text on every device.
     */
    public String getCurrentTime(long timeData) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String date = simpleDateFormat.format(new Date(timeData));
        Log.d("xxx-------->", "转换后时间: " + date);
        return date;
    }
}
