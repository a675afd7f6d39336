// Stand-in for Google Maps' CameraUpdateFactory, because the map renderer lives in the Play
// services app.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory
{
    public static CameraUpdate zoomTo(float zoom)
    {
        return new CameraUpdate(null, zoom);
    }

    public static CameraUpdate newLatLng(LatLng latLng)
    {
        return new CameraUpdate(latLng, null);
    }
}
