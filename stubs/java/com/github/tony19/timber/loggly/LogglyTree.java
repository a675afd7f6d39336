// Stand-in for timber-loggly's LogglyTree, because it is not served here and it posts to Loggly's
// servers. This Timber tree hands every line on to android.util.Log instead.
package com.github.tony19.timber.loggly;

import android.util.Log;

import timber.log.Timber;

public class LogglyTree extends Timber.Tree
{
    /**
     * The token is ignored and nothing goes to Loggly.
     */
    public LogglyTree(String token)
    {
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t)
    {
        // Timber has already appended the stack trace of t to message.
        Log.println(priority, tag != null ? tag : "Loggly", message);
    }
}
