/*
 * Shows one numeric field as the centre of a confirm popup built by WheelPicker and hands the
 * typed text to an OnPickListener. The pre-submit check refuses empty text and values over 360
 * with a toast, and a TextWatcher trims anything past two digits after the first decimal point.
 * makeCenterView creates et_delay, so both the check and onSubmit depend on it having run.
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

public class DelayRangePicker extends WheelPicker {
    private EditText et_delay;
    private OnPickListener onPickListener;

    public DelayRangePicker(final Activity activity) {
        super(activity);
        setPreSubmitListener(new ConfirmPopup.OnPreSubmmitListener() {
            @Override
            public boolean onPreSubmit() {
                // Empty input shows a toast and returns false to the popup's pre-submit hook; true
                // is returned only when both checks pass.
                if (TextUtils.isEmpty(et_delay.getText())) {
                    DialogUtils.showToast(getContext(), activity.getString(R.string.not_empty_data));
                    return false;
                } else {
                    // Example: "400" parses to 400, which is over 360, so it is refused; "360"
                    // passes.
                    if (Integer.parseInt(et_delay.getText().toString()) > 360) {
                        DialogUtils.showToast(getContext(), "延迟时间过大");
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
        // The listener is used without a null check, so one must be set before the user confirms.
        onPickListener.onPicked(et_delay.getText().toString());
    }

    @Override
    protected View makeCenterView() {
        View v = View.inflate(getContext(), R.layout.view_delay_range_edit, null);
        et_delay = v.findViewById(R.id.et_delay);
        et_delay.addTextChangedListener(mTextWatcher);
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
            // Text with no point, or with a point at index 0, is left as it is.
            if (lastIndexOf <= 0) {
                return;
            }
            // Example: "1.2345" has its point at index 1, so 6 - 1 - 1 = 4 digits follow; deleting
            // from index 4 leaves "1.23". The delete runs this watcher again, but then only two
            // digits follow and nothing changes.
            if (son.length() - lastIndexOf - 1 > 2) {
                s.delete(lastIndexOf + 3, s.length());
            }
        }
    };

    public interface OnPickListener {
        void onPicked(String et_delay);
    }
}
