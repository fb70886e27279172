// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps for Android, renderer not
// here): a marker of the stand-in GoogleMap with its position, title and tag. The map builds it;
// Marker.Mapa is the stand-in's link back to that map.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {

    /** What a marker asks of the map that holds it. */
    public interface Mapa {
        void quitar(Marker marcador);

        View ventanaDe(Marker marcador);
    }

    private final Mapa mapa;
    private LatLng posicion;
    private final String titulo;
    private Object tag;

    public Marker(Mapa mapa, MarkerOptions opciones) {
        this.mapa = mapa;
        this.posicion = opciones.posicion;
        this.titulo = opciones.titulo;
    }

    public LatLng getPosition() {
        return posicion;
    }

    public void setPosition(LatLng latlng) {
        posicion = latlng;
    }

    public String getTitle() {
        return titulo;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Nothing is drawn here, so the image is not kept. */
    public void setIcon(BitmapDescriptor icon) {
    }

    /** Builds the window through the map's info-window adapter, as the renderer does. */
    public void showInfoWindow() {
        mapa.ventanaDe(this);
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        mapa.quitar(this);
    }
}
