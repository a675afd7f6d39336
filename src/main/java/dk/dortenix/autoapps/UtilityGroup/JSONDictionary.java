/*
 * Extends JSONObject with lookups that return a default instead of throwing when a key is missing
 * or holds the wrong type. Ints under keys ending in "color" are read as hex colour strings
 * through ColorParser. Dates accept seconds or milliseconds. Nested objects come back as
 * JSONDictionary copies, so the same lookups work on them.
 */
package dk.dortenix.autoapps.UtilityGroup;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDictionary extends JSONObject
{
    public JSONDictionary(String json) throws JSONException
    {
        super(json);
    }

    public JSONDictionary() {
        super();
    }

    public int get(String key, int defaultValue) {
        int returnValue;
        // A key such as "background_color" holding "#ff0000" yields the packed colour int, and any
        // string ColorParser rejects gives the default. The check is case-sensitive, so
        // "backgroundColor" is read with getInt instead.
        if (key.endsWith("color"))
        {
            try
            {
                String color = getString(key);
                returnValue = ColorParser.parse(color);
            }
            catch (Exception error)
            {
                returnValue = defaultValue;
            }
        }
        else
        {
            try {
                returnValue = getInt(key);
            } catch (JSONException e)
            {
                returnValue = defaultValue;
            }
        }
        return returnValue;
    }
    
    /**
     * Returns null rather than a default when the key is missing or not a number.
     */
    public Integer getInteger(String key)
    {
        Integer returnValue;

        try
        {
            returnValue = getInt(key);
        }
        catch (Exception error)
        {
            returnValue = null;
        }

        return returnValue;
    }
    
    public Date getDate(String key)
    {
        return getDate(key, null);
    }

    public Date getDate(String key, Date defaultValue)
    {
        Date returnValue;
        try
        {
            long timeInLong = getLong(key);
            // Whole values below 30000000000 are taken as seconds and turned into milliseconds,
            // so 1500000000 becomes 1500000000000; larger values are already milliseconds.
            if (timeInLong < 30000000000L)
                timeInLong *= 1000;
            returnValue = new Date(timeInLong);
        }
        catch (Exception error)
        {
            returnValue = defaultValue;
        }
        return returnValue;
    }

    public String get(String key, String defaultValue) {
        String returnValue;
        try
        {
            returnValue = getString(key);
            // A value whose text is "null" becomes null rather than the default. A missing key, by
            // contrast, gives the default.
            if (returnValue.equals("null"))
            {
                returnValue = null;
            }
        }
        catch (JSONException e)
        {
            returnValue = defaultValue;
        }
        return returnValue;
    }
    
    public boolean get(String key, boolean defaultValue)
    {
        boolean returnValue;
        try
        {
            returnValue = getBoolean(key);
        }
        catch (JSONException e)
        {
            returnValue = defaultValue;
        }
        return returnValue;
    }
    
    public JSONDictionary getDictionary(String key, JSONDictionary defaultValue) {
        JSONDictionary returnValue;
        try
        {
            // Missing keys and values that are not objects both end here with the default.
            returnValue = getDictionary(key);
        }
        catch (JSONException e)
        {
            returnValue = defaultValue;
        }
        return returnValue;
    }

    public JSONDictionary getDictionary(String key) throws JSONException
    {
        // The whole object is written out and parsed again, and the child is parsed once more, so
        // the result is a separate copy and changes to it never reach this dictionary.
        JSONObject object = new JSONObject(this.toString());
        object = object.getJSONObject(key);
        JSONDictionary dictionary = new JSONDictionary(object.toString());
        return dictionary;
    }
}
