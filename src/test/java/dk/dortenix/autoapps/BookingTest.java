/*
 * Drives the booking screen under Robolectric against the in-process BackendServer, and also
 * checks the date picker and the choose-list popup on their own. Each UI test first calls
 * startAtDashboard, which picks a department and keeps the backend's JSON state for the session
 * token. The tests then write a profile and cars straight into that state before opening booking,
 * and read the stored bookings back from it. The other tests build picker content or popups
 * directly, with no running app, to check quarter-hour slots, how the pickers cascade and
 * time-zone handling. Helpers open a row's popup, tick entries by their row text, submit, and read
 * or hide the message view.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.BookingData.ServiceTimeInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BookingModule.BookingModule;
import dk.dortenix.autoapps.DisplayElement.Module.GarageModule.GarageModule;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.DisplayElement.Module.UserProfile.UserProfileModule;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.autoapps.DisplayElement.Module.BookingModule.BookingPage;
import dk.dortenix.autoapps.UtilityGroup.Popup.BasePopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.ChooseListPopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.PickerPopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.PickerPopupContent;
import dk.dortenix.autoapps.UtilityGroup.Popup.PopupListContentInfo;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BookingTest
{
    /**
     * Set by startAtDashboard. The helpers that read views or messages use it, so startAtDashboard
     * must run first in any test that uses them.
     */
    private AppNavigationActivity activity;
    /**
     * The server-side JSON for this session. givenProfileAndCars and givenCars write into it, and
     * the assertions read its bookings array, so the tests rely on it being the live state rather
     * than a copy.
     */
    private JSONObject state;

    @Before
    public void setUp()
    {
        AppHost.reset();
    }

    /** Starts the app and chooses AutoApps Aarhus in the department list as a user would, which leads to the dashboard. */
    private void startAtDashboard()
    {
        activity = AppHost.start();
        ListView list = activity.findViewById(R.id.list_view);
        AppHost.runUntil("the departments", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The loop has no end check, so the department list must contain AutoApps Aarhus. Rows are
        // built from the adapter with no recycled view so their texts can be read.
        int row = 0;
        while (!AppHost.texts(list.getAdapter().getView(row, null, list)).contains("AutoApps Aarhus"))
        {
            row++;
        }
        // The row index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppHost.runUntil("the dashboard", () -> AppHost.currentModule(activity) instanceof Dashboard && AppHost.currentModule(activity).getView() != null);
        // Read only once the dashboard shows, so lastToken is the token that this run of the app
        // uses.
        state = BackendServer.state(BackendServer.lastToken());
    }

    @Test
    public void booksServiceFromDashboard() throws Exception
    {
        startAtDashboard();
        // Set after the dashboard but before booking opens, so the booking's profile and car
        // checks find them.
        givenProfileAndCars("AB12345");
        // The first slot that the server lists for service 2. Confirming the date popup without
        // turning a picker must give this exact time.
        JSONObject slot = serverData("/info/services/2").getJSONArray("serviceable_hours").getJSONObject(0);
        Date firstSlot = DateFormat.create("yyyy-MM-dd HH:mm").parse(slot.getString("date") + " " + slot.getString("from"));

        View page = openBooking(activity.findViewById(R.id.segue_button));
        // The dashboard's segue has type "service": that service is chosen; the lone car and its odometer too.
        assertEquals("AutoApps Aarhus", text(page, R.id.department_field));
        assertEquals("AB12345", text(page, R.id.car_field));
        assertEquals("Service", text(page, R.id.service_field));
        assertEquals("42000", text(page, R.id.current_km_field));

        // Switching the department reloads its services. runFor(500) gives the app's clock time
        // for the reload before the fields are read.
        choose(page, R.id.department_container, "AutoApps København");
        AppHost.runFor(500);
        assertEquals("AutoApps København", text(page, R.id.department_field));
        // The service popup is opened here only to count its visible entries. The next choose
        // opens it again.
        assertEquals(2, all(openPopup(page, R.id.service_container), CheckBox.class).stream().filter(View::isShown).count());
        choose(page, R.id.service_container, "Dækskift");
        // With both Service and Dækskift ticked, the field shows a count instead of a name.
        assertEquals("2 Ydelser", text(page, R.id.service_field));

        // Confirming with the pickers untouched takes the first offered slot.
        openPopup(page, R.id.date_container).findViewById(R.id.confirm_button).performClick();
        assertEquals(DateFormat.create("dd MMM HH:mm").format(firstSlot), text(page, R.id.date_field));

        // Ticking this box is what the server stores as user_preference 2 below.
        page.findViewById(R.id.need_car_button).performClick();
        ((EditText) page.findViewById(R.id.comment_field)).setText("Noise from the brakes");
        page.findViewById(R.id.add_button).performClick();
        AppHost.runUntil("the complete message", () -> message() != null);
        assertEquals(activity.getString(R.string.booking_complete_message), message());

        // Department 2 is København after the switch. Car id 7 is 7 plus the empty garage's length
        // 0, and its odometer is 42000 plus 0. The date is compared in seconds, hence the division
        // of getTime by 1000.
        JSONObject booking = state.getJSONArray("bookings").getJSONObject(0);
        assertEquals(2, booking.getInt("department_id"));
        assertEquals(7, booking.getInt("car_id"));
        assertEquals("[\"service\",\"tires\"]", booking.getJSONArray("services").toString());
        assertEquals(firstSlot.getTime() / 1000, booking.getLong("date"));
        assertEquals(42000, booking.getInt("current_km"));
        assertEquals(2, booking.getInt("user_preference"));
        assertEquals("Noise from the brakes", booking.getString("comment"));

        // Closing the completion message takes the app back to the dashboard.
        activity.hideMessage(null);
        AppHost.runUntil("the dashboard again", () -> AppHost.currentModule(activity) instanceof Dashboard);
    }

    @Test
    public void eachMissingFieldGivesItsErrorAndReplacementNeedsAService() throws Exception
    {
        startAtDashboard();
        // The two cars get ids 7 and 8 and odometers 42000 and 42001, because each id and odometer
        // adds the garage's current length.
        givenProfileAndCars("AB12345", "CD67890");
        // The side menu's segue has no type and there are two cars: nothing is chosen.
        View page = openBooking(sideMenuItem("Book service"));
        // With nothing chosen, the car is the first field checked.
        assertEquals(activity.getString(R.string.booking_car_error), submit(page));

        // The second car was added when the garage already held one entry, so its odometer reads
        // 42001.
        choose(page, R.id.car_container, "CD67890");
        assertEquals("CD67890", text(page, R.id.car_field));
        assertEquals("42001", text(page, R.id.current_km_field));
        // Next in the order of checks is the service.
        assertEquals(activity.getString(R.string.booking_service_error), submit(page));

        // Tire change allows no replacement car, the service does.
        CheckBox needCar = page.findViewById(R.id.need_car_button);
        // choose clicks the box, so each call toggles the entry. Dækskift on its own disables the
        // car box, and adding Service enables it again.
        choose(page, R.id.service_container, "Dækskift");
        assertFalse(needCar.isEnabled());
        choose(page, R.id.service_container, "Service");
        assertTrue(needCar.isEnabled());
        needCar.performClick();
        // Choosing Service a second time unticks it and leaves only Dækskift. The car box is then
        // disabled and its tick is cleared as well.
        choose(page, R.id.service_container, "Service");
        assertFalse(needCar.isEnabled());
        assertFalse(needCar.isChecked());
        // The date is the next check to fail.
        assertEquals(activity.getString(R.string.booking_date_error), submit(page));

        openPopup(page, R.id.date_container).findViewById(R.id.confirm_button).performClick();
        ((EditText) page.findViewById(R.id.current_km_field)).setText("");
        assertEquals(activity.getString(R.string.booking_km_error), submit(page));
        // Every submit failed its checks, so the server never received a booking.
        assertEquals(0, state.getJSONArray("bookings").length());
    }

    /** A fully booked department: the booking opens with its services, the date popup shows no time and sending asks for one. */
    @Test
    public void noServiceableHoursLeaveTheDateEmpty() throws Exception
    {
        // The backend's seed is static and shared by later tests in this JVM. That is why the old
        // day count is kept and restored in finally.
        JSONObject hours = ReflectionHelpers.<JSONObject>getStaticField(BackendServer.class, "seed").getJSONObject("hours");
        int days = hours.getInt("days");
        hours.put("days", 0);
        try
        {
            startAtDashboard();
            givenProfileAndCars("AB12345");
            View page = openBooking(activity.findViewById(R.id.segue_button));
            assertEquals("Service", text(page, R.id.service_field));
            BasePopup<?> popup = openPopup(page, R.id.date_container);
            for (View picker : all(popup, NumberPicker.class))
            {
                // Each picker in the popup shows no text, because no slot exists.
                assertEquals("", String.join("", AppHost.texts(picker)).trim());
            }
            popup.findViewById(R.id.confirm_button).performClick();
            // Confirming a popup with no slots leaves the date field empty.
            assertEquals("", text(page, R.id.date_field));
            assertEquals(activity.getString(R.string.booking_date_error), submit(page));
            assertEquals(0, state.getJSONArray("bookings").length());
        }
        finally
        {
            hours.put("days", days);
        }
    }

    @Test
    public void asksForCarThenProfileAndChecksAgainOnReturn() throws Exception
    {
        startAtDashboard();
        View bookButton = activity.findViewById(R.id.segue_button);
        // No car exists yet, so opening booking asks about adding one first.
        openBooking(bookButton);
        AppHost.runUntil("the car prompt", () -> message() != null);
        assertEquals(activity.getString(R.string.booking_missing_car_message), message());
        // Declining the car prompt leads back to the dashboard.
        activity.declineMessage(null);
        AppHost.runUntil("the dashboard again", () -> AppHost.currentModule(activity) instanceof Dashboard);

        openBooking(bookButton);
        AppHost.runUntil("the car prompt", () -> message() != null);
        // Accepting the car prompt opens the garage.
        activity.acceptMessage(null);
        AppHost.runUntil("the garage", () -> AppHost.currentModule(activity) instanceof GarageModule && AppHost.currentModule(activity).getView() != null);
        assertTrue(AppHost.texts(AppHost.currentModule(activity).getView()).contains("Registration number"));

        // A car now exists; back in booking the check runs again and reaches the (empty) profile.
        givenCars("AB12345");
        activity.findViewById(R.id.back_button).performClick();
        AppHost.runUntil("the profile prompt", () -> message() != null);
        assertTrue(AppHost.currentModule(activity) instanceof BookingModule);
        assertEquals(activity.getString(R.string.booking_missing_profile_message), message());
        // Accepting the profile prompt opens the profile module.
        activity.acceptMessage(null);
        AppHost.runUntil("the profile", () -> AppHost.currentModule(activity) instanceof UserProfileModule);
    }

    @Test
    public void slotsAreQuarterHoursOfTheServiceableHours() throws Exception
    {
        // A slot starts every 15 minutes, and the end time itself is not a start. So 08:00–09:00
        // gives 08:00, 08:15, 08:30 and 08:45, and 15:30–16:00 gives 15:30 and 15:45, six slots in
        // all.
        ServiceTimeInfo[] hours = {
                new ServiceTimeInfo(new JSONDictionary("{date:'2030-03-04', from:'08:00', until:'09:00'}")),
                new ServiceTimeInfo(new JSONDictionary("{date:'2030-03-05', from:'15:30', until:'16:00'}"))};
        List<Long> slots = new ArrayList<>();
        for (PickerPopupContent<Integer> day : PickerPopupContent.generateFromServiceTimeInfo(hours))
        {
            for (PickerPopupContent<Integer> hour : day.nextPickerContentList)
            {
                for (PickerPopupContent<Integer> minute : hour.nextPickerContentList)
                {
                    // Rebuilds an instant from the three picker values, taken as local days since
                    // the epoch, hours and minutes, then subtracts timeZoneOffset to turn local
                    // time into UTC milliseconds.
                    slots.add(((24L * day.value + hour.value) * 60 + minute.value) * 60000 - Utility.timeZoneOffset);
                }
            }
        }
        long start = hours[0].startDate.getTime(), late = hours[1].startDate.getTime(), quarter = 15 * 60000;
        assertEquals(List.of(start, start + quarter, start + 2 * quarter, start + 3 * quarter, late, late + quarter), slots);
    }

    /** Turning the day picker rebuilds the hour and then the minute picker for the hour it shows. */
    @Test
    public void turningTheDayShowsAndReturnsASlotOfThatDay() throws Exception
    {
        // On 4 March the hours are 08, 10 and 12. On 5 March they are 09 and 11, and 09 has only
        // the one slot 09:30.
        ServiceTimeInfo[] hours = {hours("2030-03-04", "08:00", "08:15"), hours("2030-03-04", "10:00", "10:15"), hours("2030-03-04", "12:00", "13:00"),
                hours("2030-03-05", "09:30", "09:45"), hours("2030-03-05", "11:00", "12:00")};
        PickerPopup<?, ?> popup = datePopup(hours);
        // Hour row 2 is 12, and minute row 3 is 12:45, the last quarter of 12:00–13:00. Day row 1
        // then switches to 5 March.
        turn(popup, 1, 2);
        turn(popup, 2, 3);
        turn(popup, 0, 1);
        // The hour goes back to the day's first, 09, and the minutes are those of 09 again.
        assertEquals(hours[3].startDate, popup.getValue());
    }

    /** West of UTC slots of a late evening stay on their day; half an hour east the minutes are local too. */
    @Test
    public void slotsShowAndReturnTheirLocalDayHourAndMinute() throws Exception
    {
        TimeZone deviceZone = TimeZone.getDefault();
        try
        {
            for (String zone : new String[]{"America/Bogota", "Asia/Kolkata"})
            {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // Called after each change of the default zone, so timeZoneOffset and the day
                // titles follow the new zone.
                Utility.initialize();
                // 20:30–21:00 gives two slots on 4 March, and 08:00–08:15 gives one on 5 March.
                ServiceTimeInfo[] hours = {hours("2030-03-04", "20:30", "21:00"), hours("2030-03-05", "08:00", "08:15")};
                List<String> shown = new ArrayList<>();
                for (PickerPopupContent<Integer> day : PickerPopupContent.generateFromServiceTimeInfo(hours))
                {
                    for (PickerPopupContent<Integer> hour : day.nextPickerContentList)
                    {
                        for (PickerPopupContent<Integer> minute : hour.nextPickerContentList)
                        {
                            shown.add(day.title + " " + hour.title + ":" + minute.title);
                        }
                    }
                }
                DateFormat format = DateFormat.create("EE dd MMM HH:mm");
                Date late = new Date(hours[0].startDate.getTime() + 15 * 60000);
                // The picker titles must match the local rendering of each instant, day included.
                // This also holds in a zone west of UTC, where a late local evening falls on the
                // next UTC day.
                assertEquals(zone, List.of(format.format(hours[0].startDate), format.format(late), format.format(hours[1].startDate)), shown);
                PickerPopup<?, ?> popup = datePopup(hours);
                // Turning to the second day must return 08:00 local on 5 March.
                turn(popup, 0, 1);
                assertEquals(zone, hours[1].startDate, popup.getValue());
            }
        }
        finally
        {
            // Restores the zone and the offset for the tests that run later.
            TimeZone.setDefault(deviceZone);
            Utility.initialize();
        }
    }

    /** A list given anew, in another order, keeps the chosen entries that are still in it. */
    @Test
    public void newListKeepsTheChoicesStillInIt()
    {
        ChooseListPopup<String> popup = new ChooseListPopup<>();
        popup.setContentInfoList(rows("Service", "Dækskift", "Rustbeskyttelse"));
        // Index 0 of the first list is Service.
        popup.selectOption(0);
        popup.setContentInfoList(rows("Dækskift", "Service"));
        assertEquals(List.of("Service"), popup.getValue());
        // In the new order Service is at index 1, so that box must still be ticked.
        assertTrue(((CheckBox) all(popup, CheckBox.class).get(1)).isChecked());
    }

    private static ServiceTimeInfo hours(String date, String from, String until) throws Exception
    {
        return new ServiceTimeInfo(new JSONDictionary("{date:'" + date + "', from:'" + from + "', until:'" + until + "'}"));
    }

    /** The booking page's date popup, filled with the serviceable hours. */
    private static PickerPopup<?, ?> datePopup(ServiceTimeInfo[] hours)
    {
        // The page is built without an app around it. The chosen-date callback does nothing, and
        // the popup is read from the page's private timePopup field.
        BookingPage page = new BookingPage();
        page.prepareDatePopup(hours, date -> { });
        return ReflectionHelpers.getField(page, "timePopup");
    }

    /** Turns a picker of the popup to the row as a user would. */
    private static void turn(View popup, int picker, int row)
    {
        // The true flag makes the picker notify its listener, as a user's turn does, so the
        // pickers after it are rebuilt.
        ReflectionHelpers.callInstanceMethod(all(popup, NumberPicker.class).get(picker), "setValueInternal",
                ClassParameter.from(int.class, row), ClassParameter.from(boolean.class, true));
    }

    @SuppressWarnings("unchecked")
    private static PopupListContentInfo<String>[] rows(String... names)
    {
        PopupListContentInfo<String>[] rows = new PopupListContentInfo[names.length];
        for (int i = 0; i < names.length; i++)
        {
            rows[i] = new PopupListContentInfo<>();
            // The id equals the name, so getValue returns the chosen names.
            rows[i].id = names[i];
            rows[i].name = names[i];
        }
        return rows;
    }

    private void givenProfileAndCars(String... plates) throws Exception
    {
        // Fills the user's name, email and phone, as a valid stored profile.
        state.getJSONObject("user").put("name", "Ann Hansen").put("email", "ann@example.com").put("phone", "+45 12345678");
        givenCars(plates);
    }

    private void givenCars(String... plates) throws Exception
    {
        JSONArray garage = state.getJSONArray("garage");
        for (String plate : plates)
        {
            garage.put(new JSONObject().put("id", 7 + garage.length()).put("plate_number", plate).put("brand_name", "VW").put("model", "Golf")
                    .put("service_info", new JSONObject().put("odometer", 42000 + garage.length())));
        }
    }

    private JSONObject serverData(String path) throws Exception
    {
        // Calls the backend over HTTP with the app's own bearer token, and returns the response's
        // data object.
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.BASE + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + BackendServer.lastToken());
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
    }

    private View openBooking(View button)
    {
        button.performClick();
        AppHost.runUntil("the booking", () -> AppHost.currentModule(activity) instanceof BookingModule && AppHost.currentModule(activity).getView() != null);
        // Lets the booking page finish its loads before the test reads its fields.
        AppHost.runFor(500);
        return AppHost.currentModule(activity).getView();
    }

    private View sideMenuItem(String title)
    {
        // The back button is tapped so the side menu shows, and the clock runs 400 ms before its
        // items are searched.
        activity.findViewById(R.id.back_button).performClick();
        AppHost.runFor(400);
        for (View view : all(activity.findViewById(R.id.side_menu), TextView.class))
        {
            if (title.equals(((TextView) view).getText().toString()))
            {
                // The title's text view may not listen for clicks, so the search climbs to the
                // nearest parent that does.
                while (!view.hasOnClickListeners())
                {
                    view = (View) view.getParent();
                }
                return view;
            }
        }
        throw new AssertionError("No side menu item " + title);
    }

    private BasePopup<?> openPopup(View page, int container)
    {
        // runFor(300) gives the app's clock time before the row is tapped.
        AppHost.runFor(300);
        page.findViewById(container).performClick();
        // A page holds several popups. The first visible one is taken as the one just opened.
        for (View popup : all(page, BasePopup.class))
        {
            if (popup.getVisibility() == View.VISIBLE)
            {
                return (BasePopup<?>) popup;
            }
        }
        throw new AssertionError("No popup shown");
    }

    /** Opens the popup of the row and taps the entry with the title (checks or unchecks it), then OK. */
    private void choose(View page, int container, String title)
    {
        BasePopup<?> popup = openPopup(page, container);
        for (View box : all(popup, CheckBox.class))
        {
            // The match is made on the texts of the box's parent, so a label beside the box
            // counts. Every matching box is clicked, which toggles it.
            if (AppHost.texts((View) box.getParent()).contains(title))
            {
                box.performClick();
            }
        }
        popup.findViewById(R.id.confirm_button).performClick();
    }

    private String submit(View page)
    {
        page.findViewById(R.id.add_button).performClick();
        // After runFor(100) the shown message is read and then hidden, so the next submit starts
        // with no message. The result is null if none appeared.
        AppHost.runFor(100);
        String text = message();
        activity.hideMessage(null);
        return text;
    }

    private String message()
    {
        View view = activity.findViewById(R.id.message_view);
        // Null whenever the message view is not visible.
        return view.getVisibility() == View.VISIBLE ? text(view, R.id.message_label) : null;
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Collects the view and all its descendants of the type, depth first with each parent before
     * its children, so list indexes follow layout order.
     */
    private static List<View> all(View view, Class<?> type)
    {
        List<View> result = new ArrayList<>();
        if (type.isInstance(view))
        {
            result.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            result.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return result;
    }
}
