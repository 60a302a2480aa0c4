/*
 * Shows the scan list in read mode: a tap connects the item's adapter through the shared
 * MainActivity.bleReadPresenter and records the item in MainActivity's static fields. The
 * presenter then calls back into this view, and the callbacks drive one progress dialog:
 * showConnected starts the read and shows it, showReadProgress updates its message, and finish,
 * cancel, pause, disconnect and label errors dismiss it. The screen is kept on while reading and
 * released on finish, cancel and pause. The dialog is created in onViewCreated, so callbacks
 * before that skip it through the null checks.
 */
package com.beldelin.one.demo.connect;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity;
import com.beldelin.one.demo.statistics.StatisticsLoader;
import com.beldelin.one.demo.utils.ToastUtil;
import com.beldelin.one.utils.CustomDialog;
import com.quadaria.label.driver.label.LabelSettingReadEvent;
import com.quadaria.label.driver.label.adapter.AdapterEvent;

public class FragmentScanRead extends FragmentScan implements BleContract.BleReadView {
    private CustomDialog readLabelDialog = null;

    @Override
    public void onBleScanItemClick(ScanItem item) {
        // Connection starts before the statics below are written; callbacks that arrive quickly
        // may still see the previous item's values.
        MainActivity.bleReadPresenter.connect(((BleScanItem) item).adapter);

        MainActivity.mAdapter = ((BleScanItem) item).adapter;
        MainActivity.isrecording = item.isRecording;
        MainActivity.device_id = item.labelId;
        MainActivity.status = item.status;
    }

    @Override
    public void showLabelResolveException() {
        ToastUtil.toastShow(getActivity().getResources().getString(R.string.biaoqian));
        if(readLabelDialog != null && readLabelDialog.isShowing()){
            readLabelDialog.dismiss();
        }
        isShowException = false;
        // Unlike showLabelSettingEmpty, this case also drops the connection.
        MainActivity.bleReadPresenter.disconnect();
    }

    @Override
    public void showLabelSettingEmpty() {
        ToastUtil.toastShow(getActivity().getResources().getString(R.string.biaoqian));
        if(readLabelDialog != null && readLabelDialog.isShowing()){
            readLabelDialog.dismiss();
        }
        isShowException = false;
    }

    @Override
    public void showConnected(AdapterEvent event) {
        // Reading begins straight after connecting, with no user step in between.
        super.showConnected(event);
        showReadStart();
    }

    @Override
    public void showDisconnect(AdapterEvent event) {
        super.showDisconnect(event);
        if(readLabelDialog != null && readLabelDialog.isShowing()){
            readLabelDialog.dismiss();
        }
    }

    @Override
    public void showReadStart() {
        // Returns before touching the screen or dialogs when detached, since both need the
        // activity.
        if (!isAttachedToActivity()) {
            return;
        }
        keepScreenOn();
        if(readLabelDialog != null && !readLabelDialog.isShowing()){
            readLabelDialog.setMessages(getActivity().getResources().getString(R.string.reading_data));
            readLabelDialog.show();
        }
        // Replaces the inherited connection dialog with the reading dialog.
        if(leConnProgressDialog!=null&&leConnProgressDialog.isShowing()){
            leConnProgressDialog.dismiss();
        }
    }

    @Override
    public void showReadProgress(LabelSettingReadEvent event) {
        if (readLabelDialog != null) {
            // Caps the displayed count: an amount of 60000 gives 15000, above 14400, so the
            // message shows 14400; an amount of 400 shows 100.
            if((event.getCurrentAmount() / 4) > 14400 ) {
                String message = getActivity().getResources().getString(R.string.reading_data) + " 14400 "+getActivity().getResources().getString(R.string.reading_data1);
                readLabelDialog.setMessages(message);
            }else {
                String message = getActivity().getResources().getString(R.string.reading_data) + " " + event.getCurrentAmount() / 4 + " "+getActivity().getResources().getString(R.string.reading_data1);
                readLabelDialog.setMessages(message);
            }
        }

    }

    @Override
    public void showReadFinish(LabelSettingReadEvent event) {
        if (!isAttachedToActivity()) {
            return;
        }
        if(readLabelDialog != null && readLabelDialog.isShowing()){
            readLabelDialog.dismiss();
        }
        isShowException = false;
        // Hands the finished label to the statistics loader before the completion toast.
        StatisticsLoader.loadStatistics(event.getLabel());
        clsKeepScreenOn();
        ToastUtil.toastShow(getActivity().getResources().getString(R.string.read_data_finish));
    }

    @Override
    public void showReadCancel(LabelSettingReadEvent event) {
        clsKeepScreenOn();
        if(readLabelDialog != null&&readLabelDialog.isShowing()){
            readLabelDialog.dismiss();
        }
    }

    @Override
    public void showReadResume() {
        keepScreenOn();
        if(readLabelDialog!=null&&!readLabelDialog.isShowing()){
            readLabelDialog.show();
        }
    }

    @Override
    public void showReadPause(LabelSettingReadEvent event) {
        clsKeepScreenOn();
        if(readLabelDialog != null&&readLabelDialog.isShowing()){
            readLabelDialog.dismiss();
            // The toast appears only if the dialog was open, so a pause with no dialog is silent.
            ToastUtil.toastShow("读数据暂停");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the activity's presenter, so connection state outlives this fragment.
        presenter = MainActivity.bleReadPresenter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews( ) {
        // Created with an empty message; showReadStart fills in the text before showing it.
        readLabelDialog = new CustomDialog(activity, R.style.CustomDialog);
        readLabelDialog.setMessages("");
        // Observer is bound to the view lifecycle, so it stops when the view is destroyed; each
        // mode change stops refreshing and resets the scan button text.
        ViewModelProviders.of(activity).get(FragmentTypeViewModel.class).mode.observe(getViewLifecycleOwner(),o -> {
                srlScan.setRefreshing(false);
                saomai.setText(getActivity().getResources().getString(R.string.scan));
        });
    }

    @Override
    public void scan() {
        if (presenter != null) {
            // The argument is passed unchanged to the presenter's scan.
            presenter.scan(7);
        }
    }
}
