/*
 * Drives the map assistant end to end under Robolectric against a test backend whose per-token
 * state the tests both seed and read. Before every test the host is reset, fine location is
 * granted, a GPS last-known fix is set and the app is started in a department. open() then goes
 * through the side menu, takes the module's map fragment by reflection and waits until that fix
 * reaches the map. Tests act as a user would, with clicks and popups whose pickers are turned row
 * by row, and then check both the views and the "parking" record on the server. storeParking seeds
 * that record before opening, so the assistant starts in its control state instead of parking
 * mode.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dk.dortenix.autoapps.DisplayElement.Module.MapAssistantModule.MapAssistantModule;
import dk.dortenix.autoapps.DisplayElement.Module.MapAssistantModule.ParkMapFragment;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.Popup.BasePopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.MinuteSelectorPopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.TimeSelectorPopup;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.BackendServer;

/** The map assistant (issue 14): parking the car, the control state and the way assistant. */
@RunWith(RobolectricTestRunner.class)
public class MapAssistantTest
{
    /** The first location fix: the Aarhus department, whose address the web geocoding fallback knows. */
    private static final double LAT = 56.1629, LNG = 10.2039;

    /**
     * The activity started in setUp; every navigation goes through its back button and side menu.
     */
    private AppNavigationActivity activity;
    /**
     * Reassigned by each open(), so after a second open it points at the newly opened module's
     * map, not the first one.
     */
    private ParkMapFragment fragment;
    /**
     * The session token issued at start; it keys every BackendServer.state lookup in these tests.
     */
    private String token;

    @Before
    public void startInDepartmentWithLocation()
    {
        AppHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the app starts, so the assistant's location requests are allowed from its
        // first open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        // Stamped with the current time so the last-known fix counts as recent.
        fix.setTime(System.currentTimeMillis());
        // This last-known GPS fix is what open() waits for as marker 1 at LAT.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity = AppHost.startInDepartment("AutoApps Aarhus");
        // Read after start, so it is the token registered in this test run.
        token = BackendServer.lastToken();
    }

    /** Opens the assistant from the side menu and waits until its map shows the first fix. */
    private View open(String menuTitle)
    {
        // The back button reveals the side menu, where the title is then tapped.
        activity.findViewById(R.id.back_button).performClick();
        AppHost.tap(activity.findViewById(R.id.side_menu_content), menuTitle);
        MapAssistantModule module = AppHost.awaitModule(activity, MapAssistantModule.class);
        // The module keeps its fragment in the private field "map"; the tests need it for the fake
        // GoogleMap it holds.
        fragment = ReflectionHelpers.getField(module, "map");
        // Marker 0 is the car and marker 1 the user; waiting on marker 1's latitude means the fix
        // has reached the map, whatever record the car shows.
        AppHost.runUntil("the first fix", () -> fragment.getMap().getMarkers().size() == 2
                && fragment.getMap().getMarkers().get(1).getPosition().latitude == LAT);
        // The module's root view, on which the tests look up its controls by id.
        return module.getView();
    }

    /**
     * Leaves the assistant for the dashboard through the side menu and waits until the dashboard
     * is the current module; used before reopening and to check cleanup.
     */
    private void goHome()
    {
        activity.findViewById(R.id.back_button).performClick();
        AppHost.tap(activity.findViewById(R.id.side_menu_content), "Home");
        AppHost.awaitModule(activity, Dashboard.class);
    }

    /** Opens a frame's popup, turns its pickers to the given rows as a user would and confirms; no rows: taps its clear button. */
    private static void choose(View page, int frame, Class<? extends BasePopup> type, int... rows)
    {
        // The click shows the popup; it is found by walking the page's view tree, and the first
        // one of the type is taken.
        page.findViewById(frame).performClick();
        BasePopup<?> popup = all(page, type, new ArrayList<>()).get(0);
        // Fails here when the click did not open the popup, rather than later at the pickers.
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Pickers come in depth-first view order, so rows[i] goes to the i-th picker.
        List<NumberPicker> pickers = all(popup, NumberPicker.class, new ArrayList<>());
        for (int i = 0; i < rows.length; i++)
        {
            // setValueInternal with notify set to true fires the picker's change listener as a
            // user scroll would; NumberPicker.setValue does not notify.
            ReflectionHelpers.callInstanceMethod(pickers.get(i), "setValueInternal",
                    ClassParameter.from(int.class, rows[i]), ClassParameter.from(boolean.class, true));
        }
        // With no rows the clear button is pressed instead; in these tests that clears the park
        // time and with it the reminder.
        popup.findViewById(rows.length == 0 ? R.id.clear_button : R.id.confirm_button).performClick();
    }

    /**
     * Depth-first, parent before children, collects every view that is an instance of type into
     * found and returns that same list, so callers can chain get(0).
     */
    private static <T> List<T> all(View view, Class<T> type, List<T> found)
    {
        if (type.isInstance(view))
        {
            found.add(type.cast(view));
        }
        // For a view that is not a ViewGroup the loop condition fails at once, so leaves end the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            all(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static String text(View page, int id)
    {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int visibility(View page, int id)
    {
        return page.findViewById(id).getVisibility();
    }

    /**
     * optJSONObject yields null while no record is stored, which the tests use to wait for saving
     * and clearing.
     */
    private JSONObject parking()
    {
        return BackendServer.state(token).optJSONObject("parking");
    }

    /** A record kept on the server: the car at the København department, whose address the web geocoding fallback knows. */
    private void storeParking(String type, Long expiration, Integer reminder) throws Exception
    {
        // putOpt skips null values, so a null expiration or reminder leaves its key absent. The
        // coordinates lie far from LAT, so a car marker at 55.6713 shows the stored record rather
        // than the current fix.
        BackendServer.state(token).put("parking", new JSONObject().put("assistant_type", type).put("latitude", 55.6713)
                .put("longitude", 12.542).put("address", "Vesterbrogade 100, 1620 København V").putOpt("expiration", expiration).putOpt("reminder", reminder));
    }

    @Test
    public void parkWithAddressTimeAndReminderThenReopenInControl() throws Exception
    {
        View page = open("Parking");
        GoogleMap map = fragment.getMap();
        Marker car = map.getMarkers().get(0);
        // With no stored record the car marker starts at the user's fix, and the camera is centred
        // there.
        assertEquals(LAT, car.getPosition().latitude, 0);
        assertEquals(LNG, map.getCameraTarget().longitude, 0);
        // Robolectric's Geocoder knows nothing yet: the address comes from the web geocoding fallback.
        AppHost.runUntil("the fallback address", () -> "Søren Frichs Vej 40, 8230 Åbyhøj".equals(text(page, R.id.address_label)));

        // Stubs the shadow of the fragment's own Geocoder, so the next reverse lookup returns this
        // address, shown as "line, postal code locality".
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, "Åboulevarden 1");
        address.setPostalCode("8000");
        address.setLocality("Aarhus C");
        shadowOf((Geocoder) ReflectionHelpers.getField(fragment, "geocoder")).setFromLocation(Collections.singletonList(address));
        // Dropping the dragged marker triggers the lookup, and the label is checked right after
        // without running the loop.
        map.dragMarker(car, new LatLng(56.1575, 10.2107));
        assertEquals("Åboulevarden 1, 8000 Aarhus C", text(page, R.id.address_label));

        // Day row 1, hour 10 and minute row 6; the label ending in 10:30 implies minute rows step
        // by 5, so row 6 gives 6 × 5 = 30.
        choose(page, R.id.time_frame, TimeSelectorPopup.class, 1, 10, 6);
        assertTrue(text(page, R.id.park_time_label).endsWith("10:30"));
        // Row 3 of the minute selector gives 15 minutes, the same 5-minute step: 3 × 5 = 15.
        choose(page, R.id.notification_frame, MinuteSelectorPopup.class, 3);
        assertEquals("15 min. before", text(page, R.id.notification_label));
        page.findViewById(R.id.save_action).performClick();
        // Saving is asynchronous; the record appears on the server only after the loop has run.
        AppHost.runUntil("the saved parking", () -> parking() != null);

        JSONObject saved = parking();
        assertEquals("parking", saved.getString("assistant_type"));
        assertEquals(56.1575, saved.getDouble("latitude"), 0);
        assertEquals(10.2107, saved.getDouble("longitude"), 0);
        assertEquals("Åboulevarden 1, 8000 Aarhus C", saved.getString("address"));
        // The server keeps seconds; multiplying by 1000 gives milliseconds for the checks below.
        long expiration = saved.getLong("expiration") * 1000;
        assertTrue(expiration > System.currentTimeMillis());
        // Adding the zone offset and taking the remainder of a day (86 400 000 ms) gives the local
        // time of day; 10:30 is 630 minutes, that is 37 800 000 ms.
        assertEquals((10 * 60 + 30) * 60000L, (expiration + Utility.timeZoneOffset) % 86400000L);
        assertEquals(15, saved.getInt("reminder"));
        // Set because a reminder was saved; the save without a reminder below stores false.
        assertTrue(saved.getBoolean("reminded"));
        // After saving the screen is in its control state: share replaces save, and the car marker
        // can no longer be dragged.
        assertEquals(View.VISIBLE, visibility(page, R.id.share_action));
        assertEquals(View.GONE, visibility(page, R.id.save_action));
        assertFalse(car.isDraggable());

        // Reopened at once, the assistant reads the new record, not the one it read before parking.
        goHome();
        // The reopened assistant must show the saved time, reminder and car position, which it can
        // get only from the new record.
        View again = open("Parking");
        assertEquals(View.VISIBLE, visibility(again, R.id.show_me_action));
        assertEquals(View.GONE, visibility(again, R.id.save_action));
        assertEquals(text(page, R.id.park_time_label), text(again, R.id.park_time_label));
        assertEquals("15 min. before", text(again, R.id.notification_label));
        assertEquals(56.1575, fragment.getMap().getMarkers().get(0).getPosition().latitude, 0);
    }

    @Test
    public void controlShowsMeAndTheCarSharesAndClears() throws Exception
    {
        // A record without time or reminder, so the assistant opens in control with the car far
        // from the fix.
        storeParking("parking", null, null);
        View page = open("Parking");
        GoogleMap map = fragment.getMap();
        // Show me centres the camera on the user and hides itself; show car centres it on the car
        // and brings show me back, so the two toggle.
        page.findViewById(R.id.show_me_action).performClick();
        assertEquals(LAT, map.getCameraTarget().latitude, 0);
        assertEquals(View.GONE, visibility(page, R.id.show_me_action));
        page.findViewById(R.id.show_car_action).performClick();
        assertEquals(55.6713, map.getCameraTarget().latitude, 0);
        assertEquals(View.VISIBLE, visibility(page, R.id.show_me_action));

        page.findViewById(R.id.share_action).performClick();
        // The share intent carries a map place link built from the car's coordinates, and its
        // subject is the assistant type.
        Intent share = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://www.google.com/maps/place/55.6713,12.542", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("parking", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Clearing deletes the server record and returns to parking mode: save is visible, share
        // is gone, and the car marker is draggable again at the user's fix.
        page.findViewById(R.id.clear_action).performClick();
        AppHost.runUntil("the cleared parking", () -> parking() == null);
        assertEquals(View.VISIBLE, visibility(page, R.id.save_action));
        assertEquals(View.GONE, visibility(page, R.id.share_action));
        Marker car = map.getMarkers().get(0);
        assertTrue(car.isDraggable());
        assertEquals(LAT, car.getPosition().latitude, 0);
    }

    @Test
    public void aFailedReadIsNotReplayedFromTheCache() throws Exception
    {
        storeParking("parking", null, null);
        // The first read answers 500, so the first open ends in the error message instead of the
        // module.
        BackendServer.fail("GET /parking", 500);
        try
        {
            activity.findViewById(R.id.back_button).performClick();
            AppHost.tap(activity.findViewById(R.id.side_menu_content), "Parking");
            AppHost.runUntil("the error", () -> activity.findViewById(R.id.message_view).getVisibility() == View.VISIBLE);
        }
        finally
        {
            // Passing 0 ends the failure, and being in finally restores normal answers whether or
            // not the wait above succeeded.
            BackendServer.fail("GET /parking", 0);
        }
        ((ViewGroup) activity.findViewById(R.id.base_message_panel)).getChildAt(0).performClick();

        // The second open must show the stored record in control state; a replay of the failed
        // first read would not show the car at 55.6713.
        View page = open("Parking");
        assertEquals(View.VISIBLE, visibility(page, R.id.show_me_action));
        assertEquals(55.6713, fragment.getMap().getMarkers().get(0).getPosition().latitude, 0);
    }

    @Test
    public void whileParkingTheReminderShowsOnlyWithATimeAndClearDropsBoth() throws Exception
    {
        View page = open("Parking");
        // With no park time the reminder frame is hidden.
        assertEquals(View.GONE, visibility(page, R.id.notification_frame));
        // Day row 2 at 08:00; setting a time makes the reminder frame appear.
        choose(page, R.id.time_frame, TimeSelectorPopup.class, 2, 8, 0);
        assertEquals(View.VISIBLE, visibility(page, R.id.notification_frame));
        choose(page, R.id.notification_frame, MinuteSelectorPopup.class, 2);

        // Clearing before saving drops the chosen time and the reminder together.
        page.findViewById(R.id.clear_action).performClick();
        assertEquals(View.GONE, visibility(page, R.id.notification_frame));
        assertEquals(activity.getString(R.string.map_assistant_park_time_undefined), text(page, R.id.park_time_label));
        // The saved record has neither key and reminded is false; with the Geocoder left
        // unstubbed, the address comes from the web fallback.
        page.findViewById(R.id.save_action).performClick();
        AppHost.runUntil("the saved parking", () -> parking() != null);
        assertFalse(parking().has("expiration"));
        assertFalse(parking().has("reminder"));
        assertFalse(parking().getBoolean("reminded"));
        assertEquals("Søren Frichs Vej 40, 8230 Åbyhøj", parking().getString("address"));
    }

    @Test
    public void controlSendsTimeAndReminderAtOnceAndDropsTheReminderWithTheTime() throws Exception
    {
        // Whole minutes in seconds, three hours ahead: for 1 000 000 000 123 ms, integer division
        // by 60000 gives 16 666 666, times 60 gives 999 999 960 s, plus 10 800 gives 1 000 010
        // 760.
        long expiration = System.currentTimeMillis() / 60000 * 60 + 3 * 3600;
        storeParking("parking", expiration, 10);
        View page = open("Parking");
        assertEquals("10 min. before", text(page, R.id.notification_label));

        // In control state a picker change is sent at once, with no save; row 6 gives 30 minutes,
        // while the stored expiration stays unchanged and reminded stays true.
        choose(page, R.id.notification_frame, MinuteSelectorPopup.class, 6);
        AppHost.runUntil("the sent reminder", () -> parking().optInt("reminder") == 30);
        assertEquals(expiration, parking().getLong("expiration"));
        assertTrue(parking().getBoolean("reminded"));

        // With no rows the time popup's clear button is pressed; clearing the time also removes
        // the reminder on the server, sets reminded to false and hides the reminder frame.
        choose(page, R.id.time_frame, TimeSelectorPopup.class);
        AppHost.runUntil("the sent time", () -> !parking().has("expiration"));
        assertFalse(parking().has("reminder"));
        assertFalse(parking().getBoolean("reminded"));
        assertEquals(View.GONE, visibility(page, R.id.notification_frame));
        assertEquals(activity.getString(R.string.map_assistant_park_time_undefined), text(page, R.id.park_time_label));
    }

    /** West and east of UTC, by whole and half hours, the parking time starts at the local day, hour and minute of now. */
    @Test
    public void parkingTimeStartsAtTheLocalNow()
    {
        // Kept so that finally can restore the device zone for the tests that follow.
        TimeZone deviceZone = TimeZone.getDefault();
        try
        {
            for (String zone : new String[]{"Pacific/Pago_Pago", "America/Bogota", "Asia/Kolkata", "Pacific/Kiritimati"})
            {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // Reinitialised after each zone change so that Utility picks up the new default
                // zone before the popup is built.
                Utility.initialize();
                long before = System.currentTimeMillis();
                TimeSelectorPopup popup = new TimeSelectorPopup();
                // The first picker is the day picker; its row 0 label must be today's date in the
                // zone just set.
                NumberPicker days = all(popup, NumberPicker.class, new ArrayList<>()).get(0);
                // The zone is the assertion message, so a failure names the zone.
                assertEquals(zone, DateFormat.create("EE dd MMM").format(new Date()),
                        ((NumberPicker.Formatter) ReflectionHelpers.getField(days, "mFormatter")).format(0));
                long first = popup.getValue().getTime();
                // The first value must lie in the window (before minus 5 minutes, now]; a start
                // moved by a whole zone offset would fall outside it.
                assertTrue(zone + " " + new Date(first), first > before - 5 * 60000 && first <= System.currentTimeMillis());
            }
        }
        finally
        {
            TimeZone.setDefault(deviceZone);
            Utility.initialize();
        }
    }

    @Test
    public void leavingTheAssistantStopsItsLocationUpdates()
    {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        open("Parking");
        // While the assistant is open it has at least one location listener registered.
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        goHome();
        // Runs the loop for 500 ms after leaving the assistant so a deferred removal also counts
        // before the check.
        AppHost.runFor(500);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aLinkWithAnUnknownAssistantTypeReportsTheBadParameters()
    {
        // The link names an assistant type the module does not accept; the app shows the
        // parameters error and leaves the assistant closed.
        AppNavigationActivity linked = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("uacba://1/mapassistant/bicycle")));
        TextView message = (TextView) linked.findViewById(R.id.message_view).findViewById(R.id.message_label);
        AppHost.runUntil("the parameters message", () -> message.getText().toString().contains("Incorrect module parameters"));
        assertFalse(AppHost.currentModule(linked) instanceof MapAssistantModule);
    }

    @Test
    public void eachAssistantKeepsItsOwnRecordAndTheWayLinkOpensHelp() throws Exception
    {
        // The only stored record is of type "way", so the parking assistant ignores it and opens
        // in parking mode, leaving the record on the server.
        storeParking("way", null, null);
        View page = open("Parking");
        assertEquals(View.VISIBLE, visibility(page, R.id.save_action));
        assertEquals(View.GONE, visibility(page, R.id.share_action));
        assertNotNull(parking());

        // The way assistant takes the same record and shows it in its control state.
        page = open("Find the way");
        assertEquals(View.VISIBLE, visibility(page, R.id.share_action));
        page.findViewById(R.id.link_action).performClick();
        Intent[] browser = new Intent[1];
        // The browser intent is started asynchronously, so the loop runs until one appears.
        AppHost.runUntil("the help page", () -> (browser[0] = AppHost.nextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals(BackendServer.BASE + "/web/wayhelp_contact", browser[0].getDataString());
    }
}
