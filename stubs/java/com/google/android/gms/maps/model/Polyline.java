// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps for Android, renderer
// not here): a line added to the stand-in GoogleMap, which draws nothing and keeps no lines.
package com.google.android.gms.maps.model;

public final class Polyline {
}
