// Stand-in for Play services' LocationServices, because Play services (the app) is not here. The
// fused API hands on to android.location.LocationManager: the newest last known fix of the GPS and
// network providers that exist, then their updates until removeLocationUpdates, all on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices
{
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final class FusedLocationProviderApi
    {
        private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener)
        {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener relay = listener::onLocationChanged;
            relays.put(listener, relay);
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    Location known = manager.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                    // fastestInterval is not passed on, and each present provider sends its own
                    // updates to the same relay, so a listener can get two fixes per interval; the
                    // fused provider instead delivers one merged stream, no faster than
                    // fastestInterval.
                    manager.requestLocationUpdates(provider, request.interval, 0f, relay, Looper.getMainLooper());
                }
            }
            if (last != null) {
                final Location fix = last;
                new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(fix));
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
        {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            android.location.LocationListener relay = relays.remove(listener);
            if (relay != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(relay);
            }
        }
    }
}
