/*
 * Hosts the read screen. onCreate hides the action bar, sets up the static preference handles and
 * tints the status bar, then calls initViews. initViews puts the read fragment into a ViewPager
 * and fetches the FragmentTypeViewModel. Page changes reset the device label and push a code to
 * that view model, and permission results for codes 7 and 119 go to the fragment of the current
 * page. The public static fields and presenter are shared through the class, so MainActivity1
 * reaches bleReadPresenter and mAdapter without an instance of this activity.
 */
package com.beldelin.one.demo;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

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
import com.beldelin.one.demo.connect.FragmentScanBook;
import com.beldelin.one.demo.connect.FragmentScanRead;
import com.beldelin.one.demo.connect.FragmentTypeViewModel;
import com.google.gson.Gson;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.ble.AdapterBle;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Static handles to the default preferences, replaced by each onCreate; any class can read or
     * write through them once an instance of this activity has been created.
     */
    public static SharedPreferences prefer;
    public static SharedPreferences.Editor sharedit;
    public static int shiqu=0;
    public static String delaytime="";
    public static String internel="";
    public static String warning_delay="";
    public static String device_id="";
    public static String temp_min="";
    public static String temp_max="";
    public static String hum_min="";
    public static String hum_max="";
    public static byte status=0;
    public static boolean temp_type=true;
    public static String name="";
    public static LabelSetting.WarningType warn_type= LabelSetting.WarningType.SINGLE;//预警类型，默认单次

    public static Boolean isrecording= true;

    private Window window;

    final String READ_TIPS = "下拉扫描点击读标签";
    final String WRITE_TIPS = "下拉扫描点击配置标签";

    private ViewPager viewPager;
    private FragmentScanRead fragmentScanRead;
    private FragmentScanBook fragmentScanBook;
    private TextView device;



    /**
     * Created in initViews and read statically elsewhere, for example by
     * MainActivity1.onBackPressed to disconnect; it stays null until this activity has been
     * created once.
     */
    public static BleReadPresenter bleReadPresenter;
    public static AdapterBle mAdapter;



private FragmentTypeViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_main4);

        prefer= PreferenceManager.getDefaultSharedPreferences(this);
        sharedit=prefer.edit();
        // The status-bar styling is guarded by an API check and wrapped in a catch, so any
        // exception from it is only printed and initViews still runs.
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
        initViews();


    }

    private void initViews() {
        device = findViewById(R.id.device);

        // The book fragment is built below with its own presenter but is not added to the pager
        // list; only the read fragment is.
        fragmentScanRead = new FragmentScanRead();
        bleReadPresenter=new BleReadPresenter();

        fragmentScanBook = new FragmentScanBook();
        fragmentScanBook.bleBookConfigPresenter=new BleBookConfigPresenter();

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(fragmentScanRead);
        viewPager = findViewById(R.id.viewPager);
        // The adapter copies the one-element list, so the pager shows a single page and
        // getCurrentItem is 0.
        viewPager.setAdapter(new FragmentPagerAdapterImpl(getSupportFragmentManager(),
                fragments));
        viewPager.addOnPageChangeListener(new OnPageChangeListenerImpl());

        // ViewModelProviders scopes the view model to this activity, so fragments that ask for it
        // with the same activity get the same instance.
        viewModel = ViewModelProviders.of(this).get(FragmentTypeViewModel.class);
        device.setText(getResources().getString(R.string.device_list));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only codes 7 and 119 are forwarded, and only to the fragment on the visible page; other
        // codes stop at the default handling.
        if (requestCode == 7 || requestCode == 119) {
            if (viewPager.getCurrentItem() == 0) {
                fragmentScanRead.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else if (viewPager.getCurrentItem() == 1) {
                fragmentScanBook.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }



    /**
     * Fixed-list pager adapter. The constructor copies the given fragments into its own list, so
     * later changes to the caller's list do not change the pages, and getItem throws
     * IndexOutOfBoundsException for a position past the end.
     */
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
            device.setText(getResources().getString(R.string.device_list));
            // Page 0 sends 21 and any other page sends 22; MainActivity1 sends the same number for
            // its read fragment (21) and its book fragment (22).
            viewModel.change(position == 0 ? 21 : 22);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
    /**
     * Creates a new Gson on each call and serializes the object's fields to a JSON string; both
     * sendHttpPost methods in MainActivity1 build their bodies this way.
     */
    public static String getJsonStringByEntity(Object entityClass) {
        Gson gson = new Gson();
        return gson.toJson(entityClass);
    }
}
