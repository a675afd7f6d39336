// Stand-in for Play services' fused LocationListener, because Play services (the app) is not here.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
    void onLocationChanged(Location location);
}
