/*
 * Turns an incoming Intent into a start target: a SegueInfo and, for deep links, an optional
 * department id. parseIntent prefers a "deeplink" string extra, then the data URI of an
 * ACTION_VIEW intent. Failing both, it tries a serialized segue in the "Launch segue" extra. It
 * returns null when none of these applies or the segue cannot be parsed. The URI constructor maps
 * a fixed set of path shapes to a module name and a parameter map.
 */
package dk.dortenix.autoapps;

import android.content.Intent;
import android.net.Uri;

import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.util.HashMap;
import java.util.List;

public class LaunchOption
{
    public final SegueInfo startSegue;
    public final Integer departmentId;

    public static LaunchOption parseIntent(Intent intent)
    {
        LaunchOption result = null;

        if (intent != null)
        {
            Uri uriAddress = null;
            String addressPath = intent.getStringExtra("deeplink");
            String intentAction = intent.getAction();

            if (addressPath != null)
            {
                uriAddress = Uri.parse(addressPath);
            }
            else if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW))
            {
                uriAddress = intent.getData();
            }

            if (uriAddress != null)
            {
                result = new LaunchOption(uriAddress);
            }
            else
            {
                try
                {
                    // Any exception while building the segue, including one caused by a missing
                    // extra, is swallowed and leaves the result null.
                    SegueInfo startSegue = new SegueInfo(new JSONDictionary(intent.getStringExtra("Launch segue")));
                    result = new LaunchOption(startSegue);
                }
                catch (Exception error)
                {

                }
            }
        }

        return result;
    }

    private LaunchOption(SegueInfo startSegue)
    {
        this.startSegue = startSegue;
        departmentId = null;
    }

    private LaunchOption(Uri uriAddress)
    {
        if (uriAddress == null)
        {
            startSegue = null;
            departmentId = null;
        }
        else
        {
            Integer departmentId = null;
            try
            {
                departmentId = Integer.parseInt(uriAddress.getHost());
            }
            catch (Exception error)
            {

            }

            this.departmentId = departmentId;

            List<String> pathSegments = uriAddress.getPathSegments();
            // With no path, there is no segue but the department id is kept.
            if (pathSegments.isEmpty())
            {
                startSegue = null;
            }
            else
            {
                String module = pathSegments.get(0);
                HashMap<String, String> parameters = new HashMap<>();

                if (module.equalsIgnoreCase("booking") && pathSegments.size() == 4 && pathSegments.get(2).equalsIgnoreCase("car"))
                {
                    // This matches booking/{type}/car/{id}. For example, /booking/service/car/7
                    // gives {type=service, car_id=7}.
                    parameters.put("type", pathSegments.get(1));
                    parameters.put("car_id", pathSegments.get(3));
                }
                else if (module.equalsIgnoreCase("garage") && pathSegments.size() == 4 && pathSegments.get(1).equalsIgnoreCase("car") &&
                        pathSegments.get(3).equalsIgnoreCase("update"))
                {
                    // This matches garage/car/{id}/update and fixes the type to update_info.
                    parameters.put("type", "update_info");
                    parameters.put("car_id", pathSegments.get(2));
                }
                else if (module.equalsIgnoreCase("garage") && pathSegments.size() == 2 && pathSegments.get(1).equalsIgnoreCase("create"))
                {
                    // GarageModule opens its create page only for type=create_car.
                    parameters.put("type", "create_car");
                }
                else if (module.equalsIgnoreCase("mapassistant") && pathSegments.size() == 2)
                {
                    // This matches mapassistant/{type}, passing the second segment as the type.
                    parameters.put("type", pathSegments.get(1));
                }
                else if (module.equalsIgnoreCase("storyline") && pathSegments.size() == 1)
                {
                    // A null map means no parameters. SegueInfo.equals treats it the same as an
                    // empty map.
                    parameters = null;
                }
                else if (module.equalsIgnoreCase("storyline") && pathSegments.size() == 3 && pathSegments.get(1).equalsIgnoreCase("story"))
                {
                    parameters.put("story_id", pathSegments.get(2));
                }
                else if (module.equalsIgnoreCase("profile"))
                {
                    // Profile matches any number of segments, and the extra segments are ignored.
                    parameters = null;
                }
                else
                {
                    // An unknown path gives no segue, but the department id set above stays. The
                    // early return skips the construction below.
                    startSegue = null;
                    return;
                }

                // Matching ignores case, but the module name is kept exactly as written in the
                // URI.
                startSegue = new SegueInfo(module, parameters);
            }
        }
    }
}
