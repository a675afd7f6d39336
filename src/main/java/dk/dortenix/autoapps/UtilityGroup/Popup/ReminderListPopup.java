/*
 * Lists reminders as rows with an icon, title and text. A tap stores the reminder as the popup's
 * value and runs chooseAction; a left swipe passes it to the remove listener. reminderViewList
 * maps each row view to its reminder and is what removeReminder searches and what the list is
 * rebuilt from. removeReminder slides the row out, then drops the reminder and either hides the
 * popup when none remain or redraws the rest.
 */
package dk.dortenix.autoapps.UtilityGroup.Popup;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.MessageData.ReminderInfo;
import dk.dortenix.autoapps.UtilityGroup.AnimationEndListener;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.OnSwipeListener;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.Collection;
import java.util.HashMap;

public class ReminderListPopup extends BasePopup<ReminderInfo> {

    /**
     * Null until a row is tapped; getValue returns it.
     */
    private ReminderInfo chooseReminder = null;
    private OnRemoveListener removeListener;

    private HashMap<View, ReminderInfo> reminderViewList = new HashMap<>();

    public ReminderListPopup() {
        confirmButton.setVisibility(View.VISIBLE);
        titleLabel.setText(LocaleKey.DashboardReminderAccessoryTitle.getLocaleValue());
        hideClearButton();
        setVerticalContentType();
    }

    @Override
    public ReminderInfo getValue() {
        return chooseReminder;
    }

    @Override
    protected void clearContent() {
        // Clearing the map together with the rows keeps it matched to the rows on screen.
        super.clearContent();
        reminderViewList.clear();
    }

    public void setReminderList(ReminderInfo[] list) {
        clearContent();

        for (final ReminderInfo reminder : list) {
            final View reminderView = addContent(R.layout.reminder_element);

            ImageView iconView = (ImageView) reminderView.findViewById(R.id.icon_view);
            ImageManager.instance.loadImage(iconView, reminder.segueInfo.icon);

            TextView titleLabel = (TextView) reminderView.findViewById(R.id.title_label);
            titleLabel.setText(reminder.segueInfo.title());

            TextView descriptionLabel = (TextView) reminderView.findViewById(R.id.description_label);
            descriptionLabel.setText(reminder.text());

            // The remove listener only receives the reminder; the row goes away only when
            // removeReminder is called for it.
            reminderView.setOnTouchListener(new OnSwipeListener() {
                @Override
                public void onTap() {
                    chooseReminder = reminder;
                    chooseAction();
                }

                @Override
                public void onSwipeLeft() {
                    if (removeListener != null) {
                        removeListener.removeReminder(reminder);
                    }
                }
            });

            reminderViewList.put(reminderView, reminder);
        }
    }

    public void removeReminder(final ReminderInfo reminder) {

        for (final View reminderView : reminderViewList.keySet()) {
            // Matches by identity, so the caller must pass the same ReminderInfo object that is
            // shown.
            if (reminderViewList.get(reminderView) == reminder) {
                Animation animation = AnimationUtils.loadAnimation(Utility.context, R.anim.remove_left);
                animation.setDuration(Utility.context.getResources().getInteger(R.integer.list_item_animation_duration));
                animation.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        reminderView.setVisibility(View.GONE);
                        updateWithoutReminder(reminder);
                    }
                });
                reminderView.startAnimation(animation);
                // Stops at the first matching row; the map is changed later, in the animation
                // callback, not during this loop.
                break;
            }
        }
    }

    private void updateWithoutReminder(ReminderInfo reminder) {
        // values() is a live view, so removing from it also deletes that row's map entry.
        final Collection<ReminderInfo> reminderCollection = reminderViewList.values();
        reminderCollection.remove(reminder);

        if (reminderCollection.size() == 0) {
            hide();
        } else {
            // The array is taken from the live view inside the runnable, before setReminderList
            // clears the map. Rows are rebuilt in HashMap iteration order, which need not match
            // the earlier order.
            post(new Runnable() {
                @Override
                public void run() {
                    ReminderInfo[] reminderList = new ReminderInfo[reminderCollection.size()];
                    reminderCollection.toArray(reminderList);

                    setReminderList(reminderList);
                }
            });
        }
    }

    public void setOnRemoveListener(OnRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public interface OnRemoveListener {
        void removeReminder(ReminderInfo reminderInfo);
    }
}
