/*
 * Stores strings under keys that are Android string resource ids, in two layers: a static
 * in-memory map in front of one private SharedPreferences file. The file is named by
 * preference_file_key, and its entry keys are the resource strings. JSON values are saved as
 * strings with an added expiration field, and getValueByKey drops them once they have expired.
 * Writes go to both layers. Reads fall back to the preference file when the map has no entry, but
 * they do not refill the map.
 */
package dk.dortenix.autoapps.DataManager;

import android.content.Context;
import android.content.SharedPreferences;

import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager
{
    /**
     * A lifetime of -1 means the value never expires. Other lifetimes are in seconds, and
     * setValueByKey turns them into milliseconds.
     */
    public static final long DataInfiniteLifeTime = -1l;
    public static final long DataShortLifeTime = 10l;

    /**
     * The expiration field is stored inside the cached JSON itself, so it also appears in the
     * object that getValueByKey returns.
     */
    private static final String ExpirationTimeKey = "Cache. Expiration time";
    private static HashMap<Integer, String> memoryCache = new HashMap<>();

    public boolean hasValue(int key)
    {
        // True if either layer holds a non-null string for the key.
        return getStringByKey(key, null) != null;
    }

    public void setStringByKey(int key, String value)
    {
        // Writing null deletes the key from both layers instead of storing anything.
        if (value == null)
        {
            clearValueByKey(key);
        }
        else
        {
            memoryCache.put(key, value);

            String propertiesKey = Utility.context.getString(key);
            String storageName = Utility.context.getString(R.string.preference_file_key);

            SharedPreferences sharedPref = Utility.context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(propertiesKey, value);
            // apply writes to disk in the background. The map was updated first, so reads in this
            // process see the new value at once.
            editor.apply();
        }
    }

    public String getStringByKey(int key, String defaultValue)
    {
        // A value read from the preference file is returned but not put into the map.
        String result = memoryCache.get(key);

        if (result == null)
        {
            String propertiesKey = Utility.context.getString(key);
            String storageName = Utility.context.getString(R.string.preference_file_key);

            SharedPreferences sharedPref = Utility.context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
            result = sharedPref.getString(propertiesKey, defaultValue);
        }

        return result;
    }

    public void clearValueByKey(int key)
    {
        memoryCache.remove(key);

        String propertiesKey = Utility.context.getString(key);
        String storageName = Utility.context.getString(R.string.preference_file_key);

        SharedPreferences sharedPref = Utility.context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(propertiesKey);
        editor.apply();
    }

    public void clearAllValues()
    {
        memoryCache.clear();

        String storageName = Utility.context.getString(R.string.preference_file_key);

        SharedPreferences sharedPref = Utility.context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // This removes every key in the preference file, not only keys written through this class.
        editor.clear();
        editor.apply();
    }

    public void setValueByKey(int key, JSONObject value, long lifeTime)
    {
        if (value == null)
        {
            clearValueByKey(key);
        }
        else
        {
            // record is the caller's object, not a copy, so the caller's JSON also gains the
            // expiration field.
            JSONObject record = value;

            try
            {
                if (lifeTime == DataInfiniteLifeTime)
                {
                    record.put(ExpirationTimeKey, DataInfiniteLifeTime);
                }
                else
                {
                    long now = Calendar.getInstance().getTime().getTime();
                    // For example, with DataShortLifeTime (10) at time T milliseconds, the entry
                    // expires at T + 10000.
                    record.put(ExpirationTimeKey, now + lifeTime * 1000);
                }
            }
            catch (JSONException error)
            {
                // If the put fails, the record is saved without an expiration. It then reads back
                // as 0 and is treated as expired.
                error.printStackTrace();
            }

            String stringValue = record.toString();
            setStringByKey(key, stringValue);
        }
    }

    public JSONDictionary getValueByKey(int key)
    {
        String jsonString = getStringByKey(key, null);
        if (jsonString == null)
        {
            return null;
        }

        JSONDictionary result = null;
        try
        {
            result = new JSONDictionary(jsonString);
            long now = Calendar.getInstance().getTime().getTime();

            // A missing or unreadable expiration stays 0, which is always in the past, so the
            // entry counts as expired.
            long expirationTime = 0;
            try
            {
                expirationTime = result.getLong(ExpirationTimeKey);
            }
            catch (Exception error)
            {

            }

            // The -1 check must come first, because -1 is smaller than any current time and would
            // otherwise always count as expired.
            if (expirationTime != DataInfiniteLifeTime && now > expirationTime)
            {
                result = null;
            }
        }
        catch (Exception error)
        {
            // An unparseable stored string gives null, but the entry is left in storage.
            result = null;
        }

        return result;
    }
}
