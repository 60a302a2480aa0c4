/*
 * Edits a temperature minimum and maximum in two text fields inside a WheelPicker confirm popup
 * and passes both strings to an OnPickListener. The unit flag comes from the caller or from the
 * app's shared preferences, and makeCenterView uses it both to pass the stored values through
 * AppUtils.getTem and to fill the two unit labels from AppUtils.getTemUnit. The pre-submit check
 * and onSubmit read etMin and etMax, which makeCenterView creates, and a shared watcher trims more
 * than two decimal digits.
 */
package com.beldelin.one.h7.detail.views;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldelin.one.App;
import com.beldelin.one.R;
import com.beldelin.one.h7.detail.views.picker.WheelPicker;
import com.beldelin.one.h7.detail.views.picker.popup.ConfirmPopup;
import com.beldelin.one.h7.utils.AppUtils;
import com.beldelin.one.h7.utils.DialogUtils;

public class TemperatureRangePicker extends WheelPicker {
    private EditText etMin;
    private EditText etMax;
    private OnPickListener onPickListener;
    private float mMax;
    private float mMin;
    private boolean isC;

    public TemperatureRangePicker(Activity activity, float max, float min, final float allowMax, final float allowMin) {
        // Reads the unit flag from the app's shared preferences under "sp_tem_unit_c", using true
        // when it is unset, then delegates to the full constructor.
        this(activity, max, min, allowMax, allowMin, App.getInstance().mSp.getBoolean("sp_tem_unit_c", true));
    }

    /**
     * Parameter order is max before min; allowMax and allowMin are compared with the numbers as
     * typed, so they must be in the unit the fields show.
     */
    public TemperatureRangePicker(Activity activity, float max, float min, final float allowMax, final float allowMin, boolean isC) {
        super(activity);
        mMax = max;
        mMin = min;
        this.isC = isC;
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
                    // Equal values pass, so a range such as 20 to 20 is accepted.
                    if (min > max) {     // 输入的最高温度低于最低温度
                        DialogUtils.showToast(getContext(), activity.getString(R.string.max_lessthan_min));
                        return false;
                    }
                    // Bounds are inclusive. Example with allowed -20 to 60: -30 and 10 fails on
                    // min, 10 and 70 fails on max, -20 and 60 passes.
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
        // Reports the typed strings in the displayed unit, not the parsed floats; a listener must
        // be set first.
        onPickListener.onPicked(etMin.getText().toString(), etMax.getText().toString());
    }

    @Override
    protected View makeCenterView() {
        View v = View.inflate(getContext(), R.layout.view_temperature_range_edit, null);
        etMin = v.findViewById(R.id.et_min);
        etMax = v.findViewById(R.id.et_max);
        // Values go through AppUtils.getTem with isC before display rather than being shown as
        // stored.
        etMin.setText(AppUtils.getTem(mMin, isC) + "");
        etMax.setText(AppUtils.getTem(mMax, isC) + "");
        etMin.addTextChangedListener(mTextWatcher);
        etMax.addTextChangedListener(mTextWatcher);
        ((TextView) v.findViewById(R.id.tv_unit_1)).setText(AppUtils.getTemUnit(isC) + " ~  ");
        ((TextView) v.findViewById(R.id.tv_unit_2)).setText(AppUtils.getTemUnit(isC));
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
            // Example: "-12.345" has its point at index 3 and three digits after it, so text from
            // index 6 is deleted, leaving "-12.34".
            if (son.length() - lastIndexOf - 1 > 2) {
                s.delete(lastIndexOf + 3, son.length());
            }
        }
    };

    public interface OnPickListener {
        void onPicked(String min, String max);
    }
}
