package dk.dortenix.autoapps.DisplayElement.Module.WebModule;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.Utility;

/**
 * The web view client handle the URL and load of the web pages
 */
public class WebModuleClient extends WebViewClient {

    /**
     * Callbacks a page owner implements to follow loading; each is called only when a delegate is
     * set.
     */
    public interface WebDelegate {
        void startLoadPage();
        void finishLoadPage();
        void errorWithLoadPage(Exception error);
    }

    public WebDelegate delegate;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;

        // Any scheme other than http or https, such as mailto or tel, is handed to the system as a
        // view intent and the web view does not load it. Returning true stops the load. When no
        // installed app takes the scheme, the link does nothing.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                Utility.context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app handles this scheme.
            }
            result = true;
        }

        return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean result = true;

        // On versions below 21 this returns true, so the load is cancelled here and left to the
        // string-based overload.
        if (Build.VERSION.SDK_INT >= 21) {
            Uri uriLink = request.getUrl();
            String urlString = uriLink.toString();

            if (!urlString.startsWith("http:") && !urlString.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uriLink);
                try {
                    Utility.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles this scheme; the link does nothing.
                }
            } else {
                // Returning false lets the web view load http and https links itself.
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) {
            delegate.startLoadPage();
        }
        // The delegate is told before the base class runs, the reverse of the finish and error
        // handlers.
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (delegate != null) {
            delegate.finishLoadPage();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // From API 23 the platform calls the overload below, whose base class forwards main-frame
        // errors here; that overload reports them, so this one reports only on older versions.
        if (delegate != null && Build.VERSION.SDK_INT < 23) {
            Exception error = new ApplicationException(description);
            delegate.errorWithLoadPage(error);
        }
    }

    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webError) {
        // A non-null description is read only from API 23 onward; older devices get the fixed
        // text.
        super.onReceivedError(view, request, webError);
        // Only a failed main page is a page load error, not a failed image, script or icon.
        if (delegate != null && request.isForMainFrame()) {
            String description = "Page load error";
            if (Build.VERSION.SDK_INT >= 23) {
                // getDescription returns a CharSequence, so this cast assumes it is a String.
                description = (String) webError.getDescription();
            }
            Exception error = new ApplicationException(description);
            delegate.errorWithLoadPage(error);
        }
    }

}
