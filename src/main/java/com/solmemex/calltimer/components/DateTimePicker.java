/*
 * A vertical layout with a DatePicker above a TimePicker whose two values combine into one epoch
 * time. updateDate and updateTime set each half, reset sets both from one reading of the clock,
 * and getDateTimeMillis reads both back to the minute in the default time zone.
 */
package com.solmemex.calltimer.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Picks a date and a time of day together, with a date picker above a time picker.
 */
public class DateTimePicker extends LinearLayout {
    private DatePicker datePicker;
    private TimePicker timePicker;

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        datePicker = new DatePicker(context);
        timePicker = new TimePicker(context);
        addView(datePicker);
        addView(timePicker);
    }

    /**
     * The month is 0-based, as in Calendar.
     */
    public void updateDate(int year, int month, int dayOfMonth) {
        datePicker.updateDate(year, month, dayOfMonth);
    }

    public void updateTime(int hourOfDay, int minute) {
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * The picked date and time in epoch milliseconds, with seconds set to 0.
     */
    public long getDateTimeMillis() {
        Calendar c = Calendar.getInstance();
        // Without clear, the seconds and milliseconds of the current moment would stay in the
        // result, so two reads of the same pick could differ.
        c.clear();
        // The month is read 0-based, as updateDate takes it, so a pick of 14:05 yields a time at
        // exactly 14:05:00.000.
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        return c.getTimeInMillis();
    }

    /**
     * Sets both pickers to now.
     */
    public void reset() {
        // One Calendar snapshot feeds both pickers, so the date and the time come from the same
        // moment.
        Calendar c = Calendar.getInstance();
        updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }
}
