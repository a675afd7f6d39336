/*
 * Three-picker date-time chooser for a local day, hour and minute in 5-minute steps, counted from
 * the moment the popup was built. The lists use local day numbers since the epoch, and getValue
 * turns the picked indices back into a UTC Date. With chooseOnlyFuture the days start today, and
 * when today, and then the current hour, is picked, the hour and minute lists start at the current
 * local hour and 5-minute block. startHour and startMinute are set while those lists are built and
 * are read by getValue.
 */
package dk.dortenix.autoapps.UtilityGroup.Popup;

import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeSelectorPopup extends BasePickerPopup<Date> {

    private static final long DaySize = 24 * 60 * 60 * 1000;
    private static final long HourSize = 60 * 60 * 1000;
    private static final long MinuteSize = 60 * 1000;

    /**
     * Days offered on each side of today: 51 days (today plus 50) in future mode, 101 otherwise.
     */
    private int dayInterval = 50;
    private int minuteInterval = 5;

    private int startHour;
    private int startMinute;

    /**
     * Taken once at construction, so the lower bounds stay fixed however long the popup stays
     * open.
     */
    private final long currentTimestamp;

    /**
     * Read each time a list is built and by getValue through startDayTime.
     */
    public boolean chooseOnlyFuture = true;

    public TimeSelectorPopup() {
        currentTimestamp = Calendar.getInstance().getTimeInMillis();
        startHour = 0;
        startMinute = 0;

        titleLabel.setText(R.string.map_assistant_time_title);

        changePickerAmount(3);
    }

    public Date getValue() {
        int[] value = getSelectionList();

        // Example: a start day of 19000 and indices [1, 3, 2], with both offsets 0, give day
        // 19001, hour 3 and minute 10, which is 03:10 local on that day.
        long timestamp = startDayTime() + value[0];
        timestamp = timestamp * 24 + value[1] + startHour;
        timestamp = timestamp * 60 + (value[2] + startMinute) * minuteInterval;
        // The day, hour and minute picker values are local time, so the offset is subtracted to get
        // UTC milliseconds.
        timestamp = timestamp * MinuteSize - Utility.timeZoneOffset;

        return new Date(timestamp);
    }

    protected float pickerWeight(int i) {
        return (i == 0) ? 2f : 1f;
    }

    protected boolean isNeedToUpdateNextPicker(int i, int lastValue) {
        if (chooseOnlyFuture) {
            int[] selectionValues = getSelectionList();

            // Only the first entries of the hour and minute lists get trimmed, so the next picker
            // needs a refresh only when this picker moves onto or off index 0.
            return (selectionValues[i] == 0 || lastValue == 0);
        }

        return false;
    }

    protected String[] getPickerContent(int i) {

        int[] selectionValues = getSelectionList();
        switch (i) {
            case 0:
                return getDayPickerContent();
            case 1:
                return getHourPickerContent(selectionValues);
            case 2:
                return getMinutePickerContent(selectionValues);
        }

        return null;
    }

    private String[] getDayPickerContent() {

        int dayAmount = ((chooseOnlyFuture) ? 1 : 2) * dayInterval + 1;
        long startDay = startDayTime();

        String[] dayTitleList = new String[dayAmount];

        DateFormat dateFormat = DateFormat.create("EE dd MMM");
        // The day numbers count local days, so each is formatted as the UTC date it starts.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (int index = 0; index < dayAmount; index++) {
            Date startDate = new Date((index + startDay) * DaySize);
            String dayTitle = dateFormat.format(startDate);

            dayTitleList[index] = dayTitle;
        }

        return dayTitleList;
    }

    private long startDayTime() {
        // The local day number of the construction time, or 50 days before it when past days are
        // allowed.
        return (chooseOnlyFuture) ? (currentTimestamp + Utility.timeZoneOffset) / DaySize : (currentTimestamp + Utility.timeZoneOffset) / DaySize - dayInterval;
    }

    private String[] getHourPickerContent(int[] selectionValues) {
        startHour = 0;
        if (chooseOnlyFuture && selectionValues[0] == 0) {
            long currentHour = (currentTimestamp + Utility.timeZoneOffset) / HourSize;

            // Example: at 14:20 local, startHour is 14 and the list holds 14 to 23.
            startHour = (int) (currentHour % 24);
        }

        int count = 24 - startHour;
        String[] periodList = new String[count];

        for (int index = 0; index < count; index++) {
            int value = index + startHour;
            periodList[index] = ((value <= 9) ? "0" : "") + value;
        }

        return periodList;
    }

    private String[] getMinutePickerContent(int[] selectionValues) {
        startMinute = 0;
        if (chooseOnlyFuture && selectionValues[0] == 0 && selectionValues[1] == 0) {

            long currentMinute = (currentTimestamp + Utility.timeZoneOffset) / MinuteSize;

            // Stored as a block index, not in minutes. Example: at 14:37, 37 / 5 gives 7, so the
            // list holds 35, 40, 45, 50 and 55, including the block that contains the current
            // minute.
            startMinute = (int) (currentMinute % 60) / minuteInterval;
        }

        String[] periodList = new String[60 / minuteInterval - startMinute];

        for (int index = 0; index < periodList.length; index++) {
            int value = (index + startMinute) * minuteInterval;
            periodList[index] = ((value <= 9) ? "0" : "") + value;
        }

        return periodList;
    }
}
