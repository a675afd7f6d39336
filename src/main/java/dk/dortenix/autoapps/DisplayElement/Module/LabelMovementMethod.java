/*
 * Turns any touch-down on a label into a call to listener, whatever lies under the finger, and
 * reports every event as handled, so the inherited link handling never runs.
 */
package dk.dortenix.autoapps.DisplayElement.Module;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LabelMovementMethod extends LinkMovementMethod {

    public Runnable listener;

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            listener.run();
        }
        return true;
    }
}
