/*
 * Shows a device's web page and uploads temperature records read from a tag to a remote service.
 * initData registers two broadcast actions. "instruct" saves the device id in the imei field and
 * in shared preferences. "record" sends the current tag to the worker thread, after giving
 * mHandler to UIUtils. MyHandler parses a record string into times and temperatures, splits them
 * into up to three Devadd batches and starts an upload thread. That thread chains sendHttpPost,
 * sendHttpPost1 and sendHttpPost2 as the set field requires, ending in send, while the uploading
 * flag holds back new records.
 */
package com.beldelin.one.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldelin.one.MainActivity;
import com.beldelin.one.R;
import com.beldelin.one.demo.utils.Lg;
import com.beldelin.one.entry.Devadd;
import com.beldelin.one.entry.ExecBee;
import com.beldelin.one.entry.HttpBleDevAddRequest;
import com.beldelin.one.tools.BroadcastManager;
import com.beldelin.one.utils.LogUtil;
import com.beldelin.one.utils.NFCUtils;
import com.beldelin.one.utils.SpUtils;
import com.beldelin.one.utils.StringUtil;
import com.beldelin.one.utils.UIUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RecordActivity extends BaseActivity {
    private RelativeLayout relative;
    private TextView text_yincang;
    private TextView text_peizhi;
    /**
     * Parallel lists filled by MyHandler: entry k of mDateList holds the time of the reading at
     * entry k of mTpList, counted in seconds rather than milliseconds; both are cleared before
     * each parse.
     */
    private List<Date> mDateList = new ArrayList<>();
    private List<Float> mTpList = new ArrayList<>();
    /**
     * Built during field initialisation, so the no-argument Handler constructor binds it to the
     * looper of the thread creating the activity; MyHandler therefore dismisses dialogs and shows
     * toasts directly.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * Message what value sent with each "record" request; it matches case 2, the only case
     * MyHandler handles.
     */
    private int type = 2;
    /**
     * Batch count chosen by MyHandler: 0 means list only, 1 means list and list1, 2 means all
     * three; sendHttpPost and sendHttpPost1 read it to choose between the next batch and send.
     */
    int set = 0;
    /**
     * True from just before the upload thread starts until that thread ends; volatile because the
     * upload thread writes it and MyHandler reads it on the handler's thread.
     */
    private volatile boolean uploading = false;

    /* 声明 SharedPreferences */
    public static SharedPreferences prefer;
    /**
     * Static, and assigned in initData before either broadcast receiver can run, so the "instruct"
     * receiver can always write through sharedit.
     */
    public static SharedPreferences.Editor sharedit;

    /**
     * Set in sendHttpPost to the current time and to that time plus seven seconds; they are used
     * only to fill time1 and time2.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;

    /**
     * Device number sent in every request; only the "instruct" broadcast fills it, so it stays
     * empty until that broadcast arrives, even when preferences already hold a value.
     */
    String imei = "";

    /**
     * Begin and end of the upload window, written by sendHttpPost and read by send, so send must
     * run after sendHttpPost in the same chain.
     */
    private String time1 = "", time2 = "";

    /**
     * Base of the page loaded in the WebView; isPageUrl compares link hosts with the host of this
     * value.
     */
    private static final String PAGE_BASE_URL = "http://mp.example/";

    /**
     * File chooser request codes for onActivityResult: REQUEST_SELECT_FILE pairs with the Uri
     * array callback on API 21 and up, FILECHOOSER_RESULTCODE with the single Uri callback below
     * that.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 2;
    public ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Upload batches: list and list1 hold at most 5000 entries each, while list2 takes every
     * reading from index 10000 on, with no upper limit.
     */
    List<Devadd> list = new ArrayList<Devadd>();
    List<Devadd> list1 = new ArrayList<Devadd>();
    List<Devadd> list2 = new ArrayList<Devadd>();

    WebView view;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main1;
    }

    @Override
    protected void initView() {

        // Inherited flag kept true while this activity lives; onDestroy sets it back to false.
        isSendBroadCast = true;
    }

    @Override
    protected void initData() {
       /* 初始化储存器 */
        prefer = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is kept and reused; each "instruct" broadcast writes the id through it and
        // commits.
        sharedit = prefer.edit();

        //注册广播
        BroadcastManager.getInstance(mContext).addAction("record", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // obj carries the current tag and what carries type; UIUtils is given mHandler
                // before the message reaches the worker thread's handler.
                Message obtain = new Message();
                obtain.obj = mTag;
                obtain.what = type;
                UIUtils.setHandler(mHandler);
                mCommThread.getWorkerThreadHan().sendMessage(obtain);
            }
        });

        //注册广播
        BroadcastManager.getInstance(mContext).addAction("instruct", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Nothing is stored without a tag. The id is upper-cased and its colons removed,
                // so "ab:cd:ef" becomes "ABCDEF", and it is saved both in imei and in preferences,
                // where initData reads it for the page URL.
                if (mTag != null) {
                    Log.i("ceshi333", "ceshi333" + mStrId.toUpperCase());
                    imei = mStrId.toUpperCase().replace(":", "");
                    sharedit.putString("imei", imei);

                    // commit writes synchronously on this thread and its boolean result is
                    // ignored.
                    sharedit.commit();
                }
            }
        });

        //允许在主线程进行网络操作
        if (Build.VERSION.SDK_INT > 9) {
            // Lifts every StrictMode thread check for the current thread, which lets network and
            // disk work run on it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        text_yincang = (TextView) findViewById(R.id.text_yincang);
        relative = (RelativeLayout) findViewById(R.id.relative);
        text_peizhi = (TextView) findViewById(R.id.text_peizhi);
        text_peizhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(RecordActivity.this,MainActivity.class);
                startActivity(intent);
            }
        });
        text_yincang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the relative layout; no code in this class makes it visible again.
                relative.setVisibility(View.GONE);
            }
        });

        view = (WebView) findViewById(R.id.webview);//实例化WebView对象
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.getSettings().setJavaScriptEnabled(true);//允许执行Javascript脚本
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setAllowFileAccess(true);
        view.getSettings().setAllowContentAccess(true);
        // The activity is handed to page scripts under two names, "android" here and "wst" below,
        // and both refer to the same object.
        view.addJavascriptInterface(this, "android");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                // Links to the page's own host load inside this WebView; any other link, such as
                // "tel:123", goes to the system through ACTION_VIEW. Returning true in both cases
                // means the WebView never loads a link on its own.
                if (isPageUrl(newUrl)) {
                    view.loadUrl(newUrl);
                    return true;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
                } catch (ActivityNotFoundException e) {
                    // When no app can handle the link, it is dropped after the stack trace is
                    // printed.
                    e.printStackTrace();
                }
                return true;
            }
        });
        //设置是否支持缩放
        view.getSettings().setSupportZoom(false);

        // setSupportZoom(false) turns zooming off; the built-in controls are enabled but their
        // buttons stay hidden.
        view.getSettings().setBuiltInZoomControls(true);//支持缩放

        //不显示缩放按钮
        view.getSettings().setDisplayZoomControls(false);
        view.setHorizontalScrollBarEnabled(false);//水平不显示滚动条
        view.setVerticalScrollBarEnabled(false);//垂直不显示滚动条
        // A wide viewport combined with overview mode fits the page width to the screen.
        view.getSettings().setUseWideViewPort(true);
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setDefaultFontSize(15);
        view.addJavascriptInterface(this, "wst");//设置处理与Js 交互的内容
        // Caching is off and the cache and form data are cleared, so each visit fetches the page
        // afresh.
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不加载缓存内容
        view.clearCache(true);
        view.clearFormData();

        view.getSettings().setDefaultTextEncodingName("utf-8" );    //防止网页出现中文乱码

        Log.i("url", "urlhttp://mp.example/#/details?id=" + prefer.getString("imei", "") + "&uuid=" + StringUtil.getMacAddress());
        // The URL joins the saved imei, which is an empty string until an "instruct" broadcast has
        // stored one, the MAC address from StringUtil and a language code derived from the device
        // locale.
        view.loadUrl(PAGE_BASE_URL + "#/details?id=" + prefer.getString("imei", "") + "&uuid=" + StringUtil.getMacAddress() + "&lg=" + StringUtil.language(Locale.getDefault().getLanguage()));

    }

    private static boolean isPageUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return host != null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host.equalsIgnoreCase(Uri.parse(PAGE_BASE_URL).getHost());
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }
    /**
     * Created lazily by showProgressDialog and reused for every upload.
     */
    private ProgressDialog mDialog = null;

    /**
     * 持有Activity弱引用的Handler，处理读取到的温度记录
     */
    private class MyHandler extends Handler {

        /**
         * handleMessage reads the activity through this reference and ignores the message once the
         * reference has been cleared.
         */
        private final WeakReference<RecordActivity> mRecordFragmentWeakReference;

        public MyHandler(RecordActivity reference) {
            mRecordFragmentWeakReference = new WeakReference<RecordActivity>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final RecordActivity activity = mRecordFragmentWeakReference.get();
            if (activity == null) return;
            // Only what 2 is handled; messages with any other what fall through and are ignored.
            switch (msg.what) {
                case 2:
                    activity.dismiss();
                    // Message.obtain(msg) copies what and obj because the incoming message is
                    // recycled after handling; the copy is retried every 200 ms until uploading is
                    // false.
                    if (activity.uploading) {
                        // A label read during an upload waits for it instead of refilling its lists.
                        sendMessageDelayed(Message.obtain(msg), 200);
                        break;
                    }
                    // All five lists are cleared first, so each new record fully replaces the
                    // previous readings and batches.
                    activity.mTpList.clear();
                    activity.mDateList.clear();
                    activity.list.clear();
                    activity.list1.clear();
                    activity.list2.clear();
                    // msg.obj must be a StringBuffer, or the cast throws ClassCastException. A
                    // string without a comma is skipped with no toast.
                    StringBuffer history = (StringBuffer) msg.obj;
                    String historyStr = history.toString();
                    if (historyStr.contains(",")) {
                        // Field 0 holds the packed readings, field 4 the interval as a decimal int
                        // and field 5 the base time in hexadecimal; fields 1 to 3 are not read.
                        // Fewer than six fields throw ArrayIndexOutOfBoundsException, and
                        // non-numeric values throw NumberFormatException.
                        String[] split = historyStr.split(",");
                        String str = split[0];
                        int len = str.length();
                        int interval = Integer.parseInt(split[4]);
                        String base = split[5];
                        long baseTime = Long.parseLong(base, 16);
                        float tmp;
                        // The saved delay is multiplied by 60 so that it adds in seconds, the same
                        // unit as the base time; getCurrentTime later multiplies by 1000.
                        int delay = SpUtils.getIntValue("delay", 0) * 60;
                        // Each reading takes 8 characters, and the first 4 go to
                        // NFCUtils.strFromat; i/8 is the reading's index. With 24 characters,
                        // interval 60, base "3E8" (1000) and delay 2 (120), readings 0, 1 and 2
                        // get times 1120, 1180 and 1240. Each step needs at least i+4 characters,
                        // or substring throws.
                        for (int i = 0; i < len; i = i + 8) {
                            String string = split[0].substring(i, i + 4);
                            tmp = NFCUtils.strFromat(string);
                            activity.mDateList.add(new Date(delay + baseTime + interval * (i / 8)));
                            activity.mTpList.add(tmp);
                        }
                        LogUtil.d(split[0]);
                        //这里做的是根据数据的个数来区分上传的是单次还是分次的
                        if (activity.mTpList.size() < 5000) {
                            set = 0;
                            for (int i = 0; i < activity.mTpList.size(); i++) {
                                // Each Devadd carries the reading's time, formatted by
                                // getCurrentTime in GMT+08, and the float temperature as a string
                                // such as "36.5".
                                Devadd devadd = new Devadd();
                                //设置上传数据的时间，格式为：2041-03-13 22:00:36
                                devadd.setTimeStamp(getCurrentTime(activity.mDateList.get(i).getTime()));
                                devadd.setTemperature(activity.mTpList.get(i) + "");
                                list.add(devadd);
                            }
                        } else if (activity.mTpList.size() >= 5000 && activity.mTpList.size() < 10000) {
                            set = 1;
                            for (int i = 0; i < activity.mTpList.size(); i++) {
                                if (i < 5000) {
                                    Devadd devadd = new Devadd();
                                    //设置上传数据的时间，格式为：2041-03-13 22:00:36
                                    devadd.setTimeStamp(getCurrentTime(activity.mDateList.get(i).getTime()));
                                    devadd.setTemperature(activity.mTpList.get(i) + "");
                                    list.add(devadd);
                                } else {
                                    Devadd devadd = new Devadd();
                                    //设置上传数据的时间，格式为：2041-03-13 22:00:36
                                    devadd.setTimeStamp(getCurrentTime(activity.mDateList.get(i).getTime()));
                                    devadd.setTemperature(activity.mTpList.get(i) + "");
                                    list1.add(devadd);
                                }

                            }
                        } else if (activity.mTpList.size() >= 10000) {
                            // From 10000 readings on, every reading past index 9999 goes into
                            // list2, so 20000 readings still make three posts, the last with 10000
                            // entries.
                            set = 2;
                            for (int i = 0; i < activity.mTpList.size(); i++) {
                                if (i < 5000) {
                                    Devadd devadd = new Devadd();
                                    //设置上传数据的时间，格式为：2041-03-13 22:00:36
                                    devadd.setTimeStamp(getCurrentTime(activity.mDateList.get(i).getTime()));
                                    devadd.setTemperature(activity.mTpList.get(i) + "");
                                    list.add(devadd);
                                } else if (i >= 5000 && i < 10000) {
                                    Devadd devadd = new Devadd();
                                    //设置上传数据的时间，格式为：2041-03-13 22:00:36
                                    devadd.setTimeStamp(getCurrentTime(activity.mDateList.get(i).getTime()));
                                    devadd.setTemperature(activity.mTpList.get(i) + "");
                                    list1.add(devadd);
                                } else {
                                    Devadd devadd = new Devadd();
                                    //设置上传数据的时间，格式为：2041-03-13 22:00:36
                                    devadd.setTimeStamp(getCurrentTime(activity.mDateList.get(i).getTime()));
                                    devadd.setTemperature(activity.mTpList.get(i) + "");
                                    list2.add(devadd);
                                }

                            }
                        }

                        // An empty parse shows hint_text26 instead of starting an upload.
                        if (activity.mTpList.size() > 0) {

                            // The flag is set on this thread before start(), so a record arriving
                            // before the thread runs already waits; the thread clears it in
                            // finally whatever the outcome.
                            activity.uploading = true;
                            new Thread(new  Runnable() {
                                @Override
                                public void run() {
                                    // Gives this background thread its own Looper, so code running
                                    // on it can create Handlers.
                                    Looper.prepare();
                                    try {
                                        // The whole chain runs inside this call. Any exception
                                        // from sendHttpPost, sendHttpPost1, sendHttpPost2 or send
                                        // comes back here, and the catch hides the dialog and
                                        // shows shuju_flash2 on the UI thread.
                                        sendHttpPost("https://bridge.example/api/Ble/DevUpload", list);//这里是上传数据
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.dismissProgressDialog();
                                                Toast.makeText(activity, activity.getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } finally {
                                        activity.uploading = false;
                                    }
                                }
                            }).start();
                        } else {
                            Toast.makeText(activity.mContext, UIUtils.getString(R.string.hint_text26), Toast.LENGTH_LONG).show();
                        }

                    }
                    break;

            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the two receivers that initData registered, by their action names.
        super.onDestroy();
        isSendBroadCast = false;
        BroadcastManager.getInstance(mContext).destroy("record");
        BroadcastManager.getInstance(mContext).destroy("instruct");
    }


    /**
     * First upload step, run on the upload thread. It fixes the ExecBee time window, shows the
     * dialog and posts the batch as JSON. On ResponseCode "0x0001" it calls send when set is 0, or
     * continues with list1 otherwise. Any other code hides the dialog, reloads the page and shows
     * shuju_flash2, while network, parse and missing-key errors are thrown to the caller.
     */
    public void sendHttpPost(String url, final List lists) throws Exception {
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        // Calendar fields are lenient, so adding 7 to SECOND rolls over: a start of 23:59:58 gives
        // an end of 00:00:05 on the next day.
        startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH), startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), startCalendar.get(Calendar.SECOND));

        endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
                endCalendar.get(Calendar.DAY_OF_MONTH), endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), endCalendar.get(Calendar.SECOND) + 7);


        time1 = DateFormat.format("yyyy-MM-dd HH:mm:ss", startCalendar).toString();
        time2 = DateFormat.format("yyyy-MM-dd HH:mm:ss", endCalendar).toString();

        // Posted to the UI thread because this method runs on the upload thread.
        runOnUiThread(new  Runnable() {
            @Override
            public void run() {
                showProgressDialog();
            }
        });
        // The body carries the batch, fixed user name, password and signature strings, the imei
        // field as the device number, and an empty time zone and email.
        HttpBleDevAddRequest blereq = new HttpBleDevAddRequest();
        blereq.setDevData(lists);        //测温结果发送,单次最大能上传5000个数据
        blereq.setUserName("admin");
        blereq.setPass("YOUR_PASSWORD");
        blereq.setSignature("YOUR_SIGNATURE");
        blereq.setDeviceNo(imei);
        blereq.setTimeZone("");
        blereq.setEmail("");

        //调用接口(后台的地址，传的json字符串)
        //创建httpClient实例对象
        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        try {
        //创建post请求对象
        HttpPost httpPost = new HttpPost(url);
        //设置请求属性
        httpPost.addHeader("Content-Type", "application/json");
        // Gson converts the request to the JSON body, sent as UTF-8 with a JSON content type.
        httpPost.setEntity(new StringEntity(getJsonStringByEntity(blereq), "UTF-8"));
        //执行请求
        response = httpClient.execute(httpPost);
        //获取响应信息
        HttpEntity entity = response.getEntity();
        String content = EntityUtils.toString(entity, "UTF-8");
        JSONObject jsonObject = new JSONObject(content);
        // getString throws JSONException when ResponseCode is absent, and the JSONObject
        // constructor throws when the body is not a JSON object.
        String ResponseCode = jsonObject.getString("ResponseCode");

        if (ResponseCode.equals("0x0001")) {
            if (set == 0) {
                send("https://bridge.example/api/Ble/ExecBee");//上传成功后调用ExecBee接口
            } else {
                sendHttpPost1("https://bridge.example/api/Ble/DevUpload", list1);//这里是上传数据
            }

        } else {
            runOnUiThread(new  Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(RecordActivity.this, RecordActivity.this.getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });
        }
        } finally {
        if (response != null) response.close();
        httpClient.close();
        }
    }


    /**
     * Second step, for list1. It sends the same kind of request as sendHttpPost but keeps the
     * earlier time window and dialog. On "0x0001" it calls send when set is 1, or sendHttpPost2
     * with list2 otherwise.
     */
    public void sendHttpPost1(String url, final List lists1) throws Exception {

        HttpBleDevAddRequest blereq = new HttpBleDevAddRequest();
        blereq.setDevData(lists1);        //测温结果发送,单次最大能上传5000个数据
        blereq.setUserName("admin");
        blereq.setPass("YOUR_PASSWORD");
        blereq.setSignature("YOUR_SIGNATURE");
        blereq.setDeviceNo(imei);
        blereq.setTimeZone("");
        blereq.setEmail("");

        //调用接口(后台的地址，传的json字符串)
        //创建httpClient实例对象
        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        try {
        //创建post请求对象
        HttpPost httpPost = new HttpPost(url);
        //设置请求属性
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(getJsonStringByEntity(blereq), "UTF-8"));
        //执行请求
        response = httpClient.execute(httpPost);
        //获取响应信息
        HttpEntity entity = response.getEntity();
        String content = EntityUtils.toString(entity, "UTF-8");
        JSONObject jsonObject = new JSONObject(content);
        String ResponseCode = jsonObject.getString("ResponseCode");

        if (ResponseCode.equals("0x0001")) {

            if (set == 1) {
                send("https://bridge.example/api/Ble/ExecBee");//上传成功后调用ExecBee接口

            } else {
                sendHttpPost2("https://bridge.example/api/Ble/DevUpload", list2);
            }

        } else {
            runOnUiThread(new  Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(RecordActivity.this, RecordActivity.this.getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });
        }
        } finally {
        if (response != null) response.close();
        httpClient.close();
        }

    }

    /**
     * Third step, for list2, reached only when set is 2; on "0x0001" it always goes on to send.
     */
    public void sendHttpPost2(String url, final List lists2) throws Exception {

        HttpBleDevAddRequest blereq = new HttpBleDevAddRequest();
        blereq.setDevData(lists2);        //测温结果发送,单次最大能上传5000个数据
        blereq.setUserName("admin");
        blereq.setPass("YOUR_PASSWORD");
        blereq.setSignature("YOUR_SIGNATURE");
        blereq.setDeviceNo(imei);
        blereq.setTimeZone("");
        blereq.setEmail("");

        //调用接口(后台的地址，传的json字符串)
        //创建httpClient实例对象
        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        try {
        //创建post请求对象
        HttpPost httpPost = new HttpPost(url);
        //设置请求属性
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(getJsonStringByEntity(blereq), "UTF-8"));
        //执行请求
        response = httpClient.execute(httpPost);
        //获取响应信息
        HttpEntity entity = response.getEntity();
        String content = EntityUtils.toString(entity, "UTF-8");
        JSONObject jsonObject = new JSONObject(content);
        String ResponseCode = jsonObject.getString("ResponseCode");

        if (ResponseCode.equals("0x0001")) {

            send("https://bridge.example/api/Ble/ExecBee");//上传成功后调用ExecBee接口
        } else {
            runOnUiThread(new  Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(RecordActivity.this, RecordActivity.this.getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });
        }

        } finally {
        if (response != null) response.close();
        httpClient.close();
        }
    }

    /**
     * Final step: posts an ExecBee request for the window time1 to time2 with the device number.
     * Either outcome hides the dialog and reloads the page; "0x0001" shows shuju_flash1, and any
     * other code shows shuju_flash2.
     */
    private void send(String url) throws Exception {
        ExecBee blereq = new ExecBee();
        blereq.setBeginTime(time1);
        blereq.setEndTime(time2);
        blereq.setDeviceNo(imei);
        blereq.setPass("YOUR_PASSWORD");
        blereq.setSignature("YOUR_SIGNATURE");
        blereq.setUserName("admin");

        Log.i("data", "data111temp:" + time1 + " - " + time2);

        //调用接口(后台的地址，传的json字符串)
        //创建httpClient实例对象
        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        try {
        //创建post请求对象
        HttpPost httpPost = new HttpPost(url);
        //设置请求属性
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(getJsonStringByEntity(blereq), "UTF-8"));
        //执行请求
        response = httpClient.execute(httpPost);
        //获取响应信息
        HttpEntity entity = response.getEntity();

        String content = EntityUtils.toString(entity, "UTF-8");

        JSONObject jsonObject = new JSONObject(content);
        String ResponseCode = jsonObject.getString("ResponseCode");
        Lg.i("ceshi1112:" + ResponseCode);
        if (ResponseCode.equals("0x0001")) {
            runOnUiThread(new  Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(RecordActivity.this, RecordActivity.this.getResources().getString(R.string.shuju_flash1), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            runOnUiThread(new  Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                    view.reload();
                    Toast.makeText(RecordActivity.this, RecordActivity.this.getResources().getString(R.string.shuju_flash2), Toast.LENGTH_SHORT).show();
                }
            });

        }
        } finally {
        if (response != null) response.close();
        httpClient.close();
        }
    }


    /**
     * 把Java对象转换为json对象
     */
    public static String getJsonStringByEntity(Object entity) {
        String jsonStr = "";
        Gson gson = new Gson();
        // A new default Gson is used on each call, and by Gson's defaults, null fields are left
        // out of the JSON.
        jsonStr = gson.toJson(entity);
        return jsonStr;
    }

    /**
     * @param time       秒数
     */
    public static String getCurrentTime(final long time) {
        // Treats time as seconds since the epoch, multiplies it by 1000 and formats it in fixed
        // GMT+08 whatever the device zone, so 0 gives "1970-01-01 08:00:00". Each call builds its
        // own formatter, so concurrent calls share no formatter state.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 对北京时间进行转换
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String timeStamp = formatter.format(new Date(time * 1000));
        Log.d("xxx-------->", "转换后时间: " + timeStamp);
        return timeStamp;

    }

    /**
     * Must run on the UI thread; one dialog is reused and its message is reset on each call.
     */
    private void showProgressDialog() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
        }
        mDialog.setMessage(RecordActivity.this.getResources().getString(R.string.freshing));
        mDialog.show();
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    private void dismissProgressDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On API 21 and up, only REQUEST_SELECT_FILE is handled, and other codes are ignored
        // without a toast. Below 21, FILECHOOSER_RESULTCODE is handled, and any other code shows
        // the failure toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;

                // parseResult may return null, for example when the pick is cancelled; the
                // callback is still invoked and then cleared, so the page gets a single answer.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                uploadMessage.onReceiveValue(results);
                uploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return;
            }
            // A missing intent or a result other than RESULT_OK is passed on as null, and the
            // callback is cleared after its single call.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        } else {
            Toast.makeText(getBaseContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }
}
