/*
 * Configures a label through a Bluetooth adapter. It connects, waits for the label driver to
 * report a label and writes a setting built from the view's current ThSetting. It then switches
 * the device mode and starts the label through a status manager before disconnecting. Driver
 * callbacks arrive through listener objects created once and reused across connections.
 * onLabelChanged chooses the plain or cover-check path, onWriteFinish opens the status manager,
 * and onBooted closes it and disconnects. The writer and manager live in fields so a new write or
 * dropView can close the previous one. View calls are guarded because dropView can clear the view
 * while callbacks are still pending.
 */
package com.beldelin.one.demo.config;

import com.beldelin.one.demo.main.ProxyLabelDriver;
import com.beldelin.one.demo.utils.Lg;
import com.quadaria.label.driver.label.DeviceClockEvent;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelEvent;
import com.quadaria.label.driver.label.LabelListener;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.LabelSettingWriteEvent;
import com.quadaria.label.driver.label.LabelSettingWriteListener;
import com.quadaria.label.driver.label.LabelSettingWriter;
import com.quadaria.label.driver.label.LabelStatusEvent;
import com.quadaria.label.driver.label.LabelStatusListener;
import com.quadaria.label.driver.label.LabelStatusManager;
import com.quadaria.label.driver.label.OutOfEffectException;
import com.quadaria.label.driver.label.adapter.AdapterConnectListener;
import com.quadaria.label.driver.label.adapter.AdapterDevice;
import com.quadaria.label.driver.label.adapter.AdapterEvent;

public class BleConfigPresenterImpl implements ConfigContract.BlePresenter {
    /**
     * Adapter taken from ProxyLabelDriver when the presenter is built; every connect, mode change
     * and disconnect goes through it.
     */
    private AdapterDevice mDevice = ProxyLabelDriver.getBleDevice();
    private final LabelListener mLabelListener = new LabelListenerImp();
    private final LabelSettingWriteListener labelSettingWriteListener = new LabelSettingWriteListenerImp();
    private final LabelStatusListener labelStatusListener = new LabelStatusListenerImp();
    /**
     * Writer from the latest write; it is closed before a new one is opened, after onWriteFinish
     * and in dropView.
     */
    private LabelSettingWriter labelWriter = null;
    /**
     * Status manager opened after a finished write; it is closed in onBooted, onLoadedStatus, a
     * later onWriteFinish or dropView.
     */
    private LabelStatusManager manager = null;
    private final AdapterConnectListener adapterConnectListener = new AdapterConnectListenerImpl();
    String curLabelId = null;
    ConfigContract.BleConfigView view = null;
    /**
     * Setting taken from the view when a write is started.
     */
    ThSetting curThSetting = null;





    /**
     * Unlocks the device and attaches the label listener at construction, so the listener is in
     * place even before connect.
     */
    public BleConfigPresenterImpl() {
        mDevice.unlock();
        mDevice.setLabelListener(mLabelListener);
    }
    @Override
    public void configCheckCover(Label label) {
        // Does nothing until the view reports its parameters are set up. A label with no stored
        // setting is written at once; a label that already has one only gets the cover dialog, and
        // no write happens here.
        if (view == null || !view.isParaSetup()) {
            Lg.e("isParaSetup()== false");
            return;
        }
        curThSetting = view.getCurThSetting();
        view.initCoverDialog(label);
        if (label.getLabelSetting() == null) {
            Lg.i("empty label");
            if(curThSetting!=null) {
                write(label, curThSetting);
            }
        } else {
            view.showCoverDialog();
        }
    }

    @Override
    public void configForce(Label label) {
        // Writes whatever setting the label already holds; nothing happens without a view or a
        // current ThSetting.
        if (view != null) {
            curThSetting = view.getCurThSetting();
            if(curThSetting!=null) {
                write(label, curThSetting);
            }
        }
    }

    @Override
    public void connect(String address, String curLabelId) {
        this.curLabelId = curLabelId;
        // Listeners and mode 22 are set before connect so that events from this connection attempt
        // reach this presenter.
        mDevice.setAdapterConnectListener(adapterConnectListener);
        mDevice.setLabelListener(mLabelListener);
        mDevice.setMode(22);
        mDevice.connect(address);
        if (view != null) {
            view.showConnectStart(curLabelId);
        }
    }

    @Override
    public void disconnect() {
        mDevice.disconnect();
    }

    @Override
    public void takeView(ConfigContract.View view) {
        this.view = (ConfigContract.BleConfigView) view;
    }

    /**
     * Detaches the view and both device listeners, then closes any open writer and manager. The
     * fields are not reset, so a later close may hit an already closed object.
     */
    @Override
    public void dropView() {
        view = null;
        mDevice.setLabelListener(null);
        mDevice.setAdapterConnectListener(null);
        if (labelWriter != null) {
            labelWriter.close();
        }
        if (manager != null) {
            manager.close();
        }
    }

    private void configNoWarning(Label label) {

        // With no view this falls through, but curThSetting becomes null so nothing is written;
        // with a view that is not set up it returns early.
        if(view != null ){
            if(!view.isParaSetup()){
                Lg.d("!produceProgressDialog.isShowing()");
                return;
            }
        }

        curThSetting = view == null ? null : view.getCurThSetting();
        if (curThSetting != null) {
            write(label, curThSetting);
        }
    }

    private void printLabelInfo(Label label) {
        Lg.d("Label id" + label.getId());
        Lg.d("通讯类型：" + mDevice.getChannelType());
        Lg.d("容量：" + label.getSize());
        LabelSetting labelSetting = label.getLabelSetting();
        Lg.d(labelSetting == null ? "setting is empty" : "setting config: " + labelSetting.getLabelNickname());
    }

    /**
     * Opens a fresh writer for the label, converts thSetting and starts the write with the write
     * listener. If the writer cannot be opened, or the conversion throws OutOfEffectException, the
     * method ends without writing and without telling the view. A failure inside write reports a
     * resolve exception and disconnects.
     */
    private void write(Label label, ThSetting thSetting) {
        if (label.hasWritePassword()) {
            Lg.i("input password");
        }
        if (labelWriter != null) {
            labelWriter.close();
        }
        try {
            labelWriter = mDevice.getLabelSettingWriter(label, "");
        } catch (Exception e) {
            e.printStackTrace();
            labelWriter = null;
        }
        label.setReadPassword("");
        label.setWritePassword("");
        LabelSetting labelSetting = null;

        try {
            labelSetting = thSetting.toLabelSettingBle(label);
        } catch (OutOfEffectException e) {
            e.printStackTrace();
        }
        if (labelWriter != null && labelSetting != null) {
            try {
                labelWriter.write(labelSetting, labelSettingWriteListener);
            } catch (Exception e) {
                e.printStackTrace();
                if (view != null) {
                    view.showLabelResolveException();
                }
                mDevice.disconnect();
            }
        }
    }
    /**
     * onBooted ends a configuration: it reports the result to the view, closes the manager and
     * disconnects.
     */
    private class LabelStatusListenerImp implements LabelStatusListener {
        @Override
        public void onBooted(LabelStatusEvent labelStatusEvent) {
            Lg.i("label onBooted");
            if (view != null) {
                view.showConfigResult(labelStatusEvent);
            }
            if (manager != null) {
                manager.close();
            }
            mDevice.disconnect();
        }

        /**
         * Loading status only closes the manager; the device stays connected and the view is not
         * told.
         */
        @Override
        public void onLoadedStatus(LabelStatusEvent labelStatusEvent) {
            if (manager != null) {
                manager.close();
            }
        }

        @Override
        public void onTimeClockLoaded(DeviceClockEvent deviceClockEvent) {

        }

        @Override
        public void onTimeSync(LabelStatusEvent labelStatusEvent) {

        }
    }
    /**
     * Passes write events on to the view; onWriteFinish also starts the status phase.
     */
    private class LabelSettingWriteListenerImp implements LabelSettingWriteListener {
        @Override
        public void onWriteFailed(LabelSettingWriteEvent labelSettingWriteEvent) {
            Lg.i("onWriteFailed");
            if (view != null) {
                view.showWriteFailed(labelSettingWriteEvent);
            }
        }

        /**
         * Closes the writer, switches the device to mode 4097 and opens a status manager for the
         * written label, then passes the new mode to change. If the manager cannot be created the
         * device disconnects. An exception from change is only logged, so the connection stays
         * open.
         */
        @Override
        public void onWriteFinish(LabelSettingWriteEvent labelSettingWriteEvent) {
            Lg.i("onWriteFinish");
            if (labelWriter != null) {
                labelWriter.close();
            }
            if (view != null) {
                view.showWriteFinish(labelSettingWriteEvent);
            }
            mDevice.setMode(4097);
            if (manager != null) {
                manager.close();
            }
            try {
                manager = mDevice.getLabelStatusManager(labelSettingWriteEvent.getLabel());
            } catch (Exception e) {
                e.printStackTrace();
                manager = null;
                mDevice.disconnect();
                return;
            }
            try {
                manager.change(mDevice.getMode(), labelStatusListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWritePause(LabelSettingWriteEvent labelSettingWriteEvent) {
            Lg.i("onWritePause");
            if (view != null) {
                view.showWritePause(labelSettingWriteEvent);
            }
        }

        @Override
        public void onWriteProgress(LabelSettingWriteEvent labelSettingWriteEvent) {
            Lg.i("onWriteProgress");
            if (view != null) {
                view.showWriteProgress(labelSettingWriteEvent);
            }
        }

        @Override
        public void onWriteResume(LabelSettingWriteEvent labelSettingWriteEvent) {
            Lg.i("onWriteResume");
            if (view != null) {
                view.showWriteResume(labelSettingWriteEvent);
            }
        }

        @Override
        public void onWriteStart(LabelSettingWriteEvent labelSettingWriteEvent) {
            Lg.i("onWriteStart");
            if (view != null) {
                view.showWriteStart(labelSettingWriteEvent);
            }
        }
    }
    /**
     * onLabelChanged sends a label with no setting to configNoWarning and a label with one to
     * configCheckCover; a null new label is ignored.
     */
    private class LabelListenerImp implements LabelListener {
        @Override
        public void onLabelAttached(LabelEvent labelEvent) {
            Lg.i("onLabelAttached");
            Lg.i(labelEvent.getMessage());
        }

        @Override
        public void onLabelChanged(LabelEvent labelEvent) {
            Lg.i("label config onLabelChanged");
            Label newLabel = labelEvent.getNewLabel();
            if (newLabel != null) {
                printLabelInfo(newLabel);
                Lg.i("onLabelChanged ready to write ,LabelSetting == null ${newLabel.getLabelSetting() == null}");
                if (newLabel.getLabelSetting() == null) {
                    configNoWarning(newLabel);
                } else {
                    configCheckCover(newLabel);
                }
            }
        }
        @Override
        public void onLabelException(LabelEvent labelEvent) {
            Lg.i("onLabelException");
            if (view != null) {
                view.showLabelResolveException();
            }
        }

        /**
         * Treated like an empty label: configNoWarning writes it directly if the view is ready.
         */
        @Override
        public void onLabelNotApplicable(LabelEvent labelEvent) {
            Lg.i("onLabelNotApplicable");
            configNoWarning(labelEvent.getNewLabel());
        }

        /**
         * A detached label is reported to the view the same way as a label exception.
         */
        @Override
        public void onLabelUnattached(LabelEvent labelEvent) {
            Lg.i("onLabelException");
            if (view != null) {
                view.showLabelResolveException();
            }
        }
    }
    /**
     * Passes adapter connection changes on to the view, if one is attached.
     */
    class AdapterConnectListenerImpl implements AdapterConnectListener {
        @Override
        public void onConnected(AdapterEvent adapterEvent) {
            if (view != null) {
                view.showConnected(adapterEvent);
            }
        }

        @Override
        public void onDisconnect(AdapterEvent adapterEvent) {
            if (view != null) {
                view.showDisconnect(adapterEvent);
            }
        }

        @Override
        public void onException(AdapterEvent adapterEvent) {
            if (view != null) {
                view.showException(adapterEvent);
            }
        }
    }
}
