/*
 * Builds the screen for one assistant type: the layout, help text, title and name are picked by
 * type, and the page keeps an expiration date and a reminder minute count that the user sets
 * through two popups. changeState switches between an entry state, with save and clear buttons,
 * and a control state, with show-me/show-car, share, clear and an optional link button, and it
 * rewires the button listeners on each switch. Every button, and in the control state every popup
 * choice, is passed to the delegate, which must be set before the page is used. The host sets the
 * fields through the two setters and reads them back through the getters to save them.
 */
package dk.dortenix.autoapps.DisplayElement.Module.MapAssistantModule;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DataManager.ParkingData.ParkingInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.UtilityGroup.DateFormat;
import dk.dortenix.autoapps.UtilityGroup.Popup.BasePopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.MinuteSelectorPopup;
import dk.dortenix.autoapps.UtilityGroup.Popup.TimeSelectorPopup;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.Calendar;
import java.util.Date;

public class MapAssistantPage extends ModulePage {
    public enum State {
        Parking,
        Control
    }

    /**
     * Maps each assistant type to its layout resource; the result goes to the superclass
     * constructor.
     */
    private static int getLayout(ParkingInfo.AssistantType type) {
        int layout = 0;
        switch (type) {
            case ParkingAssistant:
                layout = R.layout.map_assistant_parking;
                break;
            case WayAssistant:
                layout = R.layout.map_assistant_way;
                break;
        }
        return layout;
    }

    /**
     * Actions the page asks its host to perform; the buttons, and in the control state the popup
     * choices, call these.
     */
    public interface Delegate {
        void updateParking();
        void showMe();
        void showCar();
        void share();
        void clear();
        void clearCarLocation();
        void showWayHelp();
    }
    public Delegate delegate;

    /**
     * Null until the first changeState call, so popup choices made before then never trigger a
     * save.
     */
    private State state;

    private final ParkingInfo.AssistantType type;

    /**
     * Expiration time chosen on the page, null when unset; the reminder label and the notification
     * panel depend on it being set.
     */
    private Date date;
    /**
     * Reminder minute count; null and 0 are both displayed as undefined.
     */
    private Integer minuteAmount;

    private final TimeSelectorPopup timePopup = new TimeSelectorPopup();
    private final MinuteSelectorPopup minutePopup = new MinuteSelectorPopup();

    public MapAssistantPage(ParkingInfo.AssistantType type) {
        // The layout must be set by the superclass constructor first, because the calls below look
        // up views in it.
        super(getLayout(type));
        this.type = type;

        initTimeActions();
        // No date is set yet, so the notification frame starts hidden.
        updateTimePanelsVisibility();

        // The help label must exist in both layouts; parking text comes from a locale key and way
        // text from a string resource.
        TextView infoLabel = (TextView)findViewById(R.id.help_info_label);
        switch (type) {
            case ParkingAssistant: {
                String text = LocaleKey.ParkingAssistantInfo.getLocaleValue();
                infoLabel.setText(text);
                break;
            }
            case WayAssistant:
                infoLabel.setText(R.string.map_assistant_way_help);
                break;
        }
    }

    @Override
    public Integer getTitleID() {
        Integer title = null;
        switch (type) {
            case ParkingAssistant:
                title = R.string.map_assistant_parking_title;
                break;
            case WayAssistant:
                title = R.string.map_assistant_way_title;
                break;
        }
        return title;
    }

    @Override
    public String getName() {
        String name = null;
        switch (type) {
            case ParkingAssistant:
                name = "Parking helper";
                break;
            case WayAssistant:
                name = "Wayhelp";
                break;
        }
        return name;
    }

    /**
     * Adds both popups to the page and ties them to the time and notification frames. Each frame
     * is optional in the layout, and a missing frame simply leaves its popup without a trigger.
     */
    private void initTimeActions() {
        addView(timePopup);
        timePopup.setOnChooseListener(new BasePopup.OnChooseListener<Date>() {
            @Override
            public void onChoose(Date content) {
                date = content;

                updateDateFieldValue();
                updateTimePanelsVisibility();

                // Removing the expiration also drops the reminder, because the reminder is only
                // shown while a date is set.
                if (date == null) {
                    minuteAmount = null;
                    updateMinuteFieldValue();
                }

                // In the control state a new choice is saved at once through the delegate; in the
                // entry state it waits for the save button.
                if (state == State.Control)
                    delegate.updateParking();
            }
        });

        View timeFrame = findViewById(R.id.time_frame);
        if (timeFrame != null) {
            timeFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timePopup.show();
                }
            });
        }

        addView(minutePopup);
        minutePopup.setOnChooseListener(new BasePopup.OnChooseListener<Integer>() {
            @Override
            public void onChoose(Integer content) {
                minuteAmount = content;
                updateMinuteFieldValue();

                if (state == State.Control)
                    delegate.updateParking();
            }
        });

        View notificationFrame = findViewById(R.id.notification_frame);
        if (notificationFrame != null) {
            findViewById(R.id.notification_frame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    minutePopup.show();
                }
            });
        }

        // Shows the undefined reminder text at start, since no date is set yet.
        updateMinuteFieldValue();
    }

    private void updateDateFieldValue() {
        TextView dateTextView = (TextView)findViewById(R.id.park_time_label);

        if (dateTextView != null) {
            if (date == null)
                dateTextView.setText(R.string.map_assistant_park_time_undefined);
            else {
                // Day numbers come from shifting epoch milliseconds by Utility.timeZoneOffset and
                // dividing by 86,400,000. For example, with an offset of 3,600,000, an expiration
                // at 23:30 UTC lands on the next day's number, so the comparison is not made on
                // UTC days.
                long dayMS = 24 * 3600 * 1000;
                long currentDay = (Calendar.getInstance().getTimeInMillis() + Utility.timeZoneOffset) / dayMS;
                long expDay = (date.getTime() + Utility.timeZoneOffset) / dayMS;

                DateFormat dateFormat;
                // Expirations on the current day show only the time; expirations on any other day
                // also show day and month.
                if (currentDay == expDay)
                    dateFormat = DateFormat.create("HH:mm");
                else
                    dateFormat = DateFormat.create("dd MMM HH:mm");

                dateTextView.setText(dateFormat.format(date));
            }
        }
    }

    private void updateMinuteFieldValue() {
        TextView minuteTextView = (TextView)findViewById(R.id.notification_label);

        if (minuteTextView != null) {
            // The reminder text needs a date and a non-zero minute count; for example, 15 minutes
            // formats the notification string resource with 15.
            if (date == null || minuteAmount == null || minuteAmount == 0)
                minuteTextView.setText(R.string.map_assistant_notification_undefined);
            else {
                String text = Utility.context.getString(R.string.map_assistant_notification_value, minuteAmount);
                minuteTextView.setText(text);
            }
        }
    }

    public void setAddress(String address) {
        // The address label has no null check, so every layout used here must contain it.
        TextView addressLabel = (TextView)findViewById(R.id.address_label);
        addressLabel.setText(address);
    }

    private void updateTimePanelsVisibility() {
        View notificationFrame = findViewById(R.id.notification_frame);
        if (notificationFrame != null) {
            // The notification frame is visible only while an expiration date is set, so a
            // reminder cannot be picked without one.
            notificationFrame.setVisibility(getExpirationDate() != null ? View.VISIBLE : View.GONE);
        }
    }

    public Date getExpirationDate() {
        return date;
    }

    public void setExpirationDate(Date date) {
        // All three refreshes are needed, because the reminder label also depends on whether a
        // date is set.
        this.date = date;
        updateDateFieldValue();
        updateTimePanelsVisibility();
        updateMinuteFieldValue();
    }

    public Integer getReminderMinutesAmount() {
        return minuteAmount;
    }

    public void setReminderMinutesAmount(Integer minutes) {
        minuteAmount = minutes;
        updateMinuteFieldValue();
    }

    public void changeState(State state) {
        // Re-entering the current state returns early, so the listeners are not rewired; because
        // state starts null, the first call always applies.
        if (this.state == state)
            return;

        this.state = state;

        switch (state) {
            case Parking:
                updateInterfaceForParkingState();
                break;
            case Control:
                updateInterfaceForControlState();
                break;
        }
    }

    private void updateInterfaceForParkingState() {
        Button clearButton = (Button)findViewById(R.id.clear_action);
        clearButton.setVisibility(View.VISIBLE);
        // In the entry state, clear only empties the local fields and the map's car marker;
        // nothing stored is removed.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date = null;
                updateDateFieldValue();
                updateTimePanelsVisibility();

                minuteAmount = null;
                updateMinuteFieldValue();

                delegate.clearCarLocation();
            }
        });

        Button parkButton = (Button)findViewById(R.id.save_action);
        parkButton.setVisibility(View.VISIBLE);
        parkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving goes through the delegate, which reads the fields back through the
                // getters.
                delegate.updateParking();
            }
        });

        // These lookups have no null checks, so both layouts must contain these buttons; only the
        // link button may be absent.
        findViewById(R.id.show_car_action).setVisibility(View.GONE);
        findViewById(R.id.show_me_action).setVisibility(View.GONE);
        findViewById(R.id.share_action).setVisibility(View.GONE);

        View linkActionView = findViewById(R.id.link_action);
        if (linkActionView != null)
            linkActionView.setVisibility(View.GONE);

        findViewById(R.id.help_info_label).setVisibility(View.VISIBLE);
    }

    private void updateInterfaceForControlState() {
        findViewById(R.id.save_action).setVisibility(View.GONE);

        final Button showCarButton = (Button)findViewById(R.id.show_car_action);
        final Button showMeButton = (Button)findViewById(R.id.show_me_action);

        // Show-car and show-me toggle so that exactly one is visible. Show-me starts visible
        // because the module puts the map in SelectCar on entering this state.
        showCarButton.setVisibility(View.GONE);
        showCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.showCar();
                showCarButton.setVisibility(View.GONE);
                showMeButton.setVisibility(View.VISIBLE);
            }
        });

        showMeButton.setVisibility(View.VISIBLE);
        showMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.showMe();
                showCarButton.setVisibility(View.VISIBLE);
                showMeButton.setVisibility(View.GONE);
            }
        });

        Button shareButton = (Button)findViewById(R.id.share_action);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.share();
            }
        });

        Button clearButton = (Button)findViewById(R.id.clear_action);
        clearButton.setVisibility(View.VISIBLE);
        // Here clear asks the delegate to remove the stored record, unlike the entry-state clear.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.clear();
            }
        });

        final Button wayHelpButton = (Button)findViewById(R.id.link_action);
        if (wayHelpButton != null) {
            // The link button is shown only for the way assistant, and only if the layout has it.
            wayHelpButton.setVisibility(type == ParkingInfo.AssistantType.WayAssistant ? View.VISIBLE : View.GONE);
            wayHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.showWayHelp();
                }
            });
        }

        // Help text is shown only in the entry state.
        findViewById(R.id.help_info_label).setVisibility(View.GONE);
    }
}
