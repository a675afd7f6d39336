/*
 * Loads the user's profile from the server before the screen is shown, copies it into the form,
 * and on save copies the form back into that same object, validates it and sends it. Deletion
 * first asks a yes/no question and only calls the server on yes. The info field links these steps:
 * it is set by prepare's response and later written by saveProfile, so saveProfile relies on
 * prepare having completed. While an update or delete request is under way the interface is
 * blocked, and a success response unblocks it.
 */
package dk.dortenix.autoapps.DisplayElement.Module.UserProfile;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.ProfileData.ProfileDataManager;
import dk.dortenix.autoapps.DataManager.ProfileData.UserProfileInfo;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.SimpleModulePage;
import dk.dortenix.autoapps.DisplayElement.NavigationDelegate;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

/**
 * Profile screen: shows the loaded profile, saves the edited fields and deletes the profile; a
 * deleted profile clears every stored value, the token included, so the app is restarted.
 */
public class UserProfileModule extends BaseModule {

    /**
     * Makes the three server calls this screen uses: load, update and delete of the profile.
     */
    private final ProfileDataManager dataManager = new ProfileDataManager();
    /**
     * The only page this module shows. Every view below is looked up by id in it, so its layout
     * must hold all of these ids.
     */
    private final SimpleModulePage page = new SimpleModulePage(R.layout.user_profile, R.string.profile_title, null);
    /**
     * Null until prepare's response arrives. After that, the same object is filled from the form
     * and sent back on each save.
     */
    private UserProfileInfo info;

    /**
     * Listeners are attached once, when the module is built. The form stays empty until prepare
     * fills it.
     */
    public UserProfileModule() {
        page.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });

        Button deleteButton = (Button) page.findViewById(R.id.delete_button);
        // The delete button's text is set here from a locale key, replacing whatever the layout
        // gives it.
        deleteButton.setText(LocaleKey.ProfileDeleteConfirmKey.getLocaleValue());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteProfile();
            }
        });

        // Each help button shows its own locale message when tapped.
        setHelpButton(R.id.info_help_button, LocaleKey.ProfileInfoHelp);
        setHelpButton(R.id.email_help_button, LocaleKey.ProfileEmailHelp);
        setHelpButton(R.id.cars_help_button, LocaleKey.ProfileCarsHelp);
    }

    /**
     * prepareCompleted is reported only after fillPage, so the form already holds the profile when
     * it is shown. On error the failure is passed on and info stays null.
     */
    @Override
    public void prepare(final DisplayElement.PrepareHandler handler) {
        dataManager.getUserProfile(new BaseDataManager.InfoRequestHandler<UserProfileInfo>() {
            @Override
            public void handleResponse(UserProfileInfo response) {
                info = response;
                fillPage();
                handler.prepareCompleted(DisplayElement.DisplayType.Default);
            }

            @Override
            public void handleError(Exception error) {
                handler.prepareFailed(error);
            }
        });
    }

    @Override
    protected void showFirstPage() {
        showPage(page);
    }

    /**
     * The help icon is tinted white. The message is read with getLocaleValue at tap time, not when
     * the button is set up.
     */
    private void setHelpButton(int buttonId, final LocaleKey message) {
        ImageButton helpButton = (ImageButton) page.findViewById(buttonId);
        helpButton.setImageBitmap(Utility.createMaskImage(R.drawable.icn_help, Color.WHITE));
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.showMessage(message.getLocaleValue());
            }
        });
    }

    /**
     * Copies the six profile values into the form. saveProfile does the reverse, field for field.
     */
    private void fillPage() {
        ((EditText) page.findViewById(R.id.name_field)).setText(info.name);
        ((EditText) page.findViewById(R.id.email_field)).setText(info.email);
        ((EditText) page.findViewById(R.id.phone_field)).setText(info.phone);
        ((CheckBox) page.findViewById(R.id.email_news_checkbox)).setChecked(info.emailNews);
        ((CheckBox) page.findViewById(R.id.push_news_checkbox)).setChecked(info.pushNews);
        ((CheckBox) page.findViewById(R.id.push_reminders_checkbox)).setChecked(info.pushReminders);
    }

    /**
     * The keyboard is hidden before any error message or blocking is shown.
     */
    private void saveProfile() {
        hideKeyboard();

        // The loaded object is edited in place, so the server id goes back with the update.
        info.name = ((EditText) page.findViewById(R.id.name_field)).getText().toString();
        info.email = ((EditText) page.findViewById(R.id.email_field)).getText().toString();
        info.phone = ((EditText) page.findViewById(R.id.phone_field)).getText().toString();
        info.emailNews = ((CheckBox) page.findViewById(R.id.email_news_checkbox)).isChecked();
        info.pushNews = ((CheckBox) page.findViewById(R.id.push_news_checkbox)).isChecked();
        info.pushReminders = ((CheckBox) page.findViewById(R.id.push_reminders_checkbox)).isChecked();

        // The checks run in the order name, email, phone, and only the first failure is reported.
        // For example, an empty name together with a bad email shows only the name error.
        Integer errorID = null;
        // Only an empty name fails here. A name of only spaces has a length above zero and passes.
        if (info.name.length() == 0) {
            errorID = R.string.profile_name_error;
        } else if (!info.emailIsValid()) {
            errorID = R.string.profile_email_error;
        } else if (!info.phoneIsValid()) {
            errorID = R.string.profile_phone_error;
        }

        if (errorID != null) {
            delegate.showError(new ApplicationException(errorID));

        } else {
            // Blocked before the request and unblocked in the success branch. On failure the error
            // is handed to showError.
            delegate.blockUserInterface();
            dataManager.updateUserProfile(info, new BaseDataManager.EmptyRequestHandler() {
                @Override
                public void handleResponse() {
                    delegate.unblockUserInterface();
                    Utility.showToast(R.string.operation_complete);
                }

                @Override
                public void handleError(Exception error) {
                    delegate.showError(error);
                }
            });
        }
    }

    private void deleteProfile() {
        hideKeyboard();
        // Nothing is sent until the user answers. Declining leaves the profile and the screen as
        // they are.
        delegate.showMessage(LocaleKey.ProfileDeleteConfirmMessage.getLocaleValue(), new NavigationDelegate.YesNoMessageHandler() {
            @Override
            public void acceptRequest() {
                delegate.blockUserInterface();
                dataManager.deleteUserProfile(new BaseDataManager.EmptyRequestHandler() {
                    @Override
                    public void handleResponse() {
                        delegate.unblockUserInterface();
                        // Only after the server confirms the deletion is the app restarted.
                        delegate.restartApplication();
                    }

                    @Override
                    public void handleError(Exception error) {
                        delegate.showError(error);
                    }
                });
            }

            @Override
            public void declineRequest() {
            }
        });
    }
}
