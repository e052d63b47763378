package com.android.calendar;

import android.content.Context;

/**
 * TimePicker whose minute wheel goes in steps of 5 (00, 05 ... 55); a minute in between is shown
 * as the step at or below it.
 */
public class TimePicker5 extends TimePicker {

    public TimePicker5(Context context) {
        super(context, 5);
    }
}
