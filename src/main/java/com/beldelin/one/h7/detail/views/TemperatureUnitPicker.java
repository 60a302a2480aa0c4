/*
 * Lets the user choose between two temperature units with a radio group in a WheelPicker popup.
 * The public isC field sets the checked button when makeCenterView builds the view, follows each
 * change of selection, and is passed to the listener on submit.
 */
package com.beldelin.one.h7.detail.views;

import android.view.View;
import android.widget.RadioGroup;

import com.beldelin.one.R;
import com.beldelin.one.h7.BaseActivity;
import com.beldelin.one.h7.detail.views.picker.WheelPicker;

public class TemperatureUnitPicker extends WheelPicker {
    private OnPickListener onPickListener;
    /**
     * Set it before the view is built to choose the preselected button; after that it changes on
     * each radio change, before any confirm.
     */
    public boolean isC;

    public TemperatureUnitPicker(BaseActivity activity) {
        super(activity);
    }

    public void setOnPickListener(OnPickListener onPickListener) {
        this.onPickListener = onPickListener;
    }

    @Override
    protected void onSubmit() {
        // Used without a null check, so a listener must be set before the user confirms.
        onPickListener.onPicked(isC);
    }

    @Override
    protected View makeCenterView() {
        View v = View.inflate(getContext(), R.layout.view_select_tem_unit, null);
        RadioGroup rgTemUnit = (RadioGroup) v.findViewById(R.id.rg_tem_unit);
        // The starting check is made before the listener is attached, so it does not run the
        // listener.
        if (isC) {
            rgTemUnit.check(R.id.rb_tem_unit_c);
        } else {
            rgTemUnit.check(R.id.rb_tem_unit_f);
        }
        rgTemUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the C button, including -1 when the group is cleared, sets isC
                // to false.
                if (checkedId == R.id.rb_tem_unit_c) {
                    isC = true;
                } else {
                    isC = false;
                }
            }
        });
        return v;
    }

    public interface OnPickListener {
        void onPicked(boolean isC);
    }
}
