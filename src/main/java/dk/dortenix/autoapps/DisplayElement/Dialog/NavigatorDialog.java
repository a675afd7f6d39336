/*
 * Lists every navigation entry from ContactInfoDataManager, labelled by its address, and opens a
 * map app at the chosen entry's coordinates with a search for its address and city. prepare
 * fetches the entries asynchronously; generateContent builds the rows and completePrepare decides
 * how to show them. If no app can take the map intent, an error goes to the delegate, if one is
 * set.
 */
package dk.dortenix.autoapps.DisplayElement.Dialog;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.ContactData.ContactInfoDataManager;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;

public class NavigatorDialog extends BaseDialog {
    @Override
    protected String getName() {
        return "Contact Navigator";
    }

    @Override
    public void prepare(final PrepareHandler handler) {
        ContactInfoDataManager dataManager = new ContactInfoDataManager();
        dataManager.getNavigationInfo(new BaseDataManager.InfoRequestHandler<ArrayList<ContactInfoDataManager.NavigationInfo>>() {
            @Override
            public void handleResponse(ArrayList<ContactInfoDataManager.NavigationInfo> data) {
                generateContent(data);
                completePrepare(handler);
            }

            @Override
            public void handleError(Exception error) {
                handler.prepareFailed(error);
            }
        });
    }

    private void generateContent(ArrayList<ContactInfoDataManager.NavigationInfo> navigationInfoList) {
        title = Utility.context.getString(R.string.dialog_navigator);

        // There is no active filter here, so every entry becomes a row.
        for (final ContactInfoDataManager.NavigationInfo info : navigationInfoList) {
            ContentInfo contentInfo = new ContentInfo();
            contentInfo.title = info.address;
            contentInfo.handler = new Runnable() {
                @Override
                public void run() {
                    // The search text joins address and city, e.g. "Main St 1" and "Town" give
                    // "Main St 1, Town".
                    showMap(info.location, info.address + ", " + info.city);
                }
            };

            contentList.add(contentInfo);
        }
    }

    private void showMap(LatLng location, String address) {
        // The address is URI-encoded, so with latitude 55.6 and longitude 12.5, "Main St 1, Town"
        // becomes geo:55.6,12.5?q=Main%20St%201%2C%20Town.
        Uri gmmIntentUri = Uri.parse("geo:" + location.latitude + "," + location.longitude + "?q=" + Uri.encode(address));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        // Resolving first avoids starting an intent that no installed app can handle; the intent
        // is limited to a single maps package.
        if (mapIntent.resolveActivity(Utility.context.getPackageManager()) != null) {
            Utility.context.startActivity(mapIntent);
        } else if (delegate != null) {
            delegate.showError(new ApplicationException("No navigation application is available on this device"));
        }
    }
}
