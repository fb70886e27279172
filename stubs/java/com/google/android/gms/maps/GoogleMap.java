// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps for Android, whose renderer
// lives in the Google Play services app, not here): keeps its markers, camera, info-window
// adapter and marker-drag listener, and draws nothing. arrastrar is the stand-in's own: it plays
// the drag of a marker that the renderer would report.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> marcadores = new ArrayList<>();
    private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private InfoWindowAdapter adaptador;
    private OnMarkerDragListener oyenteArrastre;

    // What a marker asks of its map: to leave it and to build its info window.
    private final Marker.Mapa vinculo = new Marker.Mapa() {
        @Override
        public void quitar(Marker marcador) {
            marcadores.remove(marcador);
        }

        @Override
        public View ventanaDe(Marker marcador) {
            if (adaptador == null) {
                return null;
            }
            View v = adaptador.getInfoWindow(marcador);
            return v != null ? v : adaptador.getInfoContents(marcador);
        }
    };

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(vinculo, opciones);
        marcadores.add(marcador);
        return marcador;
    }

    public Polyline addPolyline(PolylineOptions opciones) {
        return new Polyline();
    }

    /** Removes every marker; the camera stays. */
    public void clear() {
        for (Marker m : new ArrayList<>(marcadores)) {
            m.remove();
        }
    }

    public void moveCamera(CameraUpdate update) {
        camara = update.posicion;
    }

    /** No animation here: the camera is at the end position at once. */
    public void animateCamera(CameraUpdate update) {
        camara = update.posicion;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        adaptador = adapter;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        oyenteArrastre = listener;
    }

    /** A passenger's drag of marcador to destino, told to the drag listener as the renderer does. */
    public void arrastrar(Marker marcador, LatLng destino) {
        oyenteArrastre.onMarkerDragStart(marcador);
        marcador.setPosition(destino);
        oyenteArrastre.onMarkerDrag(marcador);
        oyenteArrastre.onMarkerDragEnd(marcador);
    }
}
