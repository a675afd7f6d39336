/*
 * Lays out the department picker screen: a department list, and a filter panel whose popup shows
 * the filter choices and passes the picked one to the listener given at construction. The owning
 * module pushes in the filter list, the current selection, the total department count and each new
 * department list. The filter panel shows only when both counts pass fixed thresholds. The
 * department list is sorted before it is displayed.
 */
package dk.dortenix.autoapps.DisplayElement.Module.DepartmentList;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentInfo;
import dk.dortenix.autoapps.DataManager.LocaleData.LocaleKey;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.autoapps.UtilityGroup.Popup.ListPopup;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DepartmentListPage extends ModulePage {

    /**
     * Both counts start at 0, so the filter panel stays hidden until setDepartmentCount and
     * setFilterList supply values.
     */
    private int departmentCount, filterCount;
    private final ListPopup departmentPopup = new ListPopup();

    public DepartmentListPage(ListPopup.OnChooseListener chooseListener) {
        super(R.layout.department_list_layout);

        this.departmentPopup.setBackgroundColor(0x44000000);
        // The popup is added as a child of the page and opened from the filter button.
        addView(this.departmentPopup);

        View filterButton = findViewById(R.id.filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                departmentPopup.show();
            }

        });
        this.departmentPopup.hideClearButton();
        this.departmentPopup.titleLabel.setText("Vælg mærke");
        this.departmentPopup.setLabel((TextView)findViewById(R.id.filter_label));

        this.departmentPopup.setChooseListener(chooseListener);
    }

    @Override
    public String getTitle() {
        return LocaleKey.DepartmentsScreenTitle.getLocaleValue();
    }

    @Override
    public String getName() {
        return "Departments List";
    }

    public void setDepartmentCount(int count) {
        this.departmentCount = count;
        updateFilterPanel();
    }

    public void setFilterList(List<DepartmentFilter> filterList) {
        this.filterCount = filterList.size();
        updateFilterPanel();

        // Java generics do not let a List<DepartmentFilter> pass as a List<ListPopup.Content>, so
        // the items are copied into a list of the wider type.
        ArrayList<ListPopup.Content> contentList = new ArrayList<>(filterList.size());
        for (DepartmentFilter filter : filterList) {
            contentList.add(filter);
        }
        this.departmentPopup.setContentList(contentList);
    }

    public void setFilter(DepartmentFilter filter) {
        this.departmentPopup.setSelection(filter);
    }

    private void updateFilterPanel() {
        // As the module builds it, the filter count includes the no-filter entry. The panel
        // therefore needs at least two real filters and four departments. For example, 5
        // departments with a count of 3 shows it, while 3 departments hide it.
        boolean panelVisible = (this.departmentCount >= 4 && this.filterCount >= 3);
        findViewById(R.id.filter_panel).setVisibility(panelVisible ? View.VISIBLE : View.GONE);
    }

    public void setDepartmentList(final List<DepartmentInfo> departmentList, final OnChooseListener listener) {
        // Sorts the caller's list in place. Departments with a distance come first, nearest first,
        // and those without one follow. Equal or missing distances fall back to case-insensitive
        // title order. For example, 300 m and 1200 m come first, then two undistanced ones by
        // title.
        Collections.sort(departmentList, new Comparator<DepartmentInfo>() {

            @Override
            public int compare(DepartmentInfo department1, DepartmentInfo department2) {
                if (department1.distance == null && department2.distance != null) {
                    return 1;
                }
                if (department1.distance != null && department2.distance == null) {
                    return -1;
                }
                // Reached only when both distances are null or both are set. The equals check
                // sends equal distances on to the title comparison.
                if (department1.distance != null && !department1.distance.equals(department2.distance)) {
                    return department1.distance.compareTo(department2.distance);
                }
                return department1.title.compareToIgnoreCase(department2.title);
            }

        });

        DepartmentInfo[] departmentInfoList = new DepartmentInfo[departmentList.size()];
        // The adapter gets an array built from the sorted list, so its positions match
        // departmentList.
        departmentList.toArray(departmentInfoList);

        DepartmentListAdapter adapter = new DepartmentListAdapter();
        adapter.changeContent(departmentInfoList);

        ListView departmentListView = (ListView)findViewById(R.id.list_view);
        departmentListView.setDivider(new ColorDrawable(VisualStyle.instance.list.separatorColor));
        departmentListView.setAdapter(adapter);

        departmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long l) {
                // itemIndex indexes the same sorted list the adapter shows, so the tapped row maps
                // to its department.
                DepartmentInfo department = departmentList.get(itemIndex);
                listener.onChooseDepartment(department);
            }

        });
    }

    /**
     * Receives the tapped department. The module passes a new listener with each list.
     */
    public interface OnChooseListener {
        void onChooseDepartment(DepartmentInfo department);
    }

}
