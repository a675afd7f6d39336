/*
 * Exercises the "Share the app" side-menu entry and checks what the app hands to the system. setUp
 * starts the app in a department and clears the recorded starts, so the first intent seen
 * afterwards comes from sharing. The success test parses the send intent's text and follows each
 * short link to the backend server's redirect. The failure test empties the cached store link,
 * then expects an error message and no started activity.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dk.dortenix.autoapps.DataManager.CacheManager;
import dk.dortenix.uacba.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** Sharing the app: both store links shortened by the server's shortener, then a text share. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
    private AppNavigationActivity activity;

    @Before
    public void setUp()
    {
        AppHost.reset();
        activity = AppHost.startInDepartment("AutoApps Aarhus");
        // Drops intents recorded during startup, so nextStartedActivity later returns only what
        // sharing starts.
        AppHost.clearStartedActivities();
    }

    /** Where the server redirects a short link (over its plain HTTP, whatever scheme the text names). */
    private static String target(String shortLink) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(shortLink.replaceFirst("^https?://", "http://")).openConnection();
        // If the connection followed the redirect, it would report the target's status, and the
        // 302 and its Location header would be lost.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    @Test
    public void shareStartsATextShareWithTheShortLinksThatTheServerMade() throws IOException
    {
        WebPageTest.sideMenu(activity, "Share the app");
        Intent[] share = new Intent[1];
        AppHost.runUntil("the share intent", () -> (share[0] = AppHost.nextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        assertEquals("AutoApps", share[0].getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share[0].getStringExtra(Intent.EXTRA_TEXT);
        // The pattern is anchored at both ends, so the whole text must match. Group 1 is the
        // iPhone link and group 2 the Android link, each a run of non-space characters, with the
        // closing period outside group 2.
        Matcher links = Pattern.compile("^Check out the app AutoApps - download it here:\n\\(iPhone\\)\n(\\S+)\n\\(Android\\)\n(\\S+)\\.$").matcher(text);
        assertTrue(text, links.find());
        assertEquals(BackendServer.BASE + "/web/app?store=appstore", target(links.group(1)));
        assertEquals(BackendServer.BASE + "/web/app", target(links.group(2)));
    }

    @Test
    public void aFailedShorteningShowsTheErrorAndSharesNothing()
    {
        new CacheManager().setStringByKey(R.string.android_market_link_cache, "");
        WebPageTest.sideMenu(activity, "Share the app");
        // A fixed wait rather than runUntil, because the test checks that nothing starts, which no
        // condition can signal.
        AppHost.runFor(1000);
        assertNull(AppHost.nextStartedActivity());
        assertTrue(AppHost.texts(activity.getWindow().getDecorView()).contains("Unknown error"));
    }
}
