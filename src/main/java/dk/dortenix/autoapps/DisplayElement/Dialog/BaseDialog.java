/*
 * A list-of-choices dialog fragment that subclasses fill by setting title and adding entries to
 * contentList, then passing their prepare handler to completePrepare. completePrepare uses the
 * entry count to decide whether the dialog is shown at all. When shown, onCreateView inflates the
 * layout, builds one tappable row per entry and animates the dialog in. Tapping a row runs its
 * action and then closes. Tapping the close row or the background only closes. Closing plays the
 * exit animation and removes the fragment when the background fade ends.
 */
package dk.dortenix.autoapps.DisplayElement.Dialog;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.UtilityGroup.AnimatorEndListener;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.LogManager;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;

public class BaseDialog extends DisplayElement {
    /**
     * Pairs a row label with the action to run when that row is chosen; handler must be set before
     * completePrepare or a row tap runs it.
     */
    protected class ContentInfo {
        public String title;
        public Runnable handler;
    }

    protected String title;
    /**
     * Filled by subclasses before completePrepare; list order is the order rows appear in.
     */
    protected ArrayList<ContentInfo> contentList = new ArrayList<>();

    /**
     * Screen name passed to logScreenSegue; subclasses override it, the base returns null.
     */
    protected String getName() {
        return null;
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the returned view is attached by the fragment
        // machinery; initContent and the animations look up children in rootView, so it must be
        // assigned first.
        rootView = inflater.inflate(R.layout.dialog, container, false);

        initContent(inflater);

        startAppearAnimation();

        return rootView;
    }

    /**
     * Picks the outcome from the entry count: zero fails with "No data", one reports
     * DisplayType.None and runs that entry at once, two or more report DisplayType.Global so the
     * dialog is shown.
     */
    protected void completePrepare(PrepareHandler handler) {
        LogManager.sharedManager().logScreenSegue(getName());

        switch (contentList.size()) {
            case 0:
                handler.prepareFailed(new ApplicationException("No data"));
                break;
            case 1:
                // A single option is run directly without showing the dialog
                handler.prepareCompleted(DisplayType.None);
                contentList.get(0).handler.run();
                break;
            default:
                handler.prepareCompleted(DisplayType.Global);
                break;
        }
    }

    // Private
    private void initContent(LayoutInflater inflater) {
        TextView titleLabel = (TextView) rootView.findViewById(R.id.title_label);
        titleLabel.setText(title);

        ViewGroup contentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);

        // Each entry gets its own inflated row, added explicitly since inflate was told not to
        // attach it.
        for (final ContentInfo contentInfo : contentList) {
            View contentView = inflater.inflate(R.layout.dialog_element, contentContainer, false);
            contentContainer.addView(contentView);

            TextView contentTitleLabel = (TextView) contentView.findViewById(R.id.title);
            contentTitleLabel.setText(contentInfo.title);

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contentInfo.handler.run();

                    close();
                }
            });
        }

        // Runs after the rows are added, so they are already inside rootView when it is styled.
        StyleViewManager styleViewManager = new StyleViewManager();
        styleViewManager.styleView(rootView);

        rootView.findViewById(R.id.close_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        rootView.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    private void startAppearAnimation() {
        int duration = Utility.context.getResources().getInteger(R.integer.dialog_animation_duration);
        View background = rootView.findViewById(R.id.background);
        // The background starts fully transparent and fades in over the resource duration, while
        // the dialog container slides in with add_bottom for the same duration.
        background.setAlpha(0f);
        background.animate().alpha(1f).setDuration(duration);

        View dialogView = rootView.findViewById(R.id.dialog_container);
        Animation animation = AnimationUtils.loadAnimation(Utility.context, R.anim.add_bottom);
        animation.setDuration(duration);
        dialogView.startAnimation(animation);
    }

    private void startDisappearAnimation(Animator.AnimatorListener listener) {
        int duration = Utility.context.getResources().getInteger(R.integer.dialog_animation_duration);
        View background = rootView.findViewById(R.id.background);
        // Only the background fade carries the listener, so removal is tied to the fade's end;
        // both animations use the same duration and finish together.
        background.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(listener);

        View dialogView = rootView.findViewById(R.id.dialog_container);
        Animation animation = AnimationUtils.loadAnimation(Utility.context, R.anim.remove_bottom);
        animation.setDuration(duration);
        dialogView.startAnimation(animation);
    }

    private void close() {
        // Stops further background taps from starting another close while the fade-out is running.
        rootView.findViewById(R.id.background).setClickable(false);
        startDisappearAnimation(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                remove();
            }
        });
    }

    private void remove() {
        // Removes this fragment in its own transaction, which takes the dialog off screen.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
