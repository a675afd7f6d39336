/*
 * Shows one web page inside a module page, with a panel of back, forward, refresh and home
 * buttons. The constructor normalizes the start link, sets up the WebView with a chrome client and
 * the shared WebModuleClient, starts loading, and then wires the panel buttons. The owner passes a
 * Delegate through setDelegate, and that one object receives both the load events from
 * WebModuleClient and the file chooser requests from the chrome client. The owner calls
 * updateInterface or blockInterface to fade the buttons to match the navigation state.
 */
package dk.dortenix.autoapps.DisplayElement.Module.WebModule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

/**
 * The page is used to show a webpage.
 */

public class WebModulePage extends ModulePage {

    /**
     * Adds two file chooser routes to the load events: one is answered with a single Uri and the
     * other with an array of them.
     */
    public interface Delegate extends WebModuleClient.WebDelegate {
        void uploadImage(ValueCallback<Uri> callback);
        void uploadImage(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams);
    }

    /**
     * Read by the chrome client for file chooser requests; WebModuleClient keeps its own reference
     * to the same object.
     */
    private Delegate delegate;

    /**
     * Start address after normalization; the home button loads it again.
     */
    private final String startLink;
    private final String title;
    private final WebModuleClient webClient;

    private WebView webView;

    public WebModulePage(String title, String link) {
        super(R.layout.web_page);

        if (link.startsWith("http")) {
            startLink = link;
        } else {
            startLink = "http://" + link;
        }

        this.title = title;
        // Created before loadWebContent, which installs this client on the WebView.
        this.webClient = new WebModuleClient();

        // The load starts here, before any delegate can be set; until setDelegate runs,
        // WebModuleClient skips its callbacks because its delegate is null.
        this.loadWebContent();
        this.setupInterface();
    }

    @Override
    public String getName() {
        return "Pages";
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    /*
     * Public
     */

    public void setDelegate(Delegate dlg) {
        // Both fields must be set: this one serves file choosing, and the client's serves load
        // start, finish and error.
        this.delegate = dlg;
        this.webClient.delegate = dlg;
    }

    public void hideActionPanel() {
        // GONE rather than INVISIBLE, so the panel also gives up its space in the layout.
        this.findViewById(R.id.action_panel).setVisibility(View.GONE);
    }

    public void showActionPanel() {
        this.findViewById(R.id.action_panel).setVisibility(View.VISIBLE);
    }

    /*
     * Web page UI actions
     */

    private void setupInterface() {
        // Every button is set up the same way, with a listener that calls the matching web action
        // and an icon masked in the style's secondary color, on a panel filled with the primary
        // color.
        findViewById(R.id.action_panel).setBackgroundColor(VisualStyle.instance.general.primaryColor);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
        Bitmap backBitmap = Utility.createMaskImage(R.drawable.icn_web_back, VisualStyle.instance.general.secondaryColor);
        backButton.setImageBitmap(backBitmap);

        ImageButton forwardButton = (ImageButton) findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardAction();
            }
        });
        Bitmap forwardBitmap = Utility.createMaskImage(R.drawable.icn_web_forward, VisualStyle.instance.general.secondaryColor);
        forwardButton.setImageBitmap(forwardBitmap);

        ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAction();
            }
        });
        Bitmap refreshBitmap = Utility.createMaskImage(R.drawable.icn_web_refresh, VisualStyle.instance.general.secondaryColor);
        refreshButton.setImageBitmap(refreshBitmap);

        ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeAction();
            }
        });
        Bitmap homeBitmap = Utility.createMaskImage(R.drawable.icn_web_home, VisualStyle.instance.general.secondaryColor);
        homeButton.setImageBitmap(homeBitmap);
    }

    private void loadWebContent() {
        // The WebView comes from the web_page layout passed to the superclass constructor.
        this.webView = (WebView) this.findViewById(R.id.web_view);

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Asks the user on every request; all three outcomes answer the callback, and the
                // last argument false means the choice is not kept for later requests from that
                // origin.
                new AlertDialog.Builder(WebModulePage.this.webView.getContext())
                        .setMessage(origin + " wants to use your location")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button counts as a
                                // refusal, so the page's request still gets an answer.
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            // These openFileChooser overloads carry no @Override because WebChromeClient does not
            // declare them; older WebView versions look them up by name, and all three forward to
            // the delegate's single-Uri upload.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                delegate.uploadImage(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg);
            }

            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
                // Returning true tells the WebView that the delegate now owns filePathCallback and
                // will answer it, which WebPageModule does in onActivityResult.
                delegate.uploadImage(filePathCallback, fileChooserParams);
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }
        });
        this.webView.setWebViewClient(this.webClient);
        this.webView.getSettings().setJavaScriptEnabled(true);

        // Setup access to content and files
        this.webView.getSettings().setAllowContentAccess(true);
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setGeolocationEnabled(true);

        // Only load current window, no popup support
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // With multiple windows turned off, links aimed at a new window load in this same WebView.
        this.webView.getSettings().setSupportMultipleWindows(false);

        // Disable zoom
        this.webView.getSettings().setSupportZoom(false);

        this.webView.loadUrl(this.startLink);
    }

    // Web control actions

    private void backAction() {
        this.webView.goBack();
    }

    private void forwardAction() {
        this.webView.goForward();
    }

    private void refreshAction() {
        this.webView.reload();
    }

    private void homeAction() {
        // Goes back to the normalized start link rather than to the first history entry.
        this.webView.loadUrl(this.startLink);
    }

    /**
     * Only fades the buttons to half opacity; their listeners stay attached, so taps still act.
     */
    public void blockInterface() {
        this.findViewById(R.id.back_button).setAlpha(0.5f);
        this.findViewById(R.id.forward_button).setAlpha(0.5f);
        this.findViewById(R.id.refresh_button).setAlpha(0.5f);
        this.findViewById(R.id.home_button).setAlpha(0.5f);
    }

    /**
     * Back and forward get full opacity only when the WebView history allows that step, and 0.5
     * otherwise; refresh and home are always restored to full. For example, on the first page
     * after a load, both back and forward stay at 0.5.
     */
    public void updateInterface() {
        float backAlpha = 0.5f;

        if (this.webView.canGoBack()) {
            backAlpha = 1.0f;
        }
        this.findViewById(R.id.back_button).setAlpha(backAlpha);

        float forwardAlpha = 0.5f;

        if (this.webView.canGoForward()) {
            forwardAlpha = 1.0f;
        }
        this.findViewById(R.id.forward_button).setAlpha(forwardAlpha);
        this.findViewById(R.id.refresh_button).setAlpha(1.0f);
        this.findViewById(R.id.home_button).setAlpha(1.0f);
    }
}
