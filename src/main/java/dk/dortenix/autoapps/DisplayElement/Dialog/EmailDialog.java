/*
 * Lists the active email entries from ContactInfoDataManager as dialog choices and opens a
 * compose-email screen for the one picked. prepare fetches the entries asynchronously and hands
 * them to generateContent, then completePrepare decides how to show them. showEmailApp tries up to
 * three intents in turn and stops at the first that starts, falling back to a toast when none
 * does.
 */
package dk.dortenix.autoapps.DisplayElement.Dialog;

import android.content.Intent;
import android.net.Uri;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.ContactData.ContactInfoDataManager;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;

public class EmailDialog extends BaseDialog {

    @Override
    protected String getName() {
        return "Contact Emailer";
    }

    @Override
    public void prepare(final PrepareHandler handler) {
        ContactInfoDataManager dataManager = new ContactInfoDataManager();
        dataManager.getEmailInfo(new BaseDataManager.InfoRequestHandler<ArrayList<ContactInfoDataManager.Info>>() {
            @Override
            public void handleResponse(ArrayList<ContactInfoDataManager.Info> data) {
                generateContent(data);
                completePrepare(handler);
            }

            @Override
            public void handleError(Exception error) {
                handler.prepareFailed(error);
            }
        });
    }

    private void generateContent(ArrayList<ContactInfoDataManager.Info> emailInfoList) {
        title = Utility.context.getString(R.string.dialog_emailer);

        for (final ContactInfoDataManager.Info emailInfo : emailInfoList) {
            // Inactive entries are skipped and so are not counted by completePrepare.
            if (!emailInfo.active) {
                continue;
            }

            ContentInfo contentInfo = new ContentInfo();
            contentInfo.title = emailInfo.title;
            contentInfo.handler = new Runnable() {
                @Override
                public void run() {
                    showEmailApp(emailInfo.value);
                }
            };

            contentList.add(contentInfo);
        }
    }

    // Tries Gmail activities first, then any email client
    private void showEmailApp(String address) {
        // The && chain short-circuits: each later attempt runs only if the earlier one failed,
        // ending with an intent that names no class.
        if (!tryShowEmailAppWithClassName("com.google.android.gm.ConversationListActivity", address)
                && !tryShowEmailAppWithClassName("com.google.android.gm.ComposeActivityGmail", address)
                && !tryShowEmailAppWithClassName(null, address)) {
            Utility.showToast("There is no email client installed.");
        }
    }

    private boolean tryShowEmailAppWithClassName(String className, String email) {
        // The value may hold several comma-separated addresses; trim only strips the outer ends,
        // so " a,b " gives "a" and "b" while "a, b" gives "a" and " b".
        String[] addressList = email.trim().split(",");

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("plain/text");
        if (className != null) {
            // Pins the intent to one named activity in that package; a null className leaves it
            // open to any matching app.
            emailIntent.setClassName("com.google.android.gm", className);
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addressList);

        boolean result = false;

        // Any exception, such as no activity matching the pinned class, is swallowed and reported
        // as false so the next candidate is tried.
        try {
            Utility.context.startActivity(emailIntent);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }
}
