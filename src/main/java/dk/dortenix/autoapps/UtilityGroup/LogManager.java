/*
 * Keeps one shared logger. It writes each message both to logcat under the tag "autoapp_log" and
 * to Timber, whose planted Loggly tree sends it on, and it reports screen views to a Google
 * Analytics tracker. The instance is built when the class loads, which plants the tree once.
 * setTrackId must run before logScreenSegue gets a non-null name, because the tracker is null
 * until then.
 */
package dk.dortenix.autoapps.UtilityGroup;

import android.support.annotation.NonNull;
import android.util.Log;

import com.github.tony19.timber.loggly.LogglyTree;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

import timber.log.Timber;

public class LogManager
{
    private Tracker mTracker;

    private static final LogManager instance;
    static
    {
        instance = new LogManager();
    }

    public static LogManager sharedManager()
    {
        return instance;
    }

    private LogManager()
    {
        String apiKey = "YOUR_LOGGLY_TOKEN";
        LogglyTree logglyTree = new LogglyTree(apiKey);
        Timber.plant(logglyTree);
        // Timber.tag sets a one-time tag for the next logging call on this thread only.
        Timber.tag(UUID.randomUUID().toString());
    }

    public void setTrackId(String trackId)
    {
        // Uses the context held in Utility.context. The analytics instance is initialized by the
        // first call that finds it uninitialized.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Utility.context);
        if (!analytics.isInitialized())
        {
            analytics.initialize();
        }
        mTracker = analytics.newTracker(trackId);
    }

    public void logScreenSegue(String name)
    {
        Log.i("autoapp_log", "Screen " + name);
        // The logcat line is written even for a null name, but only a non-null name is sent as a
        // screen view.
        if (name != null)
        {
            mTracker.setScreenName(name);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void log(@NonNull String message)
    {
        Log.i("autoapp_log", message);
        Timber.d(message);
    }

    public void errorLog(@NonNull Throwable error, @NonNull String message)
    {
        // The logcat line joins the error's own message and the caller's, so an error "Timeout"
        // with message "loading list" logs "Timeout. loading list".
        Log.e("autoapp_log", error.getLocalizedMessage() + ". " + message);
        Timber.d(error, message);
    }
}
