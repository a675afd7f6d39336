// Stand-in for Google Maps' CameraUpdate (made by CameraUpdateFactory), because the map renderer
// lives in the Play services app. A null field leaves that part of the camera as it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom)
    {
        this.target = target;
        this.zoom = zoom;
    }
}
