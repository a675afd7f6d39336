/*
 * Drives the contact module through the real activity under Robolectric and checks what each of
 * its buttons starts: a phone call, an e-mail or a map view. Each test goes through openContact,
 * which starts the app in a named department, taps Contact on the dashboard, waits for the
 * ContactModule's view and then taps the wanted button. Started intents are read back from
 * AppHost, and BackendServer's state for the last token confirms which department id the app
 * chose. The call tests also steer the CALL_PHONE permission through Robolectric's shadows and
 * answer the activity's permission requests by hand.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.ContactModule.ContactModule;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.BackendServer;

/** The contact module and its call, e-mail and navigator dialogs, reached from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest
{
    /**
     * Set by openContact; answer and the tests read permission requests, the decor view and
     * messages from it.
     */
    private AppNavigationActivity activity;

    @Before
    public void setUp()
    {
        AppHost.reset();
    }

    /** Chooses the department, taps Contact on the dashboard and then the contact button. */
    private View openContact(String department, String button)
    {
        activity = AppHost.startInDepartment(department);
        AppHost.tap(AppHost.currentModule(activity).getView(), "Contact");
        // The switch to the contact module is awaited, so a button inside its view can be tapped
        // only once the module is a ContactModule and its view exists.
        AppHost.runUntil("the contact module", () -> AppHost.currentModule(activity) instanceof ContactModule
                && AppHost.currentModule(activity).getView() != null);
        // Drops intents started while getting here, so the first intent a test reads comes from
        // the contact button.
        AppHost.clearStartedActivities();
        AppHost.tap(AppHost.currentModule(activity).getView(), button);
        // The window's decor view is returned instead of the module's view, so texts shown outside
        // the module are searched too.
        AppHost.runFor(500);
        return activity.getWindow().getDecorView();
    }

    /** Answers the activity's permission request as the system does. */
    private void answer(PermissionsRequest request, int result)
    {
        // Builds the result the system's permission screen would send: the requested names and one
        // result value, so only single-permission requests can be answered this way.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // The activity's dispatchRequestPermissionsResult is called by reflection with the
        // request's code, which delivers the result to the app's permission callback.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }

    /**
     * Drains every started intent and returns the last one, or null when none was started, so
     * intents queued earlier are skipped.
     */
    private static Intent lastStarted()
    {
        Intent last = null;
        for (Intent next; (next = AppHost.nextStartedActivity()) != null; )
        {
            last = next;
        }
        return last;
    }

    @Test
    public void callerListsTheActiveNumbersAndCallsTheTappedOne() throws Exception
    {
        // With CALL_PHONE granted beforehand, tapping Call us shows the number chooser instead of
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        View screen = openContact("AutoApps Aarhus", "Call us");
        List<String> texts = AppHost.texts(screen);
        assertTrue(texts.containsAll(List.of("Choose a number to call", "Værksted", "Salg")));
        // The Aarhus department's line titled Lukket linje must not be offered.
        assertFalse(texts.contains("Lukket linje"));

        AppHost.tap(screen, "Salg");
        Intent call = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+45 86 12 34 57"), call.getData());
        // department_id 1 on the server shows that the Aarhus choice reached the backend.
        assertEquals(1, BackendServer.state(BackendServer.lastToken()).getInt("department_id"));
    }

    @Test
    public void aSingleNumberIsCalledAtOnceWhenThePermissionIsGrantedAfterADenial() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        View screen = openContact("AutoApps København", "Call us");
        // With only one number, no chooser appears; the denied permission makes the module ask for
        // CALL_PHONE instead.
        assertFalse(AppHost.texts(screen).contains("Choose a number to call"));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, request.requestedPermissions);

        answer(request, PackageManager.PERMISSION_DENIED);
        // After a denial the app asks again, seen as a new REQUEST_PERMISSIONS activity and a
        // request object different from the first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", lastStarted().getAction());
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Only once the repeated request is answered as granted is the single København number
        // called; its department id is 2.
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED);
        Intent call = lastStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+45 33 12 34 56"), call.getData());
        assertEquals(2, BackendServer.state(BackendServer.lastToken()).getInt("department_id"));
    }

    @Test
    public void emailerSendsToTheTappedAddress()
    {
        View screen = openContact("AutoApps Aarhus", "Write to us");
        assertTrue(AppHost.texts(screen).containsAll(List.of("Send e-mail", "Værksted", "Salg")));

        AppHost.tap(screen, "Værksted");
        Intent mail = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"vaerksted@aarhus.example.dk"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void navigatorShowsTheDepartmentInMapsOrFailsWithoutIt() throws Exception
    {
        View screen = openContact("AutoApps Odense", "Find us");
        // Without any activity for geo URIs nothing is started and the module shows an error;
        // hideMessage(null) clears it before the second tap.
        assertNull(AppHost.nextStartedActivity());
        assertTrue(AppHost.texts(screen).contains("No navigation application is available on this device"));
        activity.hideMessage(null);

        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        // Registers a Maps activity with a VIEW filter for the geo scheme, so the navigation
        // intent can now be resolved.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        AppHost.tap(AppHost.currentModule(activity).getView(), "Find us");
        AppHost.runFor(500);
        Intent map = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The data is geo:latitude,longitude with the encoded address as the q parameter; Odense
        // is department 3.
        assertEquals(Uri.parse("geo:55.4038,10.3295?q=" + Uri.encode("Middelfartvej 200, Odense V")), map.getData());
        assertEquals(3, BackendServer.state(BackendServer.lastToken()).getInt("department_id"));
    }
}
