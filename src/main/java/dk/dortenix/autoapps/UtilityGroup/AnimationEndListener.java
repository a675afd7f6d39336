package dk.dortenix.autoapps.UtilityGroup;

import android.view.animation.Animation;

/**
 * Animation listener for users that only act when the animation ends.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener
{
    /**
     * Start and repeat do nothing, so a subclass only has to write onAnimationEnd.
     */
    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
