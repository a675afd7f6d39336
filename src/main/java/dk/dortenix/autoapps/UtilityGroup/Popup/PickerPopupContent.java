/*
 * Node of the tree that PickerPopup shows: a title for display, a value for the result and the
 * child list for the next picker. generateFromServiceTimeInfo expands service time ranges into
 * 15-minute slots and files each slot under day, hour and minute nodes. A node is created only the
 * first time its value appears, and siblings keep the order in which they first appeared, not
 * sorted order.
 */
package dk.dortenix.autoapps.UtilityGroup.Popup;

import dk.dortenix.autoapps.DataManager.BookingData.ServiceTimeInfo;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PickerPopupContent<Value> {
    public String title;
    public Value value;
    /**
     * Null for a node with no children yet, which includes every minute node.
     */
    public PickerPopupContent<Value>[] nextPickerContentList;

    /**
     * Builds a day → hour → minute tree from 15-minute slots. Values and titles use local day, hour
     * and minute numbers (UTC time plus the local offset). No slots give an empty list.
     */
    public static PickerPopupContent<Integer>[] generateFromServiceTimeInfo(ServiceTimeInfo[] infoList) {
        List<Long> timeList = parseTimeListToIntervals(infoList);

        // Starts as an empty array rather than null, so the result is never null. Child lists
        // start as null, which both addContentList and findContent accept.
        PickerPopupContent<Integer>[] dayList = new PickerPopupContent[0];

        for (long time : timeList) {
            // Local milliseconds since the epoch divided by 86,400,000 gives the local day number.
            long localTime = time + Utility.timeZoneOffset;
            // Example: a localTime of 3 days plus 9 h 30 min gives day 3, hour 9, minute 30.
            int day = (int) (localTime / (24 * 60 * 60 * 1000));
            int hour = (int) ((localTime / (60 * 60 * 1000)) % 24);
            int minute = (int) ((localTime / (60 * 1000)) % 60);

            // add a day
            PickerPopupContent<Integer> dayPicker = findContent(dayList, day);
            if (dayPicker == null) {
                dayPicker = new PickerPopupContent<>();
                dayPicker.value = day;
                dayPicker.title = getDayTitle(day);

                dayList = addContentList(dayList, dayPicker);
            }

            // add a hour
            PickerPopupContent<Integer> hourPicker = findContent(dayPicker.nextPickerContentList, hour);
            if (hourPicker == null) {
                hourPicker = new PickerPopupContent<>();
                hourPicker.value = hour;
                hourPicker.title = getHourTitle(hour);

                dayPicker.nextPickerContentList = addContentList(dayPicker.nextPickerContentList, hourPicker);
            }

            // add a minute
            PickerPopupContent<Integer> minutePicker = findContent(hourPicker.nextPickerContentList, minute);
            if (minutePicker == null) {
                minutePicker = new PickerPopupContent<>();
                minutePicker.value = minute;
                minutePicker.title = getMinuteTitle(minute);

                hourPicker.nextPickerContentList = addContentList(hourPicker.nextPickerContentList, minutePicker);
            }
        }
        return dayList;
    }

    /**
     * The range end is exclusive: 10:00 to 11:00 yields 10:00, 10:15, 10:30 and 10:45, and a range
     * whose finish is not after its start yields nothing. Overlapping ranges repeat times, and
     * findContent merges them into one node.
     */
    private static List<Long> parseTimeListToIntervals(ServiceTimeInfo[] infoList) {
        ArrayList<Long> list = new ArrayList<>();

        for (ServiceTimeInfo info : infoList) {
            long startDate = info.startDate.getTime();
            long finishDate = info.finishDate.getTime();

            // one entry every 15 minutes
            for (long time = startDate; time < finishDate; time += 15 * 60 * 1000) {
                list.add(time);
            }
        }

        return list;
    }

    /**
     * Returns a new array one element longer with the item appended. The input array is left
     * unchanged, so callers must store the result.
     */
    private static PickerPopupContent<Integer>[] addContentList(PickerPopupContent<Integer>[] contentList, PickerPopupContent<Integer> content) {
        PickerPopupContent<Integer>[] newContentList;

        if (contentList == null) {
            newContentList = new PickerPopupContent[]{content};
        } else {
            newContentList = new PickerPopupContent[contentList.length + 1];

            for (int i = 0; i < contentList.length; i++) {
                newContentList[i] = contentList[i];
            }

            newContentList[contentList.length] = content;
        }

        return newContentList;
    }

    private static PickerPopupContent<Integer> findContent(PickerPopupContent<Integer>[] contentList, int value) {
        if (contentList != null) {
            for (PickerPopupContent<Integer> content : contentList) {
                // content.value is an Integer and value is an int, so == unboxes and compares the
                // numbers.
                if (content.value == value) {
                    return content;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    private static String getDayTitle(int day) {
        // The long literals keep the multiplication in long arithmetic; in int it would overflow
        // for any day number from 25 up.
        Date date = new Date(day * 24L * 60L * 60L * 1000L);

        DateFormat dateFormat = DateFormat.create("EE dd MMM");
        // The day number counts local days, so it is formatted as the UTC date it starts.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    private static String getHourTitle(int hour) {
        // Pads to two digits: 7 becomes 07 and 12 stays 12.
        return ((hour <= 9) ? "0" : "") + hour;
    }

    private static String getMinuteTitle(int minute) {
        return ((minute <= 9) ? "0" : "") + minute;
    }
}
