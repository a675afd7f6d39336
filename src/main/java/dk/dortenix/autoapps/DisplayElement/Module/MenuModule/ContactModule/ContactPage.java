/*
 * Menu page for the contact screen; its title comes from the localized contacts key and its name
 * is fixed.
 */
package dk.dortenix.autoapps.DisplayElement.Module.MenuModule.ContactModule;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DisplayElement.Module.MenuModule.MenuPage;

public class ContactPage extends MenuPage {
    @Override
    public String getTitle() {
        return LocaleKey.ContactsTitle.getLocaleValue();
    }

    @Override
    public String getName() {
        return "Contact Screen";
    }

}
