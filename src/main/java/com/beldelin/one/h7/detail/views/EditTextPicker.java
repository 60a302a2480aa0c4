/*
 * Wraps a one-line text field in a WheelPicker confirm popup and passes the entered string to an
 * OnPickListener. The constructor stores the starting text and length limit, makeCenterView builds
 * the field from them, showAfter focuses it and opens the soft keyboard, and onSubmit closes the
 * keyboard before reporting. The pre-submit check refuses only empty text, while the key listener
 * limits typing to ASCII letters and digits.
 */
package com.beldelin.one.h7.detail.views;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.beldelin.one.R;
import com.beldelin.one.h7.detail.views.picker.WheelPicker;
import com.beldelin.one.h7.detail.views.picker.popup.ConfirmPopup;
import com.beldelin.one.h7.utils.DialogUtils;
import com.beldelin.one.h7.utils.LogUtil;

public class EditTextPicker extends WheelPicker {
    private EditText et;
    private OnPickListener onPickListener;
    private int maxLength;
    private Activity mActivity;
    private String text;

    @Override
    protected void showAfter() {
        super.showAfter();
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        LogUtil.logE("之后。。。");
        InputMethodManager inputManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(et, InputMethodManager.SHOW_FORCED);
    }

    public EditTextPicker(final Activity activity, String text, int maxLength) {
        super(activity);
        mActivity = activity;
        this.text = text;
        this.maxLength = maxLength;
        setPreSubmitListener(new ConfirmPopup.OnPreSubmmitListener() {
            @Override
            public boolean onPreSubmit() {
                // Shows a toast and returns false on empty text, otherwise true; no other content
                // is checked here.
                if (TextUtils.isEmpty(et.getText())) {
                    DialogUtils.showToast(activity, activity.getString(R.string.not_empty_data));
                    return false;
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
        // 当前正在使用的 InputMethodManager 负责管理输入法
        InputMethodManager inputManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // 用于关闭键盘
        inputManager.hideSoftInputFromWindow(et.getWindowToken(), 2);
        // The keyboard is hidden before the listener runs; a listener must be set, as it is used
        // without a null check.
        onPickListener.onPicked(et.getText().toString());
    }

    @Override
    protected View makeCenterView() {
        View v = View.inflate(getContext(), R.layout.view_edittext, null);
        et = (EditText) v.findViewById(R.id.et);
        et.setText(text + "");
        // A maxLength of zero or less leaves the field without a length filter; setFilters
        // replaces any filters the layout set.
        if (maxLength > 0) {
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        // Subclassing DigitsKeyListener swaps its digit set for the characters returned below, and
        // the input type it reports is the password text variation.
        et.setKeyListener(new DigitsKeyListener() {
            @Override
            public int getInputType() {
                return InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }

            @Override
            protected char[] getAcceptedChars() {
                // Upper and lower case ASCII letters plus the ten digits; keys outside this set
                // are not accepted.
                String string = "qwertyuioplkjhgfdsazxcvbnmQWERTYUIOPLKJHGFDSAZXCVBNM1234567890";
                char[] array = string.toCharArray();
                return array;
            }

        });
        return v;
    }

    public interface OnPickListener {
        void onPicked(String text);
    }
}
