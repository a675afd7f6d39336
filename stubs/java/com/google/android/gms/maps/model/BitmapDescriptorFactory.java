// Stand-in for Google Maps' BitmapDescriptorFactory, because the Maps library lives in the Play
// services app.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
    public static BitmapDescriptor fromBitmap(Bitmap image)
    {
        return new BitmapDescriptor(image);
    }
}
