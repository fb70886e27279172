// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps for Android,
// renderer not here): the image of a marker, kept as a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap imagen;

    BitmapDescriptor(Bitmap imagen) {
        this.imagen = imagen;
    }
}
