/*
 * Holds the editable user profile, converts it to and from the server's JSON keys, and checks the
 * fields before saving. The no-argument constructor gives id 0 and the notification defaults:
 * email news off, push news and push reminders on.
 */
package dk.dortenix.autoapps.DataManager.ProfileData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileInfo {

    public final int id;
    public String name;
    public String email;
    public String phone;
    public boolean emailNews = false;
    public boolean pushNews = true;
    public boolean pushReminders = true;

    public UserProfileInfo() {
        this.id = 0;
    }
    /**
     * Every key is required, so the field defaults only apply to profiles built with the
     * no-argument constructor.
     */
    public UserProfileInfo(JSONObject info) throws JSONException {
        this.id = info.getInt("id");
        this.name = info.getString("name");
        this.email = info.getString("email");
        this.phone = info.getString("phone");
        this.emailNews = info.getBoolean("email_news");
        this.pushNews = info.getBoolean("push_news");
        this.pushReminders = info.getBoolean("push_reminders");
    }

    public JSONObject getJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("id", this.id);
            result.put("name", this.name);
            result.put("email", this.email);
            result.put("phone", this.phone);
            result.put("email_news", this.emailNews);
            result.put("push_news", this.pushNews);
            result.put("push_reminders", this.pushReminders);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    public boolean isValid() {
        // The checks short-circuit in order, so the email and phone patterns do not run when the
        // name is empty.
        return name.length() > 0 && emailIsValid() && phoneIsValid();
    }

    public boolean emailIsValid() {
        Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]+$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public boolean phoneIsValid() {
        // matches() requires the whole string to be an optional "+" followed by 5 to 16 digits,
        // spaces or hyphens, so "+45 12 34" passes and "1234" fails.
        Pattern pattern = Pattern.compile("(\\+){0,1}[- 0-9]{5,16}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

}
