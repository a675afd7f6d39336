/*
 * Runs a parking or way assistant screen: setParameters picks the assistant type from the "type"
 * parameter and builds a matching page, prepare loads the saved record, and showFirstPage shows
 * the page and adds a map fragment. The module is the page's delegate, so the page's buttons and
 * popups call back here, and the map reports resolved addresses back to the page. Saving and
 * clearing go through the parking data manager and block the interface while the request runs. Two
 * helpers then switch the page and the map together between an entry state and a control state.
 */
package dk.dortenix.autoapps.DisplayElement.Module.MapAssistantModule;

import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.ParkingData.ParkingDataManager;
import dk.dortenix.autoapps.DataManager.ParkingData.ParkingInfo;
import dk.dortenix.autoapps.DataManager.SegueInfo;
import dk.dortenix.autoapps.DisplayElement.DisplayElement;
import dk.dortenix.autoapps.DisplayElement.Module.BaseModule.BaseModule;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.util.HashMap;

public class MapAssistantModule extends BaseModule implements MapAssistantPage.Delegate {
    /**
     * Loads, stores and clears the saved assistant record for prepare, updateParking and clear.
     */
    private final ParkingDataManager dataManager = new ParkingDataManager();

    private ParkMapFragment map;
    private MapAssistantPage page;

    private ParkingInfo.AssistantType moduleType;
    /**
     * The saved record for this module's type, or null when there is none; it decides which state
     * the page and map start in, and it is replaced after each successful save or clear.
     */
    private ParkingInfo info;

    @Override
    public void setParameters(HashMap<String, String> parameters) {
        super.setParameters(parameters);

        if (parameters == null) {
            moduleType = null;
        }
        else {
            // "way" and "way_help" both select the way assistant; any other value, or no "type"
            // key, leaves moduleType as it was, while a null map resets it to null.
            String typeValue = parameters.get("type");
            if (typeValue != null) {
                if (typeValue.equals("way") ||
                        typeValue.equals("way_help")) {
                    moduleType = ParkingInfo.AssistantType.WayAssistant;
                }
                else if (typeValue.equals("parking")) {
                    moduleType = ParkingInfo.AssistantType.ParkingAssistant;
                }
            }
        }

        // The page is built only for a known type; without one, prepare reports the bad
        // parameters and no page is shown.
        if (moduleType != null) {
            page = new MapAssistantPage(moduleType);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removes the map fragment that initMapFragment added to the fragment manager.
        getFragmentManager().beginTransaction().remove(map).commit();
        map = null;
    }

    @Override
    public void prepare(final DisplayElement.PrepareHandler handler) {
        // A null type means setParameters found no usable "type" value, so preparation fails
        // before any data request.
        if (moduleType == null) {
            Exception error = new ApplicationException("Incorrect module parameters");
            handler.prepareFailed(error);
            return;
        }

        dataManager.getAssistantInfo(new BaseDataManager.InfoRequestHandler<ParkingInfo>() {
            @Override
            public void handleResponse(ParkingInfo response) {
                // A stored record of the other type is ignored: a way record seen by a parking
                // module leaves info null, so the page opens in the entry state. Preparation
                // completes in both cases.
                if (response != null && response.type == moduleType)
                    info = response;
                else
                    info = null;

                handler.prepareCompleted(DisplayElement.DisplayType.Default);
            }
            @Override
            public void handleError(Exception error) {
                handler.prepareFailed(error);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runtime permission results exist from API level 23, and map is null until the first page
        // has been shown, so both are checked before forwarding.
        if (Build.VERSION.SDK_INT >= 23 && map != null) {
            map.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void showFirstPage() {
        // The delegate is set before the page is shown so its buttons can call back here; the map
        // fragment must exist before initPageState, because both state helpers call
        // map.changeState.
        page.delegate = this;
        showPage(page);

        initMapFragment();
        initPageState();
    }

    private void initMapFragment() {
        map = new ParkMapFragment();
        // Each address the map resolves is pushed into the page's address label.
        map.setDelegate(new ParkMapFragment.MapDelegate() {
            @Override
            public void changeAddress(String address) {
                page.setAddress(address);
            }
        });

        // Without a saved record the map starts in car-choosing mode; otherwise it is given the
        // saved car position.
        if (info == null) {
            map.changeState(ParkMapFragment.State.ChoosingCar);
        }
        else {
            map.setCarLocation(info.coordinate);
            map.changeState(ParkMapFragment.State.SelectCar);
        }

        getFragmentManager().beginTransaction().add(R.id.map_container, map).commit();
    }

    /**
     * With no record, the page fields are emptied and the entry state is set; otherwise the saved
     * expiration and reminder are copied into the page before switching to the control state.
     */
    private void initPageState() {
        if (info == null)
            setParkingTaskState();
        else {
            page.setExpirationDate(info.expirationTime);
            page.setReminderMinutesAmount(info.remindMinutesAmount);
            setParkingControlState();
        }
    }

    @Override
    public void updateParking() {
        // The record is built from the map's current car position and the page's fields; without a
        // position nothing is saved and the interface is not blocked.
        LatLng location = map.getCarLocation();
        if (location == null) {
            delegate.showError(new ApplicationException("Google map service is unavailable"));
            return;
        }

        delegate.blockUserInterface();

        final ParkingInfo parkingInfo = new ParkingInfo(moduleType);
        parkingInfo.coordinate = location;
        parkingInfo.expirationTime = page.getExpirationDate();
        parkingInfo.remindMinutesAmount = page.getReminderMinutesAmount();
        // Any non-null reminder amount, including 0, turns reminding on; only a null amount turns
        // it off.
        parkingInfo.needToRemind = (parkingInfo.remindMinutesAmount != null);

        // The address is resolved first and stored in the record, then the record is saved. Only
        // after the save succeeds is the interface unblocked, info replaced and the control state
        // set.
        map.getAddress(new BaseDataManager.InfoRequestHandler<String>() {
            @Override
            public void handleResponse(String address) {
                parkingInfo.address = address;

                dataManager.setAssistantInfo(parkingInfo, new BaseDataManager.EmptyRequestHandler() {
                    @Override
                    public void handleResponse() {
                        delegate.unblockUserInterface();
                        info = parkingInfo;
                        setParkingControlState();

                        Utility.showToast(R.string.operation_complete);
                    }
                    @Override
                    public void handleError(Exception error) {
                        delegate.showError(error);
                    }
                });
            }

            @Override
            public void handleError(Exception error) {
                delegate.showError(new ApplicationException("Google map service is unavailable"));
            }
        });
    }

    @Override
    public void showMe() {
        map.changeState(ParkMapFragment.State.SelectUser);
    }

    @Override
    public void showCar() {
        map.changeState(ParkMapFragment.State.SelectCar);
    }

    @Override
    public void share() {
        LatLng location = map.getCarLocation();

        // The shared text is a map link built from the car position as "latitude,longitude", and
        // the subject set below depends on the assistant type.
        String link = "http://www.google.com/maps/place/" + location.latitude + "," + location.longitude;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);

        switch (moduleType) {
            case ParkingAssistant:
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "parking");
                break;
            case WayAssistant:
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "placing");
                break;
        }

        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @Override
    public void clear() {
        delegate.blockUserInterface();

        // After a successful clear the module drops its record and returns page and map to the
        // entry state, which also empties the page's time and reminder fields.
        dataManager.clearAssistantInfo(new BaseDataManager.EmptyRequestHandler() {
            @Override
            public void handleResponse() {
                delegate.unblockUserInterface();
                info = null;
                setParkingTaskState();
            }
            @Override
            public void handleError(Exception error) {
                delegate.showError(error);
            }
        });
    }

    @Override
    public void clearCarLocation() {
        // Only the map's car marker is cleared; the saved record is left as it is.
        map.clearCarLocation();
    }

    @Override
    public void showWayHelp() {
        // Opens another module of kind "Page", chosen by its slug parameter.
        HashMap<String,String> parameters = new HashMap<>();
        parameters.put("slug", "wayhelp_contact");
        SegueInfo segueInfo = new SegueInfo("Page", parameters);
        delegate.showModule(segueInfo);
    }

    /**
     * Entry state: both page fields empty, page in Parking state, map in car-choosing mode.
     */
    private void setParkingTaskState() {
        page.setExpirationDate(null);
        page.setReminderMinutesAmount(null);
        page.changeState(MapAssistantPage.State.Parking);
        map.changeState(ParkMapFragment.State.ChoosingCar);
    }

    /**
     * Control state: the page shows its control buttons and the map switches to SelectCar.
     */
    private void setParkingControlState() {
        page.changeState(MapAssistantPage.State.Control);
        map.changeState(ParkMapFragment.State.SelectCar);
    }
}
