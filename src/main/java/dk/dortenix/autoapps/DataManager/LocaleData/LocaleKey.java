/*
 * Names the lookup keys for localized text as a closed set of constants, because the private
 * constructor prevents any others from being created. Each constant holds the string that getText
 * looks up in the current locale's section of the bundled data. getLocaleValue and toString turn a
 * key into text through a fresh LocaleDataManager. This works only after some manager has run
 * loadInfo, because the parsed data lives in that class's static field. Before that, every key
 * resolves to an empty string.
 */
package dk.dortenix.autoapps.DataManager.LocaleData;

import android.support.annotation.NonNull;

public class LocaleKey {

    /* --- Static data --- */
    public static final LocaleKey ShareAppTextStart = new LocaleKey("SHARE_APP_TEXT_START");
    /**
     * Each value string must match a key in every locale section of the bundled resource. A
     * missing key logs an error and yields an empty string instead of failing.
     */
    public static final LocaleKey ShareAppTextEnd = new LocaleKey("SHARE_APP_TEXT_END");

    public static final LocaleKey SideMenuShareTitle = new LocaleKey("SIDE_MENU_SHARE_BUTTON_TITLE");
    public static final LocaleKey SideMenuTermsTitle = new LocaleKey("SIDE_MENU_TERMS_BUTTON_TITLE");

    public static final LocaleKey RestaurantsScreenTitle = new LocaleKey("RESTAURANTS_SCREEN_TITLE");
    public static final LocaleKey DepartmentsScreenTitle = new LocaleKey("DEPARTMENTS_SCREEN_TITLE");

    public static final LocaleKey DashboardReminderAccessoryTitle = new LocaleKey("DASHBOARD_REMINDER_ACCESSORY_VIEW_TITLE");

    public static final LocaleKey ContactsTitle = new LocaleKey("CONTACTS_MODULE_NAME");

    /**
     * Only the string value is used for lookup. The Java constant name does not need to match it
     * exactly.
     */
    public static final LocaleKey ParkingAssistantInfo = new LocaleKey("PARKING_ASSISTANT_INFO_TEXT_PARKING");
    public static final LocaleKey CallerChooseNumberAlert = new LocaleKey("CALLER_CHOOSE_NUMBER_ALERT_TITLE");

    public static final LocaleKey StorylineNewsModuleTitle = new LocaleKey("STORYLINE_NEWS_MODULE_TITLE");
    public static final LocaleKey StorylineNewsTitle = new LocaleKey("STORYLINE_NEWS_TITLE");
    public static final LocaleKey StorylineOfferTitle = new LocaleKey("STORYLINE_OFFER_TITLE");
    public static final LocaleKey StorylineOfferExpired = new LocaleKey("STORYLINE_OFFER_EXPIRED");
    public static final LocaleKey StorylineOfferExpirationDate = new LocaleKey("STORYLINE_OFFER_EXPIRATION_DATE");
    public static final LocaleKey InText = new LocaleKey("IN_TEXT_KEY");
    public static final LocaleKey StorylineInfo = new LocaleKey("STORYLINE_INFO_TEXT");
    public static final LocaleKey Today = new LocaleKey("TODAY_TEXT");
    /**
     * Singular and plural forms are separate keys, and lookups return fixed text, so picking the
     * right form for a count is up to the caller.
     */
    public static final LocaleKey Day = new LocaleKey("DAY_TEXT");
    public static final LocaleKey Days = new LocaleKey("DAYS_TEXT");
    public static final LocaleKey Month = new LocaleKey("MONTH_TEXT");
    public static final LocaleKey Months = new LocaleKey("MONTHS_TEXT");
    public static final LocaleKey Year = new LocaleKey("YEAR_TEXT");

    public static final LocaleKey LoyaltyTitle = new LocaleKey("LOYALTY_MODULE_TITLE");
    public static final LocaleKey LoyaltyFinishedRibbon = new LocaleKey("LOYALTY_FINISHED_RIBBON_TITLE");
    public static final LocaleKey LoyaltyUsedRibbon = new LocaleKey("LOYALTY_USED_RIBBON_TITLE");
    public static final LocaleKey LoyaltyExpiredRibbon = new LocaleKey("LOYALTY_EXPIRED_RIBBON_TITLE");
    public static final LocaleKey LoyaltyExpire = new LocaleKey("LOYALTY_EXPIRE_IN_TEXT");
    public static final LocaleKey LoyaltyScanToUse = new LocaleKey("LOYALTY_SCAN_TO_USE");
    public static final LocaleKey LoyaltyUsed = new LocaleKey("LOYALTY_USED_IN_TEXT");
    public static final LocaleKey LoyaltyQRError = new LocaleKey("LOYALTY_ERROR_MESSAGE_QR_NOT_VALID");
    public static final LocaleKey LoyaltyCameraError = new LocaleKey("LOYALTY_ERROR_CAMERA_NO_ACCESS");

    public static final LocaleKey ServerNotRespond = new LocaleKey("SERVER_NOT_RESPOND_ERROR_MESSAGE");

    public static final LocaleKey InputAccessoryClearButton = new LocaleKey("INPUT_ACCESSORY_VIEW_CLEAR_BUTTON_TEXT");

    public static final LocaleKey ProfileInfoHelp = new LocaleKey("PROFILE_INFO_HELP");
    public static final LocaleKey ProfileCarsHelp = new LocaleKey("PROFILE_CARS_HELP");
    public static final LocaleKey ProfileEmailHelp = new LocaleKey("PROFILE_EMAIL_HELP");
    public static final LocaleKey ProfileDeleteConfirmMessage = new LocaleKey("PROFILE_DELETE_CONFIRM_MESSAGE");
    public static final LocaleKey ProfileDeleteConfirmKey = new LocaleKey("PROFILE_DELETE_CONFIRM_KEY");



    /* --- Public methods --- */
    @NonNull
    public String getLocaleValue() {
        // A new manager per call is enough because the parsed text is static. The locale is read
        // again on every call, so a changeLocale takes effect on the next lookup.
        LocaleDataManager localeDataManager = new LocaleDataManager();
        return localeDataManager.getText(this);
    }



    /* --- Overriding --- */
    @Override
    public String toString() {
        // Because toString returns the translated text, string concatenation with a key inserts
        // the text rather than the key name, or an empty string if the text is missing.
        return getLocaleValue();
    }



    /* --- Data --- */
    public final @NonNull String value;



    /* --- Constructor --- */
    private LocaleKey(@NonNull String value) {
        super();

        // The key string is fixed at construction and public, so callers can read the raw key.
        this.value = value;
    }
}
