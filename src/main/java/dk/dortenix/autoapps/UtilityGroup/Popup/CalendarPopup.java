/*
 * Popup that wraps a month calendar view from a library and reports a Date. The calendar is built
 * once in the constructor, with Monday as the first weekday and days from neighbouring months
 * hidden. Its listener keeps the last reported date in a field that getValue returns.
 */
package dk.dortenix.autoapps.UtilityGroup.Popup;

import android.view.View;

import com.stacktips.view.CalendarListener;
import com.stacktips.view.CustomCalendarView;

import dk.dortenix.uacba.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarPopup extends BasePopup<Date>
{
    private CustomCalendarView calendarView;
    /**
     * Null until the calendar listener fires, so confirming before any pick reports null.
     */
    private Date selection;

    public CalendarPopup()
    {
        // Change container type to horizontal order
        setHorizontalContentType();

        // Init calendar
        initCalendar();
    }

    private void initCalendar()
    {
        // Add content from layout
        View container = addContent(R.layout.popup_calendar);
        calendarView = (CustomCalendarView) container.findViewById(R.id.calendar_view);

        // Set settings
        Calendar currentCalendar = Calendar.getInstance(Locale.ENGLISH);
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        calendarView.setShowOverflowDate(false);
        calendarView.refreshCalendar(currentCalendar);

        // Set listener to fill selection
        calendarView.setCalendarListener(new CalendarListener() {
            @Override
            public void onDateSelected(Date date) {
                selection = date;
            }

            @Override
            public void onMonthChanged(Date date) {
                // A month change also replaces the selection with the date the calendar passes for
                // the new month.
                selection = date;
            }
        });
    }

    @Override
    public Date getValue()
    {
        return selection;
    }

    public void setDate(Date date)
    {
        // Only forwarded to the calendar view; the selection field is not written here.
        calendarView.markDayAsSelectedDay(date);
    }
}
