/*
 * Renders one car row in the garage list and lets the user swipe it aside to reveal a delete
 * button underneath. setCarInfo fills the row's image, plate, description and service-date labels
 * from a CarInfo. enableSwipe then wires the delete click and a swipe/tap touch listener on the
 * car panel, and disableSwipe removes both and slides the panel back. The panel and the delete
 * button overlap, so the panel's horizontal translation decides whether the button can be reached.
 */
package dk.dortenix.autoapps.DisplayElement.Module.GarageModule;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.dortenix.autoapps.DataManager.GarageData.CarInfo;
import dk.dortenix.autoapps.UtilityGroup.ImageManager;
import dk.dortenix.autoapps.UtilityGroup.OnSwipeListener;
import dk.dortenix.autoapps.UtilityGroup.Style.StyleViewManager;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

public class GarageCarElementView extends LinearLayout {

    public GarageCarElementView(Context context) {
        super(context);
    }

    public GarageCarElementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GarageCarElementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCarInfo(CarInfo carInfo) {
        ImageView carIcon = (ImageView)findViewById(R.id.car_icon);
        // The icon is reset to the placeholder before loading, so a reused row does not keep the
        // previous car's image.
        carIcon.setImageResource(R.drawable.car_placeholder);

        ImageManager.instance.loadImage(carIcon, carInfo.icon);

        TextView carNumber = (TextView)findViewById(R.id.car_number);
        carNumber.setText(carInfo.plateNumber);

        TextView carInfoView = (TextView)findViewById(R.id.car_info);
        carInfoView.setText(carInfo.brand + ", " + carInfo.model + '\n' + carInfo.variant);

        View serviceInfoContainer = findViewById(R.id.service_info_container);
        // The service block is hidden only when both dates are null. If just one is set, both
        // labels are still filled, and the missing one gets whatever parseFutureDate returns for
        // null.
        if (carInfo.nextServiceDate == null && carInfo.nextRustServiceDate == null) {
            serviceInfoContainer.setVisibility(View.GONE);
        }
        else {
            serviceInfoContainer.setVisibility(View.VISIBLE);
        }

        TextView serviceTime = (TextView)findViewById(R.id.service_time_label);
        serviceTime.setText(Utility.parseFutureDate(carInfo.nextServiceDate));

        TextView rustServiceTime = (TextView)findViewById(R.id.rust_service_time_label);
        rustServiceTime.setText(Utility.parseFutureDate(carInfo.nextRustServiceDate));

        View deleteButton = findViewById(R.id.delete_button);
        View carInfoPanel = findViewById(R.id.car_panel);

        // setZ exists only from API 21. Raising the panel above the delete button keeps the button
        // covered until the panel is swiped away; older versions keep the layout's drawing order.
        if (Build.VERSION.SDK_INT >= 21){
            deleteButton.setZ(0);
            carInfoPanel.setZ(1000);
        }

        StyleViewManager.instance().styleView(this);
    }

    public void enableSwipe(final View.OnClickListener deleteClickHandler, final Runnable onTapHandler) {
        final Button deleteButton = (Button)findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(deleteClickHandler);

        final View infoPanel = findViewById(R.id.car_panel);
        infoPanel.setOnTouchListener(new OnSwipeListener() {
            @Override
            public void onSwipeLeft() {
                // Slide distance comes from the device width and the button's position. For
                // example, width 1080 with button left 880 and width 200 gives (1080 - 880) * 2 -
                // 200 = 200, so the panel moves 200 px left.
                final int maxX = (Utility.deviceWidth - deleteButton.getLeft()) * 2 - deleteButton.getWidth();
                infoPanel.animate().translationX(-maxX);
            }

            @Override
            public void onSwipeRight() {
                // A right swipe returns the panel to rest, covering the delete button again.
                infoPanel.animate().translationX(0);
            }

            @Override
            public void onTap() {
                onTapHandler.run();
            }
        });
    }

    public void disableSwipe() {
        final Button deleteButton = (Button)findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(null);

        final View infoPanel = findViewById(R.id.car_panel);
        infoPanel.setOnTouchListener(null);
        // Resetting the translation covers the delete button again if the row was left swiped
        // open.
        infoPanel.animate().translationX(0);
    }
}
