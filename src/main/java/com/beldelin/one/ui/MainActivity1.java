/*
 * Hosts two fragments in view_content, switched by two text tabs, and starts on FragmentTwo.
 * onCreate creates the shared preferences, also stores them and the launch intent in
 * MainActivity2's static fields, and then runs init. init sets up strict mode, the status bar and
 * the first fragment, and requirePermission then asks for location permission or, if it is already
 * granted, requests a location. Each location is reverse-geocoded and saved as the "lat", "lon"
 * and "address" preferences. Other classes can read these through the static prefer.
 */
package com.beldelin.one.ui;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity2;
import com.beldelin.one.demo.fragment.FragmentOne;
import com.beldelin.one.demo.fragment.FragmentTwo;
import com.beldelin.one.utils.MyLocation;

import java.io.IOException;
import java.util.List;

public class MainActivity1 extends FragmentActivity implements View.OnClickListener {
    private FragmentOne mFragmentone;
    private FragmentTwo mFragmenttwo;
    private Window window;

    private TextView btn_one;

    private TextView btn_two;

    /**
     * This request code ties onRequestPermissionsResult back to the location request.
     */
    int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;

    /**
     * Static and null until onCreate runs, so readers must not use it before this activity is
     * created.
     */
    public static SharedPreferences prefer ;
    public static SharedPreferences.Editor sharedit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        //定义储存
        prefer = MainActivity2.prefer = PreferenceManager.getDefaultSharedPreferences(this);
        sharedit = prefer.edit();
        MainActivity2.intent = getIntent();
        init();
        requirePermission();

    }

    //查看定位权限
    private void requirePermission() {
        // Below API 21 nothing is requested and no location is fetched.
        if(android.os.Build.VERSION.SDK_INT >= 21){
            // Permission is requested only when both fine and coarse location are missing. If
            // either is granted, the code goes straight to fetching a location.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED&&
                    ActivityCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION
                },MY_PERMISSIONS_REQUEST_CALL_PHONE);

            } else {
                MyLocation myLocation = new MyLocation();
                MyLocation.LocationResult myLocationResult = new MyLocation.LocationResult() {
                    @Override
                    public void gotLocation(Location location) {
                        setLocation(location);
                    }
                };
                myLocation.getLocation(MainActivity1.this, myLocationResult);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) {
            // Each granted entry starts its own location request, so grantResults of [GRANTED,
            // GRANTED] starts two requests and writes the address twice.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//选择了“始终允许”
                    MyLocation myLocation = new MyLocation();
                    MyLocation.LocationResult myLocationResult = new MyLocation.LocationResult() {
                        @Override
                        public void gotLocation(Location location) {
                            setLocation(location);
                        }
                    };
                    myLocation.getLocation(MainActivity1.this, myLocationResult);
                } else {
                    // The toast shows only when the system says a rationale should be shown, which
                    // is not the case once the user has chosen not to be asked again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        Toast.makeText(this,"权限未申请",Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    private void setLocation(Location location) {
        // A null location is ignored and leaves the stored values unchanged.
        if (location != null) {
            Geocoder geocoder = new Geocoder(MainActivity1.this);
            try {
                // A maximum of 1 result means the loop below runs at most once. Geocoder failures
                // are caught as IOException.
                List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addressList != null && addressList.size() > 0) {
                    for (int i = 0; i < addressList.size(); i++) {

                        Address address = addressList.get(i);
                        String result = (address.getCountryName() == null ? "" : address.getCountryName())+ (address.getAdminArea() == null ? "" : address.getAdminArea())+(address.getLocality() == null ? "" : address.getLocality())+(address.getSubLocality() == null ? "" : address.getSubLocality())+(address.getThoroughfare() == null ? "" : address.getThoroughfare())+(address.getAddressLine(1) == null ? "" : address.getAddressLine(1));
                        Log.i("ceshi666","ceshi6662:"+String.valueOf(address.getLatitude()));//纬度
                        Log.i("ceshi666","ceshi6662:"+String.valueOf(address.getLongitude()));//经度
                        Log.i("ceshi666","ceshi6662:"+result);
                        // The stored coordinates come from the geocoded address, not the raw fix,
                        // and are saved as strings.
                        sharedit.putString("lat", String.valueOf(address.getLatitude()));//纬度
                        sharedit.putString("lon", String.valueOf(address.getLongitude()));//经度
                        sharedit.putString("address", result);
                        // commit writes synchronously on the calling thread.
                        sharedit.commit();

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

    }

    private void init() {
        if (Build.VERSION.SDK_INT > 9) {
            // permitAll lifts strict-mode checks for this thread, so disk and network calls made
            // on it are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }
        // Status-bar styling is wrapped so that a failure here only prints a stack trace and the
        // tabs are still set up.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                window = getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                window.setStatusBarColor(getResources().getColor(R.color.btn_color1));
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        btn_one = (TextView)findViewById(R.id.btn_one);
        btn_two = (TextView)findViewById(R.id.btn_two);
        btn_one.setOnClickListener(this);
        btn_two.setOnClickListener(this);
        // The fragment is created lazily and kept in a field, so switching tabs reuses the same
        // instance.
        if(mFragmenttwo == null){
            mFragmenttwo = new FragmentTwo();
        }
        // The first screen is FragmentTwo, so btn_two's tab is the one shown on start.
        getSupportFragmentManager().beginTransaction().replace(R.id.view_content,mFragmenttwo).commit();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_one:
                // Swapping the two colours between the tabs marks which tab is selected.
                btn_one.setTextColor(getResources().getColor(R.color.btn_color1));
                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color));
                btn_two.setTextColor(getResources().getColor(R.color.btn_color));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                if(mFragmentone == null){
                    mFragmentone = new FragmentOne();
                }
                // replace takes the other fragment out of view_content, but its instance stays in
                // its field for later reuse.
                getSupportFragmentManager().beginTransaction().replace(R.id.view_content,mFragmentone).commit();
                break;

            case R.id.btn_two:
                btn_one.setTextColor(getResources().getColor(R.color.btn_color));
                btn_one.setBackgroundColor(getResources().getColor(R.color.btn_color1));
                btn_two.setTextColor(getResources().getColor(R.color.btn_color1));
                btn_two.setBackgroundColor(getResources().getColor(R.color.btn_color));
                if(mFragmenttwo == null){
                    mFragmenttwo = new FragmentTwo();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.view_content,mFragmenttwo).commit();
                break;


        }
    }


}
