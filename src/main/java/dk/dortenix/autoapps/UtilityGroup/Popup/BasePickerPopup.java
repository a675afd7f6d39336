package dk.dortenix.autoapps.UtilityGroup.Popup;

import android.widget.LinearLayout;
import android.widget.NumberPicker;

import dk.dortenix.autoapps.UtilityGroup.Style.StyleNumberPicker;
import dk.dortenix.autoapps.UtilityGroup.Utility;

/**
 * Popup with a row of linked pickers, where each picker's values may depend on the ones before it.
 */
abstract public class BasePickerPopup<T> extends BasePopup<T>
{
    private NumberPicker[] pickerList;

    // Set content with given amount of pickers and update picker values
    protected void changePickerAmount(int pickerAmount)
    {
        // Drops old pickers from the view before the array is replaced, so views and array stay in
        // step.
        clearContent();
        pickerList = new NumberPicker[pickerAmount];

        for(int i = 0; i < pickerAmount; i++)
        {
            final int updatePickerIndex = i;
            NumberPicker picker = new StyleNumberPicker(Utility.context);

            addContent(picker);

            // Not register listener for last picker
            if(i < pickerAmount - 1)
                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        if(isNeedToUpdateNextPicker(updatePickerIndex, oldVal))
                            updatePickerContent(updatePickerIndex);
                    }
                });

            float weight = pickerWeight(i);

            // Fixed height of 240 dp converted to pixels; width 0 lets the weight split the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, (int)(240 * Utility.deviceScale), weight);
            picker.setLayoutParams(layoutParams);

            pickerList[i] = picker;
        }

        updatePickerContent(0);
    }

    // Update values from decided picker and next pickers
    private void updatePickerContent(final int pickerIndex)
    {
        // Recursion stops after the last picker.
        if(pickerIndex < pickerList.length)
        {
            // Get values to update picker
            final String[] content = getPickerContent(pickerIndex);

            NumberPicker picker = pickerList[pickerIndex];

            // Set limit for values
            picker.setMinValue(0);
            // A null content yields a single blank entry at index 0.
            picker.setMaxValue(content == null ? 0 : content.length - 1);
            // Not repeat picker values
            picker.setWrapSelectorWheel(false);
            // Set method with parsing function using values from content
            picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int i) {
                    // Guards against values beyond content, returning an empty label.
                    return content != null && content.length > i ? content[i] : "";
                }
            });

            // Update next pickers
            updatePickerContent(pickerIndex + 1);
        }
    }

    // Get picker values using selected position
    protected int[] getSelectionList()
    {
        int[] list = new int[pickerList.length];

        for(int i = 0; i < pickerList.length; i++)
            list[i] = pickerList[i].getValue();

        return list;
    }

    // -----------------------

    // Function to get content list for a picker index
    protected abstract String[] getPickerContent(int pickerIndex);
    // Function to get picker weight
    protected abstract float pickerWeight(int pickerIndex);
    // Function to check if you need to update next pickers (receives the previous picker value)
    protected abstract boolean isNeedToUpdateNextPicker(int pickerIndex, int oldVal);
}
