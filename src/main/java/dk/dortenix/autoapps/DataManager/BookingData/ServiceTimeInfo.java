/*
 * Turns one serviceable-hours entry into a start Date and a finish Date by joining its date with
 * the from and until times, so from 08:00 and until 16:30 give two Dates on that same day; a
 * missing key, or text that does not match yyyy-MM-dd HH:mm, throws.
 */
package dk.dortenix.autoapps.DataManager.BookingData;

import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;

public class ServiceTimeInfo {
    public final Date startDate;
    public final Date finishDate;

    public ServiceTimeInfo(JSONDictionary info) throws JSONException, ParseException {
        String dateValue = info.getString("date");
        String startTimeValue = info.getString("from");
        String finishTimeValue = info.getString("until");

        DateFormat dateFormat = DateFormat.create("yyyy-MM-dd HH:mm");
        startDate = dateFormat.parse(dateValue + " " + startTimeValue);
        finishDate = dateFormat.parse(dateValue + " " + finishTimeValue);
    }
}
