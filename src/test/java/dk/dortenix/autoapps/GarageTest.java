/*
 * Drives the garage screens under Robolectric with clicks and touch events on real views, then
 * checks both the rows on screen and the fake backend's garage array that server() reads. setUp
 * resets AppHost before every test. Each test then starts an activity and reaches the garage
 * through the dashboard button, a reminder or a deep link. top() and listView() look views up in
 * the current module on each call, so they follow page pushes and pops. message() reads and then
 * closes the shared message view, so it is called once per expected message. putCar writes cars
 * straight into server state before the garage loads them.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dk.dortenix.autoapps.DisplayElement.Module.GarageModule.GarageModule;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.uacba.R;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The garage (issue 10): adding by plate, editing, service info and deleting, each seen on the server. */
@RunWith(RobolectricTestRunner.class)
public class GarageTest
{
    /**
     * Assigned by each test's start call; top(), listView() and message() read it, so it must be
     * set before they are used.
     */
    private AppNavigationActivity activity;

    @Before
    public void setUp()
    {
        // Runs before every test, so each one begins from AppHost's reset state and not from
        // whatever the previous test left.
        AppHost.reset();
    }

    /**
     * The main create path: the garage starts empty, a plate lookup fills in the vehicle details,
     * and reminders are turned on with every service field and a date. The saved car is then
     * checked in the server's garage array and in the reloaded row.
     */
    @Test
    public void addsCarByPlateWithServiceInfo() throws Exception
    {
        startInDepartment();
        openGarage();
        // A new user has no cars, so the empty-list hint must be visible now; the last assertion
        // checks that it is gone after the save.
        assertTrue(top().findViewById(R.id.empty_list_info).isShown());
        top().findViewById(R.id.create_car_button).performClick();
        // The create page is pushed with an animation, and 500 ms of looper time lets it become
        // the top child of the page container before it is read.
        AppHost.runFor(500);
        View page = top();
        ((EditText) page.findViewById(R.id.number_field)).setText("AB12345");
        page.findViewById(R.id.search_car).performClick();
        // The lookup against the backend is asynchronous, and the save button only shows once the
        // details have arrived, so it is the signal to go on.
        AppHost.runUntil("the car's details", () -> page.findViewById(R.id.save_car).isShown());
        assertTrue(AppHost.texts(page).containsAll(Arrays.asList("Volkswagen", "Golf", "1.5 TSI Life", "01.03.2020")));
        page.findViewById(R.id.service_checkbox).performClick();
        fillServiceInfo(page, "12000", "15000", "3000");
        // pickDay returns the date text shown in the field; it is compared below with the server's
        // seconds value, formatted the same way through day().
        String date = pickDay(page);
        page.findViewById(R.id.save_car).performClick();
        // Saving reloads the list; a single child means the new car's row has been laid out.
        AppHost.runUntil("the reloaded list", () -> listView() != null && listView().getChildCount() == 1);

        JSONObject car = server().getJSONArray("garage").getJSONObject(0);
        assertEquals("AB12345", car.getString("plate_number"));
        assertEquals(12000, car.getJSONObject("service_info").getInt("odometer"));
        // last_service_date is stored in seconds, so day() converts it to the same dd.MM.yyyy text
        // the field showed.
        assertEquals(date, day(car.getJSONObject("service_info").getLong("last_service_date")));
        assertTrue(car.getJSONObject("options").getBoolean("service_reminder"));
        View row = listView().getChildAt(0);
        assertEquals("AB12345", ((TextView) row.findViewById(R.id.car_number)).getText().toString());
        // The info label joins brand and model with a comma and puts the variant on a second line.
        assertEquals("Volkswagen, Golf\n1.5 TSI Life", ((TextView) row.findViewById(R.id.car_info)).getText().toString());
        // Only the prefix is checked, because the remaining time depends on the day the test runs.
        assertTrue(((TextView) row.findViewById(R.id.service_time_label)).getText().toString().startsWith("In "));
        assertTrue(((TextView) row.findViewById(R.id.rust_service_time_label)).getText().toString().startsWith("In "));
        assertFalse(top().findViewById(R.id.empty_list_info).isShown());
    }

    /**
     * Validation on the create page: an empty plate, a plate the server does not know, and a save
     * with reminders on but fields missing, after which nothing is stored. Turning reminders off
     * then lets a car save without an odometer.
     */
    @Test
    public void createRulesEmptyPlateUnknownPlateAndReminderFields() throws Exception
    {
        startInDepartment();
        openGarage();
        // The top-bar option button opens the create page from the garage list, just as the create
        // button does.
        activity.findViewById(R.id.option_image_button).performClick();
        AppHost.runFor(500);
        View page = top();
        page.findViewById(R.id.search_car).performClick();
        // No plate has been typed, so the search is refused with the empty-plate message.
        assertEquals(activity.getString(R.string.garage_empty_car_plate_error), message());

        ((EditText) page.findViewById(R.id.number_field)).setText("ZZ99999");
        page.findViewById(R.id.search_car).performClick();
        // An unknown plate still reveals the save button, but the vehicle info container stays
        // hidden and the no-car message is shown.
        AppHost.runUntil("the save button", () -> page.findViewById(R.id.save_car).isShown());
        assertEquals(activity.getString(R.string.garage_no_car), message());
        assertFalse(page.findViewById(R.id.car_info_container).isShown());
        page.findViewById(R.id.service_help_button).performClick();
        assertEquals(activity.getString(R.string.garage_service_help_message), message());

        CheckBox reminders = (CheckBox) page.findViewById(R.id.service_checkbox);
        // The reminder fields stay hidden until the checkbox is ticked.
        assertFalse(page.findViewById(R.id.current_km_field).isShown());
        reminders.performClick();
        assertTrue(page.findViewById(R.id.current_km_field).isShown());
        page.findViewById(R.id.date_help_button).performClick();
        assertEquals(activity.getString(R.string.garage_date_help_message), message());
        page.findViewById(R.id.save_car).performClick();
        // Reminders are on but no service fields are filled in, so the save is refused and the
        // server's garage stays empty.
        assertEquals(activity.getString(R.string.garage_car_info_error), message());
        assertEquals(0, server().getJSONArray("garage").length());

        ((EditText) page.findViewById(R.id.current_km_field)).setText("5000");
        // This second click unticks reminders, so the 5000 km typed above must not be sent; the
        // stored service_info has no odometer key.
        reminders.performClick();
        page.findViewById(R.id.save_car).performClick();
        AppHost.runUntil("the reloaded list", () -> listView() != null && listView().getChildCount() == 1);
        JSONObject car = server().getJSONArray("garage").getJSONObject(0);
        assertEquals("ZZ99999", car.getString("plate_number"));
        assertFalse(car.getJSONObject("options").getBoolean("service_reminder"));
        assertFalse(car.getJSONObject("service_info").has("odometer"));
    }

    /**
     * A car can also be created from the dashboard's reminder. After saving, the app returns to
     * the dashboard instead of the garage list, and the server keeps the brand found for the
     * plate.
     */
    @Test
    public void createsCarFromReminderAndReturnsToDashboard() throws Exception
    {
        startInDepartment();
        activity.findViewById(R.id.option_image_button).performClick();
        // Reminders load asynchronously, so the test waits until a view with this text can be
        // found anywhere under the decor view.
        AppHost.runUntil("the reminders", () -> AppHost.find(activity.getWindow().getDecorView(), "Add your car to the garage") != null);
        touch(AppHost.find(activity.getWindow().getDecorView(), "Add your car to the garage"), 0);
        AppHost.awaitModule(activity, GarageModule.class);
        View page = top();
        ((EditText) page.findViewById(R.id.number_field)).setText("EF24680");
        page.findViewById(R.id.search_car).performClick();
        AppHost.runUntil("the save button", () -> page.findViewById(R.id.save_car).isShown());
        // Saved without ticking reminders, so only the plate and the looked-up details are needed.
        page.findViewById(R.id.save_car).performClick();
        AppHost.awaitModule(activity, Dashboard.class);
        assertEquals("Audi", server().getJSONArray("garage").getJSONObject(0).getString("brand_name"));
    }

    /**
     * Opening an existing car shows the edit page filled from server data, with the plate field
     * disabled; changing the odometer and saving writes the new value back.
     */
    @Test
    public void editsCar() throws Exception
    {
        startInDepartment();
        // The fragment uses single-quoted JSON, which org.json accepts, so the quotes need no
        // escaping inside the Java string.
        putCar(7, "CD67890", "'options':{'service_reminder':true,'rust_reminder':true},"
                + "'service_info':{'odometer':40000,'expected_driving_needs':20000,'km_since_last_service':5000,'last_service_date':1700000000}");
        openGarage();
        // A tap (dx 0) on the row's panel opens the car; it goes through the root view's touch
        // dispatch, not performClick.
        touch(listView().getChildAt(0).findViewById(R.id.car_panel), 0);
        // While the push animates, the top page may not yet have save_car, hence the null check
        // before isShown.
        AppHost.runUntil("the car info", () -> top().findViewById(R.id.save_car) != null && top().findViewById(R.id.save_car).isShown());
        View page = top();
        assertFalse(page.findViewById(R.id.number_field).isEnabled());
        assertTrue(((CheckBox) page.findViewById(R.id.service_checkbox)).isChecked());
        assertEquals("40000", ((EditText) page.findViewById(R.id.current_km_field)).getText().toString());
        ((EditText) page.findViewById(R.id.current_km_field)).setText("45000");
        page.findViewById(R.id.save_car).performClick();
        // The list page is back once car_list can be found again.
        AppHost.runUntil("the list", () -> top().findViewById(R.id.car_list) != null);
        assertEquals(45000, server().getJSONArray("garage").getJSONObject(0).getJSONObject("service_info").getInt("odometer"));
    }

    /**
     * The service-info deep link opens the garage directly on that car's update page. Every
     * service field plus a date is required, and a complete save makes the server set
     * next_service_date.
     */
    @Test
    public void savesServiceInfoFromDeepLinkAndNeedsAllFields() throws Exception
    {
        // This first start gives server() a state to write the car into before the deep-link start
        // opens it.
        activity = AppHost.start();
        putCar(3, "AB12345", "'service_interval_mth':24,'options':{'service_reminder':true,'rust_reminder':false},'service_info':{'odometer':1000}");
        // The path names car id 3, the same id given to putCar.
        activity = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("uacba://1/garage/car/3/update")));
        AppHost.awaitModule(activity, GarageModule.class);
        View page = top();
        assertTrue(AppHost.texts(page).contains("AB12345"));
        assertEquals("1000", ((EditText) page.findViewById(R.id.current_km_field)).getText().toString());
        fillServiceInfo(page, "8000", "12000", "2000");
        page.findViewById(R.id.save_button).performClick();
        // Three numbers were entered but no date, so the save is refused and
        // expected_driving_needs is not stored.
        assertEquals(activity.getString(R.string.garage_car_service_info_error), message());
        assertFalse(server().getJSONArray("garage").getJSONObject(0).getJSONObject("service_info").has("expected_driving_needs"));

        String date = pickDay(page);
        page.findViewById(R.id.save_button).performClick();
        // Success is reported through a toast, not through the message view.
        AppHost.runUntil("the confirmation", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.operation_complete), ShadowToast.getTextOfLatestToast());
        JSONObject car = server().getJSONArray("garage").getJSONObject(0);
        assertEquals(12000, car.getJSONObject("service_info").getInt("expected_driving_needs"));
        assertEquals(date, day(car.getJSONObject("service_info").getLong("last_service_date")));
        assertTrue(car.has("next_service_date"));
    }

    /**
     * Cars are ordered by plate regardless of case, so the lowercase "ab12345" comes first. A left
     * swipe on a row reveals its delete button, and deleting removes the row from the adapter and
     * the car from the server.
     */
    @Test
    public void listsCarsSortedByPlateAndDeletesSwipedRow() throws Exception
    {
        startInDepartment();
        putCar(1, "EF24680", "'brand_name':'Audi'");
        putCar(2, "ab12345", "'brand_name':'Volkswagen'");
        putCar(3, "CD67890", "'brand_name':'Skoda'");
        openGarage();
        ListView list = listView();
        for (int i = 0; i < 3; i++)
        {
            // getView is called for each position directly, so the order check does not depend on
            // how many rows the list has laid out.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(new String[] {"ab12345", "CD67890", "EF24680"}[i], ((TextView) row.findViewById(R.id.car_number)).getText().toString());
        }
        View panel = list.getChildAt(1).findViewById(R.id.car_panel);
        // A 120-pixel drag to the left within 100 ms slides the panel, leaving it with a negative
        // translation.
        touch(panel, -120);
        assertTrue(panel.getTranslationX() < 0);
        // Index 1 is the middle row, "CD67890" after sorting, which the final assertion checks is
        // gone from the server.
        list.getChildAt(1).findViewById(R.id.delete_button).performClick();
        AppHost.runUntil("the removed row", () -> list.getAdapter().getCount() == 2);
        JSONArray garage = server().getJSONArray("garage");
        assertEquals(2, garage.length());
        assertFalse(garage.toString().contains("CD67890"));
    }

    /**
     * A reminder naming a car opens the loaded garage list. A back press that arrives after the
     * list's disappear animation has ended, but before its queued removal runs, must still leave
     * the list on top.
     */
    @Test
    public void reminderWithOnlyACarOpensTheLoadedListAndBackAtTheEndOfAPushKeepsIt() throws Exception
    {
        startInDepartment();
        putCar(5, "GH13579", "'brand_name':'Toyota'");
        // The reminder's parameters carry the car id as a string; the controller value 'Garage' is
        // what the tap leads to GarageModule with.
        server().put("reminders", new JSONArray().put(new JSONObject("{'id':9,'text':'Service due','controller':'Garage','title':'Garage','parameters':[{'car_id':'5'}]}")));
        activity.findViewById(R.id.option_image_button).performClick();
        AppHost.runUntil("the reminders", () -> AppHost.find(activity.getWindow().getDecorView(), "Service due") != null);
        touch(AppHost.find(activity.getWindow().getDecorView(), "Service due"), 0);
        AppHost.awaitModule(activity, GarageModule.class);
        AppHost.runUntil("the loaded list", () -> listView() != null && listView().getChildCount() == 1);
        View listPage = top();
        assertEquals("GH13579", ((TextView) listView().getChildAt(0).findViewById(R.id.car_number)).getText().toString());

        // The list page's disappear animation ends and its removal is queued; back comes before it runs.
        activity.findViewById(R.id.option_image_button).performClick();
        // The loop steps one task at a time, so it stops as soon as the animation reports it has
        // ended, while later tasks are still queued.
        while (listPage.getAnimation() == null || !listPage.getAnimation().hasEnded())
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        activity.onBackPressed();
        // By now the queued removal and the back handling have both run, so the page left on top
        // can be checked.
        AppHost.runFor(1000);
        assertEquals(listPage, top());
        assertTrue(listView().isShown());
    }

    // ---- helpers ----

    /** Starts the app as a new user, who chooses a department and lands on its dashboard. */
    private void startInDepartment()
    {
        activity = AppHost.startInDepartment("AutoApps Aarhus");
    }

    /** Opens the garage with the dashboard's button. */
    private void openGarage()
    {
        // Finds the dashboard's button by its label and taps it through touch dispatch.
        touch(AppHost.find(AppHost.currentModule(activity).getView(), "My garage"), 0);
        AppHost.awaitModule(activity, GarageModule.class);
        // The module can become current before its first page is added, so the test waits for a
        // page and then gives it 300 ms more of looper time.
        AppHost.runUntil("the garage's page", () -> top() != null);
        AppHost.runFor(300);
    }

    /** The garage's top page. */
    private View top()
    {
        ViewGroup pages = AppHost.currentModule(activity).getView().findViewById(R.id.page_container);
        // Pages are stacked in page_container with the newest last; the result is null before any
        // page exists, which keeps runUntil conditions from throwing.
        return pages.getChildCount() == 0 ? null : pages.getChildAt(pages.getChildCount() - 1);
    }

    private ListView listView()
    {
        // Looked up from the current module on each call, so it is null whenever the list page is
        // not in the view tree.
        return AppHost.currentModule(activity).getView().findViewById(R.id.car_list);
    }

    /** The shown message's text; the message is then closed. */
    private String message()
    {
        // The 100 ms lets a message posted by the last click appear first.
        AppHost.runFor(100);
        View messageView = activity.findViewById(R.id.message_view);
        // Null when no message is showing, so a missing message makes the calling assertEquals
        // fail against null.
        String text = messageView.isShown() ? ((TextView) messageView.findViewById(R.id.message_label)).getText().toString() : null;
        // Closing the message here keeps the next call from reading the same text again.
        activity.hideMessage(null);
        return text;
    }

    private static void fillServiceInfo(View page, String km, String expected, String sinceService)
    {
        ((EditText) page.findViewById(R.id.current_km_field)).setText(km);
        ((EditText) page.findViewById(R.id.expected_km_field)).setText(expected);
        ((EditText) page.findViewById(R.id.service_km_field)).setText(sinceService);
    }

    /** Opens the last service date's calendar, taps a day of the shown month, confirms and returns the shown date. */
    private static String pickDay(View page)
    {
        page.findViewById(R.id.service_date_container).performClick();
        AppHost.runFor(500);
        // The platform date picker's month grid has no id here, so it is found by its class name.
        View month = findClass(page, "SimpleMonthView");
        long time = SystemClock.uptimeMillis();
        float x = month.getWidth() * 0.5f;
        // Aims at the horizontal middle, a little above the vertical middle, inside the grid of
        // days; the format assertion below fails if no date was set.
        float y = month.getHeight() * 0.45f;
        month.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        page.findViewById(R.id.confirm_button).performClick();
        AppHost.runFor(500);
        String date = ((TextView) page.findViewById(R.id.service_date_field)).getText().toString();
        // The field text is passed as the failure message, so a miss shows what was actually
        // there.
        assertTrue(date, date.matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        return date;
    }

    private static String day(long seconds)
    {
        // The server's value is in seconds, and multiplying by 1000 gives the milliseconds Date
        // expects.
        return DateFormat.create("dd.MM.yyyy").format(new Date(seconds * 1000));
    }

    /** A touch given to the window at the view's middle: down, then up dx pixels to the side within 100 ms (0: a tap). */
    private static void touch(View view, float dx)
    {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle of the view in window coordinates; a 100×50 view at (0, 200) gets (50, 225).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Dispatching from the root view goes through normal hit testing, so swipe detectors and
        // click handlers see it as a real gesture.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Lets the animations and posted work started by the touch run.
        AppHost.runFor(500);
    }

    private static JSONObject server()
    {
        // The state the fake backend keeps for the most recently issued token.
        return BackendServer.state(BackendServer.lastToken());
    }

    private static void putCar(int id, String plate, String fields) throws Exception
    {
        // Appended directly to the server's garage array without a request; the app only sees it
        // on its next load.
        server().getJSONArray("garage").put(new JSONObject("{'id':" + id + ",'plate_number':'" + plate + "'," + fields + "}"));
    }

    private static View findClass(View view, String name)
    {
        // Depth-first search that returns the first view in child order whose simple class name
        // matches, or null if none does.
        if (view.getClass().getSimpleName().equals(name))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = findClass(((ViewGroup) view).getChildAt(i), name);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
