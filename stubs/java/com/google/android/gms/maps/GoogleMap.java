// Stand-in for Google Maps' GoogleMap, because the map renderer lives in the Play services app.
// Nothing is drawn: the map keeps its markers, camera and settings, and dragMarker fires the drag
// listener the way a user's drag would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMarkerDragListener markerDragListener;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2.0f;

    public interface OnMarkerDragListener
    {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public void setMapType(int type)
    {
        mapType = type;
    }

    public int getMapType()
    {
        return mapType;
    }

    /**
     * Just stores the flag; the Maps SDK throws SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled)
    {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled()
    {
        return myLocationEnabled;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener)
    {
        markerDragListener = listener;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers()
    {
        return markers;
    }

    public void moveCamera(CameraUpdate update)
    {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
    }

    public LatLng getCameraTarget()
    {
        return cameraTarget;
    }

    public float getCameraZoom()
    {
        return cameraZoom;
    }

    /** Drags a draggable marker to position: start, move, end, as a user's drag does. */
    public void dragMarker(Marker marker, LatLng position)
    {
        if (!marker.isDraggable()) {
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(position);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }
}
