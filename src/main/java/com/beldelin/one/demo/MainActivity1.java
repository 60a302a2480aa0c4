/*
 * Hosts the label configuration flow for the label id passed in the "labelid" extra. A two-page
 * ViewPager holds the book (configure) fragment at page 0 and the read fragment at page 1, and
 * page changes set the title and push 22 or 21 to the shared FragmentTypeViewModel. The public
 * static fields hold the values being configured; sendHttpPost and sendHttpPost1 turn them into
 * JSON requests and post them synchronously on the calling thread. Back navigation disconnects
 * through MainActivity's static presenter and returns to MainActivity, and dispatchTouchEvent
 * hides the soft keyboard when a touch lands outside the focused EditText.
 */
package com.beldelin.one.demo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.beldelin.one.R;
import com.beldelin.one.demo.connect.BleBookConfigPresenter;
import com.beldelin.one.demo.connect.BleReadPresenter;
import com.beldelin.one.demo.connect.FragmentConnectBook;
import com.beldelin.one.demo.connect.FragmentConnectRead;
import com.beldelin.one.demo.connect.FragmentTypeViewModel;
import com.beldelin.one.entry.HttpBleDevInfoRequest;
import com.beldelin.one.entry.UpdateDeviceInfo;
import com.google.gson.Gson;
import com.quadaria.label.driver.label.LabelSetting;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainActivity1 extends AppCompatActivity implements View.OnClickListener{

    public static SharedPreferences prefer;
    public static SharedPreferences.Editor sharedit;
    /**
     * Interval and delay are kept as decimal strings in minutes; sendHttpPost parses them with
     * Integer.parseInt, so they must hold whole numbers or the post throws NumberFormatException.
     */
    public static String internel="1";//间隔时间
    public static String delaytime="0";//延误
    public static String warning_delay="0";
    public static String temp_min="-10";
    public static String temp_max="30";
    public static String hum_min="1";
    public static String hum_max="60";
    public static boolean temp_type=true;
    public static LabelSetting.WarningType warn_type= LabelSetting.WarningType.SINGLE;//预警类型，默认单次
    /**
     * Set from the "labelid" extra in onCreate and used as the device number in both requests; it
     * is null when the extra is absent.
     */
    public static  String id;
    public static int set;
    public static Intent intent;

    public static int shiqu=0;
    public static boolean temp_only=true;

    final String READ_TIPS = "下拉扫描-点击读标签";
    final String WRITE_TIPS = "下拉扫描-点击配置标签";

    private Window window;

    public static boolean open_types=true;
    /**
     * Shipment details sent by sendHttpPost1; all start empty and are posted as they stand at call
     * time.
     */
    public static String descriptions="";//描述、备注
    public static String senders="";//发货人
    public static String receiver="";//收货人
    public static String jizhuangxiangs="";//集装箱批号
    public static String tuopans="";//托盘周转号

    private TextView btn_one, btn_two;

    private ViewPager viewPager;
    private FragmentTypeViewModel viewModel;

    private FragmentConnectRead fragmentScanRead;
    private FragmentConnectBook fragmentScanBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_main6);

        prefer= PreferenceManager.getDefaultSharedPreferences(this);
        sharedit=prefer.edit();
        // FragmentConfigBle posts the settings (sendHttpPost, sendHttpPost1) on the thread of the
        // label's events, the main thread, as MainActivity2's uploads do.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());



        try {
            if (Build.VERSION.SDK_INT >= 21) {
                //设置状态栏颜色
                window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.btn_color1));
                //设置状态栏字体为深色
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_one =  findViewById(R.id.btn_one);
        btn_two = findViewById(R.id.btn_two);
        btn_one.setOnClickListener(this);
        btn_two.setOnClickListener(this);
        intent=getIntent();
        // The static intent and id are overwritten by every new instance of this activity, so the
        // most recently created one decides the device number.
        id=intent.getStringExtra("labelid");

        initViews();


    }

    private void initViews() {
        fragmentScanRead = new FragmentConnectRead();
        fragmentScanRead.bleReadPresenter=new BleReadPresenter();

        fragmentScanBook = new FragmentConnectBook();
        fragmentScanBook.bleBookConfigPresenter=new BleBookConfigPresenter();

        List<Fragment> fragments = new ArrayList<>();
        // Order matters: page 0 is the book fragment and page 1 the read fragment, and
        // onRequestPermissionsResult, onClick and onPageSelected all rely on that mapping.
        fragments.add(fragmentScanBook);
        fragments.add(fragmentScanRead);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapterImpl(getSupportFragmentManager(),
                fragments));
        viewPager.addOnPageChangeListener(new OnPageChangeListenerImpl());

        // The title starts on WRITE_TIPS because the pager opens on page 0, the book fragment.
        setTitle(WRITE_TIPS);
        viewModel = ViewModelProviders.of(this).get(FragmentTypeViewModel.class);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Selecting page 0 swaps the two buttons' text and background colours so that btn_one
            // shows as active.
            case R.id.btn_one:

                btn_one.setTextColor(getResources().getColor(R.color.btn_color1));

                btn_two.setTextColor(getResources().getColor(R.color.btn_color));
                btn_one.setBackground(getResources().getDrawable(R.color.btn_color));
                btn_two.setBackground(getResources().getDrawable(R.color.btn_color1));

                viewPager.setCurrentItem(0);


                break;
            // btn_two never changes the page; it only shows a short toast asking for the device
            // info to be configured first.
            case R.id.btn_two:
                Toast.makeText(MainActivity1.this,"请先配置设备信息",Toast.LENGTH_SHORT).show();

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same codes as MainActivity, but the page mapping is reversed: page 1 goes to the read
        // fragment and page 0 to the book fragment.
        if (requestCode == 7 || requestCode == 119) {
            if (viewPager.getCurrentItem() == 1) {
                fragmentScanRead.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else if (viewPager.getCurrentItem() == 0) {
                fragmentScanBook.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    static class FragmentPagerAdapterImpl extends FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        FragmentPagerAdapterImpl(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments.addAll(fragments);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    class OnPageChangeListenerImpl implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            setTitle(position == 0 ? WRITE_TIPS : READ_TIPS);
            // Page 0 (book) sends 22 and page 1 (read) sends 21, the same code per fragment type
            // as in MainActivity.
            viewModel.change(position == 0 ? 22 : 21);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
    public static String getJsonStringByEntity(Object entityClass) {
        Gson gson = new Gson();
        return gson.toJson(entityClass);
    }

    /**
     * Builds an HttpBleDevInfoRequest from the static fields and posts it as UTF-8 JSON on the
     * calling thread. Minutes become seconds by parsing and multiplying by 60: internel "1" gives
     * "60" and delaytime "0" gives "0". An empty or non-numeric value throws before any request is
     * made. Network errors, a body that is not JSON and a missing ResponseCode all reach the
     * caller as exceptions.
     */
    public  static void sendHttpPost(String url) throws Exception {
        String result = null;
        HttpBleDevInfoRequest request = new HttpBleDevInfoRequest();
        request.setDelayTime(""+ (Integer.parseInt(delaytime))*60);//转成秒
        request.setDeviceNo(id);
        request.setEmail("");
        request.setInterval(""+(Integer.parseInt(internel))*60);//转成秒
        request.setPass("PASSWORD_PLACEHOLDER");
        request.setSignature("SIGNATURE_PLACEHOLDER");
        request.setTemperatureH(""+temp_max);
        request.setTemperatureL(""+temp_min);
        request.setUserName("admin");
        Log.i("data","data111temp:"+id);
        CloseableHttpClient httpClient = HttpClients.createDefault();

        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type","application/json");
        httpPost.setEntity(new StringEntity(getJsonStringByEntity(request), "UTF-8"));
        CloseableHttpResponse response = httpClient.execute(httpPost);
        try {
            // The response body must be a JSON object with a ResponseCode string; only the value
            // "0x0001" is logged, and any other value leaves the method without a log line.
            String result1 = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject jsonObject=new JSONObject(result1);
            result=jsonObject.getString("ResponseCode");
            if(result.equals("0x0001")){
                Log.i("data111temp:","data111temp:"+"提交成功");
            }
        } finally {
            // This runs whether reading the body succeeds or throws, closing the response first
            // and then the client.
            response.close();
            httpClient.close();
        }

    }


    /**
     * Posts the shipment details (consignee, container, remark, shipper, tray) for device id in
     * the same way as sendHttpPost, but parses no number, so it cannot throw
     * NumberFormatException. It logs the whole request JSON first and logs a line for both
     * outcomes of the ResponseCode check.
     */
    public  static void sendHttpPost1(String url) throws Exception {
        String result = null;
        UpdateDeviceInfo request = new UpdateDeviceInfo();
        request.setDeviceNo(id);
        request.setConsignee(receiver);
        request.setContainerNo(jizhuangxiangs);
        request.setImgurl("");
        request.setRemark(descriptions);
        request.setShipper(senders);
        request.setTrayNo(tuopans);
        Log.i("data","data111temp:"+getJsonStringByEntity(request));
        CloseableHttpClient httpClient = HttpClients.createDefault();

        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type","application/json");
        httpPost.setEntity(new StringEntity(getJsonStringByEntity(request), "UTF-8"));
        CloseableHttpResponse response = httpClient.execute(httpPost);
        try {
            String result1 = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject jsonObject=new JSONObject(result1);
            result=jsonObject.getString("ResponseCode");
            if(result.equals("0x0001")){
                Log.i("data111temp:","data111temp:"+"提交成功");
            }else{
                Log.i("data111temp:","data111temp:"+"提交失败");
            }
        } finally {
            response.close();
            httpClient.close();
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first, and the disconnect and the restart of
        // MainActivity still run afterwards. MainActivity.bleReadPresenter is assigned only in
        // MainActivity.initViews.
        super.onBackPressed();
        Log.i("back","back111:");
        MainActivity.bleReadPresenter.disconnect(MainActivity.mAdapter);
        Intent intent=new Intent(MainActivity1.this,MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the
        // task, so returning here does not pile new screens onto the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN the keyboard check runs first and the event then goes through the normal
        // Activity dispatch. Other actions take the same window-then-onTouchEvent path as
        // Activity.dispatchTouchEvent, which calls onUserInteraction only on ACTION_DOWN.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //获取当前获得焦点的View
            View v = getCurrentFocus();
            //调用方法判断是否需要隐藏键盘
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService
                        (INPUT_METHOD_SERVICE);
                //隐藏键盘
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            //必不可少，否则所有的组件都不会有TouchEvent了
            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时
     * 不能隐藏
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Returns true only when the focused view is an EditText and the touch falls outside its
        // rectangle in the window. Example: an EditText at (100, 200) sized 300x50 covers x
        // 100..400 and y 200..250. A touch at (150, 220) returns false and keeps the keyboard,
        // while a touch at (50, 220) returns true. The comparisons are strict, so a touch exactly
        // on an edge counts as outside.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
