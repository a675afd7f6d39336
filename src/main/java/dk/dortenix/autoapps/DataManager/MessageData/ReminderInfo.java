/*
 * Holds one reminder parsed from a server JSON object: the id is required, the text is optional,
 * and the same object also supplies the navigation data that SegueInfo reads.
 */
package dk.dortenix.autoapps.DataManager.MessageData;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleDataManager;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import org.json.JSONException;

public class ReminderInfo {

    public final int id;
    private final String text;
    public final SegueInfo segueInfo;

    public ReminderInfo(JSONDictionary info) throws JSONException {
        this.id = info.getInt("id");
        this.text = info.get("text", null);
        this.segueInfo = new SegueInfo(info);
    }

    /**
     * The stored server text is localized on every call through a new LocaleDataManager, and the
     * translated form is never kept.
     */
    public String text() {
        LocaleDataManager localeDataManager = new LocaleDataManager();
        return localeDataManager.getTextFromServerResponse(text);
    }

}
