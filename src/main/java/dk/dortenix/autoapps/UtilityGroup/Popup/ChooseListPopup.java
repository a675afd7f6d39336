/*
 * Popup listing options, each row a styled checkbox with a name and a description, that reports
 * the ids of the checked rows. setContentInfoList first drops selected ids that the new list no
 * longer holds. It then reuses row views, adding more only when the new list is longer and hiding
 * the spare ones. Check listeners edit the shared selectionList directly. In single-choose mode a
 * check clears the list and unchecks every other row, and the selected row cannot be unchecked by
 * tapping it. Switching mode restyles all rows as checkboxes or radio buttons and leaves the
 * current selection as it is.
 */
package dk.dortenix.autoapps.UtilityGroup.Popup;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import dk.dortenix.autoapps.UtilityGroup.Style.StyleCheckBox;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseListPopup<T> extends BasePopup<List<T>>
{
    /**
     * Row views in display order; the list only grows, so its indexes match the latest info list
     * only up to that list's length.
     */
    private final ArrayList<View> contentList = new ArrayList<>();

    /**
     * Ids of checked rows in the order they were checked; getValue hands out this same list, which
     * later clicks keep changing.
     */
    private final ArrayList<T> selectionList = new ArrayList<>();
    private boolean allowMultiChoose = true;

    public ChooseListPopup()
    {
        // Set container type to VERTICAL order type
        setVerticalContentType();
    }

    @Override
    public List<T> getValue() {
        return selectionList;
    }

    // Set list with popup content info
    public void setContentInfoList(PopupListContentInfo<T>[] infoList)
    {
        // Check if you have dead values in you selection
        updateSelectionForNewValues(infoList);

        // Add new content elements if you need some
        while(contentList.size() < infoList.length)
        {
            // New rows are styled for the current mode when created; rows made earlier are
            // restyled only by turnOnMultiChoose or turnOffMultiChoose.
            View content = addContent(R.layout.popup_radio_element);
            updateButtonContent(content);

            contentList.add(content);
        }

        // Update content for elements
        for(int i = 0; i < contentList.size(); i++)
        {
            View content = contentList.get(i);

            // Example: with 5 rows and 3 infos, rows 3 and 4 are hidden but keep their views for a
            // later, longer list.
            if(infoList.length <= i)// Hide not used elements
                content.setVisibility(View.GONE);
            else// Update content info
            {
                content.setVisibility(View.VISIBLE);
                final PopupListContentInfo<T> info = infoList[i];

                // Update view info
                TextView nameLabel = (TextView)content.findViewById(R.id.name_label);
                nameLabel.setText(info.name);

                TextView descriptionLabel = (TextView)content.findViewById(R.id.description_label);
                descriptionLabel.setText(info.description);

                // Settings for selection button (checkbox)
                StyleCheckBox button = (StyleCheckBox)content.findViewById(R.id.button);
                // The old listener from an earlier call is dropped first, so setChecked cannot fire
                // it with that call's id and alter the selection.
                button.setOnCheckedChangeListener(null);
                // The box shows whether this id survived in the selection, so a reused row does
                // not keep the check state of the option it showed before.
                button.setChecked(selectionList.contains(info.id));

                // Set selection manager listener
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(allowMultiChoose)
                        {
                            if(b)
                                selectionList.add(info.id);
                            else
                                selectionList.remove(info.id);
                        }
                        else
                        {
                            // In single mode, unchecking the selected row checks it again, so a
                            // radio row is replaced only by checking another; the ids are compared
                            // both by reference and by equals so that a null id also matches.
                            if(b)
                            {
                                // Clearing before adding keeps at most one id in single mode; the
                                // unchecks that follow fire the other rows' listeners with b
                                // false, which change nothing unless those rows share this id.
                                selectionList.clear();
                                selectionList.add(info.id);
                                unCheckAllRadioButtonExcept(compoundButton);
                            }
                            else if(selectionList.size() > 0
                                    && (selectionList.get(0) == info.id
                                        || (info.id != null && info.id.equals(selectionList.get(0)))))
                                compoundButton.setChecked(true);
                        }
                    }
                });
            }
        }
    }

    private void updateSelectionForNewValues(PopupListContentInfo<T>[] infoList)
    {
        // Walks backwards so that removals do not shift entries not yet checked; an id is kept
        // only if some info has an equal non-null id, so a null id is always dropped.
        for(int i = selectionList.size() - 1; i >= 0; i--)
        {
            T checkValue = selectionList.get(i);
            boolean hasValue = false;

            for(PopupListContentInfo<T> value : infoList)
            {
                if(value.id != null && value.id.equals(checkValue))
                {
                    hasValue = true;
                    break;
                }
            }

            if(!hasValue)
                selectionList.remove(checkValue);
        }
    }

    public void selectOption(int i)
    {
        // The index counts hidden rows too, and one past the row count is ignored; checking an
        // unchecked box fires its listener, which updates the selection just as a tap would.
        if(contentList.size() > i)
            ((StyleCheckBox)contentList.get(i).findViewById(R.id.button)).setChecked(true);
    }

    private void unCheckAllRadioButtonExcept(Button exceptionButton)
    {
        for(View view : contentList)
        {
            StyleCheckBox button = (StyleCheckBox) view.findViewById(R.id.button);
            // Compared by reference, so only the row that was just checked stays checked.
            if(button != exceptionButton)
                button.setChecked(false);
        }
    }

    // Change view to make multi choose available
    public void turnOnMultiChoose()
    {
        allowMultiChoose = true;
        updateButtons();
    }

    // Change view to make multi choose not available
    public void turnOffMultiChoose()
    {
        allowMultiChoose = false;
        updateButtons();
    }

    // Update style for all button elements
    private void updateButtons()
    {
        for(View content : contentList)
            updateButtonContent(content);
    }

    // Update button content
    private void updateButtonContent(View content)
    {
        StyleCheckBox button = (StyleCheckBox) content.findViewById(R.id.button);

        if(allowMultiChoose)
            button.setCheckBoxStyle();
        else
            button.setRadioButtonStyle();
    }
}
