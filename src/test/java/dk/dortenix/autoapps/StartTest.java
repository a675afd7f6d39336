/*
 * Checks the app's start paths. A fresh start registers with the backend server and lands on the
 * department list. A second start reuses the stored token and department to reach the dashboard. A
 * start while the server is down shows the error and waits for the server. A navigation screen
 * rebuilt from saved state hands over to InitActivity. AppHost.reset gives each test a fresh app,
 * and BackendServer.state and lastToken read back what the app registered.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;

import dk.dortenix.autoapps.DataManager.RequestData.ConnectException;
import dk.dortenix.autoapps.DisplayElement.Module.DepartmentList.DepartmentList;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.UtilityGroup.LogManager;
import dk.dortenix.uacba.R;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.BackendServer;

/** Issue 4: the start from InitActivity to the first module. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Before
    public void setUp()
    {
        AppHost.reset();
    }

    @Test
    public void freshStartRegistersAndShowsTheDepartmentList() throws Exception
    {
        AppNavigationActivity activity = AppHost.start();

        assertTrue(AppHost.currentModule(activity) instanceof DepartmentList);
        assertTrue(AppHost.texts(activity.getWindow().getDecorView()).contains("AutoApps Aarhus"));
        // The server's record for the token it last issued holds what the app sent, including the
        // device token that FirebaseInstanceId reports.
        JSONObject state = BackendServer.state(BackendServer.lastToken());
        assertEquals(2, state.getInt("os_type"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), state.getString("device_token"));
        // mTracker is private in LogManager, so reflection reads it. Here &tid is the id given to
        // newTracker and &cd the screen name last set.
        Field field = LogManager.class.getDeclaredField("mTracker");
        field.setAccessible(true);
        Tracker tracker = (Tracker) field.get(LogManager.sharedManager());
        assertEquals("UA-00000-1", tracker.get("&tid"));
        assertEquals("Departments List", tracker.get("&cd"));
        // No log line may contain either the server token or the device token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            assertFalse(item.msg, item.msg.contains(BackendServer.lastToken()) || item.msg.contains(state.getString("device_token")));
        }
    }

    @Test
    public void secondStartWithStoredTokenAndDepartmentGoesToTheDashboard() throws Exception
    {
        AppNavigationActivity first = AppHost.start();
        String token = BackendServer.lastToken();
        // Choosing a department on the first run is what the second start finds stored, so the
        // dashboard must show before starting again.
        AppHost.tap(AppHost.currentModule(first).getView(), "AutoApps København");
        AppHost.runUntil("the dashboard", () -> AppHost.currentModule(first) instanceof Dashboard);

        AppNavigationActivity second = AppHost.start();

        assertTrue(AppHost.currentModule(second) instanceof Dashboard);
        // An unchanged lastToken shows that the second start reused the stored token instead of
        // registering anew.
        assertEquals(token, BackendServer.lastToken());
        assertEquals(2, BackendServer.state(token).getInt("department_id"));
        // The top bar's background takes the chosen department's color.
        ColorDrawable topBar = (ColorDrawable) second.findViewById(R.id.title_background).getBackground();
        assertEquals(Color.parseColor("#00529B"), topBar.getColor());
    }

    @Test
    public void serverDownShowsTheErrorAndRetriesUntilItIsUp()
    {
        String token = BackendServer.lastToken();
        // The server is stopped inside try and restarted in finally, so a failing assertion cannot
        // leave later tests without a server.
        BackendServer.stop();
        try
        {
            InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            TextView error = (TextView) init.findViewById(R.id.error_message);
            // The expected text is whatever ConnectException's toString gives. The emptiness check
            // keeps the wait from passing on an empty label.
            String expected = new ConnectException().toString();
            assertFalse(expected.isEmpty());
            AppHost.runUntil("the connection error", () -> expected.equals(error.getText().toString()));
            // Lets time pass after the error shows. While the server is down, no activity may
            // start and no new token may be issued.
            AppHost.runFor(1500);
            assertNull(AppHost.nextStartedActivity());
            assertEquals(token, BackendServer.lastToken());
        }
        finally
        {
            BackendServer.ensureStarted();
        }
        Intent[] next = new Intent[1];
        // After the server is back, the same InitActivity must get through on its own, start the
        // navigation screen and register a new token.
        AppHost.runUntil("the navigation activity", () -> (next[0] = AppHost.nextStartedActivity()) != null);
        assertEquals(AppNavigationActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(BackendServer.state(BackendServer.lastToken()) != null && !BackendServer.lastToken().equals(token));
    }

    @Test
    public void navigationScreenRecreatedBySystemHandsOverToTheStartAndCloses()
    {
        // Clears starts recorded earlier, so the next started activity is the one this screen
        // launches.
        AppHost.clearStartedActivities();
        // Passing a Bundle to setup builds the screen as the system does from saved state. The
        // screen must start InitActivity and finish itself.
        AppNavigationActivity activity = Robolectric.buildActivity(AppNavigationActivity.class).setup(new Bundle()).get();

        assertEquals(InitActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
