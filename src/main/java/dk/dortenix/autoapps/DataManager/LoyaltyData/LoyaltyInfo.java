/*
 * Models one loyalty card built from a server JSON dictionary. Missing scalar fields fall back to
 * defaults, the numeric status becomes a Status value, and an optional stamps array becomes Stamp
 * objects. Most fields are final. The two dates and the status can be reassigned after
 * construction.
 */
package dk.dortenix.autoapps.DataManager.LoyaltyData;

import dk.dortenix.autoapps.UtilityGroup.JSONDictionary;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class LoyaltyInfo {

    /* --- Static data --- */
    public  enum Status {
        Inactive,
        Empty,
        Unfinished,
        Finished,
        Used,
        Expired
    }


    /* --- Inner classes --- */
    public class Stamp {

        /* --- Public data --- */
        public final int id;
        public final String icon;
        public final String type;
        public final boolean isStamped;


        /* --- Constructor --- */
        public Stamp(JSONDictionary stampData) {
            super();

            // Missing keys fall back to 0, null or false instead of failing.
            id = stampData.get("id", 0);
            icon = stampData.get("icon", null);
            type = stampData.get("type", null);
            isStamped = stampData.get("stamped", false);
        }
    }



    /* --- Public data --- */
    public final int id;
    public final String code;
    public final String title;
    public final String description;
    public final String conditions;
    public final int validity;
    public Date expirationDate;
    public Date useDate;
    public Status status;
    public final Stamp[] stampList;



    /* --- Public methods --- */
    public boolean isTerminated() {
        // Only Used and Expired count as terminated. Finished and every earlier state do not.
        return (status == Status.Expired || status == Status.Used);
    }



    /* --- Constructor --- */
    public LoyaltyInfo(JSONDictionary data) throws JSONException {
        super();

        id = data.get("id", 0);
        code = data.get("code", null);
        title = data.get("title", null);
        description = data.get("description", null);
        conditions = data.get("conditions", null);
        validity = data.get("validity", 0);
        expirationDate = data.getDate("expiry");
        useDate = data.getDate("used_on");

        // Example: status 3 maps to Finished, while a missing status (0) or an unknown value such
        // as 7 maps to Inactive.
        int statusId = data.get("status", 0);
        switch (statusId) {
            case 0: status = Status.Inactive; break;
            case 1: status = Status.Empty; break;
            case 2: status = Status.Unfinished; break;
            case 3: status = Status.Finished; break;
            case 4: status = Status.Used; break;
            case 5: status = Status.Expired; break;
            default: status = Status.Inactive; break;
        }

        JSONArray stampDataList;
        try {
            // If this read throws, for example when the server sends no stamps, stampList is left
            // null rather than empty, so readers must check for null.
            stampDataList = data.getJSONArray("stamps");
        } catch (Exception e) {
            stampList = null;
            return;
        }

        stampList = new Stamp[stampDataList.length()];
        for (int i = 0; i < stampDataList.length(); i++) {
            // Each stamp is parsed again from its string form. A JSONException from getString
            // leaves the constructor, since the declared throws lets it pass.
            JSONDictionary stampData = new JSONDictionary(stampDataList.getString(i));
            stampList[i] = new Stamp(stampData);
        }
    }
}
