/*
 * Maps a SegueInfo's module name to a new DisplayElement subclass and passes it the segue's
 * parameters. Matching ignores case and unknown names yield null. Each created element gets its
 * source set to the segue, then setParameters is called, before it is returned. createDashboard
 * and createDepartmentList are shortcuts built on fixed segues.
 */
package dk.dortenix.autoapps.DisplayElement;

import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.Dialog.CallDialog;
import dk.dortenix.autoapps.DisplayElement.Dialog.EmailDialog;
import dk.dortenix.autoapps.DisplayElement.Dialog.NavigatorDialog;
import dk.dortenix.autoapps.DisplayElement.Module.BookingModule.BookingModule;
import dk.dortenix.autoapps.DisplayElement.Module.DepartmentList.DepartmentList;
import dk.dortenix.autoapps.DisplayElement.Module.GarageModule.GarageModule;
import dk.dortenix.autoapps.DisplayElement.Module.LoyaltyModule.LoyaltyModule;
import dk.dortenix.autoapps.DisplayElement.Module.MapAssistantModule.MapAssistantModule;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.ContactModule.ContactModule;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.DashboardModule.Dashboard;
import dk.dortenix.autoapps.DisplayElement.Module.ShareModule.ShareModule;
import dk.dortenix.autoapps.DisplayElement.Module.Storyline.StorylineModule;
import dk.dortenix.autoapps.DisplayElement.Module.UserProfile.UserProfileModule;
import dk.dortenix.autoapps.DisplayElement.Module.WebModule.WebPageModule;

import java.util.HashMap;

public class DisplayElementFabric
{
    /**
     * Fixed segues with an empty first argument, whose module names match the switch cases once
     * lowercased.
     */
    private final SegueInfo dashboardSegue = new SegueInfo("", "Dashboard");
    private final SegueInfo departmentListSegue = new SegueInfo("", "Departments");

    public DisplayElement createDashboard()
    {
        return createDisplayElement(dashboardSegue);
    }

    public DisplayElement createDepartmentList()
    {
        return createDisplayElement(departmentListSegue);
    }

    public DisplayElement createDisplayElement(SegueInfo info)
    {
        DisplayElement element = null;

        // The segue's own map is used and may be modified, as "terms" does. A missing map becomes
        // an empty one, so setParameters never receives null.
        HashMap<String, String> moduleParameters = info.parameterList;
        if (moduleParameters == null)
        {
            moduleParameters = new HashMap<>();
        }

        // info.module must be non-null. Lowercasing lets "Dashboard" match "dashboard".
        switch (info.module.toLowerCase())
        {
            case "dashboard":
                element = new Dashboard();
                break;

            case "profile":
                element = new UserProfileModule();
                break;

            case "departments":
                element = new DepartmentList();
                break;

            case "contact":
                element = new ContactModule();
                break;

            case "terms":
                // No break follows, so "terms" falls through to "page". The slug "terms" goes into
                // the map first, replacing any existing slug, and a WebPageModule is created.
                moduleParameters.put("slug", "terms");
            case "page":
                element = new WebPageModule();
                break;

            case "mapassistant":
                element = new MapAssistantModule();
                break;

            case "booking":
                element = new BookingModule();
                break;

            // Dialogs
            case "caller":
                element = new CallDialog();
                break;

            case "navigator":
                element = new NavigatorDialog();
                break;

            case "emailer":
                element = new EmailDialog();
                break;

            case "garage":
                element = new GarageModule();
                break;

            case "storyline":
                element = new StorylineModule();
                break;

            // Both spellings open the loyalty module.
            case "loaylty":
            case "loyalty":
                element = new LoyaltyModule();
                break;

            case "share":
                element = new ShareModule();
                break;
        }

        // Unknown module names return null, so callers must handle a missing element.
        if (element == null)
        {
            return null;
        }

        // Source is assigned after construction, so subclass constructors cannot read it.
        element.source = info;

        // Parameters are set after source, so a setParameters override can already read source.
        element.setParameters(moduleParameters);

        return element;
    }
}
