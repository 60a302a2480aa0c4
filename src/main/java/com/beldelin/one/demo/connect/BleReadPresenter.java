/*
 * Extends the scan presenter with connecting to a label and reading its stored settings. connect
 * registers label and connection listeners before connecting. When the driver reports a changed or
 * not-applicable label, readLabel opens a LabelSettingReader and starts the read. Read events are
 * forwarded to the BleReadView, and the reader is closed when a read finishes or is cancelled, or
 * on disconnect.
 */
package com.beldelin.one.demo.connect;

import android.util.Log;

import com.beldelin.one.demo.utils.Lg;
import com.quadaria.label.driver.label.Label;
import com.quadaria.label.driver.label.LabelEvent;
import com.quadaria.label.driver.label.LabelListener;
import com.quadaria.label.driver.label.LabelSetting;
import com.quadaria.label.driver.label.LabelSettingReadEvent;
import com.quadaria.label.driver.label.LabelSettingReadListener;
import com.quadaria.label.driver.label.LabelSettingReader;
import com.quadaria.label.driver.label.adapter.Adapter;

public class BleReadPresenter extends BlePresenterImpl implements BleContract.ReadPresenter {
    private BleContract.BleReadView readView = null;
    private LabelSettingReader labelReader = null;
    private LabelSettingReadListener labelSettingReadListener;

    public BleReadPresenter() {
        labelSettingReadListener = new LabelSettingReadListenerImp();
    }


    /**
     * The listeners are set before connect so events raised during connection have somewhere to
     * go; a new LabelListenerImp is created on each call.
     */
    public void connect(Adapter adapter) {
        if (readView != null) {
            readView.showConnectStart();
        }
        mDevice.setMode(21);
        mDevice.setLabelListener(new LabelListenerImp());
        mDevice.setAdapterConnectListener(adapterConnectListener);
        mDevice.connect(adapter);
    }

    /**
     * Both overloads close any open reader first, then disconnect the device.
     */
    public void disconnect(Adapter adapter) {
        closeReader();
        mDevice.disconnect();
    }

    public void disconnect() {
        closeReader();
        mDevice.disconnect();
    }

    /**
     * Nulling the field after close keeps later checks, such as the one in onReadFinish, from
     * closing the same reader twice.
     */
    private void closeReader() {
        if (labelReader != null) {
            labelReader.close();
            labelReader = null;
        }
    }

    @Override
    public void read(Label label) {
        readLabel(label);
    }

    @Override
    public void takeView(BleContract.View view) {
        super.takeView(view);
        readView = (BleContract.BleReadView) view;
    }

    @Override
    public void dropView() {
        super.dropView();
        readView = null;
    }


    void readLabel(Label label) {
        Lg.i("readLabel");

        LabelSetting labelSetting = label.getLabelSetting();
        // A label without settings cannot be read, so the view is told and the device is
        // disconnected.
        if (labelSetting == null) {
            if (readView != null) {
                readView.showLabelSettingEmpty();
            }
            mDevice.disconnect();
            return;
        }

        label.hasReadPassword();

        // Closes a reader left from an earlier label so only the newest read is open; the field is
        // overwritten just below.
        if (labelReader != null) {
            labelReader.close();
        }

        labelReader = mDevice.getLabelSettingReader(label, "");
        // A null reader means no read starts and the view hears nothing.
        if (labelReader != null) {
            labelReader.read(labelSetting, labelSettingReadListener);
        }
    }

    private class LabelListenerImp implements LabelListener {

        @Override
        public void onLabelAttached(LabelEvent labelEvent) {
            Lg.i("onLabelAttached");
            Lg.i(labelEvent.getMessage());
        }

        @Override
        public void onLabelChanged(LabelEvent labelEvent) {
            Lg.i("onLabelChanged");
            final Label label = labelEvent.getNewLabel();
            // Each label change starts a fresh read, closing any read still running.
            readLabel(label);
        }

        @Override
        public void onLabelException(LabelEvent labelEvent) {
            if (readView != null) {
                readView.showLabelResolveException();
            }
        }

        @Override
        public void onLabelNotApplicable(LabelEvent labelEvent) {
            Lg.i("onLabelNotApplicable");
            final Label label = labelEvent.getNewLabel();
            // The device is unlocked first, then the new label is read the same way as a changed
            // one.
            mDevice.unlock();
            readLabel(label);
        }

        public void onLabelTimeout(LabelEvent labelEvent) {

        }

        @Override
        public void onLabelUnattached(LabelEvent labelEvent) {

        }
    }

    private class LabelSettingReadListenerImp implements LabelSettingReadListener {
        @Override
        public void onReadStart(LabelSettingReadEvent readEvent) {
            Lg.d("开始读取数据了");
            if (readView != null) {
                readView.showReadStart();
            }
        }

        @Override
        public void onReadProgress(LabelSettingReadEvent readEvent) {
            if (readView != null) {
                readView.showReadProgress(readEvent);
            }
        }

        @Override
        public void onReadFinish(LabelSettingReadEvent readEvent) {
            Lg.i("进入到readFinish");
            if (readView != null) {
                readView.showReadFinish(readEvent);
            }
            // Reads end here or in onReadCancel; either way the reader is closed, so the next
            // readLabel starts clean.
            if (labelReader != null) {
                Log.i("88888888888888888", "88888888888888");
                closeReader();
            }
        }

        @Override
        public void onReadPause(LabelSettingReadEvent readEvent) {
            if (readView != null) {
                readView.showReadPause(readEvent);
            }
        }

        @Override
        public void onReadResume(LabelSettingReadEvent readEvent) {
            if (readView != null) {
                readView.showReadResume();
            }
        }

        @Override
        public void onReadCancel(LabelSettingReadEvent readEvent) {

            if (readView != null) {
                readView.showReadCancel(readEvent);
            }
            closeReader();
        }
    }

}
