/*
 * Shows a map with a car marker and a person marker, lets the user drag the car marker to a
 * parking spot, and sends a street address for the car position to a delegate. Setup runs from
 * onResume through a permission check to getMapAsync. onMapReady then creates the markers and, if
 * permission is held, a GoogleApiClient whose onConnected subscribes to fused location updates.
 * GPS fixes, the end of a drag and state changes all lead to updateMarkers, which moves and
 * recolours both markers and looks up the address again. The car position falls back from
 * carLocation to gpsLocation to a fixed default, and State decides which marker is draggable,
 * highlighted and centred.
 */
package dk.dortenix.autoapps.DisplayElement.Module.MapAssistantModule;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dortenix.autoapps.DataManager.BaseDataManager;
import dk.dortenix.autoapps.DataManager.ParkingData.ParkingDataManager;
import dk.dortenix.autoapps.UtilityGroup.ApplicationException;
import dk.dortenix.autoapps.UtilityGroup.Style.VisualStyle;
import dk.dortenix.autoapps.UtilityGroup.Utility;
import dk.dortenix.uacba.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ParkMapFragment extends MapFragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMarkerDragListener {

    /**
     * Fallback position before any GPS fix. onLocationChanged compares gpsLocation to this exact
     * instance by reference to tell that no real fix has arrived yet.
     */
    private static final LatLng defaultLocation = new LatLng(55.78333, 9.78333);
    /**
     * Address lookup tries this geocoder first and falls back to dataManager when it fails or
     * finds nothing.
     */
    private final Geocoder geocoder = new Geocoder(Utility.context, Locale.ENGLISH);
    private GoogleMap map;
    /**
     * Null means the car follows the GPS position; getCarLocation then falls back to gpsLocation
     * or the default.
     */
    private LatLng carLocation;
    private LatLng gpsLocation;
    private GoogleApiClient apiClient;
    private Marker carMarker;
    private Marker userMarker;
    private State state = State.ChoosingCar;
    private MapDelegate delegate;
    /**
     * Makes the permission and map setup run only on the first resume, so later resumes keep the
     * existing map and API client.
     */
    private boolean firstDisplay = true;
    private ParkingDataManager dataManager = new ParkingDataManager();

    public void onResume() {
        super.onResume();

        if (firstDisplay) {
            if (!checkPermission()) {
                // The map is requested later from onRequestPermissionsResult, whatever the user
                // answered.
                requestPermission();
            } else {
                this.getMapAsync(this);
            }
            firstDisplay = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates and the API client live as long as the fragment, so both end with it.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }

    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        map.setOnMarkerDragListener(this);


        initMarkers();

        if (checkPermission()) {
            // The built-in location layer stays off; userMarker shows the GPS position instead.
            map.setMyLocationEnabled(false);
            buildGoogleApiClient();
        }
        // Until a fix arrives, the default instance stands in for gpsLocation so the markers and
        // camera have a position.
        if (gpsLocation == null) {
            gpsLocation = defaultLocation;
            updateMarkers();
            showLocation(gpsLocation);
        }
    }

    /**
     * Connecting is asynchronous: location updates start only once onConnected is called back on
     * this fragment.
     */
    protected synchronized void buildGoogleApiClient() {
        apiClient = new GoogleApiClient.Builder(Utility.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        apiClient.connect();
    }

    private boolean checkPermission() {
        boolean fineLocation = ActivityCompat.checkSelfPermission(Utility.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ActivityCompat.checkSelfPermission(Utility.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse permission is enough.
        return fineLocation || coarseLocation;
    }

    private void requestPermission() {
        String[] permissionList = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // The request code is not checked when the result comes back.
        ActivityCompat.requestPermissions(getActivity(), permissionList, 1);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.getMapAsync(this);
    }

    private void initMarkers() {
        // Both markers share these options and start at the default position; the 0.5 anchors put
        // the icon's centre on the coordinate.
        MarkerOptions options = new MarkerOptions().position(defaultLocation);
        carMarker = map.addMarker(options);
        carMarker.setAnchor(0.5f, 0.5f);

        userMarker = map.addMarker(options);
        userMarker.setAnchor(0.5f, 0.5f);
    }

    private void updateMarkersIcon() {
        int carColor;
        int userColor;
        // The active marker gets the primary colour: the person in SelectUser, otherwise the car.
        if (state == State.SelectUser) {
            carColor = VisualStyle.instance.general.secondaryColor;
            userColor = VisualStyle.instance.general.primaryColor;
        } else {
            carColor = VisualStyle.instance.general.primaryColor;
            userColor = VisualStyle.instance.general.secondaryColor;
        }

        Bitmap carBitmap = Utility.createMaskImage(R.drawable.icn_map_car, carColor, R.drawable.icn_map_car_bg);
        // Null checks allow updateMarkers to run from changeState before onMapReady has created
        // the markers.
        if (carMarker != null) {
            carMarker.setIcon(BitmapDescriptorFactory.fromBitmap(carBitmap));
        }

        Bitmap userBitmap = Utility.createMaskImage(R.drawable.icn_map_person, userColor, R.drawable.icn_map_person_bg);
        if (userMarker != null) {
            userMarker.setIcon(BitmapDescriptorFactory.fromBitmap(userBitmap));
        }
    }

    private void updateMarkers() {
        LatLng car = getCarLocation();

        if (userMarker != null) {
            if (gpsLocation != null) {
                userMarker.setPosition(gpsLocation);
            }
            // Reference test: while choosing, carLocation is null, so car is the same gpsLocation
            // object and the person marker is hidden to avoid a duplicate. After a drag,
            // carLocation is a new LatLng and the person shows again.
            userMarker.setAlpha((state == State.ChoosingCar && car == gpsLocation) ? 0.0f : 1.0f);
        }

        if (carMarker != null && car != null) {
            carMarker.setPosition(car);
        }

        if (carMarker != null) {
            carMarker.setDraggable(state == State.ChoosingCar);
        }

        updateMarkersIcon();
        // Every marker refresh looks up the car address again and passes it to the delegate.
        updateAddress();
    }

    public void changeState(State newState) {
        // Entering ChoosingCar drops the chosen spot so the car follows GPS. Other states freeze
        // it: with carLocation null and GPS at G, carLocation becomes G and later fixes leave it
        // there.
        state = newState;
        if (state == State.ChoosingCar) {
            carLocation = null;
        } else if (carLocation == null) {
            carLocation = gpsLocation;
        }
        if (map != null) {
            // The camera centres on the person in SelectUser and on the car otherwise.
            if (state == State.SelectUser) {
                LatLng user = getUserLocation();
                showLocation(user);
            } else {
                LatLng car = getCarLocation();
                showLocation(car);
            }
        }
        updateMarkers();
    }

    public void clearCarLocation() {
        // Has an effect only while choosing; it puts the car back on the GPS position and
        // recentres.
        if (state == State.ChoosingCar) {
            carLocation = null;
            updateMarkers();
            showLocation(getCarLocation());
        }
    }

    public void onMarkerDragStart(Marker marker) {
        // Drag start and drag moves only record the position; the address is looked up once, at
        // drag end.
        carLocation = marker.getPosition();
    }

    public void onMarkerDrag(Marker marker) {
        carLocation = marker.getPosition();
    }

    public void onMarkerDragEnd(Marker marker) {
        carLocation = marker.getPosition();
        updateMarkers();
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {

        LocationRequest locationRequest = new LocationRequest();
        // Asks for a fix every 1000 ms at balanced power accuracy.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Permission is checked again because the update request needs it at call time.
        if (checkPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectionFailed(@NonNull ConnectionResult result) {
    }

    public void onLocationChanged(Location location) {

        LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());

        // Only the first real fix moves the camera; after that the marker moves and the view stays
        // put.
        if (gpsLocation == defaultLocation) {
            showLocation(newLocation);
        }

        gpsLocation = newLocation;
        updateMarkers();
    }

    public void setDelegate(MapDelegate delegate) {
        this.delegate = delegate;
        // Pushes the current address to the new delegate at once.
        updateAddress();
    }

    private void updateAddress() {
        getAddress(new BaseDataManager.InfoRequestHandler<String>() {
            public void handleResponse(String address) {
                // Null addresses and lookup errors are not forwarded.
                if (address != null && delegate != null) {
                    delegate.changeAddress(address);
                }
            }

            public void handleError(Exception error) {
            }
        });
    }

    public void showLocation(LatLng location) {
        if (map != null) {
            // Sets zoom 15, then centres. Does nothing before the map is ready.
            map.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
            map.moveCamera(CameraUpdateFactory.newLatLng(location));
        }
    }

    /**
     * ChoosingCar: the car follows GPS or a drag. SelectCar: the car is fixed and highlighted.
     * SelectUser: the car is fixed and the person is highlighted and centred.
     */
    public enum State {
        ChoosingCar,
        SelectCar,
        SelectUser
    }

    public void setCarLocation(LatLng location) {
        carLocation = location;
    }

    public LatLng getCarLocation() {
        // Never returns null, thanks to the two-step fallback.
        return (carLocation != null ? carLocation : (gpsLocation != null ? gpsLocation : defaultLocation));
    }

    public LatLng getUserLocation() {
        // Null until onMapReady sets the default or a fix arrives.
        return gpsLocation;
    }

    /**
     * Calls the handler once, either directly on this thread with the geocoded text or through the
     * data manager. An IOException or an empty result switches to the data manager.
     */
    public void getAddress(final BaseDataManager.InfoRequestHandler<String> handler) {
        LatLng location = getCarLocation();
        if (location == null) {
            handler.handleError(new ApplicationException("No location"));
            return;
        }

        List<Address> addressList;
        try {
            addressList = geocoder.getFromLocation(location.latitude, location.longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
            loadAddress(handler);
            return;
        }
        if (addressList == null || addressList.size() == 0) {
            loadAddress(handler);
            return;
        }
        // Builds "line, postal city", for example "Main St 1" + "7100" + "Town" gives "Main St 1,
        // 7100 Town". A missing part is left out along with its separator.
        String address = addressList.get(0).getAddressLine(0);
        String postalCode = addressList.get(0).getPostalCode();
        if (postalCode != null) {
            address += ", " + postalCode;
        }
        String city = addressList.get(0).getLocality();
        if (city != null) {
            address += " " + city;
        }

        handler.handleResponse(address);
    }

    private void loadAddress(final BaseDataManager.InfoRequestHandler<String> handler) {
        dataManager.loadAddress(getCarLocation(), handler);
    }

    public interface MapDelegate {
        void changeAddress(String address);
    }
}
