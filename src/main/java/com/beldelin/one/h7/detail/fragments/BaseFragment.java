/*
 * Base for the fragments shown by the device detail activity. In onCreate it takes the host
 * activity and its current device, so subclasses can read both afterwards. Subclasses override the
 * two hooks to react to data changes.
 */
package com.beldelin.one.h7.detail.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.beldelin.one.h7.ble.bean.BleDataBean;
import com.beldelin.one.h7.detail.BleDeviceDetailActivity;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;
import com.beldelin.one.h7.utils.LogUtil;

import java.util.List;

public class BaseFragment extends Fragment {
    /**
     * Uses the runtime class name, so log lines carry the subclass's name.
     */
    public String TAG = getClass().getSimpleName();
    BleDeviceDetailActivity mActivity;
    ResultGetDevice mDevice;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BleDeviceDetailActivity, or this cast throws ClassCastException.
        mActivity = (BleDeviceDetailActivity) getActivity();
        // Replaces any device passed earlier through setDevices.
        mDevice = mActivity.getDevice();
        LogUtil.e(TAG, "OnCreate,Device:" + mDevice);
    }

    public void setDevices(ResultGetDevice devices) {
        this.mDevice = devices;
    }

    // Hook for subclasses; does nothing by default
    public void onTemDetailChange() {}

    // Hook for subclasses; does nothing by default
    public void onDataChange(
            List<BleDataBean> toAdd,
            List<BleDataBean> toDelete
    ) {}
}
