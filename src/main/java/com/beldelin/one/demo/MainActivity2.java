/*
 * Two-tab screen that swaps FragmentOne and FragmentTwo into view_content. onCreate stores the
 * "labelid" and "set" extras in static fields, and init relaxes StrictMode, tints the status bar,
 * wires both buttons and shows FragmentOne. Each button click recolours the pair so the chosen one
 * looks active and replaces the content with its fragment, creating that fragment on first use and
 * reusing the instance afterwards. The static fields match those of the other activities but start
 * empty and are shared through the class.
 */
package com.beldelin.one.demo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.beldelin.one.R;
import com.beldelin.one.demo.fragment.FragmentOne;
import com.beldelin.one.demo.fragment.FragmentTwo;
import com.quadaria.label.driver.label.LabelSetting;

public class MainActivity2 extends FragmentActivity implements View.OnClickListener {


    public static SharedPreferences prefer;
    public static SharedPreferences.Editor sharedit;
    public static String internel="";//间隔时间
    public static String delaytime="";//延误
    public static String warning_delay="";
    public static String temp_min="";
    public static String temp_max="";
    public static String hum_min="";
    public static String hum_max="";
    public static String device_id="";
    public static String name="";
    public static boolean temp_type=true;
    public static LabelSetting.WarningType warn_type= LabelSetting.WarningType.SINGLE;//预警类型，默认单次
    public static  String id;
    public static int set;
    public static Intent intent;

    public static int shiqu=0;

    private TextView btn_one, btn_two;

    private Window window;
    private FragmentOne mFragmentone;
    private FragmentTwo mFragmenttwo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main7);
        prefer= PreferenceManager.getDefaultSharedPreferences(this);
        sharedit=prefer.edit();
        intent=getIntent();
        id=intent.getStringExtra("labelid");
        // A missing "set" extra reads as 0; both extras overwrite the static fields on every new
        // instance.
        set=intent.getIntExtra("set",0);
        init();
    }

    private void init() {
        // permitAll lifts StrictMode's thread checks on the main thread, so disk and network
        // access made there afterwards is not flagged.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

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

        // The null check keeps one FragmentOne per activity instance, and onClick reuses it when
        // btn_one is pressed.
        if (mFragmentone == null) {
            mFragmentone = new FragmentOne();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.view_content, mFragmentone).commit();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_one:
                btn_one.setTextColor(getResources().getColor(R.color.btn_color1));
                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color));

                btn_two.setTextColor(getResources().getColor(R.color.btn_color));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color1));

                if (mFragmentone == null) {
                    mFragmentone = new FragmentOne();
                }
                // replace removes whichever fragment is in view_content and adds the chosen one;
                // pressing the button that is already active commits the same replacement again.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.view_content, mFragmentone).commit();
                break;
            case R.id.btn_two:
                btn_one.setTextColor(getResources().getColor(R.color.btn_color));
                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color1));

                btn_two.setTextColor(getResources().getColor(R.color.btn_color1));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color));

                // FragmentTwo is created only on the first btn_two press and is kept for later
                // switches.
                if (mFragmenttwo==null) {
                    mFragmenttwo=new FragmentTwo();
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.view_content, mFragmenttwo).commit();
                break;
        }
    }
}
