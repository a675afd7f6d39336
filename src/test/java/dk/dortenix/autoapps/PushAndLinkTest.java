/*
 * Covers how the app is entered from outside: push messages turned into notifications, deep links
 * parsed by LaunchOption and routed to modules in their departments, device token registration,
 * and recovery when the server forgets the session token. push() feeds a RemoteMessage straight
 * into the messaging service and reads back notification 0 from the shadow NotificationManager.
 * That notification's content intent targets InitActivity and carries the message data as extras.
 * open() then starts the app with such an intent after clearing earlier started activities.
 * Department and token effects are checked on the backend state of the latest token.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import dk.dortenix.autoapps.DisplayElement.Module.BookingModule.BookingModule;
import dk.dortenix.autoapps.DisplayElement.Module.DepartmentList.DepartmentList;
import dk.dortenix.autoapps.DisplayElement.Module.GarageModule.GarageModule;
import dk.dortenix.autoapps.DisplayElement.Module.MapAssistantModule.MapAssistantModule;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.DisplayElement.Module.Storyline.StorylineModule;
import dk.dortenix.autoapps.DisplayElement.Module.UserProfile.UserProfileModule;
import dk.dortenix.autoapps.Notification.NotificationMessageService;
import dk.dortenix.uacba.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

/** Issue 15: push notifications, deep links and session expiry. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinkTest
{
    @Before
    public void setUp()
    {
        AppHost.reset();
    }

    /** Starts the app with the intent, after dropping what earlier screens started. */
    private static AppNavigationActivity open(Intent intent)
    {
        // Dropping earlier starts means nextStartedActivity afterwards returns only what this
        // start launched.
        AppHost.clearStartedActivities();
        return AppHost.start(intent);
    }

    private static Notification push(RemoteMessage message)
    {
        // Calls onMessageReceived directly on a created service, as a delivered message would.
        Robolectric.buildService(NotificationMessageService.class).create().get().onMessageReceived(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every message is read back at id 0, so a later one replaces the earlier at that id.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void pushedMessageOpensTheLinkedModule() throws Exception
    {
        // The link names department 3 and the storyline module.
        Notification notification = push(new RemoteMessage("News", "A new offer", Collections.singletonMap("deeplink", "uacba://3/storyline")));

        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new offer", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InitActivity.class.getName(), intent.getComponent().getClassName());
        AppNavigationActivity activity = open(intent);
        AppHost.runUntil("the storyline", () -> AppHost.currentModule(activity) instanceof StorylineModule);
        // Opening the notification switches the stored department to the one in the link's host.
        assertEquals(3, BackendServer.state(BackendServer.lastToken()).getInt("department_id"));
    }

    @Test
    public void dataOnlyMessageTakesTitleAndBodyFromItsData()
    {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Service");
        data.put("body", "Your car is due");
        // With no title or body of its own, the message takes both from its data, and the body is
        // also copied onto the content intent.
        Notification notification = push(new RemoteMessage(null, null, data));

        assertEquals("Service", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your car is due", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Your car is due", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("body"));
    }

    @Test
    public void aSecondMessageBeforeTheFirstIsOpenedCarriesItsOwnData()
    {
        push(new RemoteMessage("News", "A new offer", Collections.singletonMap("deeplink", "uacba://3/storyline")));
        Notification second = push(new RemoteMessage("Profile", "Check your data", Collections.singletonMap("deeplink", "uacba://1/profile")));

        assertEquals("Profile", second.extras.getString(Notification.EXTRA_TITLE));
        // Though it replaced the first at the same id, the second notification's intent carries
        // its own link, not the first message's.
        assertEquals("uacba://1/profile", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("deeplink"));
    }

    @Test
    public void deviceTokenIsSentOnlyWhenTheServerHasNone() throws Exception
    {
        open(new Intent(Intent.ACTION_MAIN));
        JSONObject state = BackendServer.state(BackendServer.lastToken());
        // The first start sends the device token because the server holds none.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), state.getString("device_token"));

        // With a token already stored, a new start leaves it untouched even after 500 ms.
        state.put("device_token", "older");
        open(new Intent(Intent.ACTION_MAIN));
        AppHost.runFor(500);
        assertEquals("older", state.getString("device_token"));

        // Once the token is removed, the next start sends it again.
        state.remove("device_token");
        open(new Intent(Intent.ACTION_MAIN));
        AppHost.runUntil("the device token", () -> state.has("device_token"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), state.getString("device_token"));
    }

    @Test
    public void aFailingDeviceTokenRequestIsRetriedOnlyAFewTimes() throws Exception
    {
        open(new Intent(Intent.ACTION_MAIN));
        JSONObject state = BackendServer.state(BackendServer.lastToken());
        state.remove("device_token");
        // Every device token request answers 500 until the failure is ended.
        BackendServer.fail("POST /register/devicetoken", 500);
        int sent;
        try
        {
            open(new Intent(Intent.ACTION_MAIN));
            AppHost.runFor(1000);
        }
        finally
        {
            // Passing 0 ends the failure and returns how many requests hit it; 3 means the first
            // try and two retries, with no more within the second of running.
            sent = BackendServer.fail("POST /register/devicetoken", 0);
        }
        assertEquals(3, sent);
        assertFalse(state.has("device_token"));
    }

    @Test
    public void eachRouteOpensItsModuleInItsDepartment() throws Exception
    {
        open(new Intent(Intent.ACTION_MAIN));
        JSONObject state = BackendServer.state(BackendServer.lastToken());
        // Car 7 is added to the garage so the routes that name car 7 can resolve.
        state.getJSONArray("garage").put(new JSONObject().put("id", 7).put("plate_number", "AB12345").put("status", 1));
        // Each row: link, expected module class, expected department id from the link's host.
        Object[][] routes = {
                {"uacba://1/booking/service/car/7", BookingModule.class, 1},
                {"uacba://2/garage/car/7/update", GarageModule.class, 2},
                {"uacba://3/garage/create", GarageModule.class, 3},
                {"uacba://3/mapassistant/parking", MapAssistantModule.class, 3},
                {"uacba://1/storyline/story/1", StorylineModule.class, 1},
                {"uacba://1/profile", UserProfileModule.class, 1},
        };
        for (Object[] route : routes)
        {
            AppNavigationActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse((String) route[0])));
            AppHost.runUntil((String) route[0], () -> ((Class<?>) route[1]).isInstance(AppHost.currentModule(activity)));
            // The department switches to the link's host on each open, in the order 1, 2, 3, 3, 1,
            // 1.
            assertEquals((String) route[0], route[2], state.getInt("department_id"));
            if (((String) route[0]).endsWith("create"))
            {
                // Waits until the create page has loaded before the next link is opened.
                AppHost.runUntil("the create page", () -> AppHost.currentModule(activity).getView().findViewById(R.id.search_car) != null);
            }
        }

        // An unknown path still switches to department 2, but it shows the path message and lands
        // on the dashboard.
        AppNavigationActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("uacba://2/unknown/path")));
        TextView message = (TextView) activity.findViewById(R.id.message_view).findViewById(R.id.message_label);
        AppHost.runUntil("the path message", () -> "Could not resolve path".equals(message.getText().toString()));
        assertTrue(AppHost.currentModule(activity) instanceof Dashboard);
        assertEquals(2, state.getInt("department_id"));
    }

    @Test
    public void launchOptionRoutesNeedTheirSegmentCounts()
    {
        // Each path has a segment too few, a segment too many or an unknown word, so none resolves
        // to a segue, while the department id from the host still parses.
        String[] unresolved = {"booking/service/car", "booking/service/auto/7", "garage/car/7", "garage/create/now",
                "mapassistant", "storyline/story", "storyline/news/1", "unknown"};
        for (String path : unresolved)
        {
            LaunchOption option = LaunchOption.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("uacba://2/" + path)));
            assertNull(path, option.startSegue);
            assertEquals(path, Integer.valueOf(2), option.departmentId);
        }
        // A non-numeric host gives a null department while the route still parses: the type comes
        // from the segment after booking, the car id from the last segment.
        LaunchOption booking = LaunchOption.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("uacba://x/booking/tire/car/7")));
        assertNull(booking.departmentId);
        assertEquals("tire", booking.startSegue.parameterList.get("type"));
        assertEquals("7", booking.startSegue.parameterList.get("car_id"));
        // The update suffix sets the type "update_info", and create sets "create_car".
        LaunchOption update = LaunchOption.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("uacba://1/garage/car/7/update")));
        assertEquals("update_info", update.startSegue.parameterList.get("type"));
        assertEquals("create_car", LaunchOption.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("uacba://1/garage/create")))
                .startSegue.parameterList.get("type"));
        assertEquals("1", LaunchOption.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("uacba://1/storyline/story/1")))
                .startSegue.parameterList.get("story_id"));

        // For a MAIN intent the deeplink extra is used and the data URI ignored; with no extra,
        // parseIntent returns null.
        Intent both = new Intent(Intent.ACTION_MAIN, Uri.parse("uacba://1/profile")).putExtra("deeplink", "uacba://3/storyline");
        assertEquals("storyline", LaunchOption.parseIntent(both).startSegue.module);
        assertNull(LaunchOption.parseIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("uacba://1/profile"))));
    }

    @Test
    public void unknownTokenLeadsBackThroughRegistration()
    {
        AppHost.start();
        String token = BackendServer.lastToken();
        // The server forgets every token, so the token saved by the first start is unknown to it.
        BackendServer.forgetTokens();

        Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent[] next = new Intent[1];
        // InitActivity, finding its token unknown, starts itself again.
        AppHost.runUntil("the restart", () -> (next[0] = AppHost.nextStartedActivity()) != null);
        assertEquals(InitActivity.class.getName(), next[0].getComponent().getClassName());
        AppNavigationActivity activity = AppHost.start(next[0]);

        // The restart goes through registration again: the department list is shown, and the
        // server holds state for a new token.
        assertTrue(AppHost.currentModule(activity) instanceof DepartmentList);
        assertTrue(!token.equals(BackendServer.lastToken()) && BackendServer.state(BackendServer.lastToken()) != null);
    }
}
