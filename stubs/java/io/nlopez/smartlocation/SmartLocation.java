// Stand-in for SmartLocation, because its served build needs the real Play services app. Only the
// one-fix chain the app uses: with(context).location().oneFix().start(listener) hands on to
// android.location.LocationManager and reports one fix on the main looper: the newest last known
// location of the GPS/network providers, else the first update. Without a location permission
// nothing is reported.
package io.nlopez.smartlocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SmartLocation
{
    private final Context context;

    private SmartLocation(Context context)
    {
        this.context = context;
    }

    public static SmartLocation with(Context context)
    {
        return new SmartLocation(context);
    }

    public LocationControl location()
    {
        return new LocationControl(context);
    }

    public static class LocationControl
    {
        private final Context context;

        LocationControl(Context context)
        {
            this.context = context;
        }

        /** One fix is the only mode this stand-in has. */
        public LocationControl oneFix()
        {
            return this;
        }

        public void start(final OnLocationUpdatedListener listener)
        {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = new ArrayList<>();
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.getAllProviders().contains(provider)) {
                    providers.add(provider);
                    Location known = manager.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
            if (last != null) {
                final Location fix = last;
                new Handler(Looper.getMainLooper()).post(() -> listener.onLocationUpdated(fix));
                return;
            }
            LocationListener once = new LocationListener()
            {
                private boolean done;

                @Override
                public void onLocationChanged(Location location)
                {
                    manager.removeUpdates(this);
                    if (!done) {
                        done = true;
                        listener.onLocationUpdated(location);
                    }
                }
            };
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, 0L, 0f, once, Looper.getMainLooper());
            }
        }
    }
}
