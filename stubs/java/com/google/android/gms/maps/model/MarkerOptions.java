// Stand-in for Google Maps' MarkerOptions, because the Maps library lives in the Play services app.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    private LatLng position;

    public MarkerOptions position(LatLng latLng)
    {
        position = latLng;
        return this;
    }

    public LatLng getPosition()
    {
        return position;
    }
}
