/*
 * Describes a navigation target: a module name, optional string parameters, a title, an icon and
 * an active flag. It is built from server JSON, where "controller" names the module and
 * "parameters" is an array of objects whose keys are merged into one map. It can also be built in
 * code through the constructors, and written back out with toJSON. parseJSONArray keeps only the
 * active entries. Equality looks only at the module and the parameters. title() passes the stored
 * raw title through LocaleDataManager.
 */
package dk.dortenix.autoapps.DataManager;

import android.support.annotation.NonNull;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleDataManager;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegueInfo
{
    public final String module;
    public final HashMap<String, String> parameterList;
    public final boolean active;

    private final String title;
    public final String icon;

    /**
     * Each element is turned into a string and parsed again as a JSONDictionary. Inactive entries
     * are dropped, so the list can be shorter than the array. An exception on any element aborts
     * the whole parse.
     */
    public static List<SegueInfo> parseJSONArray(JSONArray array) throws JSONException
    {
        ArrayList<SegueInfo> result = new ArrayList<>(array.length());

        for(int index = 0; index < array.length(); index++)
        {
            JSONDictionary dictionary = new JSONDictionary(array.getString(index));
            SegueInfo segueInfo = new SegueInfo(dictionary);
            if (segueInfo.active)
            {
                result.add(segueInfo);
            }
        }

        return result;
    }

    public static SegueInfo dashboardSegue()
    {
        return new SegueInfo("Dashboard");
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean result = false;

        // Title, icon and active are ignored. A null parameter map counts as empty, so new
        // SegueInfo("Dashboard") equals new SegueInfo("Dashboard", new HashMap<String, String>()).
        if (obj != null && obj instanceof SegueInfo)
        {
            final SegueInfo segueInfo = (SegueInfo)obj;
            if (module.equals(segueInfo.module))
            {
                final HashMap<String,String> parameterList1 = parameterList == null ? new HashMap<String, String>() : parameterList;
                final HashMap<String,String> parameterList2 = segueInfo.parameterList == null ? new HashMap<String, String>() : segueInfo.parameterList;
                result = parameterList1.equals(parameterList2);
            }
        }

        return result;
    }

    /**
     * Only "controller" is required, and getString throws if it is missing. The other fields fall
     * back to defaults, with active defaulting to true.
     */
    public SegueInfo(JSONDictionary info) throws JSONException
    {
        icon = info.get("icon", null);
        title = info.get("title", null);
        module = info.getString("controller");
        active = info.get("active", true);

        // isNull is also true when the key is absent, so a missing "parameters" gives a null map.
        if (info.isNull("parameters"))
        {
            parameterList = null;
        }
        else
        {
            JSONArray parameters = info.getJSONArray("parameters");
            parameterList = new HashMap<>(parameters.length());

            // All objects in the array are merged into one map, and later keys overwrite earlier
            // ones. For example, [{"a":"1"},{"a":"2"}] gives a=2.
            for(int i = 0; i < parameters.length(); i++)
            {
                JSONObject parameter = parameters.getJSONObject(i);
                Iterator<String> keys = parameter.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();
                    String value = parameter.getString(key);
                    parameterList.put(key, value);
                }
            }
        }
    }

    /**
     * All parameters are written into one object inside a one-element array. The JSON constructor
     * reads that shape back into the same map.
     */
    public JSONDictionary toJSON()
    {
        JSONDictionary dictionary = new JSONDictionary();

        try
        {
            dictionary.put("icon", icon);
            dictionary.put("title", title);
            dictionary.put("controller", module);
            dictionary.put("active", active);

            JSONArray parameters = new JSONArray();

            JSONDictionary parameter = new JSONDictionary();
            for(String key : parameterList.keySet())
            {
                parameter.put(key, parameterList.get(key));
            }

            parameters.put(parameter);
            dictionary.put("parameters", parameters);
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

        return  dictionary;
    }

    /**
     * The code-side constructors always leave the icon null and set active to true.
     */
    public SegueInfo(String module)
    {
        title = null;
        icon = null;

        this.module = module;
        parameterList = null;
        this.active = true;
    }

    public SegueInfo(String title, String module)
    {
        icon = null;

        this.title = title;
        this.module = module;
        parameterList = null;
        this.active = true;
    }

    public SegueInfo(String module, HashMap<String, String> parameterList)
    {
        title = null;
        icon = null;

        this.module = module;
        this.parameterList = parameterList;
        this.active = true;
    }

    public SegueInfo(String title, String module, HashMap<String, String> parameterList)
    {
        icon = null;

        this.title = title;
        this.module = module;
        this.parameterList = parameterList;
        this.active = true;
    }

    @NonNull
    public String title()
    {
        // A new LocaleDataManager is created on each call, and the raw server title, which may be
        // null, is handed to it.
        LocaleDataManager localeDataManager = new LocaleDataManager();
        return localeDataManager.getTextFromServerResponse(title);
    }
}
