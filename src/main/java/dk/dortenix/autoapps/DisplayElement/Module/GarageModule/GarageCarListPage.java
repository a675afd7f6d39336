/*
 * Shows the user's cars in a list, sorted by plate number, or shows an info label and a create
 * button when there are none. The page owns a GarageCarListAdapter and forwards its show and
 * delete requests to its own delegate, so listeners attach only to this page. setCarList, addCar
 * and removeCar change the adapter's list and then call updateInterface, which re-sorts it and
 * refreshes the view.
 */
package dk.dortenix.autoapps.DisplayElement.Module.GarageModule;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import dk.dortenix.autoapps.DataManager.GarageData.CarInfo;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.ModulePage;
import dk.dortenix.uacba.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GarageCarListPage extends ModulePage {

    public interface Delegate {
        void createCar();
        void showCar(CarInfo carInfo);
        void deleteCar(CarInfo carInfo);
    }

    public Delegate delegate;
    private GarageCarListAdapter carListAdapter = new GarageCarListAdapter();

    public GarageCarListPage() {
        super(R.layout.garage_car_list);

        // The adapter's delegate is a bridge that reads this page's delegate at call time, so the
        // page's delegate can be set or replaced after construction.
        this.carListAdapter.delegate = new GarageCarListAdapter.Delegate() {
            @Override
            public void showCar(CarInfo carInfo) {
                if (delegate != null) {
                    delegate.showCar(carInfo);
                }
            }

            @Override
            public void deleteCar(CarInfo carInfo) {
                if (delegate != null) {
                    delegate.deleteCar(carInfo);
                }
            }
        };

        ListView listView = (ListView)findViewById(R.id.car_list);
        listView.setAdapter(this.carListAdapter);

        initCreateCarButton();
        // Runs once at construction with the empty starting list, so the empty-state label and
        // button show first.
        updateInterface();
    }

    @Override
    public String getName() {
        return "Garage Cars List";
    }

    @Override
    public Integer getTitleID() {
        return R.string.garage_car_list_title;
    }

    @Override
    public Integer getOptionButtonImage() {
        return R.drawable.icn_top_add;
    }

    private void initCreateCarButton() {
        final Button createButton = (Button)findViewById(R.id.create_car_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.createCar();
                }
            }
        });
    }

    public void setCarList(List<CarInfo> carList) {
        // The given list itself becomes the adapter's list. Later sorting and adding therefore
        // change the caller's list too.
        this.carListAdapter.carInfoList = carList;
        updateInterface();
    }

    public void addCar(CarInfo carInfo) {
        this.carListAdapter.carInfoList.add(carInfo);
        updateInterface();
    }

    public void removeCar(CarInfo carInfo) {
        // Removal uses CarInfo's equals, so it depends on how that class defines equality.
        this.carListAdapter.carInfoList.remove(carInfo);
        updateInterface();
    }

    public void setInfoAction(Runnable action) {
        addTermsLinkForLabel(R.id.empty_list_info);
    }

    private void updateInterface() {
        // A null list counts as empty. Only then are the info label and create button shown.
        final boolean emptyList = this.carListAdapter.carInfoList == null || this.carListAdapter.carInfoList.isEmpty();
        findViewById(R.id.empty_list_info).setVisibility(emptyList ? View.VISIBLE : View.GONE);
        findViewById(R.id.create_car_button).setVisibility(emptyList ? View.VISIBLE : View.GONE);

        if (!emptyList) {
            // Sorts in place by plate number, ignoring case, so "ab12" and "AB12" compare equal,
            // and cars added later still land in order.
            Collections.sort(this.carListAdapter.carInfoList, new Comparator<CarInfo>() {
                @Override
                public int compare(CarInfo car1, CarInfo car2) {
                    return car1.plateNumber.compareToIgnoreCase(car2.plateNumber);
                }
            });
        }

        // Refreshes the rows after every change, including when the list is empty.
        this.carListAdapter.notifyDataSetChanged();
    }
}
