package com.beldelin.one.h7.setting.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldelin.one.R;

/**
 * One row of a settings list: the setting's name (attribute itemTitle) on the left and its value
 * (itemSubTitle, or setSubTitle) on the right, then an accessory icon, shown once it is given an
 * image or a listener. The row as a whole takes the clicks; the value (the sub icon's place) and
 * the accessory can take their own.
 */
public class SettingItem extends LinearLayout {
    private final TextView tvTitle;
    private final TextView tvSubTitle;
    private final ImageView imAccessory;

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
        imAccessory = new ImageView(context);
        imAccessory.setVisibility(GONE);
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        LayoutParams accessoryParams = new LayoutParams(size, size);
        accessoryParams.setMarginStart(padding / 2);
        addView(imAccessory, accessoryParams);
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

    /** With false the value keeps only ASCII characters (the logger's goods fields hold single bytes). */
    public void setEtNeedChinese(boolean needChinese) {
        tvSubTitle.setFilters(needChinese ? new InputFilter[0] : new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (source.charAt(i) < 0x80) kept.append(source.charAt(i));
                }
                return kept.length() == end - start ? null : kept;
            }
        }});
    }

    public void setSubIconClickListener(View.OnClickListener listener) {
        tvSubTitle.setOnClickListener(listener);
    }

    public void setAccessory(int drawableRes) {
        imAccessory.setImageResource(drawableRes);
        imAccessory.setVisibility(VISIBLE);
    }

    public void setAccessoryClickListener(View.OnClickListener listener) {
        imAccessory.setOnClickListener(listener);
        imAccessory.setVisibility(VISIBLE);
    }
}
