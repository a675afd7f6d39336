// Stand-in for SmartLocation's listener, because the served SmartLocation build needs the real
// Play services app.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener
{
    void onLocationUpdated(Location location);
}
