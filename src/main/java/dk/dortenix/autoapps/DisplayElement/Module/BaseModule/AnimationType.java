/*
 * Pairs an appear and a disappear animation resource into fixed presets. None holds two nulls,
 * which the module and the container read as switching without animating, and each preset's exit
 * animation runs on the page being covered.
 */
package dk.dortenix.autoapps.DisplayElement.Module.BaseModule;

import dk.dortenix.uacba.R;

public class AnimationType {

    public final static AnimationType None = new AnimationType(null, null);
    public final static AnimationType AppearFromRight = new AnimationType(R.anim.add_right, R.anim.remove_left);
    public final static AnimationType AppearFromLeft = new AnimationType(R.anim.add_left, R.anim.remove_right);

    public final Integer appearAnimation;
    public final Integer disappearAnimation;

    private AnimationType(Integer appearAnimation, Integer disappearAnimation) {
        this.appearAnimation = appearAnimation;
        this.disappearAnimation = disappearAnimation;
    }
}
