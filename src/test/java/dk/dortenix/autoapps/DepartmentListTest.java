/*
 * Tests the department list shown when the app starts with no department chosen: its order by
 * distance or title, choosing a row, the side-menu path back to the list, the brand filter and the
 * panel holding it. Location comes from a last known GPS position set on Robolectric's
 * LocationManager shadow, and rows are read as DepartmentInfo items of the ListView. Each choice
 * is checked both on BackendServer's state for the latest token and in DepartmentDataManager's
 * current department. One test cuts the cached list to one department and stops the server to
 * reach the single-department error path.
 */
package dk.dortenix.autoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.CacheManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentDataManager;
import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentInfo;
import dk.dortenix.autoapps.DisplayElement.Module.DepartmentList.DepartmentFilter;
import dk.dortenix.autoapps.DisplayElement.Module.DepartmentList.DepartmentList;
import dk.dortenix.autoapps.DisplayElement.Module.DepartmentList.DepartmentListPage;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DepartmentListTest
{
    @Before
    public void setUp()
    {
        AppHost.reset();
    }

    /** A fix in Odense, handed to the app through LocationManager. */
    private static void locateInOdense()
    {
        // The fine-location permission is granted along with the position, which lies at 55.40,
        // 10.33.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.40);
        location.setLongitude(10.33);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static ListView list(AppNavigationActivity activity)
    {
        return (ListView) AppHost.currentModule(activity).getView().findViewById(R.id.list_view);
    }

    /** The titles of all rows of the shown list, in order. */
    private static List<String> titles(AppNavigationActivity activity)
    {
        List<String> titles = new ArrayList<>();
        // getCount and getItemAtPosition read the adapter, so rows not laid out on screen are
        // included too.
        for (int i = 0; i < list(activity).getCount(); i++)
        {
            titles.add(((DepartmentInfo) list(activity).getItemAtPosition(i)).title);
        }
        return titles;
    }

    private static void tapRow(AppNavigationActivity activity, int index)
    {
        // The index serves as both position and id.
        list(activity).performItemClick(list(activity).getChildAt(index), index, index);
    }

    private static void waitForDashboard(AppNavigationActivity activity)
    {
        AppHost.runUntil("the dashboard", () -> AppHost.currentModule(activity) instanceof Dashboard && AppHost.currentModule(activity).getView() != null);
    }

    @Test
    public void choosingARowOpensThatDepartmentsDashboard() throws Exception
    {
        locateInOdense();
        AppNavigationActivity activity = AppHost.start();
        // With no department chosen, the app opens on the DepartmentList itself.
        assertEquals(DepartmentList.class, AppHost.currentModule(activity).getClass());
        // Ordered by distance from the Odense position; the Aarhus row shows its title, a two-line
        // address and the distance with one decimal.
        assertEquals(Arrays.asList("AutoApps Odense", "AutoApps Aarhus", "AutoApps København", "AutoApps Aalborg"), titles(activity));
        List<String> row = AppHost.texts(list(activity).getChildAt(1));
        assertEquals(Arrays.asList("AutoApps Aarhus", "Søren Frichs Vej 40\n8230 Åbyhøj", "85.1 km"), row);

        tapRow(activity, 1);
        waitForDashboard(activity);
        // Aarhus is department 1 on the server and in the app's current department.
        assertEquals(1, BackendServer.state(BackendServer.lastToken()).getInt("department_id"));
        assertEquals(Integer.valueOf(1), new DepartmentDataManager().getCurrentDepartment().id);

        // The side menu's "departments" segue shows the list again as root; a row there switches the department.
        activity.hideMessage(null);
        // Any message still shown is hidden before the side menu is opened and its Departments
        // entry tapped.
        activity.showSideMenu();
        AppHost.tap(activity.findViewById(R.id.side_menu_container), "Departments");
        AppHost.runUntil("the department list", () -> AppHost.currentModule(activity) instanceof DepartmentList
                && AppHost.currentModule(activity).getView() != null && list(activity).getChildCount() > 2);
        // The third row in distance order is København, department 2.
        tapRow(activity, 2);
        waitForDashboard(activity);
        assertEquals(2, BackendServer.state(BackendServer.lastToken()).getInt("department_id"));
        assertEquals(Integer.valueOf(2), new DepartmentDataManager().getCurrentDepartment().id);
    }

    @Test
    public void aSingleDepartmentIsChosenAgainOnlyWhenItsErrorIsClosed() throws Exception
    {
        AppHost.start();
        CacheManager cache = new CacheManager();
        JSONObject listed = cache.getValueByKey(R.string.department_list);
        // The cached list keeps only its first department, stored with infinite lifetime, so the
        // next activity finds a single department.
        listed.put("data", new JSONArray().put(listed.getJSONArray("data").getJSONObject(0)));
        cache.setValueByKey(R.string.department_list, listed, CacheManager.DataInfiniteLifeTime);

        AppNavigationActivity activity;
        View message;
        // With the server stopped, choosing the only department fails and an error is shown; the
        // finally block restarts the server even if the wait fails.
        BackendServer.stop();
        try
        {
            activity = Robolectric.buildActivity(AppNavigationActivity.class).setup().get();
            message = activity.findViewById(R.id.message_view);
            AppHost.runUntil("the error", () -> message.getVisibility() == View.VISIBLE);
        }
        finally
        {
            BackendServer.ensureStarted();
        }
        // Two seconds with the server back, and still no department_id, show that nothing is
        // chosen while the error stays open.
        AppHost.runFor(2000);
        assertFalse(BackendServer.state(BackendServer.lastToken()).has("department_id"));

        ((ViewGroup) activity.findViewById(R.id.base_message_panel)).getChildAt(0).performClick();
        // Closing the error through the panel's first child chooses the single department again,
        // and the server then holds its id.
        waitForDashboard(activity);
        assertEquals(listed.getJSONArray("data").getJSONObject(0).getInt("id"), BackendServer.state(BackendServer.lastToken()).getInt("department_id"));
    }

    @Test
    public void withoutALocationTheListIsSortedByTitleAfterFiveSeconds()
    {
        AppNavigationActivity activity = AppHost.start();
        // Without a location the rows end sorted by title and show an empty distance.
        assertEquals(Arrays.asList("AutoApps Aalborg", "AutoApps Aarhus", "AutoApps København", "AutoApps Odense"), titles(activity));
        assertEquals("", ((TextView) list(activity).getChildAt(0).findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void theBrandFilterNarrowsTheListAndKeepsThePanel()
    {
        locateInOdense();
        AppNavigationActivity activity = AppHost.start();
        View page = AppHost.currentModule(activity).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.filter_panel).getVisibility());
        // Four departments with at least two brands show the panel, with Alle mærker as the
        // starting label.
        assertEquals("Alle mærker", ((TextView) page.findViewById(R.id.filter_label)).getText().toString());

        page.findViewById(R.id.filter_button).performClick();
        ViewGroup rows = (ViewGroup) page.findViewById(R.id.content_container);
        // The filter rows list Alle mærker followed by the three brands; index 2 picks Skoda.
        assertEquals(Arrays.asList("Alle mærker", "Volkswagen", "Skoda", "Audi"), AppHost.texts(rows));
        rows.getChildAt(2).findViewById(R.id.button).performClick();
        page.findViewById(R.id.confirm_button).performClick();
        AppHost.runUntil("the Skoda departments", () -> list(activity).getCount() == 2);
        assertEquals(Arrays.asList("AutoApps Odense", "AutoApps Aarhus"), titles(activity));
        assertEquals("Skoda", ((TextView) page.findViewById(R.id.filter_label)).getText().toString());
        // The panel's count comes from the unfiltered list only, so it stays.
        assertEquals(View.VISIBLE, page.findViewById(R.id.filter_panel).getVisibility());

        page.findViewById(R.id.filter_button).performClick();
        // Row 0, Alle mærker, brings all four departments back.
        rows.getChildAt(0).findViewById(R.id.button).performClick();
        page.findViewById(R.id.confirm_button).performClick();
        AppHost.runUntil("all departments", () -> list(activity).getCount() == 4);
    }

    @Test
    public void theFilterPanelNeedsFourDepartmentsAndTwoBrands() throws Exception
    {
        // A page built directly, outside any activity, with a callback that ignores its argument.
        DepartmentListPage page = new DepartmentListPage(content -> { });
        View panel = page.findViewById(R.id.filter_panel);
        DepartmentFilter audi = new DepartmentFilter(new JSONObject("{\"id\": 3, \"name\": \"Audi\"}"));
        DepartmentFilter skoda = new DepartmentFilter(new JSONObject("{\"id\": 2, \"name\": \"Skoda\"}"));
        page.setFilterList(Arrays.asList(DepartmentFilter.noneFilter, audi, skoda));
        // Three departments keep the panel hidden despite two brands, four show it, and dropping
        // to a single filter besides noneFilter hides it again.
        page.setDepartmentCount(3);
        assertEquals(View.GONE, panel.getVisibility());
        page.setDepartmentCount(4);
        assertEquals(View.VISIBLE, panel.getVisibility());
        page.setFilterList(Arrays.asList(DepartmentFilter.noneFilter, audi));
        assertEquals(View.GONE, panel.getVisibility());
    }
}
