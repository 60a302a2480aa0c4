/*
 * WebView whose constructors all pass their context through getFixedContext. On API 21 and 22 the
 * view is built on a context created from a new, empty Configuration; on other levels the given
 * context is used unchanged.
 */
package com.beldelin.one.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(getFixedContext(context), attrs, defStyle);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(getFixedContext(context), attrs, defStyle, defStyle2);
    }

    /**
     * Public and static so other code can apply the same context substitution. Each call on API 21
     * or 22 returns a new context.
     */
    public static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return context.createConfigurationContext(new Configuration());
        return context;
    }
};
