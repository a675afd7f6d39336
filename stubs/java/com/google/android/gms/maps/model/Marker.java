// Stand-in for Google Maps' Marker, because the Maps library lives in the Play services app.
// Keeps what is set on it; the anchor only matters for drawing, which does not happen here.
package com.google.android.gms.maps.model;

public final class Marker
{
    private LatLng position;
    private BitmapDescriptor icon;
    private float alpha = 1.0f;
    private boolean draggable;

    public Marker(LatLng position)
    {
        this.position = position;
    }

    public void setAnchor(float anchorU, float anchorV)
    {
    }

    public void setPosition(LatLng latLng)
    {
        position = latLng;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public void setIcon(BitmapDescriptor iconDescriptor)
    {
        icon = iconDescriptor;
    }

    public BitmapDescriptor getIcon()
    {
        return icon;
    }

    public void setAlpha(float alpha)
    {
        this.alpha = alpha;
    }

    public float getAlpha()
    {
        return alpha;
    }

    public void setDraggable(boolean draggable)
    {
        this.draggable = draggable;
    }

    public boolean isDraggable()
    {
        return draggable;
    }
}
