/*
 * Feeds the garage list view from a list of CarInfo, building or reusing a GarageCarElementView
 * for each position. Every row gets swipe handling whose delete and tap actions call the delegate
 * with that row's car. The list is public and is replaced or changed by the owning page, which
 * must call notifyDataSetChanged afterwards.
 */
package dk.dortenix.autoapps.DisplayElement.Module.GarageModule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import dk.dortenix.autoapps.DataManager.GarageData.CarInfo;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.ArrayList;
import java.util.List;

public class GarageCarListAdapter extends BaseAdapter {

    public interface Delegate {
        void showCar(CarInfo carInfo);
        void deleteCar(CarInfo carInfo);
    }

    public Delegate delegate;
    public List<CarInfo> carInfoList = new ArrayList<CarInfo>();

    public GarageCarListAdapter() {
        this.delegate = null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return this.carInfoList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.carInfoList.get(i);
    }

    @Override
    public long getItemId(final int i) {
        // The row id is the car's own id, widened to long.
        return this.carInfoList.get(i).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final CarInfo carInfo = this.carInfoList.get(i);
        GarageCarElementView carElementView;

        // A view is reused only if it is already a car row; any other or null view causes a fresh
        // inflate.
        if (view == null || !(view instanceof GarageCarElementView)) {
            final LayoutInflater inflater = LayoutInflater.from(Utility.context);
            carElementView = (GarageCarElementView)inflater.inflate(R.layout.garage_car_element, viewGroup, false);
        }
        else {
            carElementView = (GarageCarElementView)view;
        }

        // Data and handlers are set again on every call, so a reused row's delete and tap actions
        // refer to the car now at this position, not the one it showed before.
        carElementView.setCarInfo(carInfo);
        carElementView.enableSwipe(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.deleteCar(carInfo);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.showCar(carInfo);
                }
            }
        });

        return carElementView;
    }
}
