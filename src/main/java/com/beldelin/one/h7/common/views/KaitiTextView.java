/*
 * A TextView whose three constructors each pass their arguments to the matching TextView
 * constructor and then run init, so setup placed there applies however the view is created.
 */
package com.beldelin.one.h7.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class KaitiTextView extends TextView {
    public KaitiTextView(Context context) {
        super(context);
        init();
    }

    public KaitiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KaitiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init () {
    }

}
