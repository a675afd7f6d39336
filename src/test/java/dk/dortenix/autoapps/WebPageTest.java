/*
 * Tests web pages opened through segues and the terms link. A "Page" segue loads the server's
 * page, and the home, back, forward and refresh buttons act on it. Terms open from the side menu
 * and from the empty garage note. A popup slug goes to the external browser, links are routed by
 * scheme, and WebModuleClient reports errors. Each test starts in a department with recorded
 * starts cleared. webView waits for the module's view, and open builds a SegueInfo from key-value
 * pairs.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.DisplayElement.Module.WebModule.WebModuleClient;
import dk.dortenix.autoapps.DisplayElement.Module.WebModule.WebPageModule;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.BackendServer;

/** Web pages from "page" and "terms" segues and the terms link on labels. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest
{
    private AppNavigationActivity activity;

    @Before
    public void setUp()
    {
        AppHost.reset();
        activity = AppHost.startInDepartment("AutoApps Aarhus");
        AppHost.clearStartedActivities();
    }

    /**
     * Opens the side menu through the top bar's back button and taps the named entry; the 500 ms
     * waits let the menu and then the module appear. ShareTest calls this too, so it is
     * package-private and static.
     */
    static void sideMenu(AppNavigationActivity activity, String item)
    {
        activity.findViewById(R.id.top_panel).findViewById(R.id.back_button).performClick();
        AppHost.runFor(500);
        AppHost.tap(activity.findViewById(R.id.side_menu), item);
        AppHost.runFor(500);
    }

    /** The web view of the web page module once it shows. */
    private WebView webView()
    {
        // The module becomes current before its view is created, so both conditions are checked.
        AppHost.runUntil("the web page", () -> AppHost.currentModule(activity) instanceof WebPageModule
                && AppHost.currentModule(activity).getView() != null);
        AppHost.runFor(500);
        return AppHost.currentModule(activity).getView().findViewById(R.id.web_view);
    }

    private void open(String... parameters)
    {
        HashMap<String, String> map = new HashMap<>();
        // Arguments are key, value pairs; for example, ("link", x, "title", "Om os") maps link to
        // x and title to Om os. An odd count makes the last key's value read past the array and
        // throw.
        for (int i = 0; i < parameters.length; i += 2)
        {
            map.put(parameters[i], parameters[i + 1]);
        }
        activity.showModule(new SegueInfo("Page", map));
    }

    @Test
    public void aPageSegueLoadsTheServersPageAndTheButtonsActOnIt()
    {
        sideMenu(activity, "About us");
        WebView web = webView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals(BackendServer.BASE + "/web/about", shadow.getLastLoadedUrl());
        assertTrue(AppHost.texts(activity.findViewById(R.id.top_panel)).contains("Om os"));

        View page = AppHost.currentModule(activity).getView();
        // Two history entries, about then terms, plus a successful load callback, make the view
        // appear to be on terms with about behind it. So back is possible and forward is not.
        shadow.pushEntryToHistory(BackendServer.BASE + "/web/about");
        shadow.pushEntryToHistory(BackendServer.BASE + "/web/terms");
        shadow.performSuccessfulPageLoadClientCallbacks();
        // Home loads the page's start URL again, which is /web/about.
        page.findViewById(R.id.home_button).performClick();
        assertEquals(BackendServer.BASE + "/web/about", shadow.getLastLoadedUrl());
        AppHost.runFor(100);
        // After a short run, back shows as enabled with alpha 1 and forward as disabled with alpha
        // 0.5.
        assertEquals(1f, page.findViewById(R.id.back_button).getAlpha(), 0);
        assertEquals(0.5f, page.findViewById(R.id.forward_button).getAlpha(), 0);
        page.findViewById(R.id.back_button).performClick();
        page.findViewById(R.id.forward_button).performClick();
        page.findViewById(R.id.refresh_button).performClick();
        // Each button calls its WebView method exactly once, even though forward looked disabled.
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void termsOpenFromTheSideMenuAndFromTheTermsLinkOfALabel()
    {
        sideMenu(activity, "Terms and conditions");
        assertEquals(BackendServer.BASE + "/web/terms", shadowOf(webView()).getLastLoadedUrl());

        sideMenu(activity, "My garage");
        AppHost.runFor(1000);
        // With no cars, the garage module shows an empty-list note that carries the terms link.
        View note = AppHost.currentModule(activity).getView().findViewById(R.id.empty_list_info);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1) is enough for the note to open terms, with "Betingelser"
        // in the top bar.
        note.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(BackendServer.BASE + "/web/terms", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(AppHost.texts(activity.findViewById(R.id.top_panel)).contains("Betingelser"));
    }

    @Test
    public void popupPagesGoToTheBrowserLinksGetHttpAndOtherSchemesGoToTheSystem()
    {
        // The wayhelp_contact slug is started as a browser view of the server's /web/ path, and
        // the dashboard stays current.
        open("slug", "wayhelp_contact");
        AppHost.runFor(1000);
        Intent browser = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(BackendServer.BASE + "/web/wayhelp_contact"), browser.getData());
        assertTrue(AppHost.currentModule(activity) instanceof Dashboard);

        // The link has no scheme, yet the page loads as BASE plus its path.
        open("link", "127.0.0.1:47811/web/about", "title", "Om os");
        WebView web = webView();
        assertEquals(BackendServer.BASE + "/web/about", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Server links stay in the web view, so the method returns false. tel: and mailto: links
        // return true and are started as activities with their own URI.
        assertFalse(client.shouldOverrideUrlLoading(web, BackendServer.BASE + "/web/terms"));
        for (String link : new String[] {"tel:+4586123456", "mailto:salg@aarhus.example.dk"})
        {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            assertEquals(Uri.parse(link), AppHost.nextStartedActivity().getData());
        }
    }

    /** A request as the web view hands it to its client. */
    private static WebResourceRequest request(String url, boolean mainFrame)
    {
        // Only the URL and the main-frame flag vary; each request is a GET without redirect,
        // gesture or headers.
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void onlyAFailedMainPageIsReportedOnceAndALinkNoAppTakesDoesNothing()
    {
        open("link", "127.0.0.1:47811/web/about", "title", "Om os");
        WebView web = webView();
        WebModuleClient client = (WebModuleClient) shadowOf(web).getWebViewClient();
        WebModuleClient.WebDelegate page = client.delegate;
        List<String> errors = new ArrayList<>();
        // The delegate is wrapped so each error message is recorded while every call still reaches
        // the page's own delegate.
        client.delegate = new WebModuleClient.WebDelegate()
        {
            public void startLoadPage() { page.startLoadPage(); }
            public void finishLoadPage() { page.finishLoadPage(); }
            public void errorWithLoadPage(Exception error) { errors.add(error.getMessage()); page.errorWithLoadPage(error); }
        };
        // A failing image, which is not the main frame, and a failing main page are reported. Only
        // the main page must reach the delegate, and only once.
        for (String url : new String[] {"/img/missing.png", "/web/about"})
        {
            client.onReceivedError(web, request(BackendServer.BASE + url, url.startsWith("/web")), new WebResourceError()
            {
                public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED " + url; }
            });
        }
        assertEquals(Collections.singletonList("net::ERR_CONNECTION_REFUSED /web/about"), errors);

        // With checkActivities on, starting an intent that no activity resolves throws. So this
        // part checks that a link with no taker is still handled: both shouldOverrideUrlLoading
        // overloads return true, and the web page module stays current.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String link = "whatsapp://send?text=Hej";
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        assertTrue(client.shouldOverrideUrlLoading(web, request(link, true)));
        assertTrue(AppHost.currentModule(activity) instanceof WebPageModule);
    }
}
