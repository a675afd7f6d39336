/*
 * Builds one row view per department, holding the title, a two-line address, a distance text and
 * an icon. The shared style manager is applied to the row before the icon starts loading.
 */
package dk.dortenix.autoapps.DisplayElement.Module.DepartmentList;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.DepartmentData.DepartmentInfo;
import dk.dortenix.autoapps.UtilityGroup.BaseListAdapter;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class DepartmentListAdapter extends BaseListAdapter<DepartmentInfo> {

    private final StyleViewManager styleViewManager = new StyleViewManager();

    @Override
    protected View getView(@NonNull DepartmentInfo source, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)Utility.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call, and convertView is not reused.
        View listView = inflater.inflate(R.layout.department_list_element, parent, false);

        final TextView nameTextView = (TextView)listView.findViewById(R.id.department_name);
        nameTextView.setText(source.title);

        TextView addressTextView = (TextView)listView.findViewById(R.id.department_address);
        // The second line is zip and city, or the city alone when zipCode is empty. For example,
        // zip "1234" and city "X" give "1234 X".
        String address = source.address + "\n" + (source.zipCode.length() == 0 ? source.city : source.zipCode + " " + source.city);
        addressTextView.setText(address);

        TextView distanceTextView = (TextView)listView.findViewById(R.id.distance);
        String distance;
        // A null distance sets null text, which leaves the field blank. Values of 1000 or more
        // show kilometres with one truncated decimal. With integer metres, 1590 gives 1590/1000 =
        // 1 and (1590/100)%10 = 5, so "1.5 km". A value of 750 gives "750 m".
        if (source.distance == null) {
            distance = null;
        } else if (source.distance >= 1000) {
            distance = (source.distance / 1000) + "." + ((source.distance / 100) % 10) + " km";
        } else {
            distance = source.distance + " m";
        }
        distanceTextView.setText(distance);

        this.styleViewManager.styleView(listView);

        ImageView imageView = (ImageView)listView.findViewById(R.id.department_icon);
        ImageManager.instance.loadImage(imageView, source.icon);

        return listView;
    }

}
