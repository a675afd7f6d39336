/*
 * Turns a touch gesture on a view into one of five callbacks: a tap, or a swipe left, right, up or
 * down. ACTION_DOWN stores the start time and position in fields, and ACTION_UP or ACTION_CANCEL
 * classifies the move from that start. Subclasses override the hooks they need; the others do
 * nothing.
 */
package dk.dortenix.autoapps.UtilityGroup;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeListener implements View.OnTouchListener
{
    /**
     * Thresholds in pixels and milliseconds. A move under 10 px on both axes is a tap, and a swipe
     * must end within 300 ms with the minor axis at most half the major one.
     */
    private final float TapMaxDistance = 10;
    private final long SwipeMaxDuration = 300;
    private final float SwipeAxisRatio = 0.5f;

    private long touchStartTimestamp = 0;
    private float touchStartXPosition = 0;
    private float touchStartYPosition = 0;

    public boolean onTouch(View v, MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touchStartTimestamp = event.getEventTime();
                touchStartXPosition = event.getX();
                touchStartYPosition = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            // A cancel is classified like a release, using the event's last position.
            case MotionEvent.ACTION_CANCEL:

                long touchTime = event.getEventTime() - touchStartTimestamp;
                float touchDX = event.getX() - touchStartXPosition;
                float touchDY = event.getY() - touchStartYPosition;
                Log.d("autoapp_log", "time " + touchTime + " dx " + touchDX + " dy " + touchDY);

                // A tap is judged by distance alone, so even a long press that hardly moves calls
                // onTap.
                if (Math.abs(touchDX) < TapMaxDistance && Math.abs(touchDY) < TapMaxDistance)
                {
                    onTap();
                }
                else if (touchTime <= SwipeMaxDuration)
                {
                    // Float division by zero gives infinity rather than an exception. With dx 0
                    // and dy 40, ratioXY is infinity and ratioYX is 0, which makes a vertical
                    // swipe.
                    float ratioXY = Math.abs(touchDY) / Math.abs(touchDX);
                    float ratioYX = Math.abs(touchDX) / Math.abs(touchDY);
                    // With dx -80 and dy 20 in 200 ms, the ratio is 0.25, a left swipe. With dx 60
                    // and dy 50, the ratios are 0.83 and 1.2, so neither axis dominates and
                    // nothing fires.
                    if(ratioXY <= SwipeAxisRatio)
                    {
                        if(touchDX < 0)
                        {
                            Log.d("autoapp_log", "Swipe left");
                            onSwipeLeft();
                        }
                        else
                        {
                            Log.d("autoapp_log", "Swipe right");
                            onSwipeRight();
                        }
                    }
                    else if (ratioYX < SwipeAxisRatio)
                    {
                        if(touchDY < 0)
                        {
                            // Screen y grows downward, so a negative dy is an upward swipe.
                            Log.d("autoapp_log", "Swipe top");
                            onSwipeTop();
                        }
                        else
                        {
                            Log.d("autoapp_log", "Swipe bottom");
                            onSwipeBottom();
                        }
                    }
                    else
                    {
                        Log.d("autoapp_log", "None swipe");
                    }
                }
                break;
        }
        // Returning true from ACTION_DOWN keeps the rest of the gesture coming to this listener,
        // and every event is consumed.
        return true;
    }

    public void onTap()
    {
    }

    public void onSwipeRight()
    {
    }

    public void onSwipeLeft()
    {
    }

    public void onSwipeTop()
    {
    }

    public void onSwipeBottom()
    {
    }
}
