/*
 * Builds one checkbox row per Content item and keeps selectionList in step with taps. Each tap
 * updates the list, then updateRows redraws every row's check state from it, so the list, not the
 * widget, decides what shows as checked. Whichever setChooseListener overload ran last decides
 * single or multiple choice, which listener the confirm button calls and how rows are styled.
 * setContentList must run before setSelection, since checkSelection and updateRows read
 * contentList and rowList.
 */
package dk.dortenix.autoapps.UtilityGroup.Popup;

import android.view.View;
import android.widget.TextView;

import dk.dortenix.autoapps.UtilityGroup.Style.StyleCheckBox;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of Content rows with checkbox or radio styling; selectionList holds the pending
 * picks and confirmedSelectionList the last confirmed ones that cancel restores.
 */
public class ListPopup extends BasePopup<Integer> {

    /**
     * Row views in the same order as contentList, so index i of both refers to the same item.
     */
    private final ArrayList<View> rowList = new ArrayList<>();
    private ArrayList<Content> contentList;
    private final ArrayList<Content> selectionList = new ArrayList<>();
    private final ArrayList<Content> confirmedSelectionList = new ArrayList<>();

    private TextView valueView;

    /**
     * Changed only by the setChooseListener overloads and read whenever a row is tapped or
     * redrawn.
     */
    private boolean allowMultiChoose = true;
    private OnChooseListener chooseListener;
    private OnChooseListListener chooseListListener;

    public ListPopup() {
    }

    public void setContentList(List<Content> contentList) {
        // The caller's list is copied, so later changes to it do not reach the rows.
        this.contentList = new ArrayList<>(contentList);

        setVerticalContentType();

        // Drops earlier picks that are not in the new list before the rows are drawn from
        // selectionList.
        checkSelection();

        recreateButtons();

        // Each call replaces the confirm listener. Single choice reports the first pick, or null
        // when nothing is picked. The multi-choice listener receives the live selectionList
        // itself.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allowMultiChoose && chooseListListener != null) {
                    chooseListListener.onChoose(selectionList);
                } else if (!allowMultiChoose && chooseListener != null) {
                    chooseListener.onChoose(selectionList.isEmpty() ? null : selectionList.get(0));
                }
                // Confirming after the callback makes this pick the state that cancel returns to.
                confirmSelection();
                updateLabel();
                hide();
            }
        });
    }

    private void recreateButtons() {
        // rowList is cleared along with the popup's rows so its indices match contentList again.
        clearContent();
        rowList.clear();

        for (int index = 0; index < contentList.size(); index++) {
            View listRow = addContent(R.layout.popup_radio_element);
            rowList.add(listRow);

            final int currentIndex = index;
            StyleCheckBox button = (StyleCheckBox) listRow.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickButton(currentIndex);
                }
            });
        }

        updateRows();
    }

    private void clickButton(int i) {
        View row = rowList.get(i);
        Content content = contentList.get(i);

        StyleCheckBox checkBox = (StyleCheckBox) row.findViewById(R.id.button);
        // The checked state read in the click handler decides between add and remove. In single
        // choice removeContent does nothing, so tapping the picked radio leaves it picked once
        // updateRows redraws it.
        if (checkBox.isChecked()) {
            addContent(content);
        } else {
            removeContent(content);
        }

        updateRows();
    }

    private void addContent(Content content) {
        // Clearing before adding keeps at most one pick in single choice.
        if (!allowMultiChoose) {
            selectionList.clear();
        }

        selectionList.add(content);
    }

    private void removeContent(Content content) {
        if (allowMultiChoose) {
            selectionList.remove(content);
        }
    }

    private void updateRows() {
        for (int index = 0; index < contentList.size(); index++) {

            View row = rowList.get(index);
            Content content = contentList.get(index);

            updateRow(row, content);
        }
    }

    private void updateRow(View row, Content content) {
        StyleCheckBox checkBox = (StyleCheckBox) row.findViewById(R.id.button);
        if (allowMultiChoose) {
            checkBox.setCheckBoxStyle();
        } else {
            checkBox.setRadioButtonStyle();
        }

        boolean isSelect = selectionList.contains(content);

        checkBox.setChecked(isSelect);

        TextView nameLabel = (TextView) row.findViewById(R.id.name_label);
        nameLabel.setText(content.getName());

        TextView descriptionLabel = (TextView) row.findViewById(R.id.description_label);
        // The description line is always blanked, because Content provides only a name.
        descriptionLabel.setText(null);
    }

    /**
     * Removes picks that contentList does not contain by equals(). The index steps back after a
     * removal so the element shifted into that slot is also checked; for example, removing index 1
     * of three moves the old index 2 into slot 1.
     */
    private void checkSelection() {
        for (int index = 0; index < selectionList.size(); index++) {
            Content checkContent = selectionList.get(index);

            if (!contentList.contains(checkContent)) {
                selectionList.remove(index);
                index--;
            }
        }
    }

    public void setLabel(TextView label) {
        valueView = label;
    }

    /**
     * Shows nothing when there is no pick and the name when there is exactly one; with two or more
     * picks the label keeps its earlier text.
     */
    private void updateLabel() {
        if (valueView != null) {
            if (selectionList.size() == 0) {
                valueView.setText(null);
            } else if (selectionList.size() == 1) {
                valueView.setText(selectionList.get(0).getName());
            }
        }
    }

    /**
     * Switches to single choice; any stored multi-choice listener stays set but is no longer
     * called.
     */
    public void setChooseListener(OnChooseListener chooseListener) {
        allowMultiChoose = false;
        this.chooseListener = chooseListener;
    }

    public void setChooseListener(OnChooseListListener chooseListListener) {
        allowMultiChoose = true;
        this.chooseListListener = chooseListListener;
    }

    /**
     * Replaces and confirms the pick at once, so a later cancel returns here, then filters it
     * against contentList and redraws.
     */
    public void setSelection(Content content) {
        selectionList.clear();
        selectionList.add(content);
        confirmSelection();

        checkSelection();
        updateRows();
        updateLabel();
    }

    public void setSelection(ArrayList<Content> content) {
        selectionList.clear();
        selectionList.addAll(content);
        confirmSelection();

        checkSelection();
        updateRows();
        updateLabel();
    }

    private void confirmSelection() {
        confirmedSelectionList.clear();
        confirmedSelectionList.addAll(selectionList);
    }

    @Override
    protected void cancel() {
        setSelection(confirmedSelectionList);
    }

    @Override
    public Integer getValue() {
        return null;
    }

    public interface OnChooseListener {
        void onChoose(Content chooseData);
    }

    public interface OnChooseListListener {
        void onChoose(List<Content> chooseDataList);
    }

    public interface Content {
        String getName();
    }
}
