/*
 * Base connection screen that answers presenter callbacks with a progress dialog and toasts, and
 * has no scan list; every scan callback here is empty. The presenter is bound in onResume through
 * takeView and released in onDestroyView through dropView, so callbacks are expected between those
 * two points. Location problems open one of two custom dialogs. Their OK button leaves for a
 * system settings page with request code 10 or 11, and the return to onActivityResult calls
 * scan(), which is an empty hook here. isShowException starts false and is set by showConnectStart
 * or showConnected, so disconnect and failure toasts appear only after a connection attempt.
 */
package com.beldelin.one.demo.connect;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.demo.main.BaseFragment;
import com.beldelin.one.demo.utils.Lg;
import com.beldelin.one.demo.utils.ToastUtil;
import com.beldelin.one.utils.CustomDialog;
import com.quadaria.label.driver.label.adapter.Adapter;
import com.quadaria.label.driver.label.adapter.AdapterEvent;
import com.quadaria.temp.ble.driver.demo.utils.PermissionUtil;

import java.util.List;

/**
 * 连接界面基类, 不显示扫描列表
 */
public abstract class FragmentConnect extends BaseFragment implements BleContract.View {

    /**
     * Gate for the disconnect and failure toasts; set true by showConnectStart and showConnected
     * and never reset in this class.
     */
    boolean isShowException = false;
    protected BleContract.Presenter presenter = null;
    /**
     * Never assigned in this class, so while it stays null the connect callbacks skip every dialog
     * step and only log or toast.
     */
    CustomDialog leConnProgressDialog = null;

    /**
     * Hook reached from onActivityResult after either settings page returns; it does nothing here.
     */
    protected void scan() {

    }

    /**
     * 显示获取位置权限被拒绝
     */
    @Override
    public void showLocationPermissionRefused() {
        // The dialog is shown before its window content is replaced, because the AlertDialog
        // installs its own layout when shown and window.setContentView then swaps that layout out.
        final AlertDialog ad = new AlertDialog.Builder(getContext()).create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.dialog_isdingwei1);
        // Clearing both flags lets the dialog window take focus and the input method.
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ad.dismiss();
            }
        });

        // The ids are looked up in dialog_isdingwei1, so that layout must contain both buttons.
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens this app's details page in system settings, with a package URI built from
                // the application context; coming back delivers code 10.
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", App.getmContext().getPackageName(), null));
                startActivityForResult(intent, 10);
                ad.dismiss();
            }
        });
    }


    /**
     * 显示获取位置权限被拒绝后弹出 去开启GPS服务
     * 系统定位服务未启用
     */
    @Override
    public void showLocationServiceDisabled() {
        final AlertDialog ad = new AlertDialog.Builder(getContext()).create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.show();

        Window window = ad.getWindow();
        // Same dialog setup as showLocationPermissionRefused, but with the dialog_isdingwei
        // layout.
        window.setContentView(R.layout.dialog_isdingwei);
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                ad.dismiss();
            }
        });

        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();

            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the system location settings; the fragment must be attached when the
                // button is pressed. Coming back delivers code 11 to onActivityResult.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 11);
                ad.dismiss();

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Lg.i("onActivityResult requestCode=$requestCode ,resultCode= $resultCode");
        // Both known codes lead to scan() whatever resultCode is, so backing out of the settings
        // page still triggers it; other codes are ignored.
        if (requestCode == 10) {
            Lg.i("onActivityResult LOCATION_DENIED,resultCode= $resultCode");
            scan();

        } else if (requestCode == 11) {
            Lg.i("onActivityResult LOCATION_SERVICE_DISABLED,resultCode= $resultCode ");
            scan();

        }
    }


    @Override
    public void showDstScanStart() {

    }

    @Override
    public void showScanStart() {

    }

    @Override
    public void showScan(ScanItem item) {

    }

    @Override
    public void showScanResult(List<BleScanItem> results) {

    }


    @Override
    public void showScanEmpty() {

    }


    /**
     * 开始连接, 更新UI
     */
    @Override
    public void showConnectStart() {
        Lg.i("showLeConnectProgress");
        // Set before the null check, so even with no dialog a later disconnect or failure produces
        // a toast.
        isShowException = true;
        if (leConnProgressDialog == null) return;
        if (isAttachedToActivity()) {
            leConnProgressDialog.setMessage(getActivity().getResources().getString(R.string.connectings));
            leConnProgressDialog.setCanceledOnTouchOutside(false);
            if (!leConnProgressDialog.isShowing()) {
                leConnProgressDialog.show();
            }
        }
    }

    /**
     * 连接成功, 更新UI
     */
    @Override
    public void showConnected(AdapterEvent event) {
        if (!isAttachedToActivity()) return;
        if (leConnProgressDialog != null) {
            leConnProgressDialog.dismiss();
        }

        Lg.i("BLE Device已成功连接！");
        isShowException = true;


        if (isAttachedToActivity()) {
            ToastUtil.toastShow(getActivity().getResources().getString(R.string.connect_success));

        }

    }

    /**
     * 连接断开, 更新UI
     */
    @Override
    public void showDisconnect(AdapterEvent event) {
        Lg.i("已断开连接！");
        // Returns before dismissing the dialog when detached, while showException dismisses first
        // and checks attachment afterwards.
        if (!isAttachedToActivity()) return;
        if (leConnProgressDialog != null) {
            leConnProgressDialog.dismiss();
        }
        if (!isShowException) return;
        if (isAttachedToActivity()) {
            Adapter adapter = event.getAdapter();
            // Falls back to a fixed name when the event has no adapter; with an adapter named "T1"
            // the toast reads "T1 " followed by the islianjie string.
            String name = adapter == null ? "蓝牙" : adapter.getName();
            ToastUtil.toastShow(name + " " + getActivity().getResources().getString(R.string.islianjie));
        }
    }

    /**
     * 连接失败, 更新UI
     */
    @Override
    public void showException(AdapterEvent event) {
        Lg.i("无法连接，请检查后重试！");
        if (leConnProgressDialog != null) {
            leConnProgressDialog.dismiss();
        }
        if (!isAttachedToActivity()) {
            Lg.e("fragment unattached To Activity");
            return;
        }
        if (!isShowException) return;
        if (isAttachedToActivity()) {
            Adapter adapter = event.getAdapter();
            // Here the fallback is empty and no space is added, so with no adapter only the
            // connect_fail text is shown.
            String name = adapter == null ? "" : adapter.getName();
            ToastUtil.toastShow(name + getActivity().getResources().getString(R.string.connect_fail));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the same fragment_scan layout as FragmentScan but binds none of its views.
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on each resume lets the presenter push callbacks to this view again after it
        // was dropped.
        if (presenter != null) presenter.takeView(this);

    }

    @Override
    public void onDestroyView() {
        Lg.i("FragmentScan onDestroyView");
        super.onDestroyView();

        if (presenter != null) presenter.dropView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission request code is passed on as the scan code, so whoever asked for the
        // permission chooses the scan request; a refusal shows the app-settings dialog instead.
        if (PermissionUtil.INSTANCE.verifyPermissions(grantResults)) {
            Lg.i("onRequestPermissionsResult requestCode= O$requestCode");
            if (presenter != null) presenter.scan(requestCode);
        } else {
            showLocationPermissionRefused();
        }
    }

}
