/*
 * Immutable model of one storyline entry, built from a server JSONDictionary. The constructor maps
 * the type string to News or Offer and throws for anything else, so every instance has one of
 * these types. id, title and both dates are read with getters that take no default. Image,
 * tagline, text, url and button text default to null.
 */
package dk.dortenix.autoapps.DataManager.StorylineData;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleDataManager;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.util.Date;

public class StorylineInfo
{
    public enum Type
    {
        News,
        Offer
    }

    public final int id;

    public final Type type;

    public final String image;
    public final String title;
    public final String tagLine;
    public final String text;
    public final String link;
    private final String buttonText;

    public final Date date;
    public final Date expirationDate;

    public StorylineInfo(JSONDictionary info) throws Exception
    {
        this.id = info.getInt("id");

        // Matching ignores case and "story" counts as news. A missing type falls back to "None
        // type", which reaches the exception below.
        String typeValue = info.get("type", "None type");
        if (typeValue.equalsIgnoreCase("news") || typeValue.equalsIgnoreCase("story"))
        {
            this.type = Type.News;
        }
        else if (typeValue.equalsIgnoreCase("offer"))
        {
            this.type = Type.Offer;
        }
        else
        {
            throw new ApplicationException("Unknown storyline type: " + typeValue);
        }

        this.image = info.get("image", null);
        this.title = info.getString("title");
        this.tagLine = info.get("tagline", null);
        this.text = info.get("text", null);
        this.link = info.get("url", null);
        this.buttonText = info.get("button_text", null);

        this.date = info.getDate("date");
        this.expirationDate = info.getDate("expiry_date");
    }

    /**
     * The stored server value goes through a new LocaleDataManager on every call to produce the
     * display text.
     */
    public String buttonText()
    {
        LocaleDataManager localeDataManager = new LocaleDataManager();
        return localeDataManager.getTextFromServerResponse(this.buttonText);
    }
}
