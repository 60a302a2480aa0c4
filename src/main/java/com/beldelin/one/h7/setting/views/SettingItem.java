package com.beldelin.one.h7.setting.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldelin.one.R;

/**
 * One row of a settings list: the setting's name (attribute itemTitle) on the left and its value
 * (itemSubTitle, or setSubTitle) on the right. The row as a whole takes the clicks.
 */
public class SettingItem extends LinearLayout {
    private final TextView tvTitle;
    private final TextView tvSubTitle;

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        tvTitle = new TextView(context);
        tvSubTitle = new TextView(context);
        tvSubTitle.setGravity(Gravity.END);
        addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(tvSubTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        tvTitle.setText(a.getString(R.styleable.SettingItem_itemTitle));
        tvSubTitle.setText(a.getString(R.styleable.SettingItem_itemSubTitle));
        a.recycle();
    }

    public void setSubTitle(String subTitle) {
        tvSubTitle.setText(subTitle);
    }

    public String getSubTitle() {
        return tvSubTitle.getText().toString();
    }
}
