package com.beldelin.one.h7.detail.views.picker;

import android.app.Activity;

import com.beldelin.one.h7.detail.views.picker.popup.ConfirmPopup;

/**
 * Base of the app's pickers: a ConfirmPopup whose centre view holds what is picked.
 */
public abstract class WheelPicker extends ConfirmPopup {

    public WheelPicker(Activity activity) {
        super(activity);
    }
}
