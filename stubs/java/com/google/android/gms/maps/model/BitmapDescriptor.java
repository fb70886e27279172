// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps for Android,
// renderer not here): the image of a marker; the stand-in map draws nothing, so it holds none.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
