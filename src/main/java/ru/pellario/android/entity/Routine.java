/*
 * Stores opening hours for one weekday as minutes since midnight, with an optional dinner break
 * held as a nested Routine. toString turns the minutes into text and marks the special cases of a
 * day off and round-the-clock hours. createView puts that text into a row layout and colours it by
 * day. isOpen compares the current local time with the bounds.
 */
package ru.pellario.android.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.pellario.android.R;
import ru.pellario.android.VUtils;

public class Routine {
    /**
     * Opening minute from midnight; -1 together with a finish of -1 marks a day off.
     */
    private int start = 0;
    /**
     * Closing minute from midnight; 1440 is written as 24:00, and with a start of 0 it means open
     * round the clock.
     */
    private int finish = 0;

    /**
     * A type of -1 prefixes the formatted hours with a dinner-break label.
     */
    public int type = 0;
    /**
     * Expected to be 1 to 7, Monday first, as mapped in createView.
     */
    public int week_day = 0;

    private Routine dinner = null;

    public Routine(int start, int finish, int type, int week_day) {
        super();
        this.start = start;
        this.finish = finish;
        this.type = type;
        this.week_day = week_day;
    }

    /**
     * Counts whole minutes since local midnight and excludes both bounds: with start 540 and
     * finish 1080, exactly 09:00 and exactly 18:00 both return false. Only the time of day is
     * checked, not week_day or the dinner break.
     */
    public boolean isOpen() {
        Calendar calendar = Calendar.getInstance();

        long nowMills = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long start_today = calendar.getTimeInMillis();

        long minutes_from_start_today = (nowMills - start_today) / 60 / 1000;

        return (minutes_from_start_today > start && minutes_from_start_today < finish);
    }

    public int getWeek() {
        return week_day;
    }

    public int getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getFinish() {
        return finish;
    }

    public Routine getDinner() {
        return dinner;
    }

    public void setDinner(Routine dinner) {
        this.dinner = dinner;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * For example, start 540 and finish 1080 give 09:00-18:00, and a dinner of 780 to 840 with
     * type -1 adds a second line. A finish of 1440 is written literally because formatting it
     * would wrap to 00:00.
     */
    public String toString(boolean showDinner) {
        // Minutes since midnight are formatted as a GMT time of day
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // These two cases return before the dinner is appended.
        if (start == -1 && finish == -1) {
            return "Выходной";
        } else if (start == 0 && finish == 1440) {
            return "Круглосуточно";
        }

        return (type == -1 ? "Обед: " : "")
                + sdf.format(start * 60 * 1000L) + "-"
                + (finish == 1440 ? "24:00" : sdf.format(finish * 60 * 1000L))
                + ((getDinner() != null && showDinner) ? "\n" + getDinner().toString() : "");
    }

    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.routine_item, null);

        TextView tvDayWeek = (TextView) view.findViewById(R.id.tvDayWeek);
        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        TextView tvDinner = (TextView) view.findViewById(R.id.tvDinner);

        String daywStr = "";
        // Any value outside 1 to 7 leaves the day label empty.
        switch (this.week_day) {
            case 1:
                daywStr = "Пн";
                break;
            case 2:
                daywStr = "Вт";
                break;
            case 3:
                daywStr = "Ср";
                break;
            case 4:
                daywStr = "Чт";
                break;
            case 5:
                daywStr = "Пт";
                break;
            case 6:
                daywStr = "Сб";
                break;
            case 7:
                daywStr = "Вс";
                break;
        }

        tvDayWeek.setText(daywStr);
        tvTime.setText(this.toString(false));

        if (VUtils.getDayOfWeek() == this.week_day) {
            tvDayWeek.setTextColor(context.getResources().getColor(R.color.v_blue));
            tvTime.setTextColor(context.getResources().getColor(R.color.v_blue));
        }
        else {
            tvDayWeek.setTextColor(context.getResources().getColor(R.color.v_black_text));
            tvTime.setTextColor(context.getResources().getColor(R.color.v_gray_text));
        }

        // Runs after the colouring for the current day, so Saturday and Sunday labels stay pink
        // even on the current day.
        if (week_day == 6 || week_day == 7) {
            tvDayWeek.setTextColor(context.getResources().getColor(R.color.v_pink_dark_text));
        }

        if (dinner != null) {
            tvDinner.setText(dinner.toString(false));
        } else tvDinner.setText("без обеда");

        // A day off blanks the dinner text and greys the hours, overriding the colour set for the
        // current day.
        if (start == -1 && finish == -1) {
            tvDinner.setText("");
            tvTime.setTextColor(context.getResources().getColor(R.color.v_gray_text));
            tvTime.setText(this.toString(false));
        }

        return view;
    }
}
