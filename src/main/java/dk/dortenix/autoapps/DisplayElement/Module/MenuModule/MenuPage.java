/*
 * Builds a 3×3 grid of menu tiles inside the dashboard layout and binds them to a list of
 * SegueInfo entries. The constructor inflates the tiles once. updateButtons then fills them in
 * order, hides the unused ones and sends each click to the handler with that tile's entry.
 */
package dk.dortenix.autoapps.DisplayElement.Module.MenuModule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.List;

public class MenuPage extends ModulePage {

    /**
     * Capacity 9: three rows of three tiles.
     */
    private ArrayList<MenuSeguePanel> seguePanelList = new ArrayList<>(9);


    public MenuPage() {
        super(R.layout.dashboard);
        createSeguePanels();
    }

    private void createSeguePanels() {
        // Keeps a second call from adding another set of tiles.
        if (seguePanelList.size() > 0) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(Utility.context);
        int[] segueRowList = new int[]{R.id.segue_row_1, R.id.segue_row_2, R.id.segue_row_3};
        for (int segueRowIndex : segueRowList) {
            ViewGroup segueRow = (ViewGroup) findViewById(segueRowIndex);
            for (int index = 0; index < 3; index++) {
                // The dashboard_button root must be a MenuSeguePanel for this cast. It is inflated
                // unattached and then added to the row.
                MenuSeguePanel seguePanel = (MenuSeguePanel) inflater.inflate(R.layout.dashboard_button, segueRow, false);
                segueRow.addView(seguePanel);
                seguePanelList.add(seguePanel);
            }
        }
    }

    public void updateButtons(List<SegueInfo> segueList, VisualStyle.MenuStyle style, final MenuButtonHandler buttonHandler) {
        for (int index = 0; index < seguePanelList.size(); index++) {
            MenuSeguePanel seguePanel = seguePanelList.get(index);

            // Entries beyond nine are ignored; with fewer entries the trailing tiles are hidden.
            if (segueList.size() <= index) {
                seguePanel.hide();
                continue;
            }

            // Final, so each click listener keeps the entry for its own tile.
            final SegueInfo info = segueList.get(index);

            seguePanel.show(info, style, new View.OnClickListener() {
                public void onClick(View view) {
                    buttonHandler.action(info);
                }
            });
        }
    }

    public interface MenuButtonHandler {
        void action(SegueInfo info);
    }
}
