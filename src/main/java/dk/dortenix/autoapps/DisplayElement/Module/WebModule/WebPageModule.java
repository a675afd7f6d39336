/*
 * Web module that decides which page to show, shows it in a WebModulePage and answers the page's
 * image upload requests. prepare reads what setParameters stored. A non-empty link is used as
 * given; otherwise the slug is resolved through PageDataManager, either into a title and link or
 * into a launch of an outside browser. showFirstPage then builds the page and routes its load
 * results to this module's inherited delegate. Its image requests go to startActivityForResult,
 * and the chosen image comes back through onActivityResult.
 */
package dk.dortenix.autoapps.DisplayElement.Module.WebModule;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import dk.dortenix.autoapps.DataManager.PageData.PageDataManager;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.Utility;

import java.util.HashMap;

/**
 * WebPageModule is show a webpage in the module.
 * The module have three requirements
 * 1: zoom is disabled
 * 2: User can go forward and backward on current page
 * 3: Going to a new page will not leave current page and opening a new page
 *
 * Module parameter are:
 * 1: The pages slug
 * 2: Title will show in the module
 * 3: A direct link to the page
 * 4: Whether the action panel is hidden
 */
public class WebPageModule extends BaseModule {

    private final PageDataManager dataManager;

    private String pageSlug;

    /**
     * Pending upload answers: the first comes from the older single-file route, the second from
     * the array route, and each is cleared once it has been answered.
     */
    private ValueCallback<Uri> uploadFileCallback;
    private ValueCallback<Uri[]> uploadFileListCallback;

    private String webLink;
    private String webTitle;

    private boolean hidePanel;

    public WebPageModule() {
        this.dataManager = new PageDataManager();
        // The panel stays hidden by this default only until setParameters receives a non-null map,
        // which then decides it.
        this.hidePanel = true;
    }

    @Override
    public void prepare(DisplayElement.PrepareHandler handler) {

        // A non-empty direct link wins over the slug and needs no lookup.
        if (this.webLink != null && this.webLink.length() > 0) {
            handler.prepareCompleted(DisplayElement.DisplayType.Default);
        } else if (this.pageSlug == null || this.pageSlug.length() == 0) {
            Exception error = new ApplicationException("Error in module parameters");
            handler.prepareFailed(error);
        } else {
            this.dataManager.getPageLink(this.pageSlug, new PageDataManager.PageHandler() {
                @Override
                public void handleResponse(String title, String link, boolean popup) {
                    if (!link.contains("://")) {
                        link = "http://" +  link;
                    }
                    // A popup page completes with DisplayType.None, so nothing is shown in the
                    // module, and the link is handed to Utility.showBrowser instead.
                    if (popup) {
                        handler.prepareCompleted(DisplayElement.DisplayType.None);
                        Uri linkUri = Uri.parse(link);
                        Utility.showBrowser(linkUri);
                    } else {
                        webTitle = title;
                        webLink = link;
                        handler.prepareCompleted(DisplayElement.DisplayType.Default);
                    }
                }
                @Override
                public void handleError(Exception error) {
                    // The cause from the data manager is replaced by a fixed message.
                    handler.prepareFailed(new ApplicationException("Error loading page"));
                }
            });
        }
    }

    @Override
    protected void showFirstPage() {
        final WebModulePage page = new WebModulePage(this.webTitle, this.webLink);

        page.setDelegate(new WebModulePage.Delegate() {
            @Override
            public void startLoadPage() {
            }

            @Override
            public void finishLoadPage() {
                // Unblocking and refreshing the buttons after each finished load keeps back and
                // forward in step with the history.
                delegate.unblockUserInterface();
                page.updateInterface();
            }

            @Override
            public void errorWithLoadPage(Exception error) {
                delegate.showError(error);
                page.updateInterface();
            }

            @Override
            public void uploadImage(ValueCallback<Uri> callback) {
                WebPageModule.this.uploadFileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Request code 1 is the one onActivityResult checks; both upload routes share it
                // and are told apart by which callback field is set.
                WebPageModule.this.startActivityForResult(Intent.createChooser(intent, "Choose file"), 1);
            }

            @Override
            public void uploadImage(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
                WebPageModule.this.uploadFileListCallback = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                WebPageModule.this.startActivityForResult(Intent.createChooser(intent, "Choose file"), 1);
            }
        });

        this.showPage(page);

        if (this.hidePanel) {
            page.hideActionPanel();
        } else {
            page.showActionPanel();
        }
    }

    @Override
    public void setParameters(HashMap<String, String> parameters) {
        super.setParameters(parameters);

        if (parameters != null) {
            this.pageSlug = parameters.get("slug");
            this.webLink = parameters.get("link");
            this.webTitle = parameters.get("title");

            String panelInput = parameters.get("hide panel");
            // Only the exact text "true" hides the panel; a missing key or "yes" shows it,
            // overriding the constructor default.
            this.hidePanel = "true".equals(panelInput);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == 1) {
            if (this.uploadFileCallback != null) {
                Uri uri = null;
                // A cancelled pick or an empty result still answers the callback, with null, so
                // the page is not left waiting.
                if (result != null && resultCode == Activity.RESULT_OK) {
                    uri = result.getData();
                }
                this.uploadFileCallback.onReceiveValue(uri);
                this.uploadFileCallback = null;
            }
            if (this.uploadFileListCallback != null) {
                // The array route always receives exactly one element, which is null when nothing
                // was picked.
                Uri[] uriList = new Uri[1];

                if (result != null && resultCode == Activity.RESULT_OK) {
                    uriList[0] = result.getData();
                } else {
                    uriList[0] = null;
                }
                this.uploadFileListCallback.onReceiveValue(uriList);
                this.uploadFileListCallback = null;
            }
        }
    }
}
