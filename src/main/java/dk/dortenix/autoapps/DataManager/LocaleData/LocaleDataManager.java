/*
 * Resolves user-facing text for the app's current language. loadInfo parses a bundled string
 * resource of per-locale dictionaries into a static field, so every instance shares it, and
 * getText looks keys up in the section for the current locale. getLocale takes the language saved
 * by changeLocale, or the device language if none is saved, and falls back to the first supported
 * entry when it is not supported. getTextFromServerResponse accepts either plain text or a JSON
 * object keyed by locale, then swaps two fixed Danish phrases when the locale is en or is.
 */
package dk.dortenix.autoapps.DataManager.LocaleData;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import org.json.JSONObject;

public class LocaleDataManager extends BaseDataManager {

    /* --- Public methods --- */
    public void loadInfo(@NonNull Context context, final EmptyRequestHandler handler) {
        try {
            // The field is static, so managers created later for a single lookup, as LocaleKey
            // does, read the data parsed here.
            localeData = new JSONDictionary(context.getString(R.string.locale_data));
        } catch (Exception e) {
            Log.e("autoapps_log", "Parse locale info error " + e);

            // While this stays null, getText logs an error and returns an empty string for every
            // key.
            localeData = null;
        }

        // The handler is called, with no arguments, after both a successful parse and a failed
        // one.
        handler.handleResponse();
    }

    @Nullable
    public String getTextFromServerResponse(@Nullable String serverResponse) {
        String locValue;
        if (serverResponse == null) {
            locValue = null;
        } else {
            locValue = serverResponse;

            // Only text that starts with a brace after trimming is treated as per-locale JSON.
            // Anything else goes straight to the phrase replacement below.
            if (locValue.trim().startsWith("{")) {
                // Single quotes are turned into double quotes before parsing only when the text
                // quotes with single quotes alone, so an apostrophe in double-quoted JSON is kept.
                if (!locValue.contains("\""))
                    locValue = locValue.replaceAll("'", "\"");
                JSONObject locData;
                try {
                    // Example: {'en':'Hi','da':'Hej'} has no double quotes, so it becomes
                    // {"en":"Hi","da":"Hej"}, and locale da yields Hej.
                    locData = new JSONObject(locValue);
                } catch (Exception e) {
                    // These markers are returned in place of text and skip the phrase replacement.
                    return "<Invalid JSON>";
                }
                try {
                    locValue = locData.getString(getLocale());
                } catch (Exception e) {
                    return "<Not found: " + getLocale() + ">";
                }
            }

            // This replacement runs on plain text and on JSON-derived text alike. For da the text
            // is returned unchanged.
            if (getLocale().equalsIgnoreCase("en")) {
                locValue = locValue.replace("Du har en ny meddelelse", "You've got a new message");
                locValue = locValue.replace("Læs mere her", "Read more");
            } else if (getLocale().equalsIgnoreCase("is")) {
                locValue = locValue.replace("Du har en ny meddelelse", "Þú hefur nýjan skilaboð");
                locValue = locValue.replace("Læs mere her", "Lesa meira hér");
            }
        }

        return locValue;
    }

    @NonNull
    public String getText(@NonNull LocaleKey key) {
        String locValue;
        if (localeData == null) {
            Log.e("autoapps_log", "No locale data");

            locValue = "";
        } else {

            String curLocale = getLocale();

            // A missing locale section becomes an empty dictionary, so the lookup falls through to
            // the logged empty-string case.
            JSONDictionary localeInfo = localeData.getDictionary(curLocale, new JSONDictionary());
            locValue = localeInfo.get(key.value, null);
            if (locValue == null) {
                Log.e("autoapps_log", "No value for " + key.value + " by " + curLocale);
                locValue = "";
            }
        }
        return locValue;
    }

    public void changeLocale(@NonNull String locale) {
        // The value is stored without checking. getLocale validates it on each read and returns
        // the default for an unsupported one.
        cacheManager.setStringByKey(R.string.cache_locale, locale);
    }

    @NonNull
    public String getLocale() {
        String locale = cacheManager.getStringByKey(R.string.cache_locale, null);
        if (locale == null) {
            locale = getDeviceLocale();
        }

        //验证locale是否为支持的语言
        for (String supportedLocale : supportedLocaleList) {
            // The match ignores case but returns the stored spelling, so a cached DA comes back as
            // DA, not da.
            if (locale.equalsIgnoreCase(supportedLocale)) {
                return locale;
            }
        }

        //如果不是则返回默认语言
        locale = supportedLocaleList[0];

        return locale;
    }




    /* --- Private methods --- */
    @NonNull
    private String getDeviceLocale() {
        // On API 24 and above this uses the first locale in the user's preference list, and on
        // older versions the single configured locale. Either way only the lowercased language
        // code is kept, such as da.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                Utility.context.getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase() :
                Utility.context.getResources().getConfiguration().locale.getLanguage().toLowerCase();

    }

    public String getDebugInfo() {
        // Example output: DL de AL en, when the device language is unsupported.
        return "DL " + getDeviceLocale() + " AL " + getLocale();
    }

    /* --- Data --- */
    private final String[] supportedLocaleList = new String[] { "en", "da", "is" };

    private static @Nullable JSONDictionary localeData;
}
