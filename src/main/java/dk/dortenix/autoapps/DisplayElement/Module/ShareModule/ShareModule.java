/*
 * Builds a plain-text share intent that advertises the app with shortened store links. prepare
 * starts two asynchronous shortening requests in a chain. The Android link goes first, and its
 * callback stores the result and then starts the iOS request. Only the iOS callback builds the
 * intent and hands it to the handler. If either step fails, prepareFailed is reported and the
 * chain stops.
 */
package dk.dortenix.autoapps.DisplayElement.Module.ShareModule;

import android.content.Intent;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.InitialData.InitialDataManager;
import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.ShareData.ShareDataManager;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;

public class ShareModule extends DisplayElement {
    private ShareDataManager dataManager = new ShareDataManager();

    /**
     * Set by the two shortening callbacks, in order; both are filled before shareApp runs because
     * shareApp is only called from the second callback.
     */
    private String shortAndroidMarketLink;
    private String shortiOSMarketLink;

    @Override
    public void prepare(final PrepareHandler handler) {
        shortAndroidMarketLink(handler);
    }

    private void shortAndroidMarketLink(final PrepareHandler handler) {
        String link = InitialDataManager.getAndroidMarketLink();
        dataManager.shortLink(link, new BaseDataManager.InfoRequestHandler<String>() {
            @Override
            public void handleResponse(String response) {
                shortAndroidMarketLink = parseLink(response);
                // Starting the iOS request here rather than in prepare keeps the requests
                // sequential, so the Android link is already stored when the intent is built.
                shortiOSMarketLink(handler);
            }
            @Override
            public void handleError(Exception e) {
                handler.prepareFailed(e);
            }
        });
    }
    private void shortiOSMarketLink(final PrepareHandler handler) {
        String link = InitialDataManager.getiOSMarketLink();
        dataManager.shortLink(link, new BaseDataManager.InfoRequestHandler<String>() {
            @Override
            public void handleResponse(String response) {
                shortiOSMarketLink = parseLink(response);
                Intent shareIntent = shareApp();
                handler.prepareCompleted(shareIntent);
            }
            @Override
            public void handleError(Exception e) {
                handler.prepareFailed(e);
            }
        });
    }

    private String parseLink(String link) {
        if (link == null) {
            return null;
        } else if (link.startsWith("http://") || link.startsWith("https://")) {
            return link;
        } else {
            return "https://" + link;
        }
    }

    private Intent shareApp() {
        String appName = InitialDataManager.getAppName();
        // The message is the start text, the app name, the end text and a colon, then a labelled
        // iPhone line and a labelled Android line each followed by its link, closed by a full
        // stop; the app name doubles as the subject.
        String message = LocaleKey.ShareAppTextStart.getLocaleValue() + " " + appName + " ";
        message += LocaleKey.ShareAppTextEnd + ":\n" +
                "(iPhone)\n" + shortiOSMarketLink + "\n" +
                "(Android)\n" + shortAndroidMarketLink +
                ".";

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.setType("text/plain");
        return intent;
    }
}
