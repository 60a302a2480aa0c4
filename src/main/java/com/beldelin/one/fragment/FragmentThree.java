package com.beldelin.one.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.beldelin.one.MainActivity;
import com.beldelin.one.R;
import com.beldelin.one.ui.PeizhiActivity1;

/**
 * The tab that com.beldelin.one.MainActivity shows first and PeizhiActivity1 shows on btn_three.
 * Its one button, btn_start, chooses the host's start instruction: status 9 (mStatu) with the
 * go-ahead (FLAG 0), then the host's nfcDialog asks for the label to be held to the phone.
 */
public class FragmentThree extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_three, container, false);
        view.findViewById(R.id.btn_start).setOnClickListener(v -> {
            if (getActivity() instanceof MainActivity) {
                MainActivity host = (MainActivity) getActivity();
                host.mStatu = 9;
                host.FLAG = 0;
                host.nfcDialog();
            } else {
                PeizhiActivity1 host = (PeizhiActivity1) getActivity();
                host.mStatu = 9;
                host.FLAG = 0;
                host.nfcDialog();
            }
        });
        return view;
    }
}
