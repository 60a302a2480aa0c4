/*
 * A BLE configuration screen that acts as the view for a BlePresenter. It builds the label setting
 * from static fields of MainActivity1 and shows connection progress and the final result. Two
 * progress dialogs track the flow: the connection dialog is shown from showConnectStart until
 * connected or failed, then the configuration dialog stays up until a result, disconnect or
 * exception arrives. The flag isShowConnException decides whether a later disconnect or exception
 * is reported, so a drop after a result stays silent. The presenter is attached in onResume and
 * detached in onDestroyView.
 */
package com.beldelin.one.demo.config;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beldelin.one.R;
import com.beldelin.one.demo.MainActivity;
import com.beldelin.one.demo.MainActivity1;
import com.beldelin.one.demo.main.BaseFragment;
import com.beldelin.one.demo.utils.Lg;
import com.beldelin.one.demo.utils.ToastUtil;
import com.beldelin.one.utils.CustomDialog;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelSettingWriteEvent;
import com.quadaria.label.driver.label.LabelStatusEvent;
import com.quadaria.label.driver.label.adapter.Adapter;
import com.quadaria.label.driver.label.adapter.AdapterEvent;

public class FragmentConfigBle extends BaseFragment implements ConfigContract.BleConfigView {

    private Dialog coverConfigDialog;
    /**
     * Must be assigned before onResume runs, because onResume calls presenter.takeView without a
     * null check.
     */
    public ConfigContract.BlePresenter presenter;
    /**
     * Set to true when a connection starts or succeeds, and false once a config result arrives;
     * showDisconnect and showException report only while it is true.
     */
    private boolean isShowConnException = true;

    /**
     * 获取config配置
     */
    @Override
    public ThSetting getCurThSetting() {
        // Every numeric field is parsed from a string held in MainActivity1, so a blank or
        // non-numeric value throws NumberFormatException before any HTTP post is made; for
        // example, delaytime "5" and internel "1" give delayRecordTime 5 and recordInterval 1.
        ThSetting thSetting = new ThSetting();
        AppendInfo appendInfo = new AppendInfo();
        appendInfo.produceIntro = MainActivity1.descriptions;
        appendInfo.wbNumber = MainActivity1.tuopans;
        appendInfo.boxNB = MainActivity1.jizhuangxiangs;
        appendInfo.receiver = MainActivity1.receiver;
        appendInfo.sender = MainActivity1.senders;
        thSetting.appendInfo = appendInfo;
        thSetting.labelName = MainActivity1.id;
        thSetting.delayRecordTime = Integer.parseInt(MainActivity1.delaytime);
        thSetting.recordInterval = Integer.parseInt(MainActivity1.internel);//  时间间隔
        thSetting.maxTemp = Float.parseFloat(MainActivity1.temp_max); // 温度上下限
        thSetting.minTemp = Float.parseFloat(MainActivity1.temp_min);
        thSetting.maxHumidity = Integer.parseInt(MainActivity1.hum_max); //湿度上下限
        thSetting.minHumidity = Integer.parseInt(MainActivity1.hum_min);
        Log.i("ceshi8888:", "ceshi88881:" + MainActivity1.temp_only);
        thSetting.isCbHumidity = MainActivity1.temp_only;
        thSetting.delayWarning = Integer.parseInt(MainActivity1.warning_delay);
        // Keep-on, English report, temperature-unit choice aside, one-off label and zero boot
        // delay are fixed here rather than taken from user input.
        thSetting.isKeepOn = true;
        thSetting.isWarningAccumulate = MainActivity1.warn_type;
        thSetting.isReportWithEn = true;
        thSetting.isButtonBoot = MainActivity1.open_types;
        thSetting.isCentigrade = MainActivity1.temp_type;
        thSetting.delayBootTime = 0;
        thSetting.isOneOffLabel = true;
        // The time zone is narrowed to short, matching the field type in ThSetting.
        thSetting.timeZone = (short) MainActivity1.shiqu;
        Log.i("ceshi8888:", "ceshi88881:" + MainActivity1.delaytime + "," + MainActivity1.internel + "," + Integer.parseInt(MainActivity1.hum_max) + "," +
                Integer.parseInt(MainActivity1.hum_min));

        // Each call to this getter also makes two posts; any exception is only printed, and the
        // setting is still returned.
        try {
            MainActivity1.sendHttpPost("https://bridge.service.example/api/Ble/DevConfig");
            MainActivity1.sendHttpPost1("https://mp.service.example/api/api/App/UpdateDeviceInfo");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return thSetting;
    }

    @Override
    public Boolean isParaSetup() {
        // True from showConnected until a result, disconnect or exception dismisses the
        // configuration dialog, so it marks the setup as in progress.
        return produceProgressDialog.isShowing();
    }


    @Override
    public void initCoverDialog(Label newLabel) {
        // No question is asked: the presenter is told at once to configure the new label, which is
        // why showCoverDialog is empty.
        presenter.configForce(newLabel);
    }

    @Override
    public void showCoverDialog() {
    }

    @Override
    public void showWriteStart(LabelSettingWriteEvent event) {

    }

    @Override
    public void showWriteProgress(LabelSettingWriteEvent event) {

    }

    /**
     * 暂无其他失败原因
     */
    @Override
    public void showWriteFailed(LabelSettingWriteEvent event) {
        // Every write failure shows the same retry message, whatever the event holds.
        ToastUtil.toastShow("配置失败，请重试");
    }

    @Override
    public void showWritePause(LabelSettingWriteEvent event) {

    }

    @Override
    public void showWriteResume(LabelSettingWriteEvent event) {

    }

    @Override
    public void showWriteFinish(LabelSettingWriteEvent event) {

    }

    /**
     * The configuration dialog, shown after connecting and dismissed by any result, disconnect or
     * exception.
     */
    private CustomDialog produceProgressDialog = null;/*动画显示,配置显示*/
    private CustomDialog leConnProgressDialog = null;/*动画显示,配置显示*/
    private CustomDialog readLabelDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialogs must exist before any callback runs, since the callbacks use them without
        // null checks.
        initDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with dropView in onDestroyView, so the presenter holds this view only while it is
        // attached.
        presenter.takeView(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.dropView();
    }

    private void initDialog() {
        produceProgressDialog = new CustomDialog(activity, R.style.CustomDialog);
        leConnProgressDialog = new CustomDialog(activity,R.style.CustomDialog);
        // The connection dialog cannot be dismissed by touching outside it; only the callbacks
        // close it.
        leConnProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void showConfigResult(LabelStatusEvent event) {
        // Cleared first, so a disconnect that follows a finished configuration shows no error.
        isShowConnException = false;
        if(produceProgressDialog.isShowing()){
            produceProgressDialog.dismiss();
        }
        // The large-text dialog is filled and shown only on failure; on success it stays empty and
        // unshown.
        Dialog dialog =new Dialog(activity);
        TextView tp=new TextView(activity);
        tp.setTextSize(100);
        if (event.isSucceed()) {
            if(leConnProgressDialog.isShowing()){
                leConnProgressDialog.dismiss();
            }
            ToastUtil.toastShow(getActivity().getResources().getString(R.string.chenggong));
            Intent intent = new Intent(getActivity(),MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity instance, removing the activities
            // above it instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } else {
            ToastUtil.toastShow(getActivity().getResources().getString(R.string.shibai));
            tp.setText(getActivity().getResources().getString(R.string.shibai));
        }
        dialog.setContentView(tp);
        if (!event.isSucceed()) {
            dialog.show();
        }

    }

    @Override
    public void showLabelResolveException() {
        ToastUtil.toastShow("标签数据解析错误");
    }

    @Override
    public void showConnectStart(String deviceName) {
        Lg.i("显示连接BLE动画");
        // The message is the connecting text followed by the device name, for example
        // "<connecting> Label01".
        leConnProgressDialog.setMessages(getActivity().getResources().getString(R.string.connectings)+" "+deviceName);
        leConnProgressDialog.show();

        isShowConnException = true;
    }

    @Override
    public void showConnected(AdapterEvent event) {
        Lg.i(" Fragment BLE Device已成功连接！");

        // Re-armed here so a drop during the configuration that follows is still reported.
        isShowConnException = true;

        if (leConnProgressDialog.isShowing()) {
            leConnProgressDialog.dismiss();
        }
        // The check keeps the dialog from being shown twice when showConnected arrives more than
        // once.
        if (!produceProgressDialog.isShowing()) {
            produceProgressDialog.show();
        }

        // Without an attached activity, getActivity() could not supply the string resources for
        // the toast.
        if (isAttachedToActivity())
            ToastUtil.toastShow(getActivity().getResources().getString(R.string.connect_success));
    }

    @Override
    public void showDisconnect(AdapterEvent event) {
        Lg.i("BLE连接已断开！");
        // After a config result the flag is false, so the expected disconnect that follows returns
        // here silently.
        if(!isShowConnException){
            Lg.d("onDisconnect 不需要显示连接异常");
            return;
        }
        Adapter adapter = event.getAdapter();
        // When the event carries no adapter, a fixed fallback label takes the place of the device
        // name.
        ToastUtil.toastShow((adapter == null? "蓝牙" : adapter.getName()) + " "+
                getActivity().getResources().getString(R.string.islianjie));
        if(produceProgressDialog.isShowing()){
            produceProgressDialog.dismiss();
        }
    }

    @Override
    public void showException(AdapterEvent event) {
        Lg.i("onException BLE连接异常！");

        // The connection dialog is closed before the flag check, so it never stays up after a
        // failure, even a silent one.
        if(leConnProgressDialog.isShowing()){
            leConnProgressDialog.dismiss();
        }

        if(!isShowConnException){
            Lg.i("onException 不需要显示连接异常");
            return;
        }

        String  failText = "";

        Adapter adapter = event.getAdapter();
        // With no adapter, the name stays empty and the message starts with the space before the
        // failure text.
        if(adapter != null){
            failText = adapter.getName();
        }

        failText += " "+getResources().getString(R.string.connect_failed);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A custom layout is inflated so the failure text can be shown centered in a long toast
        // instead of the default toast view.
        View Vtoast = inflater.inflate(R.layout.my_toast, null);

        Toast toast = new Toast(getActivity());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(Vtoast);
        toast.setDuration(Toast.LENGTH_LONG);

        TextView topTextView = (TextView) Vtoast.findViewById(R.id.TextViewInfo);
        topTextView.setText(failText);
        toast.show();
        if(produceProgressDialog.isShowing()){
            produceProgressDialog.dismiss();
        }
    }
}
