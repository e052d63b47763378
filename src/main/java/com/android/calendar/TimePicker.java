package com.android.calendar;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Hour and minute wheels built in code (no layout resources), with an AM/PM wheel in 12-hour
 * mode. Hours are 0-23 in and out whatever the mode; it starts at the current time, in the
 * system's 12/24-hour mode.
 */
public class TimePicker extends LinearLayout {
    private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    private final int mMinuteStep;
    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;
    private final NumberPicker mAmPmPicker;
    private boolean mIs24HourView;

    public TimePicker(Context context) {
        this(context, 1);
    }

    /**
     * @param minuteStep minutes between two values of the minute wheel; it divides 60
     */
    protected TimePicker(Context context, int minuteStep) {
        super(context);
        mMinuteStep = minuteStep;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mHourPicker = newWheel(context);
        addView(mHourPicker);

        TextView divider = new TextView(context);
        divider.setText(":");
        addView(divider, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mMinutePicker = newWheel(context);
        int count = 60 / minuteStep;
        String[] minutes = new String[count];
        for (int i = 0; i < count; i++) {
            minutes[i] = TWO_DIGITS.format(i * minuteStep);
        }
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(count - 1);
        mMinutePicker.setDisplayedValues(minutes);
        addView(mMinutePicker);

        mAmPmPicker = newWheel(context);
        mAmPmPicker.setMinValue(0);
        mAmPmPicker.setMaxValue(1);
        mAmPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
        mAmPmPicker.setWrapSelectorWheel(false);
        addView(mAmPmPicker);

        Calendar now = Calendar.getInstance();
        mIs24HourView = DateFormat.is24HourFormat(context);
        applyHourMode();
        setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        setCurrentMinute(now.get(Calendar.MINUTE));
    }

    private static NumberPicker newWheel(Context context) {
        NumberPicker wheel = new NumberPicker(context);
        // Values are chosen by scrolling only, so no half-typed text is left in the wheel.
        wheel.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        return wheel;
    }

    public void setIs24HourView(boolean is24HourView) {
        if (is24HourView == mIs24HourView) {
            return;
        }
        int hour = getCurrentHour();
        mIs24HourView = is24HourView;
        applyHourMode();
        setCurrentHour(hour);
    }

    private void applyHourMode() {
        if (mIs24HourView) {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mHourPicker.setFormatter(TWO_DIGITS);
        } else {
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);
            mHourPicker.setFormatter(null);
        }
        mAmPmPicker.setVisibility(mIs24HourView ? GONE : VISIBLE);
    }

    /**
     * @param hour 0-23; other values wrap round the clock (24 is 0)
     */
    public void setCurrentHour(int hour) {
        hour = ((hour % 24) + 24) % 24;
        if (mIs24HourView) {
            mHourPicker.setValue(hour);
        } else {
            mHourPicker.setValue(hour % 12 == 0 ? 12 : hour % 12);
            mAmPmPicker.setValue(hour < 12 ? 0 : 1);
        }
    }

    /**
     * @return 0-23
     */
    public int getCurrentHour() {
        if (mIs24HourView) {
            return mHourPicker.getValue();
        }
        return mHourPicker.getValue() % 12 + (mAmPmPicker.getValue() == 1 ? 12 : 0);
    }

    /**
     * @param minute 0-59; with a step above one the wheel shows the step at or below it
     */
    public void setCurrentMinute(int minute) {
        minute = Math.max(0, Math.min(59, minute));
        mMinutePicker.setValue(minute / mMinuteStep);
    }

    public int getCurrentMinute() {
        return mMinutePicker.getValue() * mMinuteStep;
    }
}
