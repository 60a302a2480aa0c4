/*
 * Inflates a chart tooltip layout into itself, keeps handles to its date, value and icon children,
 * and starts hidden with the dot column and humidity text gone. Two private routines swap which of
 * the data block and the dot column sits to the right of the other by rewriting RelativeLayout
 * RIGHT_OF rules, and they record the chosen side in tipIsRight. The isTemp flag picks the unit
 * text that getUnit returns.
 */
package com.beldelin.one.h7.detail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldelin.one.R;
import com.beldelin.one.h7.utils.AppUtils;

public class ChartMarkView extends RelativeLayout {
    TextView tvDate;
    TextView tvMinValue;
    TextView tvMaxValue;
    TextView tvValue;
    TextView tvHumValue;
    LinearLayout llData;
    RelativeLayout rlDots;
    ImageView imMin;
    ImageView imMax;
    ImageView imValue;

    /**
     * True after tipViewRight has placed the data block to the right of the dots, false after
     * tipViewLeft; init leaves it false.
     */
    private boolean tipIsRight;

    public boolean isTemp() {
        return isTemp;
    }

    public void setTemp(boolean temp) {
        isTemp = temp;
    }

    private boolean isTemp;
    Context mContext;
    private String selectedSensorStr;

    View tipView;


    public ChartMarkView(Context context) {
        super(context);
        init(context);
    }

    public ChartMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChartMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors call this right after super, so every instance gets the same
     * children, size and starting layout.
     */
    private void init(Context context) {
        // Passing this as the root attaches the inflated layout to this view, so the findViewById
        // calls below search the new children.
        tipView = View.inflate(context, R.layout.pop_chart_detail, this);
        mContext = context;
        tvMinValue = findViewById(R.id.tv_min_value);
        tvDate = findViewById(R.id.tv_date);
        tvValue = findViewById(R.id.tv_value);
        tvMaxValue = findViewById(R.id.tv_max_value);

        imMin = findViewById(R.id.im_min);
        imMax = findViewById(R.id.im_max);
        imValue = findViewById(R.id.im_value);
        rlDots = findViewById(R.id.rl_dots);
        llData = findViewById(R.id.ll_data);
        rlDots.setVisibility(GONE);
        tvHumValue = findViewById(R.id.tv_hum_value);
        tvHumValue.setVisibility(GONE);
        // Width is 135 dp, converted by AppUtils.dip2px, and height fills the parent; LayoutParams
        // here is RelativeLayout's own type.
        setLayoutParams(new LayoutParams(AppUtils.dip2px(context, 135.0F), LayoutParams.MATCH_PARENT));
        tipViewLeft();
        // INVISIBLE rather than GONE hides the tip but keeps its space in layout.
        setVisibility(INVISIBLE);
    }


    private void tipViewRight() {
        LayoutParams layoutParams = (LayoutParams) rlDots.getLayoutParams();
        // The old rule is removed before the new one is added so the two children never both sit
        // RIGHT_OF each other, a circular dependency that RelativeLayout rejects.
        layoutParams.removeRule(RIGHT_OF);
        rlDots.setLayoutParams(layoutParams);
        layoutParams = (LayoutParams) llData.getLayoutParams();
        layoutParams.addRule(RIGHT_OF, R.id.rl_dots);
        llData.setLayoutParams(layoutParams);
        tipIsRight = true;
    }


    private void tipViewLeft() {
        LayoutParams layoutParams = (LayoutParams) llData.getLayoutParams();
        // Mirror of tipViewRight: the data block is laid out first and the dot column goes to its
        // right.
        layoutParams.removeRule(RIGHT_OF);
        llData.setLayoutParams(layoutParams);
        layoutParams = (LayoutParams) rlDots.getLayoutParams();
        layoutParams.addRule(RIGHT_OF, R.id.ll_data);
        rlDots.setLayoutParams(layoutParams);
        tipIsRight = false;
    }

    public void setSelectedSensorStr(String selectedSensorStr) {
        this.selectedSensorStr = selectedSensorStr;
    }

    /**
     * True gives the temperature unit string resource; false gives a percent sign.
     */
    public String getUnit() {
        if (isTemp) {
            return mContext.getString(R.string.temperature_unit);
        } else {
            return "%";
        }
    }
}
