/*
 * Labels each wheel position with String.valueOf of its item and maps the wheel's value back into
 * the same list on submit. The start index is read only while the view is built, so set it before
 * show; the listener is read at submit time.
 */
package com.beldelin.one.h7.detail.views.picker;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import java.util.List;

/**
 * Picks one item of a list on a wheel; the listener gets its index and the item.
 */
public class SinglePicker<T> extends WheelPicker {
    private final List<T> items;
    private int selectedIndex;
    private NumberPicker wheel;
    private OnItemPickListener<T> onItemPickListener;

    public SinglePicker(Activity activity, List<T> items) {
        super(activity);
        this.items = items;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setOnItemPickListener(OnItemPickListener<T> listener) {
        onItemPickListener = listener;
    }

    @Override
    protected View makeCenterView() {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        wheel = new NumberPicker(getContext());
        wheel.setDisplayedValues(labels);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setWrapSelectorWheel(false);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // With wrapping off, NumberPicker clamps an index outside 0 to size - 1 to the nearer end.
        wheel.setValue(selectedIndex);
        return wheel;
    }

    @Override
    protected void onSubmit() {
        if (onItemPickListener != null) {
            // The wheel exists here, since submit can only be reached from a shown popup.
            onItemPickListener.onItemPicked(wheel.getValue(), items.get(wheel.getValue()));
        }
    }

    public interface OnItemPickListener<T> {
        void onItemPicked(int index, T item);
    }
}
