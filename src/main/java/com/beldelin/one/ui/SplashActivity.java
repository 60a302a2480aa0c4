/*
 * Shows a full-screen splash layout, checks runtime permissions for location, Bluetooth and media
 * or storage, then opens MainActivity1 and closes itself. On API 23 and above, init asks for
 * permissions. The framework's result is passed to EasyPermissions, which calls
 * onPermissionsGranted or onPermissionsDenied. Navigation waits until coarse location is granted
 * and then runs after a one-second delay on the inherited handler. Denial of coarse location shows
 * a blocking dialog that offers a retry or an exit. An HTTP result for task 10001 can also
 * navigate or finish, and two static helpers format millisecond timestamps as date-time strings.
 */
package com.beldelin.one.ui;

import android.Manifest;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.beldelin.one.R;
import com.beldelin.one.h7.BaseNetActivity;
import com.beldelin.one.h7.common.bean.BaseBean;
import com.beldelin.one.h7.common.views.WarnDialog;
import com.beldelin.one.h7.login.bean.ResultState;
import com.beldelin.one.h7.utils.LogUtil;
import com.beldelin.one.h7.utils.NetUtils;
import com.beldelin.one.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseNetActivity  implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Passed with every permission request; the callbacks below ignore the request code they
     * receive.
     */
    private static final int RC_BLE_PERM = 123;//请求权限的请求码

    /**
     * True only when every listed permission is held; the && chain stops at the first missing one.
     * API 33+ checks the three media-read permissions where older levels check external storage.
     */
    private boolean hasBlePermission() {

        boolean hasPermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission = EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_ADMIN)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_PRIVILEGED)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.READ_MEDIA_AUDIO)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.READ_MEDIA_IMAGES)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.READ_MEDIA_VIDEO)
            ;
        } else {
            hasPermission = EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_ADMIN)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_PRIVILEGED)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ;
        }
        // BLUETOOTH_CONNECT, BLUETOOTH_SCAN and CAMERA are requested below but not checked here,
        // so they never decide whether a request is made.
        return hasPermission;
    }

    /**
     * Does nothing if hasBlePermission already passes. The calls with an array resolve to the
     * framework's Activity.requestPermissions, not to this no-argument method, so the answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        if (!hasBlePermission()) {
            LogUtil.logE("申请权限");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH_PRIVILEGED,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.CAMERA}, RC_BLE_PERM);

            }else {
                // Covers API 23 to 32, which still use the external-storage permissions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.BLUETOOTH_PRIVILEGED,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.CAMERA}, RC_BLE_PERM);
                }
            }
        }
    }


    @Override
    protected void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        setContentView(R.layout.activity_splash);
        // Below API 23 permissions are granted at install time, so there is nothing to ask and the
        // delayed navigation starts at once.
        if (Build.VERSION.SDK_INT > 22)//判断是否是6.0
        {
            requestPermissions();//申请权限
        } else {
            nextStep();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    public static String stampToDate(String s) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parses s as a decimal count of milliseconds; a null or non-numeric string throws
        // NumberFormatException.
        long lt = new Long(s);
        Date date = new Date(lt);
        // Uses the device's default time zone because no zone is set on this formatter.
        res = simpleDateFormat.format(date);
        return res;
    }

    public static String getDateToString(long milSecond, short sex) {
        // Shifts the instant by (shiqus() - sex) hours; for example, a difference of 2 adds 2 *
        // 3600 * 1000 = 7,200,000 ms before formatting.
        Date date = new Date(milSecond + (StringUtil.shiqus() - sex) * 3600 * 1000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(StringUtil.time(8)));
        return format.format(date);
    }

    private void nextStep() {
        // Waits 1000 ms on the inherited mHandler so the splash stays visible before toDeviceList
        // runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toDeviceList();

            }
        }, 1000);
    }

    @Override
    protected void onHttpCallback(int taskId, BaseBean result) {
        switch (taskId) {
            case 10001:
                ResultState baseBean = (ResultState) result;
                // A null or unsuccessful result closes the splash without opening the next screen.
                if (baseBean == null || !NetUtils.isSuccess(baseBean.getState())) {
                    finish();
                } else {
                    toDeviceList();
                }
                break;
        }
    }

    private void toDeviceList() {
        //跳转到设备列表
        startActivity(MainActivity1.class);
        // Finishing removes the splash from the back stack, so Back from MainActivity1 does not
        // return here.
        finish();
    }


    // 获取权限结果后的回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> grantPermissionList) {
        LogUtil.logE("同意：" + grantPermissionList);
        // Proceeds only if coarse location is among the granted permissions; other grants alone
        // leave the splash waiting.
        if (grantPermissionList != null && grantPermissionList.size() > 0 && grantPermissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            nextStep();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> deniedPermissionList) {
        LogUtil.logE("拒绝：" + deniedPermissionList);

        // Only a denial of coarse location prompts the user; denials of other permissions are
        // logged and ignored.
        if (deniedPermissionList != null && deniedPermissionList.size() > 0 && deniedPermissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            WarnDialog warnDialog = new WarnDialog(this, getString(R.string.error), getString(R.string.request_ble_permissions), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtil.logE("重新申请");
                    // Asks again, and the new answer comes back through the same callbacks, so the
                    // dialog can appear repeatedly.
                    requestPermissions();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends the whole process, not just this activity.
                    System.exit(0);
                }
            });
            // Both flags stop the user from dismissing the dialog without choosing retry or exit.
            warnDialog.setCancelable(false);
            warnDialog.setCanceledOnTouchOutside(false);
            warnDialog.show();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        //同意时回调
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        //拒绝时回调
    }
}
