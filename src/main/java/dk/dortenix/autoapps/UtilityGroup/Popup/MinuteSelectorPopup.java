/*
 * One-picker popup for a notification lead time with twelve entries: the first is labelled
 * undefined and the rest run from 5 to 55 minutes in 5-minute steps.
 */
package dk.dortenix.autoapps.UtilityGroup.Popup;

import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class MinuteSelectorPopup extends BasePickerPopup<Integer> {

    private final int minuteInterval = 5;

    public MinuteSelectorPopup() {
        titleLabel.setText(R.string.map_assistant_notification_title);

        changePickerAmount(1);
    }

    public Integer getValue() {
        // Minutes are the picked index times the step, so index 0 (undefined) gives 0 and index 3
        // gives 15.
        return getSelectionList()[0] * minuteInterval;
    }

    protected float pickerWeight(int i) {
        return 1f;
    }

    /**
     * There is only one picker, so nothing ever needs refreshing.
     */
    protected boolean isNeedToUpdateNextPicker(int i, int lastValue) {
        return false;
    }

    protected String[] getPickerContent(int i) {
        String[] content = new String[12];

        for (int index = 0; index < content.length; index++) {
            if (index == 0) {
                content[index] = Utility.context.getString(R.string.map_assistant_notification_undefined);
            } else {
                content[index] = Utility.context.getString(R.string.map_assistant_notification_value, index * minuteInterval);
            }
        }

        return content;
    }

}
