// Stand-in for the stacktips CustomCalendarView, because that library is not served here. Hands on
// to android.widget.CalendarView: a day the user picks goes to onDateSelected as local midnight.
// CalendarView has no month-paging callback, so onMonthChanged is not called, and it never shows
// days of adjacent months, so setShowOverflowDate has nothing to change.
package com.stacktips.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CalendarView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CustomCalendarView extends CalendarView
{
    public CustomCalendarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setShowOverflowDate(boolean showOverflowDate)
    {
    }

    /** Shows the month of calendar. */
    public void refreshCalendar(Calendar calendar)
    {
        setDate(calendar.getTimeInMillis());
    }

    public void setCalendarListener(final CalendarListener listener)
    {
        setOnDateChangeListener((view, year, month, dayOfMonth) ->
                listener.onDateSelected(new GregorianCalendar(year, month, dayOfMonth).getTime()));
    }

    public void markDayAsSelectedDay(Date date)
    {
        setDate(date.getTime());
    }
}
