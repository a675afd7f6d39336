/*
 * Holds a stack of pages as child views, with a list whose last entry is the top page. addPage
 * pushes, replacePage swaps the top and removePage pops back to the page below. Each goes through
 * changePage, which adds and animates the incoming page, then animates out and removes the current
 * top. changePage must run before the list changes, because it finds the outgoing page through
 * getLastPage.
 */
package dk.dortenix.autoapps.DisplayElement.Module.BaseModule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import dk.dortenix.autoapps.UtilityGroup.AnimationEndListener;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;

public class ModulePageContainer extends FrameLayout {

    /**
     * Page order with the top last; child views can lag behind it while an exit animation is still
     * running.
     */
    private final ArrayList<ModulePage> pageList = new ArrayList<ModulePage>();

    public ModulePageContainer(Context context) {
        super(context);
    }

    public ModulePageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModulePageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean hasSeveralPages() {
        return pageList.size() > 1;
    }

    public ModulePage getLastPage() {
        return pageList.size() == 0 ? null : pageList.get(pageList.size() - 1);
    }

    public void runAnimation(int animationId, View animateView) {
        runAnimation(animationId, animateView, null);
    }

    /**
     * The duration always comes from module_change_animation_duration, whatever the animation
     * resource sets; a null view is skipped and its listener is not called.
     */
    public void runAnimation(int animationId, View animateView, Animation.AnimationListener animationListener) {
        if (animateView != null) {
            Context context = Utility.context;
            Animation animation = AnimationUtils.loadAnimation(context, animationId);
            animation.setDuration(context.getResources().getInteger(R.integer.module_change_animation_duration));
            animation.setAnimationListener(animationListener);
            animateView.startAnimation(animation);
        }
    }

    public void addPage(ModulePage newPage, AnimationType animationType) {
        changePage(newPage, animationType);
        pageList.add(newPage);
    }

    public void replacePage(ModulePage newPage, AnimationType animationType) {
        changePage(newPage, animationType);
        // On the first page the list is empty, so the swap is just a push.
        if (pageList.size() > 0) {
            pageList.remove(pageList.size() - 1);
        }
        pageList.add(newPage);
    }

    public void removePage(AnimationType animationType) {
        // With one page or none there is nothing beneath, so the call does nothing. A page below
        // that was removed as a view when it was covered without animation is re-added by
        // makeAppearAnimation.
        if (pageList.size() >= 2) {
            ModulePage oldPage = pageList.get(pageList.size() - 2);
            changePage(oldPage, animationType);
            pageList.remove(pageList.size() - 1);
        }
    }

    private void changePage(View newPage, AnimationType animationType) {
        makeAppearAnimation(newPage, animationType);
        makeDisappearAnimation(getLastPage(), animationType);
    }

    /**
     * Without an exit animation the view is removed at once; otherwise it is removed only after
     * the animation ends.
     */
    private void makeDisappearAnimation(final View page, AnimationType animationType) {
        if (page != null) {
            if (animationType.disappearAnimation == null) {
                removeView(page);
            } else {
                runAnimation(animationType.disappearAnimation, page, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal is posted because removing a view from inside its own animation
                        // callback can disturb drawing. A page that is back on top by then, as
                        // after going back at once, stays.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (page != getLastPage()) {
                                    removeView(page);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    private void makeAppearAnimation(View page, AnimationType animationType) {
        if (page != null) {
            // A page covered with an animation keeps its parent, so it is not added a second time,
            // which Android would reject.
            if (page.getParent() == null) {
                addView(page);
            }
            if (animationType.appearAnimation != null) {
                runAnimation(animationType.appearAnimation, page);
            }
        }
    }
}
