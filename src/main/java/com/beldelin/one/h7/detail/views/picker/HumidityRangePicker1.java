/*
 * Lets the parent build its view, then switches the min and max fields to plain number input and
 * refills them with the integer bounds from the constructor.
 */
package com.beldelin.one.h7.detail.views.picker;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.beldelin.one.R;
import com.beldelin.one.h7.detail.views.HumidityRangePicker;

/**
 * HumidityRangePicker for whole percentages: its fields show and take integers only, so the texts
 * it hands back parse as int.
 */
public class HumidityRangePicker1 extends HumidityRangePicker {
    /**
     * Kept so makeCenterView can write the bounds back as integer text.
     */
    private final int mMax;
    private final int mMin;

    public HumidityRangePicker1(Activity activity, int max, int min, int allowMax, int allowMin) {
        super(activity, max, min, allowMax, allowMin);
        mMax = max;
        mMin = min;
    }

    @Override
    protected View makeCenterView() {
        View v = super.makeCenterView();
        EditText etMin = v.findViewById(R.id.et_min);
        EditText etMax = v.findViewById(R.id.et_max);
        // TYPE_CLASS_NUMBER without the signed or decimal flags takes digits only, so no minus
        // sign or decimal point can be typed.
        etMin.setInputType(InputType.TYPE_CLASS_NUMBER);
        etMax.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Replaces whatever text the parent view put into the fields.
        etMin.setText(String.valueOf(mMin));
        etMax.setText(String.valueOf(mMax));
        return v;
    }
}
