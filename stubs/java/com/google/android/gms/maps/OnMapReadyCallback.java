// Stand-in for Google Maps' OnMapReadyCallback, because the map renderer lives in the Play
// services app, which is not here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
