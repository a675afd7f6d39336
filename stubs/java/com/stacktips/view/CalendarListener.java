// Stand-in for the stacktips calendar's listener, because that library is not served here.
package com.stacktips.view;

import java.util.Date;

public interface CalendarListener
{
    void onDateSelected(Date date);
    void onMonthChanged(Date date);
}
