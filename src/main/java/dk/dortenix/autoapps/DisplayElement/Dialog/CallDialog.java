/*
 * Offers the active phone numbers from ContactInfoDataManager as dialog choices and places a call
 * to the one picked. prepare fetches the list asynchronously, and on success generateContent
 * builds the entries before completePrepare decides how to show them. Choosing an entry stores its
 * number in phoneNumber and calls showPhoneApp. If CALL_PHONE is not yet granted, a permission
 * request is made, and onRequestPermissionsResult later calls showPhoneApp again with the stored
 * number.
 */
package dk.dortenix.autoapps.DisplayElement.Dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.ContactData.ContactInfoDataManager;
import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.UtilityGroup.Utility;

import java.util.ArrayList;

public class CallDialog extends BaseDialog {
    /**
     * Null until an entry runs, so showPhoneApp does nothing before a choice is made.
     */
    private String phoneNumber;

    @Override
    protected String getName() {
        return "Contact Caller";
    }

    @Override
    public void prepare(final PrepareHandler handler) {
        ContactInfoDataManager dataManager = new ContactInfoDataManager();
        dataManager.getCallInfo(new BaseDataManager.InfoRequestHandler<ArrayList<ContactInfoDataManager.Info>>() {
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

    private void generateContent(ArrayList<ContactInfoDataManager.Info> callInfoList) {
        title = LocaleKey.CallerChooseNumberAlert.getLocaleValue();

        for (final ContactInfoDataManager.Info callInfo : callInfoList) {
            // Inactive numbers never become entries, so they are not counted by completePrepare;
            // if every number is inactive, preparation fails with "No data".
            if (!callInfo.active) {
                continue;
            }

            ContentInfo contentInfo = new ContentInfo();
            contentInfo.title = callInfo.title;
            contentInfo.handler = new Runnable() {
                @Override
                public void run() {
                    phoneNumber = callInfo.value;
                    showPhoneApp();
                }
            };

            contentList.add(contentInfo);
        }
    }

    private void showPhoneApp() {
        if (phoneNumber != null) {
            if (ActivityCompat.checkSelfPermission(Utility.context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                // ACTION_CALL with a tel: URI places the call directly rather than only opening a
                // dialer.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                Utility.context.startActivity(callIntent);
            } else {
                requestPermission();
            }
        }
    }

    private void requestPermission() {

        String[] permissions = {Manifest.permission.CALL_PHONE};
        // Uses request code 1 on the activity held in Utility.context; the code is not checked
        // when the result arrives.
        ActivityCompat.requestPermissions((Activity) Utility.context, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Retries with the stored number whatever the request code or grant result; showPhoneApp
        // checks the permission again itself.
        showPhoneApp();
    }
}
