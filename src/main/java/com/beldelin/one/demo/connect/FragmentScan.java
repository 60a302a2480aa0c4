/*
 * Scanning screen that lists found devices in a RecyclerView inside a SwipeRefreshLayout, and also
 * shows connection progress and toasts. A scan is requested in four ways: by pull to refresh, by a
 * tap on the saomai label, by a runnable posted to that label, and directly when the views are
 * bound. Each picks code 7 for a BleContract.ReadPresenter and 119 otherwise. The presenter
 * answers through the View callbacks: start clears the list and shows the spinner, showScan adds
 * single items, showScanResult merges the final list and showScanEmpty clears it with a toast. The
 * saomai text doubles as scan state and reads the stop string while a scan is shown as running.
 * Presenter binding, permission handling and the location dialogs follow the same pattern as
 * FragmentConnect.
 */
package com.beldelin.one.demo.connect;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
 * 扫描设备界面
 * 1. 设备列表      2.权限申请     3.状态栏更新
 */
public abstract class FragmentScan extends BaseFragment implements BleContract.View, OnScanItemClickListener {

    /**
     * Enables the disconnect and failure toasts once showConnectStart or showConnected has run;
     * never reset here.
     */
    boolean isShowException = false;
    protected BleContract.Presenter presenter = null;
    /**
     * saomai, rvBleList and srlScan stay null until findViews runs in onViewCreated, and the scan
     * callbacks use them after only an attachment check.
     */
    TextView saomai;
    RecyclerView rvBleList;
    SwipeRefreshLayout srlScan;

    /**
     * Created once in onCreate, so it outlives view recreation and is reattached to each new
     * RecyclerView by findViews.
     */
    private ScanListAdapter scanListAdapter = null;
    /**
     * Built in findViews with the CustomDialog style, so connect callbacks that arrive before the
     * view exists skip the dialog.
     */
    CustomDialog leConnProgressDialog = null;

    protected void scan() {

    }

    /**
     * 显示获取位置权限被拒绝
     */
    @Override
    public void showLocationPermissionRefused() {
        // Showing first matters: the AlertDialog installs its own content when shown, and the
        // later setContentView replaces it with dialog_isdingwei1.
        final AlertDialog ad = new AlertDialog.Builder(getContext()).create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.dialog_isdingwei1);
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
                // Leads to this app's details page in system settings; onActivityResult then sees
                // code 10.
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

                // Location source settings; the return arrives as code 11.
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
        // Any resultCode for 10 or 11 calls the empty scan() hook, not the presenter directly.
        if (requestCode == 10) {
            Lg.i("onActivityResult LOCATION_DENIED,resultCode= $resultCode");
            scan();

        } else if (requestCode == 11) {
            Lg.i("onActivityResult LOCATION_SERVICE_DISABLED,resultCode= $resultCode ");
            scan();

        }
    }


    /**
     * 扫描外部蓝牙开始, 更新UI
     */
    @Override
    public void showDstScanStart() {
        if (!isAttachedToActivity()) return;
        // Clears the list for a new scan; unlike showScanStart, no notifyDataSetChanged call
        // follows here.
        srlScan.setRefreshing(true);
        saomai.setText(getActivity().getResources().getString(R.string.stop));

        if (scanListAdapter != null) {
            scanListAdapter.clear();
        }
    }

    // 开始扫描
    @Override
    public void showScanStart() {
        if (!isAttachedToActivity()) return;
        srlScan.setRefreshing(true);
        saomai.setText(getActivity().getResources().getString(R.string.stop));

        if (scanListAdapter != null) {
            scanListAdapter.clear();
            // The notify call redraws the emptied list at once.
            scanListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 扫描 更新UI
     */
    @Override
    public void showScan(ScanItem item) {
        if (!isAttachedToActivity()) return;
        if (scanListAdapter != null) {
            // Items arrive one at a time while the scan runs and are handed to the adapter as they
            // come.
            scanListAdapter.display(item);
        }
    }

    // 结束扫描, 更新UI
    @Override
    public void showScanResult(List<BleScanItem> results) {
        if (!isAttachedToActivity()) return;

        srlScan.setRefreshing(false);
        saomai.setText(getActivity().getResources().getString(R.string.scan));

        if (scanListAdapter != null) {
            // Ending the scan resets the spinner and label to the scan state before the final list
            // is merged into the shown items.
            scanListAdapter.merge(results);
        }
    }

    /**
     * 扫描失败, 更新UI
     */
    @Override
    public void showScanEmpty() {
        if (!isAttachedToActivity()) return;
        srlScan.setRefreshing(false);
        saomai.setText(getActivity().getResources().getString(R.string.scan));

        if (scanListAdapter != null) {
            scanListAdapter.clear();
        }
        // The toast reuses the connect_fail string.
        ToastUtil.toastShow(getActivity().getResources().getString(R.string.connect_fail));
    }


    /**
     * 开始连接, 更新UI
     */
    @Override
    public void showConnectStart() {
        Lg.i("showLeConnectProgress");
        // Set before the null check, so the flag is raised even when the dialog has not been built
        // yet.
        isShowException = true;
        if (leConnProgressDialog == null) return;
        if (isAttachedToActivity()) {
            leConnProgressDialog.setMessages(getActivity().getResources().getString(R.string.connectings));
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
        if (!isAttachedToActivity()) return;
        if (leConnProgressDialog != null) {
            leConnProgressDialog.dismiss();
        }
        if (!isShowException) return;
        if (isAttachedToActivity()) {
            Adapter adapter = event.getAdapter();
            // With no adapter the fixed fallback name is used; an adapter named "T1" gives "T1 "
            // followed by the islianjie string.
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
        // Dismissed before the attachment check, so the dialog closes even when the toast is
        // skipped.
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
            // An empty fallback and no separator, so the name runs straight into the connect_fail
            // text.
            String name = adapter == null ? "" : adapter.getName();
            ToastUtil.toastShow(name + getActivity().getResources().getString(R.string.connect_fail));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing this makes the fragment the item click listener, a role it takes on through
        // OnScanItemClickListener.
        scanListAdapter = new ScanListAdapter(this);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding the views must come before any scan request, since the callbacks that follow
        // write to saomai and srlScan.
        findViews(view);
        Lg.i("onActivityResult requestCode=$requestCode ,resultCode= $resultCode");

    }

    private void findViews(View view) {
        saomai = (TextView) view.findViewById(R.id.saomiao);

        srlScan = (SwipeRefreshLayout) view.findViewById(R.id.srlScan);
        srlScan.setColorSchemeColors(
                Color.parseColor("#0082c0"),
                Color.parseColor("#0082c0")
        );

        // Pull to refresh only starts a scan, choosing the code by presenter type; with no
        // presenter it does nothing.
        srlScan.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (presenter == null) return;
                // 读取型 presenter 使用不同的扫描请求码
                if (presenter instanceof BleContract.ReadPresenter) {
                    presenter.scan(7);
                } else {
                    presenter.scan(119);
                }

            }
        });
        saomai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The label's current text decides the action: the stop string means a scan is
                // shown as running, so a tap only resets the label and spinner and makes no
                // presenter call. Any other text starts a scan.
                if (saomai.getText().toString().equals(getActivity().getResources().getString(R.string.stop))) {

                    saomai.setText(getActivity().getResources().getString(R.string.scan));
                    srlScan.setRefreshing(false);
                } else {

                    saomai.setText(getActivity().getResources().getString(R.string.stop));
                    if (presenter == null) return;
                    if (presenter instanceof BleContract.ReadPresenter) {
                        presenter.scan(7);
                    } else {
                        presenter.scan(119);
                    }
                }

            }
        });

        // Queued until the view is attached, then run on the main thread; with a presenter already
        // set, this and the direct call at the end of this method both request a scan.
        saomai.post(new Runnable() {
            @Override
            public void run() {
                Log.i("888888888888", "888888888888888889");
                if (presenter == null) return;
                if (presenter instanceof BleContract.ReadPresenter) {
                    presenter.scan(7);
                } else {
                    presenter.scan(119);
                }

            }
        });

        rvBleList = (RecyclerView) view.findViewById(R.id.rvBleList);
        // activity comes from BaseFragment; the adapter built in onCreate is reused here.
        rvBleList.setLayoutManager(new LinearLayoutManager(activity));
        rvBleList.setAdapter(scanListAdapter);

        // The dialog is created once per view and kept from closing on outside touches.
        leConnProgressDialog = new CustomDialog(activity, R.style.CustomDialog);
        leConnProgressDialog.setCanceledOnTouchOutside(false);


        // A presenter assigned only after this point gets no scan from here, but the posted
        // runnable checks presenter again when it runs.
        if (presenter == null) return;
        if (presenter instanceof BleContract.ReadPresenter) {
            presenter.scan(7);
        } else {
            presenter.scan(119);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding on every resume re-attaches this view after a dropView.
        if (presenter != null) presenter.takeView(this);

    }

    @Override
    public void onDestroyView() {
        Lg.i("FragmentScan onDestroyView");
        super.onDestroyView();

        // Released together with the view, matching takeView in onResume.
        if (presenter != null) presenter.dropView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The granted permission's request code becomes the scan code, so the requester picks the
        // scan request; denial opens the app-settings dialog.
        if (PermissionUtil.INSTANCE.verifyPermissions(grantResults)) {
            Lg.i("onRequestPermissionsResult requestCode= O$requestCode");
            if (presenter != null) presenter.scan(requestCode);
        } else {
            showLocationPermissionRefused();
        }
    }

}
