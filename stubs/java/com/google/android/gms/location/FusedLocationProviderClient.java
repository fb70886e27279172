// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (fused location of
// Google Play services, a host app not here): gives the device's last known location from
// Android's LocationManager, the GPS provider's first, else the network provider's.
// requestLocationUpdates delivers it on the given looper (the main one when null): at once, then
// every interval, until the request's number of updates is reached; a
// turn with no known location delivers nothing and does not count. Registering a callback again
// replaces its request.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context contexto;
    private final Map<LocationCallback, Entrega> entregas = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        contexto = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(ultimaConocida());
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Entrega anterior = entregas.remove(callback);
        if (anterior != null) {
            anterior.parar();
        }
        Entrega entrega = new Entrega(request, callback, new Handler(looper != null ? looper : Looper.getMainLooper()));
        entregas.put(callback, entrega);
        entrega.handler.post(entrega);
        return Tasks.forResult(null);
    }

    private Location ultimaConocida() {
        LocationManager lm = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
        Location ubicacion = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (ubicacion == null) {
            ubicacion = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return ubicacion;
    }

    private class Entrega implements Runnable {
        final LocationRequest solicitud;
        final LocationCallback callback;
        final Handler handler;
        int faltan;

        Entrega(LocationRequest solicitud, LocationCallback callback, Handler handler) {
            this.solicitud = solicitud;
            this.callback = callback;
            this.handler = handler;
            this.faltan = solicitud.numeroEntregas;
        }

        void parar() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            Location ubicacion = ultimaConocida();
            if (ubicacion != null) {
                faltan--;
                if (faltan <= 0) {
                    entregas.remove(callback);
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(ubicacion)));
            }
            if (faltan > 0 && entregas.get(callback) == this) {
                handler.postDelayed(this, solicitud.intervalo);
            }
        }
    }
}
