/*
 * Exercises the dashboard, its reminder list, message banner, side menu, top bar, back handling
 * and config styling, with the app brought up through its own registration and department code
 * against BackendServer. startOnDashboard chains the registerDevice, requestDepartmentList and
 * chooseDepartment callbacks, waits for the choice, then starts AppNavigationActivity and keeps it
 * in nav and the side menu's movable element in moving. Tests act on views, change the server's
 * JSON state through server() and reminders(), and poll with AppHost.runUntil until the UI shows
 * the change. moving's x position tells whether the side menu is open (above zero) or closed
 * (zero).
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentInfo;
import dk.dortenix.autoapps.DataManager.InitialData.InitialDataManager;
import dk.dortenix.autoapps.DisplayElement.Module.GarageModule.GarageModule;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.ContactModule.ContactModule;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.DisplayElement.Module.Storyline.StorylineModule;
import dk.dortenix.autoapps.Menu.SideMenu;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    /**
     * The dashboard's three button rows; texts are collected row by row, so the asserted button
     * order follows this array.
     */
    private static final int[] ROWS = {R.id.segue_row_1, R.id.segue_row_2, R.id.segue_row_3};

    /**
     * Set by startOnDashboard, which each test calls first.
     */
    private AppNavigationActivity nav;
    /**
     * The element that slides aside when the side menu opens; the waits treat getX() above 0 as
     * open and exactly 0 as closed.
     */
    private View moving;

    @Before
    public void setUp()
    {
        AppHost.reset();
    }

    @Test
    public void dashboardShowsTheServersButtonsAndOpensTheirModule() throws JSONException
    {
        startOnDashboard();
        View page = AppHost.currentModule(nav).getView();
        List<String> buttons = new ArrayList<>();
        for (int row : ROWS)
        {
            buttons.addAll(AppHost.texts(page.findViewById(row)));
        }
        // Six server-defined buttons spread over the three rows, read in row order.
        assertEquals(Arrays.asList("Book service", "My garage", "Parking", "News", "Loyalty cards", "Contact"), buttons);
        assertEquals(1, server().getInt("department_id"));
        ImageView background = page.findViewById(R.id.background);
        // The background is awaited until it holds a BitmapDrawable with an actual bitmap, not a
        // placeholder of another drawable type.
        AppHost.runUntil("the background", () -> background.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) background.getDrawable()).getBitmap() != null);

        tapButton("My garage");
        AppHost.runUntil("the garage", () -> AppHost.currentModule(nav) instanceof GarageModule && "My garage".equals(title()));
    }

    @Test
    public void remindersOpenFromTheTopBarAndChoosingOrSwipingDeletesThem() throws JSONException
    {
        startOnDashboard();
        ViewGroup list = openReminders();

        // A release 100 px to the left of the press is a swipe: the reminder is deleted without
        // opening anything, leaving two rows and two server entries.
        touch(rowWith(list, "Fill in your profile"), -100);
        AppHost.runUntil("the swiped reminder gone", () -> list.getChildCount() == 2 && reminders().length() == 2);

        // A release at the press point is a tap: the News reminder opens its story and is deleted,
        // so only the reminder with id 1 remains.
        touch(rowWith(list, "Nyheder"), 0);
        AppHost.runUntil("the reminder's story", () -> AppHost.currentModule(nav) instanceof StorylineModule && "News".equals(title()));
        assertEquals(1, reminders().length());
        assertEquals(1, reminders().getJSONObject(0).getInt("id"));
    }

    @Test
    public void aReminderInDoubleQuotedJsonKeepsItsApostrophe() throws JSONException
    {
        startOnDashboard();
        // The second reminder's text becomes a JSON object of languages in double quotes; its row
        // must show the English text with the apostrophe kept.
        reminders().getJSONObject(1).put("text", "{\"en\":\"Your car's service is due\",\"da\":\"Din bil skal til service\"}");
        assertNotNull(rowWith(openReminders(), "Your car's service is due"));
    }

    @Test
    public void aFailedDeleteOpensNothingAndWithoutRemindersTheCountHides() throws JSONException
    {
        startOnDashboard();
        ViewGroup list = openReminders();
        // The server's reminders are emptied after the list is shown, so deleting the tapped
        // reminder fails on the server.
        server().put("reminders", new JSONArray());

        touch(rowWith(list, "Nyheder"), 0);
        AppHost.runUntil("the error", () -> nav.findViewById(R.id.message_view).getVisibility() == View.VISIBLE);
        assertTrue(AppHost.currentModule(nav) instanceof Dashboard);
        // The error names the missing reminder id 3 and the dashboard stays current; clicking the
        // panel's first child then closes the message.
        assertEquals("No reminder 3", ((TextView) nav.findViewById(R.id.message_view).findViewById(R.id.message_label)).getText().toString());
        ((ViewGroup) nav.findViewById(R.id.base_message_panel)).getChildAt(0).performClick();

        TextView count = topBar(R.id.option_index_label);
        // After a trip to News and back, the empty server list leaves the count label empty, and
        // the reminder button no longer shows the list.
        openAndCloseNews();
        AppHost.runUntil("the count hidden", () -> AppHost.currentModule(nav) instanceof Dashboard && count.getText().length() == 0);
        topBar(R.id.option_image_button).performClick();
        AppHost.runFor(500);
        assertFalse(list.isShown());
    }

    @Test
    public void bannerShowsTheServersMessageAndHidesWithoutOne() throws JSONException
    {
        startOnDashboard();
        View banner = AppHost.currentModule(nav).getView().findViewById(R.id.message_container);
        TextView label = banner.findViewById(R.id.message_label);
        // The banner fades in, so the wait checks full alpha as well as visibility before
        // comparing text with the server's message.
        AppHost.runUntil("the banner", () -> banner.getVisibility() == View.VISIBLE && banner.getAlpha() == 1);
        assertEquals(server().getString("message"), label.getText().toString());

        // Without a message key on the server, the banner ends gone and fully transparent once the
        // dashboard shows again.
        server().remove("message");
        openAndCloseNews();
        AppHost.runUntil("the banner hidden", () -> banner.getVisibility() == View.GONE && banner.getAlpha() == 0);
    }

    @Test
    public void sideMenuShowsTheConfigsGroupsAndOpensEachEntry()
    {
        startOnDashboard();
        ViewGroup menu = nav.findViewById(R.id.side_menu_content);
        openSideMenu();
        // The final count check proves that exactly sixteen rows are clickable; the other texts,
        // such as Menu, My car, News and offers, Info and the version line, sit in rows that are
        // skipped.
        assertEquals(Arrays.asList("Menu", "Home", "Profile", "Departments", "Contact", "My car", "My garage", "Book service",
                "Parking", "Find the way", "News and offers", "News", "Loyalty cards", "Share the app", "Info", "About us", "Terms",
                "Profile", "Share the app", "Terms and conditions", "Version 1.0 Build 1"), AppHost.texts(menu));
        ImageView logo = menu.findViewById(R.id.logo_view);
        AppHost.runUntil("the logo", () -> logo.getDrawable() != null);

        // null: the entry shares the app through the system's chooser
        String[] modules = {"Dashboard", "UserProfileModule", "DepartmentList", "ContactModule", "GarageModule", "BookingModule",
                "MapAssistantModule", "MapAssistantModule", "StorylineModule", "LoyaltyModule", null, "WebPageModule", "WebPageModule",
                "UserProfileModule", null, "WebPageModule"};
        // Index into modules, advanced only for clickable rows.
        int entry = 0;
        for (int i = 0; i < menu.getChildCount(); i++)
        {
            View row = menu.getChildAt(i);
            if (!row.isClickable())
            {
                continue;
            }
            String module = modules[entry++];
            // Opening a module closes the menu, so it is reopened before the next row only when
            // closed; after a share entry it stays as it was.
            if (moving.getX() == 0)
            {
                openSideMenu();
            }
            row.performClick();
            if (module == null)
            {
                // Share entries start an ACTION_SEND intent rather than a module; any other
                // started intents met on the way are consumed and ignored.
                AppHost.runUntil("the share intent", () ->
                {
                    Intent intent = AppHost.nextStartedActivity();
                    return intent != null && Intent.ACTION_SEND.equals(intent.getAction());
                });
            }
            else
            {
                // Matches the module by simple class name and also waits for the menu to be closed
                // and the module's view to exist.
                AppHost.runUntil(module, () -> moving.getX() == 0 && AppHost.currentModule(nav).getClass().getSimpleName().equals(module)
                        && AppHost.currentModule(nav).getView() != null);
            }
        }
        assertEquals(modules.length, entry);
    }

    /** The layout's menu keeps its view; one added by a transaction gets a new view on detach and attach. */
    @Test
    public void sideMenuRebuiltViewIsFilledOnceForTheSameDepartment()
    {
        startOnDashboard();
        Fragment menu = new SideMenu();
        // Comparing the entries after re-attaching with those before shows that the recreated view
        // is filled with the same list, neither empty nor doubled.
        nav.getFragmentManager().beginTransaction().add(R.id.side_menu_container, menu).commitNow();
        List<String> entries = AppHost.texts(menu.getView().findViewById(R.id.side_menu_content));
        assertTrue(entries.contains("Terms and conditions"));

        nav.getFragmentManager().beginTransaction().detach(menu).commitNow();
        nav.getFragmentManager().beginTransaction().attach(menu).commitNow();
        assertEquals(entries, AppHost.texts(menu.getView().findViewById(R.id.side_menu_content)));
    }

    @Test
    public void topBarTitlesFollowModulesAndPagesWithABackArrowOnPushedOnes()
    {
        startOnDashboard();
        View back = topBar(R.id.back_button);
        // The dashboard's title is empty.
        assertEquals("", title());
        tapButton("News");
        AppHost.runUntil("the news list", () -> "News and offers".equals(title()));
        // Pushed pages show the back arrow.
        assertEquals(View.VISIBLE, back.getVisibility());
        openFirstStory();
        AppHost.runUntil("the story", () -> "News".equals(title()));

        back.performClick();
        AppHost.runUntil("the news list again", () -> "News and offers".equals(title()));
        back.performClick();
        AppHost.runUntil("the dashboard", () -> AppHost.currentModule(nav) instanceof Dashboard && "".equals(title()));
        // On the dashboard the same button acts as the burger and opens the side menu.
        back.performClick();
        AppHost.runUntil("the side menu opened by the burger", () -> moving.getX() > 0);
    }

    @Test
    public void backClosesTheMenuThenPopsPagesAndModules()
    {
        startOnDashboard();
        openSideMenu();
        // With the menu open, back closes it before anything is popped.
        nav.onBackPressed();
        AppHost.runUntil("the closed menu", () -> moving.getX() == 0);

        tapButton("News");
        AppHost.runUntil("the news list", () -> "News and offers".equals(title()));
        openFirstStory();
        AppHost.runUntil("the story", () -> "News".equals(title()));
        nav.onBackPressed();
        AppHost.runUntil("the news list again", () -> "News and offers".equals(title()));
        // Popping the story leaves the same StorylineModule on its list page; a further back pops
        // the module itself.
        assertTrue(AppHost.currentModule(nav) instanceof StorylineModule);
        nav.onBackPressed();
        AppHost.runUntil("the dashboard", () -> AppHost.currentModule(nav) instanceof Dashboard);

        // A module opened from the menu sits on the dashboard; back returns to the dashboard with the menu open.
        openSideMenu();
        rowWith(nav.findViewById(R.id.side_menu_content), "Contact").performClick();
        AppHost.runUntil("the contact module", () -> AppHost.currentModule(nav) instanceof ContactModule && moving.getX() == 0);
        nav.onBackPressed();
        AppHost.runUntil("the dashboard and the menu", () -> AppHost.currentModule(nav) instanceof Dashboard && moving.getX() > 0);
        nav.onBackPressed();
        AppHost.runUntil("the closed menu", () -> moving.getX() == 0);

        // At the root dashboard with the menu closed, back starts a HOME intent and the dashboard
        // stays current.
        nav.onBackPressed();
        Intent home = AppHost.nextStartedActivity();
        assertNotNull(home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(AppHost.currentModule(nav) instanceof Dashboard);
    }

    @Test
    public void configStylesColourTheViewsAndANewerConfigRebuildsTheDashboardOnResume() throws JSONException
    {
        startOnDashboard();
        View button = rowWith(nav.findViewById(R.id.segue_row_1), "Book service");
        // The button fill is the brand colour with alpha 0xCC over opaque 0x00529B, while the
        // title background uses the opaque form 0xFF00529B.
        assertEquals(0xCC00529B, ((GradientDrawable) button.findViewById(R.id.segue_button).getBackground()).getColor().getDefaultColor());
        assertEquals(0xFFFFFFFF, ((TextView) button.findViewById(R.id.segue_title)).getCurrentTextColor());
        assertEquals(0xFF00529B, ((ColorDrawable) nav.findViewById(R.id.title_background).getBackground()).getColor());

        Fragment dashboard = AppHost.currentModule(nav);
        // A pause and resume with an unchanged config keeps the very same dashboard fragment.
        leaveAndReturn();
        assertSame(dashboard, AppHost.currentModule(nav));

        // A newer config_timestamp on the server makes the next resume replace the dashboard with
        // a new Dashboard fragment.
        server().put("config_timestamp", 1800000000L);
        leaveAndReturn();
        AppHost.runUntil("a rebuilt dashboard", () -> AppHost.currentModule(nav) != dashboard
                && AppHost.currentModule(nav) instanceof Dashboard && AppHost.currentModule(nav).getView() != null);
    }

    /** Registers and chooses the first department through the app's own code, then starts the app on its dashboard. */
    private void startOnDashboard()
    {
        // ImageManager.instance is initialised with the application before any data manager code
        // runs.
        ImageManager.instance.init(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous handlers set a flag that the lambda passed to
        // runUntil can read.
        boolean[] chosen = {false};
        new InitialDataManager().registerDevice(new InitialDataManager.RegisterHandler()
        {
            public void registerComplete(String splashUrl, String trackId)
            {
                new DepartmentDataManager().requestDepartmentList(new DepartmentDataManager.DepartmentListHandler()
                {
                    public void handleDepartmentList(List<DepartmentInfo> departmentList)
                    {
                        new DepartmentDataManager().chooseDepartment(departmentList.get(0), new BaseDataManager.EmptyRequestHandler()
                        {
                            public void handleResponse()
                            {
                                chosen[0] = true;
                            }

                            public void handleError(Exception error)
                            {
                                // Any error along the chain fails the test at once.
                                throw new AssertionError(error);
                            }
                        });
                    }

                    public void handleError(Exception error)
                    {
                        throw new AssertionError(error);
                    }
                });
            }

            public void handleError(Exception error)
            {
                throw new AssertionError(error);
            }
        });
        // Waits for the last callback in the chain; start is called only afterwards and the
        // activity is expected to open on the dashboard.
        AppHost.runUntil("a chosen department", () -> chosen[0]);
        nav = AppHost.start();
        moving = nav.findViewById(R.id.movable_element);
        assertTrue(AppHost.currentModule(nav) instanceof Dashboard);
    }

    private static JSONObject server()
    {
        // The JSON state the server keeps for the most recent token; tests read and change it
        // directly.
        return BackendServer.state(BackendServer.lastToken());
    }

    private static JSONArray reminders()
    {
        return server().optJSONArray("reminders");
    }

    private <T extends View> T topBar(int id)
    {
        return nav.findViewById(R.id.top_panel).findViewById(id);
    }

    private String title()
    {
        return ((TextView) topBar(R.id.title_label)).getText().toString();
    }

    private ViewGroup openReminders()
    {
        TextView count = topBar(R.id.option_index_label);
        // Three reminders on the server show as the count 3 before the list is opened;
        // contentEquals compares the label's CharSequence by content.
        AppHost.runUntil("the reminder count", () -> "3".contentEquals(count.getText()));
        topBar(R.id.option_image_button).performClick();
        ViewGroup list = AppHost.currentModule(nav).getView().findViewById(R.id.content_container);
        AppHost.runUntil("the reminder list", () -> list.getChildCount() == 3 && list.isShown());
        return list;
    }

    private void openSideMenu()
    {
        topBar(R.id.back_button).performClick();
        AppHost.runUntil("the open side menu", () -> moving.getX() > 0);
    }

    private void openAndCloseNews()
    {
        tapButton("News");
        AppHost.runUntil("the news", () -> AppHost.currentModule(nav) instanceof StorylineModule);
        // Leaves News again so the dashboard is shown anew after the server state was changed.
        nav.onBackPressed();
    }

    private void openFirstStory()
    {
        ListView stories = AppHost.currentModule(nav).getView().findViewById(R.id.list_view);
        AppHost.runUntil("the stories", () -> stories.getChildCount() > 0);
        stories.performItemClick(stories.getChildAt(0), 0, 0);
    }

    private void tapButton(String title)
    {
        for (int row : ROWS)
        {
            // rowWith returns null for a row lacking the title, so each row is tried in order and
            // the first match is clicked through its segue_button.
            View button = rowWith(AppHost.currentModule(nav).getView().findViewById(row), title);
            if (button != null)
            {
                button.findViewById(R.id.segue_button).performClick();
                return;
            }
        }
        throw new AssertionError("No button " + title);
    }

    private void leaveAndReturn()
    {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(nav);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(nav);
        // The wait ends once block_view is no longer visible.
        AppHost.runUntil("the config check", () -> nav.findViewById(R.id.block_view).getVisibility() != View.VISIBLE);
    }

    /** The child of the group that shows the text, or null. */
    private static View rowWith(ViewGroup group, String text)
    {
        // Only direct children are checked, but AppHost.texts on each child also finds texts
        // nested inside it.
        for (int i = 0; i < group.getChildCount(); i++)
        {
            if (AppHost.texts(group.getChildAt(i)).contains(text))
            {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger put down on the view and lifted dx pixels to the side 100 ms later. */
    private static void touch(View view, float dx)
    {
        // Both events share the down time; the up event comes 100 ms later at x 150 plus dx and y
        // 10, so dx -100 is a leftward swipe and 0 a tap.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 150 + dx, 10, 0));
    }
}
