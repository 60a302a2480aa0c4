/*
 * Edits a minimum and maximum in two text fields inside a WheelPicker confirm popup. The
 * constructor keeps the starting values and installs a pre-submit check against the allowed
 * bounds, makeCenterView fills the fields and attaches a watcher that trims decimals, and onSubmit
 * passes both raw strings to the listener. The check and onSubmit read etMin and etMax, which
 * exist only after makeCenterView has run.
 */
package com.beldelin.one.h7.detail.views;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.beldelin.one.R;
import com.beldelin.one.h7.detail.views.picker.WheelPicker;
import com.beldelin.one.h7.detail.views.picker.popup.ConfirmPopup;
import com.beldelin.one.h7.utils.DialogUtils;

public class HumidityRangePicker extends WheelPicker {
    private EditText etMin;
    private EditText etMax;
    private OnPickListener onPickListener;
    private float mMax;
    private float mMin;

    /**
     * Parameter order is max before min, and the allowed max before the allowed min.
     */
    public HumidityRangePicker(Activity activity, float max, float min, final float allowMax, final float allowMin) {
        super(activity);
        mMax = max;
        mMin = min;
        setPreSubmitListener(new ConfirmPopup.OnPreSubmmitListener() {
            @Override
            public boolean onPreSubmit() {
                // Checks run in order: empty field, unparsable number, min above max, then outside
                // the allowed bounds; the first failure shows its toast and returns false.
                if (TextUtils.isEmpty(etMin.getText()) || TextUtils.isEmpty(etMax.getText())) {
                    DialogUtils.showToast(getContext(), activity.getString(R.string.not_empty_data));
                    return false;
                } else {
                    float min;
                    float max;
                    try {
                        min = Float.parseFloat(etMin.getText().toString());
                        max = Float.parseFloat(etMax.getText().toString());
                    } catch (NumberFormatException e) {
                        DialogUtils.showToast(getContext(), activity.getString(R.string.pls_enter_fixed_range));
                        return false;
                    }
                    // Equal values pass, so a single-point range such as 50 to 50 is accepted.
                    if (min > max) {     // 输入的最高湿度低于最低湿度
                        DialogUtils.showToast(getContext(), activity.getString(R.string.max_lessthan_min));
                        return false;
                    }
                    // Bounds are inclusive. Example with allowed 0 to 100: 20 and 110 fails on
                    // max, -5 and 60 fails on min, 0 and 100 passes.
                    if (min < allowMin || max > allowMax) {      // 输入超出范围
                        DialogUtils.showToast(getContext(), activity.getString(R.string.pls_enter_fixed_range));
                        return false;
                    }
                }
                return true;
            }
        });
    }

    public void setOnPickListener(OnPickListener onPickListener) {
        this.onPickListener = onPickListener;
    }

    @Override
    protected void onSubmit() {
        // Sends the text as typed, not the parsed floats, so the receiver parses again; a listener
        // must be set first.
        onPickListener.onPicked(etMin.getText().toString(), etMax.getText().toString());
    }

    @Override
    protected View makeCenterView() {
        View v = View.inflate(getContext(), R.layout.view_humidity_range_edit, null);
        etMin = (EditText) v.findViewById(R.id.et_min);
        etMax = (EditText) v.findViewById(R.id.et_max);
        // Concatenating a float gives its Java string form, so a whole value such as 40f shows as
        // "40.0".
        etMin.setText(mMin + "");
        etMax.setText(mMax + "");
        // One watcher serves both fields, since it only touches the Editable it is handed.
        etMin.addTextChangedListener(mTextWatcher);
        etMax.addTextChangedListener(mTextWatcher);
        return v;
    }

    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 删除“.”后面超过2位后的数据
            String son = s.toString();
            int lastIndexOf = son.indexOf(".");
            if (lastIndexOf <= 0) {
                return;
            }
            // Example: "55.678" has its point at index 2 and three digits after it, so text from
            // index 5 is deleted, leaving "55.67".
            if (son.length() - lastIndexOf - 1 > 2) {
                s.delete(lastIndexOf + 3, son.length());
            }
        }
    };

    public interface OnPickListener {
        void onPicked(String min, String max);
    }
}
