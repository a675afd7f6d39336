/*
 * Exception whose string form is the localized server-not-responding text, reported for connection
 * failures.
 */
package dk.dortenix.autoapps.DataManager.RequestData;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;

public class ConnectException extends Exception
{
    @Override
    public String toString()
    {
        return LocaleKey.ServerNotRespond.getLocaleValue();
    }
}
