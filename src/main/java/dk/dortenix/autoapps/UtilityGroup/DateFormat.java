/*
 * Creates SimpleDateFormat instances whose locale comes from the identifier that LocaleDataManager
 * stores, passed to Locale as its language. The private constructor leaves create as the only way
 * to build one.
 */
package dk.dortenix.autoapps.UtilityGroup;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleDataManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormat extends SimpleDateFormat
{
    public static DateFormat create(String format)
    {
        LocaleDataManager localeDataManager = new LocaleDataManager();
        String localeIdentifier = localeDataManager.getLocale();
        Locale locale = new Locale(localeIdentifier);
        DateFormat dateFormat = new DateFormat(format, locale);
        return dateFormat;
    }

    private DateFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }
}
