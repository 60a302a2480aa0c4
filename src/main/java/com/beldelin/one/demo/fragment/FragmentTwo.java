/*
 * Shows a device details page in a WebView and lets that page start PDF downloads and file picks,
 * while a background thread uploads saved payloads once the view is created. onCreateView reads
 * one to three payload strings from MainActivity2.prefer, chosen by MainActivity2.set, and loads
 * the page. It then starts a chain: sendHttpPost posts data1, and each matching ResponseCode moves
 * on to sendHttpPost1, sendHttpPost2 or send, which posts an ExecBee built from the time window
 * that sendHttpPost stored in time1 and time2. The chain ends by hiding the shared mDialog, with a
 * reload and a toast, or with only the failure toast when an exception reaches a catch. Downloads
 * start from WebToAndroid or onLoadResource, share the pd progress dialog and then open the saved
 * file, while chooser callbacks wait in uploadMessage or mUploadMessage until onActivityResult
 * answers them.
 */
package com.beldelin.one.demo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity2;
import com.beldelin.one.demo.utils.Lg;
import com.beldelin.one.entry.ExecBee;
import com.beldelin.one.utils.CustomDialog;
import com.beldelin.one.utils.StringUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FragmentTwo extends Fragment {
    /**
     * The page view, reloaded from the upload chain through runOnUiThread because background
     * threads must not touch it directly.
     */
    WebView  view;
    /**
     * Upload payloads filled in onCreateView; each stays empty when MainActivity2.set does not
     * reach it, e.g. set 1 fills data1 and data2 and leaves data3 empty.
     */
    String data1 = "";
    String data2 = "";
    String data3 = "";
    public static final int NONE = 0;
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    /**
     * Request code for the array-based chooser started in onShowFileChooser; onActivityResult
     * matches it to answer uploadMessage.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for the single-Uri openFileChooser overloads, matched in onActivityResult to
     * answer mUploadMessage.
     */
    private final static int FILECHOOSER_RESULTCODE = 2;
    /**
     * Activity captured in onCreate and used later for toasts and for building pd.
     */
    Context context;
    /**
     * Download dialog created on the UI thread in xiazia and updated by the download thread;
     * onLoadResource checks it so a second download does not start while one is showing.
     */
    ProgressDialog pd;
    /**
     * Pending multi-file callback from the page; it must be answered once and then set to null so
     * the next request starts clean.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private final int IMAGE_OPEN = 4;
    /**
     * Pending single-Uri callback from the openFileChooser overloads, answered in
     * onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @SuppressLint("JavascriptInterface")
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.web_activity, container, false);


        // set picks how many payloads to read: 0 gives data1, 1 gives data1 and data2, 2 gives all
        // three; any other value leaves all three empty.
        if (MainActivity2.set == 0) {
            data1 = MainActivity2.prefer.getString("data1", "");
        } else if (MainActivity2.set == 1) {
            data1 = MainActivity2.prefer.getString("data1", "");
            data2 = MainActivity2.prefer.getString("data2", "");
        } else if (MainActivity2.set == 2) {
            data1 = MainActivity2.prefer.getString("data1", "");
            data2 = MainActivity2.prefer.getString("data2", "");
            data3 = MainActivity2.prefer.getString("data3", "");
        }


        view = (WebView) v.findViewById(R.id.webview);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setAllowContentAccess(true);
        // Exposes this fragment to page scripts as "android"; only methods marked
        // @JavascriptInterface, here WebToAndroid, can be called from the page.
        view.addJavascriptInterface(this, "android");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        view.getSettings().setSupportZoom(false);
        view.getSettings().setBuiltInZoomControls(true);
        view.getSettings().setDisplayZoomControls(false);
        //隐藏滚动条
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setLoadWithOverviewMode(true);

        /** 字体显示的默认大小*/
        view.getSettings().setDefaultFontSize(15);

        // The same object is registered a second time under another name, so page scripts can
        // reach WebToAndroid through either name.
        view.addJavascriptInterface(this, "wst");
        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        // With LOAD_NO_CACHE and the cache cleared just below, each page load is fetched from the
        // network.
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.clearCache(true);
        view.clearFormData();

        getActivity().getCacheDir().delete();


        view.setWebChromeClient(new WebChromeClient() {


            protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                FragmentTwo.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);

            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier chooser request still pending is completed with null, meaning no
                // files, before the new callback replaces it.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;
                // The intent is built from the page's file input settings, such as its accepted
                // types.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the intent, the callback is dropped and false tells
                    // the WebView that no chooser was shown.
                    uploadMessage = null;
                    Toast.makeText(context, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }

            @SuppressLint("NewApi")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.i("onJsAlert", "onJsConfirm:" + message);
                return super.onJsConfirm(view, url, message, result);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        // This client replaces the one set above, so its host routing, SSL handling and PDF
        // detection are what the view uses.
        view.setWebViewClient(new ExampleWebViewClient());
        //设置使用支持utf-8的格式打开
        view.getSettings().setDefaultTextEncodingName("utf-8");

        // The page address is built from StringUtil.address with a hash route and three query
        // values: the device id, a MAC-based uuid and a language code mapped from the system
        // language.
        view.loadUrl(StringUtil.address + "/#/details?id=" + MainActivity2.id + "&uuid=" + StringUtil.getMacAddress()+"&lg="+ StringUtil.language(Locale.getDefault().getLanguage()));

        // Network calls run on this thread because Android rejects them on the main thread;
        // Looper.prepare gives the thread a looper for code that needs one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    sendHttpPost("https://bridge.example/api/Ble/DevUpload", data1);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions thrown by sendHttpPost, sendHttpPost1 or sendHttpPost2, such as
                    // network errors, non-JSON bodies or a missing ResponseCode, end here with the
                    // dialog hidden and the failure toast.
                    showUploadFailed();
                }
            }
        }).start();


        return v;
    }

    //show progress dialog and download file in background
    private void xiazia(String url) {
        // pd is assigned before the thread starts, so download updates this dialog; the caller is
        // expected to be on the UI thread.
        pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置水平进度条
        pd.setCancelable(true);//设置进度条是否可以按退回键取消
        pd.setMessage(getActivity().getResources().getString(R.string.daochu));
        // Progress is counted in kilobytes, so the label reads as current KB over total KB.
        pd.setProgressNumberFormat("%1d KB/%2d KB");
        // This later call overrides the setCancelable(true) above, so the back key cannot close
        // the dialog during a download.
        pd.setCancelable(false);
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url);
            }
        }).start();


    }

    //download file
    private void download(String url) {

        try {
            //获取一个远程连接
            URLConnection cn = new URL(url).openConnection();
            //获取文件输入流
            InputStream is = cn.getInputStream();
            //得到文件总大小
            int sum = cn.getContentLength();
            int current = 0;
            //设置文件总大小
            pd.setMax(sum / 1024);
            Log.i("total", "total111" + sum);
            String destDir = StringUtil.getSafeDownloadDirectory() + "/Exampleco/";
            File file = new File(destDir);
            if (!file.exists()) {
                // mkdir creates only the last folder, so the parent download directory must
                // already exist.
                file.mkdir();   //创建文件夹
            }
            // The file name is the text after the last "=", e.g. a URL ending in "id=42" is saved
            // as "42.pdf"; a URL without "=" uses the whole URL as the name.
            String[] strings = url.split("=");
            String filename = destDir + strings[strings.length - 1] + ".pdf";
            File fileFile = new File(filename);
            // The resolved path must sit inside destDir; a name that climbs out with ".." or
            // separators fails this check, and the download stops with the stream closed and the
            // dialog hidden.
            if (!fileFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                is.close();
                pd.dismiss();
                return;
            }
            // Any earlier copy with the same name is removed before writing.
            if (fileFile.exists()) {
                fileFile.delete();
            }

            Log.i("exception111", "exception111:" + filename);
            // Reads in 1 KB chunks; current counts bytes so the progress in KB can be compared
            // with sum afterwards.
            byte[] bs = new byte[1024];
            int buffer = 0;
            OutputStream os = null;
            try {
                os = new FileOutputStream(filename);
                while ((buffer = is.read(bs)) != -1) {
                    os.write(bs, 0, buffer);
                    current = current + buffer;

                    pd.setProgress(current / 1024);
                }
            } finally {
                // The nested finally closes the input stream even when closing the output stream
                // throws.
                try {
                    if (os != null) {
                        os.close();
                    }
                } finally {
                    is.close();
                }
            }
            pd.dismiss();
            // The file is opened only when the size was unknown or every announced byte arrived; a
            // short transfer leaves the file saved but unopened.
            if (sum < 0 || current == sum) {
                try {
                    Log.i("fileName", "fileName:" + filename);
                    Intent intent = StringUtil.getWordFileIntent(filename);
                    startActivity(intent);

                } catch (Exception e) {
                    // This code runs on the download thread, so the toast is posted to the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "没有找到打开该文件的应用程序", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Errors here are only logged; the user gets no message from this catch.
            e.printStackTrace();
        }
    }

    /**
     * Page scripts call this on a WebView thread rather than the UI thread, so xiazia, which
     * builds a dialog, is posted to the UI thread. The argument gets "https:" prefixed, so the
     * page passes an address starting with "//".
     */
    @JavascriptInterface
    public void WebToAndroid(String ss) {

        Log.i("webMessage", "http:" + ss);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                xiazia("https:" + ss);
            }
        });

    }

    /**
     * time1 and time2 are written by sendHttpPost and read later by send as the start and end of
     * the ExecBee window.
     */
    private String time1 = "";
    private String time2 = "";
    private String time = "";

    private void sendHttpPost(String path, String data11) throws Exception {
        time1 = getCurrentTime(Calendar.getInstance().getTimeInMillis());
        // The window spans seven seconds from now, e.g. a start of 12:00:00 gives an end of
        // 12:00:07 in the GMT+08 zone used by getCurrentTime.
        time2 = getCurrentTime(Calendar.getInstance().getTimeInMillis() + 7000);
        Log.i("temphum1", "data111:" + data11);

        // Posted to the UI thread because this method runs on the upload thread and dialogs must
        // be shown from the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getActivity());
            }
        });
        // The client is closed in the finally block whether or not the request succeeds.
        CloseableHttpClient httpclient = HttpClients.createDefault();  //开启一个客户端 HTTP 请求
        String strResult;
        try {
            HttpPost httppost = new HttpPost(path); //创建 HTTP POST 请求
            httppost.addHeader("Content-Type", "application/json");
            // The payload string is sent as it is, as a UTF-8 body labelled JSON.
            StringEntity se = new StringEntity(data11, "UTF-8");
            httppost.setEntity(se);

            HttpResponse httpresponse = httpclient.execute(httppost);

            HttpEntity httpentity = httpresponse.getEntity();
            strResult = EntityUtils.toString(httpentity, "UTF-8");
        } finally {
            httpclient.close();
        }
        JSONObject jo = null;
        String ResponseCode = "";
        // JSONObject throws on a body that is not JSON and getString throws when ResponseCode is
        // absent; both exceptions go up to the thread's catch in onCreateView.
        jo = new JSONObject(strResult);
        ResponseCode = jo.getString("ResponseCode");
        Lg.i("ceshi111:1" + ResponseCode);

        // On a match, set 0 finishes with send; any other set posts data2 next. Any other code
        // hides the dialog, reloads the page and shows the failure toast.
        if (ResponseCode.equals("0x0001")) {
            if (MainActivity2.set == 0) {
                send("https://bridge.example/api/Ble/ExecBee");
            } else {
                sendHttpPost1("https://bridge.example/api/Ble/DevUpload", data2);
            }

        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Second step of the chain; it leaves time1 and time2 as sendHttpPost set them, so send still
     * uses the window from the first step.
     */
    private void sendHttpPost1(String path, String data22) throws Exception {
        CloseableHttpClient httpclient = HttpClients.createDefault();  //开启一个客户端 HTTP 请求
        String strResult;
        try {
            HttpPost httppost = new HttpPost(path); //创建 HTTP POST 请求
            httppost.addHeader("Content-Type", "application/json");
            StringEntity se = new StringEntity(data22, "UTF-8");
            httppost.setEntity(se);
            HttpResponse httpresponse = httpclient.execute(httppost);

            HttpEntity httpentity = httpresponse.getEntity();
            strResult = EntityUtils.toString(httpentity, "UTF-8");
        } finally {
            httpclient.close();
        }

        JSONObject jo = null;
        String ResponseCode = "";
        jo = new JSONObject(strResult);
        ResponseCode = jo.getString("ResponseCode");
        Lg.i("ceshi111:2" + ResponseCode);
        if (ResponseCode.equals("0x0001")) {
            // On a match, set 1 finishes with send here, while any other set posts data3 through
            // sendHttpPost2.
            if (MainActivity2.set == 1) {
                send("https://bridge.example/api/Ble/ExecBee");
            } else {
                sendHttpPost2("https://bridge.example/api/Ble/DevUpload", data3);
            }


        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Third step; on a matching ResponseCode the chain always moves on to send.
     */
    private void sendHttpPost2(String path, String data33) throws Exception {
        CloseableHttpClient httpclient = HttpClients.createDefault();  //开启一个客户端 HTTP 请求
        String strResult;
        try {
            HttpPost httppost = new HttpPost(path); //创建 HTTP POST 请求
            httppost.addHeader("Content-Type", "application/json");
            StringEntity se = new StringEntity(data33, "UTF-8");
            httppost.setEntity(se);
            HttpResponse httpresponse = httpclient.execute(httppost);

            HttpEntity httpentity = httpresponse.getEntity();
            strResult = EntityUtils.toString(httpentity, "UTF-8");
        } finally {
            httpclient.close();
        }

        JSONObject jo = null;
        String ResponseCode = "";
        jo = new JSONObject(strResult);
        ResponseCode = jo.getString("ResponseCode");
        Lg.i("ceshi111:3" + ResponseCode);
        if (ResponseCode.equals("0x0001")) {
            send("https://bridge.example/api/Ble/ExecBee");
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    private void send(String path) {

        // The ExecBee carries the stored time window, the device id and address and coordinates
        // read from MainActivity2.prefer.
        ExecBee temhum = new ExecBee();
        temhum.setBeginTime(time1);
        temhum.setEndTime(time2);
        temhum.setDeviceNo(MainActivity2.id);
        temhum.setPass("PASSWORD_PLACEHOLDER");
        temhum.setSignature("SIGNATURE_PLACEHOLDER");
        temhum.setUserName("admin");
        temhum.setAddress(MainActivity2.prefer.getString("address", ""));
        temhum.setXaxis(MainActivity2.prefer.getString("lat", ""));
        temhum.setYaxis(MainActivity2.prefer.getString("lon", ""));
        Log.i("data", "data111temp:" + getJsonStringByEntity(temhum));
        try {
            // Connect and read timeouts are both 60 seconds, so a stalled server can hold this
            // thread for up to a minute per phase.
            OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)//设置连接超时时间
                    .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)//设置读取超时时间
                    .build();
            RequestBody body;
            body = RequestBody.create(MediaType.parse("application/json"), getJsonStringByEntity(temhum));

            Request request = new Request.Builder()
                    .url("https://bridge.example/api/Ble/ExecBee")
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // execute is synchronous and blocks the calling upload thread until the response
            // arrives.
            Response response = client.newCall(request).execute();
            JSONObject jo = null;
            String ResponseCode = "";

            // string() reads the whole body into memory.
            String data = response.body().string();

            jo = new JSONObject(data);


            ResponseCode = jo.getString("ResponseCode");


            // Both branches hide the dialog and reload the page; only the toast differs, with
            // shuju_flash1 on a match and shuju_flash2 otherwise.
            if (ResponseCode.equals("0x0001")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        view.reload();
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash1), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        view.reload();
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                    }
                });
            }


        } catch (
                Exception e) {
            // Exceptions are caught here and do not propagate, so the thread's catch in
            // onCreateView never sees failures from this step.
            e.printStackTrace();
            showUploadFailed();
        }


    }

    /**
     * Created on first use and reused, so repeated shows share one dialog instance.
     */
    public CustomDialog mDialog = null;

    /**
     * Must run on the UI thread; sendHttpPost posts it there.
     */
    public void showProgressDialog(Context context) {
        if (mDialog == null) {
            mDialog = new CustomDialog(context, R.style.CustomDialog);
        }
        mDialog.setMessages(getActivity().getResources().getString(R.string.freshing));
        mDialog.show();
    }

    public void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void showUploadFailed() {
        final Activity activity = getActivity();
        // Returns quietly when the fragment has no activity, since the upload can finish after the
        // fragment is detached.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                Toast.makeText(activity, activity.getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getJsonStringByEntity(Object object) {

        Gson gson = new Gson();

        // Gson serializes the object's fields into the JSON body used by send.
        String strJson = gson.toJson(object);

        return strJson;
    }

    public String getCurrentTime(long timeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The zone is fixed at GMT+08 whatever the device zone is, e.g. 0 ms formats as
        // "1970-01-01 08:00:00".
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));

        Date date = new Date(timeInMillis);

        String time = sdf.format(date);

        Log.d("xxx-------->", "转换后时间: " + time);

        return time;
    }

    private class ExampleWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Any certificate error cancels the load, so such pages are not shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("url11111111111", "url1111:" + url);
            // The app's pages, http or https, stay in the view; other sites open outside it.
            if (Uri.parse(StringUtil.address).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    // When no app can open the URL, the error is logged and the link does nothing;
                    // true is returned in both branches, so the WebView never loads the URL on its
                    // own.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("url11111111112", "url1111:" + url);
            super.onPageFinished(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("url11111111113", "url1111:" + url);
            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onLoadResource(WebView view, String url) {
            Log.i("url11111111114", "url1111:" + url);
            // Called for every resource the page loads; a PDF URL starts a download only when no
            // download dialog is showing, so repeated requests for it do not start parallel
            // downloads.
            if (url.contains("https://mp.example/api/home/pdf") && (pd == null || !pd.isShowing())) {
                xiazia(url);
            }
            super.onLoadResource(view, url);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On API 21 and above only REQUEST_SELECT_FILE is handled and other codes are ignored;
        // below it, FILECHOOSER_RESULTCODE answers mUploadMessage and any other code shows the
        // failure toast.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                // parseResult gives null when the user cancels, which tells the page that no files
                // were chosen; the callback is then cleared.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // Gives null when the picker was cancelled or returned no intent, otherwise the picked
            // content Uri.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        } else
            Toast.makeText(context, "Failed to Upload Image", Toast.LENGTH_LONG).show();
    }
}
