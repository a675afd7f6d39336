/*
 * Drives a row of chained NumberPickers over a tree of PickerPopupContent. The root array fills
 * the first picker, and each later picker lists the nextPickerContentList of the items picked
 * before it. A value change in one picker refreshes every picker to its right and tries to keep
 * the next picker on the same item object. getValue walks the same path and passes the picked
 * values to generateResult. Nothing is shown until changeContent supplies a tree.
 */
package dk.dortenix.autoapps.UtilityGroup.Popup;

import android.widget.LinearLayout;
import android.widget.NumberPicker;

import dk.dortenix.autoapps.UtilityGroup.Style.StyleNumberPicker;
import dk.dortenix.autoapps.UtilityGroup.Utility;

import java.util.ArrayList;
import java.util.List;

public abstract class PickerPopup<T, Value> extends BasePopup<T> {

    private final NumberPicker[] pickerList;
    private PickerPopupContent<Value>[] contentList;

    /**
     * The picker count is fixed here, and getValue reads at most this many levels of the tree.
     */
    public PickerPopup(int pickersAmount) {
        setHorizontalContentType();

        pickerList = new StyleNumberPicker[pickersAmount];

        createPickers();
    }

    public void changeContent(PickerPopupContent<Value>[] contentList) {
        this.contentList = contentList;

        // Fills every picker from its first entries, because the int overload recurses to the
        // right.
        updatePickerContent(0);
        // With no previous value nothing is matched, so picker 1 is set to 0 and the pickers after
        // it are refilled.
        updatePickerContent(0, null);
    }

    private void createPickers() {

        for (int i = 0; i < pickerList.length; i++) {
            NumberPicker picker = new StyleNumberPicker(Utility.context);
            addContent(picker);

            final int updatePickerIndex = i;
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                    // oldValue autoboxes to Integer, so this call reaches the two-argument
                    // overload, not the int one.
                    updatePickerContent(updatePickerIndex, oldValue);
                }
            });

            // The first picker gets double width; every picker's height is 240 scaled by the
            // device factor.
            float weight = (i == 0) ? 2 : 1;
            int height = (int) (240 * Utility.deviceScale);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height, weight);
            picker.setLayoutParams(layoutParams);

            pickerList[i] = picker;
        }
    }

    /**
     * Runs after picker pickerIndex has changed from lastSelectValue. The next picker has not been
     * refilled yet, so its value still points into the old item's child list.
     */
    private void updatePickerContent(int pickerIndex, Integer lastSelectValue) {

        if (pickerIndex + 1 < pickerList.length) {

            // This depends only on the pickers before pickerIndex, so it is picker pickerIndex's
            // own list, and lastSelectValue indexes the item that picker just left.
            PickerPopupContent<Value>[] contentList = getContent(pickerIndex);
            NumberPicker nextPicker = pickerList[pickerIndex + 1];

            // get a object which will be selected after refresh
            PickerPopupContent<Value>[] nextContentList = (lastSelectValue != null && contentList.length > lastSelectValue) ? contentList[lastSelectValue].nextPickerContentList : null;
            PickerPopupContent<Value> previousSelection = (nextContentList != null && nextContentList.length > nextPicker.getValue()) ? nextContentList[nextPicker.getValue()] : null;

            // refresh the content of the next picker
            contentList = getContent(pickerIndex + 1);

            // select the same item
            int selectionValue = 0;
            if (previousSelection != null) {
                for (int i = 0; i < contentList.length; i++) {
                    // The comparison is by identity, so the selection carries over only when the
                    // new parent holds the very same child object; otherwise the next picker
                    // starts at 0.
                    if (contentList[i] == previousSelection) {
                        selectionValue = i;
                        break;
                    }
                }
            }

            // init the next picker
            updatePickerContent(pickerIndex + 1);

            nextPicker.setValue(selectionValue);
            // setValue fires no listener, so the pickers after it are refreshed for the value set.
            updatePickerContent(pickerIndex + 2);
        }
    }

    /**
     * Sets the picker's range to 0..n-1 with a formatter that shows titles by index, then refills
     * the next picker, so one call refreshes this picker and every picker to its right.
     */
    private void updatePickerContent(int pickerIndex) {

        if (pickerIndex < pickerList.length) {
            NumberPicker picker = pickerList[pickerIndex];
            PickerPopupContent<Value>[] contentList = getContent(pickerIndex);

            final String[] titleList = new String[contentList.length];

            for (int i = 0; i < contentList.length; i++) {
                titleList[i] = contentList[i].title;
            }

            picker.setMinValue(0);
            // An empty content list keeps a max value of 0, the lowest NumberPicker accepts.
            picker.setMaxValue(Math.max(titleList.length - 1, 0));
            picker.setWrapSelectorWheel(false);

            picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    // Guards against values beyond the titles while the range is being changed,
                    // and leaves an empty list's picker blank: a space, as NumberPicker keeps its
                    // old text for an empty string.
                    return (titleList.length <= value) ? " " : titleList[value];
                }
            });

            updatePickerContent(pickerIndex + 1);
        }
    }

    /**
     * Follows the current value of each earlier picker down the tree. For example, with the day
     * picker at 2 and the hour picker at 5, getContent(2) is contentList[2].next[5].next. An empty
     * level stops the walk, and that empty list is returned for every later picker.
     */
    private PickerPopupContent<Value>[] getContent(int pickerIndex) {
        PickerPopupContent<Value>[] content = contentList;

        for (int i = 0; i < pickerIndex; i++) {
            if (content != null && content.length != 0) {
                NumberPicker picker = pickerList[i];
                content = content[picker.getValue()].nextPickerContentList;
            } else {
                break;
            }
        }

        return content;
    }

    @Override
    public T getValue() {
        // Collects at most one value per picker and stops at the first null or empty level, so the
        // list can be shorter than the picker count.
        ArrayList<Value> selectionValueList = new ArrayList<>();

        PickerPopupContent<Value>[] content = contentList;

        for (int i = 0; i < pickerList.length; i++) {
            if (content != null && content.length != 0) {
                NumberPicker picker = pickerList[i];

                selectionValueList.add(content[picker.getValue()].value);
                content = content[picker.getValue()].nextPickerContentList;
            } else {
                break;
            }
        }

        return generateResult(selectionValueList);
    }

    /**
     * Turns the picked values, in picker order from the first picker, into the popup's result.
     */
    public abstract T generateResult(List<Value> selectionList);
}
