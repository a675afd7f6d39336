package dk.dortenix.autoapps.UtilityGroup;

import android.animation.Animator;

/**
 * Animator listener for users that only act when the animation ends.
 */
public abstract class AnimatorEndListener implements Animator.AnimatorListener
{
    /**
     * Start, cancel and repeat do nothing. Only onAnimationEnd is left to write, and a cancel also
     * reaches it.
     */
    @Override
    public void onAnimationStart(Animator animation)
    {
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }
}
