/*
 * Builds five NumberPicker wheels in makeCenterView, using the range and selection set on it
 * before then. Each change on the year, month, day or hour wheel runs updateRanges, which narrows
 * the lower wheels to what the range allows for the current year, month and hour and clamps their
 * values into it. onSubmit reads the five wheels and passes them to the listener as strings.
 */
package com.beldelin.one.h7.detail.views.picker;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date and a time of day on five wheels (year, month, day, hour, minute), within a date
 * range and, on each day, a time range. The listener gets the values as text, month, day, hour and
 * minute with two digits. Its callers ask for year-month-day (dateMode 0) and 24-hour time
 * (timeMode 3), which is what it shows.
 */
public class DateTimePicker extends WheelPicker {
    /**
     * Defaults in use unless the range setters are called before the view is made: 2000-01-01 to
     * 2050-12-31, and 00:00 to 23:59 on every day.
     */
    private int startYear = 2000, startMonth = 1, startDay = 1;
    private int endYear = 2050, endMonth = 12, endDay = 31;
    private int startHour = 0, startMinute = 0, endHour = 23, endMinute = 59;
    /**
     * Null until setSelectedItem runs; makeCenterView then starts the wheels there instead of at
     * the range start.
     */
    private int[] selected;
    private NumberPicker year, month, day, hour, minute;
    private OnYearMonthDayTimePickListener onDateTimePickListener;

    /**
     * dateMode and timeMode are not stored or read, so every instance shows the same five wheels.
     */
    public DateTimePicker(Activity activity, int dateMode, int timeMode) {
        super(activity);
    }

    public void setDateRangeStart(int year, int month, int day) {
        startYear = year;
        startMonth = month;
        startDay = day;
    }

    public void setDateRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
        endDay = day;
    }

    public void setTimeRangeStart(int hour, int minute) {
        startHour = hour;
        startMinute = minute;
    }

    public void setTimeRangeEnd(int hour, int minute) {
        endHour = hour;
        endMinute = minute;
    }

    /**
     * Only makeCenterView reads this, so it takes effect when set before the view is built.
     */
    public void setSelectedItem(int year, int month, int day, int hour, int minute) {
        selected = new int[]{year, month, day, hour, minute};
    }

    public void setOnDateTimePickListener(OnYearMonthDayTimePickListener listener) {
        onDateTimePickListener = listener;
    }

    @Override
    protected View makeCenterView() {
        LinearLayout wheels = new LinearLayout(getContext());
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        year = wheel(wheels);
        month = wheel(wheels);
        day = wheel(wheels);
        hour = wheel(wheels);
        minute = wheel(wheels);
        int[] at = selected != null ? selected : new int[]{startYear, startMonth, startDay, startHour, startMinute};
        year.setMinValue(startYear);
        year.setMaxValue(endYear);
        year.setValue(at[0]);
        updateRanges(at);
        NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateRanges(new int[]{year.getValue(), month.getValue(), day.getValue(), hour.getValue(), minute.getValue()});
            }
        };
        // Minute gets no listener because no other wheel's range depends on it.
        for (NumberPicker wheel : new NumberPicker[]{year, month, day, hour}) {
            wheel.setOnValueChangedListener(onChange);
        }
        return wheels;
    }

    private NumberPicker wheel(LinearLayout wheels) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        wheel.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return twoDigits(value);
            }
        });
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    /** Fits the month, day, hour and minute wheels to the range at the wanted values. */
    private void updateRanges(int[] want) {
        // Example: range 2020-03-15 to 2021-02-10 and wanted 2021-05-20 gives y 2021, months 1..2
        // so m 2, February 2021 has 28 days, and since this is the last month the day range is
        // 1..min(10, 28) and 20 becomes 10.
        int y = Math.max(startYear, Math.min(endYear, want[0]));
        int m = range(month, y == startYear ? startMonth : 1, y == endYear ? endMonth : 12, want[1]);
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time so only the set year and month count; Calendar months are
        // zero-based, hence m - 1, and getActualMaximum counts leap years.
        calendar.clear();
        calendar.set(y, m - 1, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean first = y == startYear && m == startMonth;
        boolean last = y == endYear && m == endMonth;
        range(day, first ? startDay : 1, last ? Math.min(endDay, days) : days, want[2]);
        // The hour range is the same on every day; the minute bounds depend only on the hour: with
        // 08:30 to 17:15, hour 8 allows minutes 30..59 and hour 17 allows 0..15.
        int h = range(hour, startHour, endHour, want[3]);
        range(minute, h == startHour ? startMinute : 0, h == endHour ? endMinute : 59, want[4]);
    }

    /**
     * Sets the wheel's bounds, clamps the wanted value into them and returns what the wheel now
     * holds, so the next wheel's range can be based on it.
     */
    private static int range(NumberPicker wheel, int min, int max, int want) {
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(Math.max(min, Math.min(max, want)));
        return wheel.getValue();
    }

    private static String twoDigits(int value) {
        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%02d", value);
    }

    @Override
    protected void onSubmit() {
        // Without a listener, submitting does nothing; the year is passed unpadded.
        if (onDateTimePickListener != null) {
            onDateTimePickListener.onDateTimePicked(String.valueOf(year.getValue()), twoDigits(month.getValue()),
                    twoDigits(day.getValue()), twoDigits(hour.getValue()), twoDigits(minute.getValue()));
        }
    }

    public interface OnYearMonthDayTimePickListener {
        void onDateTimePicked(String year, String month, String day, String hour, String minute);
    }
}
