/*
 * Shows a BLE data logger's readings in two ways: an embedded WebView page for the device, and a
 * ListView of temperature rows, with humidity for humidity devices, refreshed by onDataChange.
 * While set is 1, each onDataChange also splits the temperature readings into batches (indices
 * 0–4999, 5000–9999, and 10000 onward) and uploads them one after another on a worker thread with
 * Apache HttpClient. It then sends a closing ExecBee request through OkHttp, using the time window
 * that the first upload recorded. The page can call back through a JavaScript bridge to have a PDF
 * downloaded into a DataLogger folder and opened in another app. A rejected batch reloads the page
 * and sets set to 2, which stops later uploads.
 */
package com.beldelin.one.h7.detail.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.entry.Devadd;
import com.beldelin.one.entry.ExecBee;
import com.beldelin.one.entry.HttpBleDevAddRequest;
import com.beldelin.one.h7.ble.bean.BleDataBean;
import com.beldelin.one.h7.ble.bean.BleDevice;
import com.beldelin.one.h7.detail.BleDeviceDetailActivity;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.utils.CustomDialog;
import com.beldelin.one.utils.StringUtil;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * A device must reach mDevice, or come through setDevices, before onCreateView, because that
 * method casts it to BleDevice and calls isHumDevice on it without a null check.
 */
public class BleDataSubListFragment extends BaseFragment {

    @BindView(R.id.tv_hum_data)
    TextView tvHumData;
    @BindView(R.id.tv_data)
    TextView tvTemData;
    @BindView(R.id.lv_data)
    ListView lvData;
    /**
     * Readings as last delivered by onDataChange; the adapter and the upload split pair the two
     * lists by index, so humidity entry i goes with temperature entry i.
     */
    List<BleDataBean> mTemDatas = new ArrayList<BleDataBean>();
    List<BleDataBean> mHumDatas = new ArrayList<BleDataBean>();
    /**
     * Upload batches rebuilt on every onDataChange: list takes indices 0–4999, list1 takes
     * 5000–9999, and list2 takes 10000 to the end.
     */
    List<Devadd> list = new ArrayList<Devadd>();
    List<Devadd> list1 = new ArrayList<Devadd>();
    List<Devadd> list2 = new ArrayList<Devadd>();
    BleDevice bleDevice;
    View mHeaderView;
    ListDataAdapter mAdapter;
    Unbinder unbinder;
    WebView view;
    Context context;
    /**
     * Upload gate: while it is 1, onDataChange starts an upload; each rejected batch sets it to 2,
     * and nothing in this class sets it back.
     */
    int set=1;
    BleDeviceDetailActivity ble = new BleDeviceDetailActivity();
    /**
     * Begin and end of the window that send() reports; sendHttpPost fills both just before the
     * first batch is posted.
     */
    private String time1="";
    private String time2="";
    /**
     * Progress dialog for the PDF download; xiazia creates it and the download thread updates and
     * dismisses it.
     */
    ProgressDialog pd;
    private Calendar calendar;
    private Calendar calendar2;
    /**
     * Created on first showProgressDialog and reused afterwards, so dismissProgressDialog does
     * nothing until a dialog has been shown.
     */
    public CustomDialog mDialog = null;

    @Override
    public void setDevices(ResultGetDevice devices) {
        super.setDevices(devices);
        // Caches the cast once so later code can use bleDevice without recasting mDevice.
        bleDevice = (BleDevice) mDevice;
    }



    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local is the inflated root that gets returned; the WebView is kept in the field
        // this.view, which is why that field is always written with this.
        View view = inflater.inflate(R.layout.fragment_device_ble_sub_data_list, null);
        unbinder = ButterKnife.bind(this, view);
        context = getActivity();
        tvHumData = (TextView) view.findViewById(R.id.tv_hum_data);
        tvTemData = (TextView) view.findViewById(R.id.tv_data);
        lvData = (ListView) view.findViewById(R.id.lv_data);

        // setDevices may not have run yet, so the cast is repeated from mDevice here.
        if (bleDevice == null) {
            bleDevice = (BleDevice) mDevice;
        }

        // Temperature-only devices hide the humidity column caption; the unit caption comes from
        // AppUtils.getTemUnit.
        if (!bleDevice.isHumDevice()) {
            tvHumData.setVisibility(View.GONE);
        }
        tvTemData.setText(AppUtils.getTemUnit());

        this.view = (WebView) view.findViewById(R.id.webview);
        this.view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.view.getSettings().setJavaScriptEnabled(true);
        this.view.getSettings().setAllowFileAccess(true);
        this.view.getSettings().setAllowFileAccess(true);
        this.view.getSettings().setAllowContentAccess(true);
        // The fragment is exposed to page JavaScript as android here and as wst further down, so
        // the page can reach WebToAndroid under either name.
        this.view.addJavascriptInterface(this, "android");
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        this.view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Only links under StringUtil.address plus a slash are loaded here. Returning true
                // for every URL means any other link is neither loaded in the WebView nor handed
                // to another app.
                if (str.startsWith(StringUtil.address + "/")) {
                    webView.loadUrl(str);
                }
                return true;
            }
        });
        this.view.getSettings().setSupportZoom(false);
        this.view.getSettings().setBuiltInZoomControls(true);
        this.view.getSettings().setDisplayZoomControls(false);
        this.view.setHorizontalScrollBarEnabled(false);
        this.view.setVerticalScrollBarEnabled(false);
        this.view.getSettings().setUseWideViewPort(true);
        this.view.getSettings().setLoadWithOverviewMode(true);
        this.view.getSettings().setDefaultFontSize(15);
        this.view.addJavascriptInterface(this, "wst");
        this.view.getSettings().setDatabaseEnabled(true);
        this.view.getSettings().setDomStorageEnabled(true);

        // The cache is bypassed and cleared, so each load and each later reload() fetches the page
        // from the server.
        this.view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.view.clearCache(true);
        this.view.clearFormData();

        this.view.getSettings().setDefaultTextEncodingName("utf-8");



        // The page is chosen by query parameters: id is the device number, uuid is
        // StringUtil.getMacAddress(), and lg is derived from the default locale's language.
        this.view.loadUrl(StringUtil.address + "/#/details?id=" + BleDeviceDetailActivity.mBleDevice.getDeviceNumber() + "&uuid=" + StringUtil.getMacAddress()+"&lg="+ StringUtil.language(Locale.getDefault().getLanguage()));
        return view;
    }

    /**
     * Builds and shows the download dialog on the calling thread, then hands the transfer to a new
     * thread. The later setCancelable(false) overrides the earlier true, so the user can't dismiss
     * the dialog while the download runs.
     */
    private void xiazia(final String url) {
        pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setCancelable(true);
        pd.setMessage(getActivity().getResources().getString(R.string.daochu));
        // Both the max and the progress are divided by 1024, so the two numbers show kilobytes.
        pd.setProgressNumberFormat("%1d KB/%2d KB");
        pd.setCancelable(false);
        pd.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                download(url);
            }
        }).start();

    }

    private void download(String url) {
        URL mUrl;
        InputStream is = null;
        OutputStream os = null;
        try {
            mUrl = new URL(url);
            URLConnection con = mUrl.openConnection();
            is = con.getInputStream();
            // getContentLength returns -1 when the server sends no length; the max then becomes 0.
            // A known length of 2,560,000 bytes gives a max of 2500.
            int total = con.getContentLength();
            pd.setMax(total / 1024);
            Log.i("total", "total111" + total);

            String fileName = StringUtil.getSafeDownloadDirectory() + "/DataLogger/";
            File myFile = new File(fileName);
            if (!myFile.exists()) {
                myFile.mkdir();
            }
          // The file name is the text after the last '=' in the URL: a URL ending in "=ABC" yields
          // ABC.pdf. getName keeps only the last path component, so the file lands directly in the
          // DataLogger folder.
          String name[] = url.split("=");

             fileName = new File(myFile, new File(name[name.length-1] + ".pdf").getName()).getPath();
            File file = new File(fileName);
            // Any earlier export with the same name is deleted first, so a repeated download
            // replaces it.
            if (file.exists())
            {
                file.delete();
            }
            Log.i("exception111", "exception111:" + fileName);

            byte[] buf = new byte[1024];

            int len = 0, process = 0;
            os = new FileOutputStream(fileName);
            // Copies in 1 KB chunks and updates the progress in whole kilobytes; process counts
            // the bytes written.
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                process += len;
                pd.setProgress(process / 1024);
            }
            os.close();
            is.close();
            pd.dismiss();
            // The file is opened only when the length was unknown or every announced byte arrived.
            // A short read ends with the dialog dismissed and nothing opened.
            if (total < 0 || process == total) {
                try {
                    Log.i("fileName", "fileName:" + fileName);
                    Intent intent = StringUtil.getWordFileIntent(fileName);
                    startActivity(intent);
                } catch (Exception e) {
                    // Reached when no app can handle the intent; the toast goes to the UI thread
                    // because this code runs on the download thread.
                    getActivity().runOnUiThread(() -> Toast.makeText(App.getmContext(), "没有找到打开该文件的应用程序", Toast.LENGTH_SHORT).show());
                }
            }

        } catch (Exception e) {
            // A bad URL, a connection error or a write error dismisses the dialog and shows a
            // failure toast on the UI thread.
            e.printStackTrace();
            pd.dismiss();
            getActivity().runOnUiThread(() -> Toast.makeText(App.getmContext(), "下载失败", Toast.LENGTH_SHORT).show());
        } finally {
            // The streams are already closed on the normal path; these calls cover early exits,
            // and closeQuietly skips null and swallows close errors.
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Entry point for page JavaScript. The argument is appended to "http:", so the page passes the
     * address without its scheme, for example starting with "//".
     */
    @JavascriptInterface
    public void WebToAndroid( String web) {

        Log.i("webMessage", "http:" + web);

        // JavaScript bridge calls arrive off the UI thread, and xiazia builds and shows a
        // ProgressDialog, so it is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                xiazia("http:"+web);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new adapter is set on each start; it reads mTemDatas and mHumDatas live, so later data
        // changes only need notifyDataSetChanged.
        mAdapter = new ListDataAdapter();
        lvData.setAdapter(mAdapter);

    }

    @Override
    public void onStop() {
        super.onStop();
        if (lvData != null) {
            // Removes the header while the view still exists; clearing mHeaderView lets a later
            // inflation build a fresh header.
            lvData.removeHeaderView(mHeaderView);
            mHeaderView = null;
        }
    }

    private void addHeaderView() {
        if (mHeaderView == null) {
            mHeaderView = View.inflate(mActivity, R.layout.view_device_ble_sub_data_item, null);
            ViewHolder holder = new ViewHolder(mHeaderView);
            holder.tvData.setText(AppUtils.getTemUnit());
            if (bleDevice.isHumDevice()) {
                holder.tvHumData.setVisibility(View.VISIBLE);
                holder.tvHumData.setText("RH%");
            } else {
                holder.tvHumData.setVisibility(View.GONE);
            }

            lvData.addHeaderView(mHeaderView);
        }
    }

    @Override
    public void onDataChange(List<BleDataBean> temDatas, List<BleDataBean> humDatas) {
        // A null temperature list is ignored, so the previous readings, list and batches stay as
        // they were.
        if (temDatas == null) {
            return;
        }
        mTemDatas = temDatas;
        // Humidity data is kept only for humidity devices; otherwise mHumDatas keeps its old value
        // and is never read.
        if (bleDevice.isHumDevice()) {
            mHumDatas = humDatas;
        }
        mAdapter.notifyDataSetChanged();
        Log.i("temphum", "temphum111:" + mTemDatas.size());

        // The batches are rebuilt from scratch. For humidity devices, humDatas must have at least
        // as many entries as temDatas, because each index is read from both lists.
        list.clear();
        list1.clear();
        list2.clear();
        // Example splits: 3,000 readings go into list only; 7,000 give list 5000 and list1 2000;
        // 12,345 give list 5000, list1 5000 and list2 2345.
        if (mTemDatas.size()<5000) {
            for (int i = 0; i < mTemDatas.size(); i++) {
                Devadd devadd = new Devadd();
                devadd.setTemperature(AppUtils.getTemStr(mTemDatas.get(i).getData()));
                devadd.setTimeStamp(AppUtils.convertFormat(mTemDatas.get(i).getTime()));
                if (bleDevice.isHumDevice()) {
                    devadd.setHumidity(mHumDatas.get(i).getData() + "");
                }
                list.add(devadd);

            }
        }else if(mTemDatas.size()>=5000 && mTemDatas.size()<10000){
            for (int i = 0; i < mTemDatas.size(); i++) {
                if (i<5000) {
                    Devadd devadd = new Devadd();
                    devadd.setTemperature(AppUtils.getTemStr(mTemDatas.get(i).getData()));
                    if (bleDevice.isHumDevice()) {
                        devadd.setHumidity(mHumDatas.get(i).getData() + "");
                    }
                    devadd.setTimeStamp(AppUtils.convertFormat(mTemDatas.get(i).getTime()));
                    list.add(devadd);
                } else {
                    Devadd devadd = new Devadd();
                    devadd.setTemperature(AppUtils.getTemStr(mTemDatas.get(i).getData()));
                    if (bleDevice.isHumDevice()) {
                        devadd.setHumidity(mHumDatas.get(i).getData() + "");
                    }
                    devadd.setTimeStamp(AppUtils.convertFormat(mTemDatas.get(i).getTime()));
                    list1.add(devadd);
                }        }
            }else if (mTemDatas.size()>=10000) {
            for (int i = 0; i < 5000; i++) {
                Devadd devadd = new Devadd();
                devadd.setTemperature(AppUtils.getTemStr(mTemDatas.get(i).getData()));
                if (bleDevice.isHumDevice()) {
                    devadd.setHumidity(mHumDatas.get(i).getData() + "");
                }
                devadd.setTimeStamp(AppUtils.convertFormat(mTemDatas.get(i).getTime()));
                list.add(devadd);
            }
            for(int j=5000;j<10000;j++){
                Devadd devadd = new Devadd();
                devadd.setTemperature(AppUtils.getTemStr(mTemDatas.get(j).getData()));
                if (bleDevice.isHumDevice()) {
                    devadd.setHumidity(mHumDatas.get(j).getData() + "");
                }
                devadd.setTimeStamp(AppUtils.convertFormat(mTemDatas.get(j).getTime()));
                list1.add(devadd);
            }

            for(int l =10000;l<mTemDatas.size();l++){
                Devadd devadd = new Devadd();
                devadd.setTemperature(AppUtils.getTemStr(mTemDatas.get(l).getData()));
                if (bleDevice.isHumDevice()) {
                    devadd.setHumidity(mHumDatas.get(l).getData() + "");
                }
                devadd.setTimeStamp(AppUtils.convertFormat(mTemDatas.get(l).getTime()));
                list2.add(devadd);
            }

        }
        Log.i("temphum", "temphum111:" + list.size());
        Log.i("temphum", "temphum111:" +list1.size());
        Log.i("temphum", "temphum111:" +list2.size());
        // Once any batch has been rejected (set is 2), new data still refreshes the list but is no
        // longer uploaded.
        if (set == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each upload gets a new thread, so Looper.prepare, which may run only once
                    // per thread, is called once here; the whole upload chain then runs
                    // synchronously on this thread.
                    Looper.prepare();

                    try {
                        String path1 = "https://bridge.datalog.example/api/Ble/DevUpload";
                        sendHttpPost(path1, list);
                    } catch (Exception e) {
                        Log.i("temphum", "temphum111:" + e.toString());
                        e.printStackTrace();
                        // Network, HTTP or JSON errors from any stage of the chain land here. They
                        // dismiss the refresh dialog and show the failure toast, but leave set at
                        // 1.
                        getActivity().runOnUiThread(() -> {
                            dismissProgressDialog();
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                        });
                    }

                }
            }).start();
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * First stage of the upload chain: posts a batch as JSON, then decides on ResponseCode. It
     * must run off the UI thread because execute blocks.
     */
    public void sendHttpPost(String path, List datas) throws Exception {
        // The window starts now and ends 7000 ms later, both formatted in GMT+08; a call at
        // 12:00:00 there gives 12:00:00 to 12:00:07.
        time1=getCurrentTime(Calendar.getInstance().getTimeInMillis());
        time2=getCurrentTime(Calendar.getInstance().getTimeInMillis()+7000);
        Log.i("temphum1","ceshi111:"+time1);
        Log.i("temphum1","ceshi111:"+time2);

        // The dialog stays up across all chained stages until send() or a rejection dismisses it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getActivity());
            }
        });
        HttpBleDevAddRequest request = new HttpBleDevAddRequest();
        request.setDevData(datas);
        request.setUserName("admin");
        request.setPass("YOUR_PASSWORD");
        request.setSignature("YOUR_SIGNATURE");
        request.setDeviceNo(BleDeviceDetailActivity.mBleDevice.getDeviceNumber());
        request.setTimeZone("");
        request.setEmail("");
        // A new client is created for this one request and closed in the finally block together
        // with the response.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(path);
        httpPost.addHeader("Content-Type", "application/json");
        String data = getJsonStringByEntity(request);
        StringEntity stringEntity = new StringEntity(data, "UTF-8");
        httpPost.setEntity(stringEntity);
        CloseableHttpResponse response = httpClient.execute(httpPost);
        try {
        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
        JSONObject jsonObject = new JSONObject(responseString);
        // getString throws if the key is missing, and that exception propagates to the catch in
        // onDataChange.
        String ResponseCode = jsonObject.getString("ResponseCode");
        Log.i("temphum", "1temphum111:" + ResponseCode);
        // On 0x0001, fewer than 5000 readings means list held everything, so the chain goes
        // straight to send(); otherwise list1 is posted next.
        if (ResponseCode.equals("0x0001")) {
            if (mTemDatas.size() < 5000) {
                send("https://bridge.datalog.example/api/Ble/ExecBee");
            } else {
                sendHttpPost1("https://bridge.datalog.example/api/Ble/DevUpload", list1);
            }
        } else {
            // Any other code reloads the page, blocks future uploads by setting set to 2, and
            // shows the failure toast.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.reload();
                    set=2;
                    dismissProgressDialog();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });

        }
        } finally {
            response.close();
            httpClient.close();
        }
    }

    /**
     * Second stage: posts list1 and decides the same way. It doesn't touch the time window or the
     * dialog, so send() still uses the window from the first stage.
     */
    public void sendHttpPost1(String path, List datas) throws Exception {
        HttpBleDevAddRequest request = new HttpBleDevAddRequest();
        request.setDevData(datas);
        request.setUserName("admin");
        request.setPass("YOUR_PASSWORD");
        request.setSignature("YOUR_SIGNATURE");
        request.setDeviceNo(BleDeviceDetailActivity.mBleDevice.getDeviceNumber());
        request.setTimeZone("");
        request.setEmail("");
        CloseableHttpClient httpClient1 = HttpClients.createDefault();
        HttpPost httpPost1 = new HttpPost(path);
        httpPost1.addHeader("Content-Type", "application/json");

        String data = getJsonStringByEntity(request);
        StringEntity stringEntity = new StringEntity(data, "UTF-8");
        httpPost1.setEntity(stringEntity);
        CloseableHttpResponse response1 = httpClient1.execute(httpPost1);

        try {
        String responseString = EntityUtils.toString(response1.getEntity(), "UTF-8");
        JSONObject jsonObject = new JSONObject(responseString);
        String ResponseCode = jsonObject.getString("ResponseCode");
        Log.i("temphum", "2temphum111:" + ResponseCode);
        if (ResponseCode.equals("0x0001")) {
            // Below 10000 readings list2 is empty, so the chain finishes with send(); otherwise
            // list2 is posted as a third stage.
            if (mTemDatas.size() < 10000) {
                send("https://bridge.datalog.example/api/Ble/ExecBee");
            } else {
            sendHttpPost2("https://bridge.datalog.example/api/Ble/DevUpload",list2);
            }
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.reload();
                    set=2;
                    dismissProgressDialog();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();

                }
            });

        }
        } finally {
            response1.close();
            httpClient1.close();
        }
    }
    /**
     * Last stage: posts list2, and on 0x0001 always ends with send().
     */
    public void sendHttpPost2(String path, List datas) throws Exception {
        HttpBleDevAddRequest request = new HttpBleDevAddRequest();
        request.setDevData(datas);
        request.setUserName("admin");
        request.setPass("YOUR_PASSWORD");
        request.setSignature("YOUR_SIGNATURE");
        request.setDeviceNo(BleDeviceDetailActivity.mBleDevice.getDeviceNumber());
        request.setTimeZone("");
        request.setEmail("");
        CloseableHttpClient httpClient1 = HttpClients.createDefault();
        HttpPost httpPost1 = new HttpPost(path);
        httpPost1.addHeader("Content-Type", "application/json");

        String data = getJsonStringByEntity(request);
        StringEntity stringEntity = new StringEntity(data, "UTF-8");
        httpPost1.setEntity(stringEntity);
        CloseableHttpResponse response1 = httpClient1.execute(httpPost1);

        try {
        String responseString = EntityUtils.toString(response1.getEntity(), "UTF-8");
        JSONObject jsonObject = new JSONObject(responseString);
        String ResponseCode = jsonObject.getString("ResponseCode");
        Log.i("temphum", "3temphum111:" + ResponseCode);
        if (ResponseCode.equals("0x0001")) {

            send("https://bridge.datalog.example/api/Ble/ExecBee");
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.reload();
                    set=2;
                    dismissProgressDialog();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();

                }
            });

        }
        } finally {
            response1.close();
            httpClient1.close();
        }
    }
    /**
     * Closing request of the chain. It reports the time window, the device number and the stored
     * location, then dismisses the dialog and reloads the page whatever the server answers.
     */
    private void send(String path){

        ExecBee execBee = new ExecBee();
        execBee.setBeginTime(time1);
        execBee.setEndTime(time2);
        execBee.setDeviceNo(BleDeviceDetailActivity.mBleDevice.getDeviceNumber());
        execBee.setPass("YOUR_PASSWORD");
        execBee.setSignature("YOUR_SIGNATURE");
        execBee.setUserName("admin");
        // Address and coordinates come from BleDeviceDetailActivity.prefer and default to empty
        // strings when they were never stored.
        execBee.setAddress(BleDeviceDetailActivity.prefer.getString("address",""));
        execBee.setXaxis(BleDeviceDetailActivity.prefer.getString("lat",""));
        execBee.setYaxis(BleDeviceDetailActivity.prefer.getString("lon",""));

        // The request body carries credentials, so it is not logged
        Log.i("data", "data1112temp");
        try {
            // Uses OkHttp with 60-second connect and read timeouts rather than the HttpClient used
            // for the batches; the request goes to the fixed ExecBee URL.
            OkHttpClient client1 = new OkHttpClient().newBuilder()
                    .connectTimeout(60000, TimeUnit.MILLISECONDS)
                    .readTimeout(60000, TimeUnit.MILLISECONDS)
                    .build();
            MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, getJsonStringByEntity(execBee));
            Request request1 = new Request.Builder()
                    .url("https://bridge.datalog.example/api/Ble/ExecBee")
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .build();
            Response response2 = client1.newCall(request1).execute();
            String responseString = response2.body().string();

            JSONObject jsonObject = new JSONObject(responseString);
            String ResponseCode = jsonObject.getString("ResponseCode");
            // Both outcomes dismiss the dialog and reload the page; only the toast text differs.
            // Unlike the batch stages, a rejection here leaves set unchanged.
            if(ResponseCode.equals("0x0001")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        view.reload();
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash1), Toast.LENGTH_SHORT).show();
                    }
                });
            }else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        view.reload();
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            // A network or parse failure dismisses the dialog but doesn't reload the page.
            e.printStackTrace();
            getActivity().runOnUiThread(() -> {
                dismissProgressDialog();
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Serializes with a default Gson instance, so the JSON field names follow the request classes'
     * Java field names.
     */
    public static String getJsonStringByEntity(Object object) {
        String jsonString = new Gson().toJson(object);
        return jsonString;
    }
    public void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
    /**
     * Resets the message on every call, so a reused dialog always shows the refreshing text.
     */
    public void showProgressDialog(Context context) {
        if (mDialog == null) {
            mDialog = new CustomDialog(context, R.style.CustomDialog);
        }
        mDialog.setMessages(getActivity().getResources().getString(R.string.freshing));
        mDialog.show();
    }
    /**
     * Always formats in GMT+08, whatever the device's time zone, as yyyy-MM-dd HH:mm:ss.
     */
    public String  getCurrentTime( long timeMills) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String date = sdf1.format(new Date(timeMills));
        Log.d("xxx-------->", "转换后时间: " + date);
        return date;

    }
    /**
     * Row count and row data come only from mTemDatas; humidity is looked up by the same position.
     */
    class ListDataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTemDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mTemDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when there is no view to recycle; a recycled row brings its
            // holder back through the view tag.
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.view_device_ble_sub_data_item, null);
                holder = new ViewHolder(convertView);
                holder.tvDate = convertView.findViewById(R.id.tv_date);
                holder.tvTime = convertView.findViewById(R.id.tv_time);
                holder.tvData = convertView.findViewById(R.id.tv_data);
                holder.tvHumData = convertView.findViewById(R.id.tv_hum_data);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BleDataBean data = mTemDatas.get(position);
            // Temperature-only devices hide the humidity cell. A humidity row beyond the end of
            // mHumDatas keeps its existing text.
            if (!bleDevice.isHumDevice()) {
                holder.tvHumData.setVisibility(View.GONE);
            } else {
                if (mHumDatas.size() > position) {
                    BleDataBean humData = mHumDatas.get(position);
                    holder.tvHumData.setText(humData.getData() + "%");
                }
            }
            // The formatted time is split at spaces into a date part and a clock part. If it
            // doesn't split into exactly two parts, both cells are left unchanged.
            String[] datestr = AppUtils.convertFormat(data.getTime()).split(" ");
            if (datestr.length == 2) {
                holder.tvDate.setText(datestr[0]);
                holder.tvTime.setText(datestr[1]);
            }
            holder.tvData.setText(AppUtils.getTemStr(data.getData()));
            return convertView;
        }


    }


    /**
     * Binds the four row cells by id through ButterKnife; getView also sets the same fields with
     * findViewById right after creating it.
     */
    static class ViewHolder {
        @BindView(R.id.tv_date)
        TextView tvDate;
        @BindView(R.id.tv_time)
        TextView tvTime;
        @BindView(R.id.tv_data)
        TextView tvData;

        @BindView(R.id.tv_hum_data)
        TextView tvHumData;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
