/*
 * Exercises the user profile screen, which setUp opens from the side menu before every test,
 * against the user stored on the test backend. One test fills the fields, saves, checks the
 * server's user object, then deletes the profile: confirming removes the server state for the
 * token and restarts through InitActivity, whose launch registers a new token. The other checks
 * that a bad email or phone is refused with a message and that nothing reaches the server, and
 * that declining the delete confirmation keeps the state, starts nothing and leaves the activity
 * running. Messages are read from the activity's shared message view.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dk.dortenix.autoapps.DisplayElement.Module.UserProfile.UserProfileModule;
import dk.dortenix.uacba.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{
    private AppNavigationActivity activity;
    /**
     * The profile module's root view, set in setUp.
     */
    private View page;

    @Before
    public void openProfileFromSideMenu()
    {
        AppHost.reset();
        activity = AppHost.startInDepartment("AutoApps Aarhus");
        activity.findViewById(R.id.back_button).performClick();
        AppHost.tap(activity.findViewById(R.id.side_menu_content), "Profile");
        page = AppHost.awaitModule(activity, UserProfileModule.class).getView();
    }

    /**
     * Sets the text directly, without focus or key events.
     */
    private void fill(int field, String text)
    {
        ((EditText) page.findViewById(field)).setText(text);
    }

    /**
     * Current text of the activity's message label, which shows the validation errors.
     */
    private String message()
    {
        return ((TextView) activity.findViewById(R.id.message_view).findViewById(R.id.message_label)).getText().toString();
    }

    @Test
    public void editSaveAndDeleteProfile() throws Exception
    {
        // Read before the delete so the test can check afterwards that its state is gone and that
        // a new token replaced it.
        String token = BackendServer.lastToken();
        fill(R.id.name_field, "Anna Hansen");
        fill(R.id.email_field, "anna@example.dk");
        fill(R.id.phone_field, "+45 12 34 56 78");
        page.findViewById(R.id.email_news_checkbox).performClick();
        page.findViewById(R.id.save_button).performClick();
        // Saving is asynchronous; the toast marks that it has finished.
        AppHost.runUntil("the saved profile", () -> ShadowToast.getTextOfLatestToast() != null);

        JSONObject user = BackendServer.state(token).getJSONObject("user");
        assertEquals("Anna Hansen", user.getString("name"));
        assertEquals("+45 12 34 56 78", user.getString("phone"));
        // True after the single click, so the checkbox started unchecked.
        assertTrue(user.getBoolean("email_news"));

        page.findViewById(R.id.delete_button).performClick();
        // The delete waits for a confirmation; accepting it sends the request, and a restart
        // follows.
        activity.acceptMessage(null);
        Intent[] restart = new Intent[1];
        AppHost.runUntil("the restart", () -> (restart[0] = AppHost.nextStartedActivity()) != null);
        assertEquals(InitActivity.class.getName(), restart[0].getComponent().getClassName());
        assertNull(BackendServer.state(token));

        AppHost.launch(restart[0]);
        // Launching the restart intent leads to a fresh registration with a different token.
        AppHost.runUntil("a new registration", () -> !token.equals(BackendServer.lastToken()));
    }

    @Test
    public void invalidFieldsAreRefusedAndDeclinedDeleteKeepsProfile() throws Exception
    {
        String token = BackendServer.lastToken();
        fill(R.id.name_field, "Anna");
        fill(R.id.email_field, "anna@example");
        fill(R.id.phone_field, "12345678");
        page.findViewById(R.id.save_button).performClick();
        // The message is already set right after the click, without running the loop, so the check
        // happens before any request.
        assertEquals(activity.getString(R.string.profile_email_error), message());

        activity.hideMessage(null);
        fill(R.id.email_field, "anna@example.dk");
        fill(R.id.phone_field, "12ab");
        page.findViewById(R.id.save_button).performClick();
        assertEquals(activity.getString(R.string.profile_phone_error), message());
        // The name is still empty on the server, so neither refused save reached it.
        assertEquals("", BackendServer.state(token).getJSONObject("user").getString("name"));

        activity.hideMessage(null);
        page.findViewById(R.id.delete_button).performClick();
        activity.declineMessage(null);
        // Gives any delete request time to happen before the checks that none did.
        AppHost.runFor(500);
        assertNotNull(BackendServer.state(token));
        assertNull(AppHost.nextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
