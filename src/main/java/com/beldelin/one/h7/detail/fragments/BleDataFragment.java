/*
 * Shows a device's BLE data by embedding a BleDataSubListFragment inside its own layout. The child
 * is built and attached when the view is created. After that, data changes and device updates are
 * passed straight to the child.
 */
package com.beldelin.one.h7.detail.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.beldelin.one.R;
import com.beldelin.one.h7.ble.bean.BleDataBean;
import com.beldelin.one.h7.devices.bean.ResultGetDevice;

import java.util.List;

public class BleDataFragment extends BaseFragment {
    Unbinder unbinder;

    /**
     * Assigned only in onCreateView. onDataChange and setDevices dereference it, so they must not
     * run before the view exists.
     */
    BaseFragment mListFrament;
    LinearLayout llContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_data_ble, null);
        unbinder = ButterKnife.bind(this, view);

        init(view);

        // A new child is made on each view creation. The replace in toList removes any earlier one
        // from the container.
        mListFrament = new BleDataSubListFragment();
        toList();
        return view;
    }

    private void init(View view) {
        llContainer = view.findViewById(R.id.ll_container);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings made in onCreateView.
        unbinder.unbind();
    }

    private void toList() {
        // mDevice was already set by BaseFragment.onCreate, which runs before onCreateView.
        mListFrament.setDevices(mDevice);
        // The transaction is committed asynchronously, so the child's view appears after this
        // method returns.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.ll_container, mListFrament)
                .commit();
    }

    @Override
    public void onDataChange(List<BleDataBean> toAdd, List<BleDataBean> toDelete) {
        mListFrament.onDataChange(toAdd, toDelete);
    }

    @Override
    public void setDevices(ResultGetDevice devices) {
        super.setDevices(devices);
        // Updates the child too, so both fragments keep the same device.
        mListFrament.setDevices(devices);
    }
}
