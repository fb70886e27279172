/*
 * Shows one passenger order on a map screen with its places, pickup time, driver and state, and
 * lets the passenger cancel it, call the driver or open its details. onCreate finds the order in
 * the shared Modelo by the "IDSERVICIO" extra. repintar fills the texts and sets which controls
 * show for each state, then calls repintarMapStuff, which draws only once both the map from
 * onMapReady and the order's origin location exist. While resumed, an order listener re-reads the
 * order and repaints, and a driver-position listener feeds ubiConductor in the "En Camino" state,
 * which starts a driving-route request that is drawn on the main thread. onPause stops both
 * listeners, and a screen rebuilt from saved state sends the user to Splash instead.
 */
package tapp.pasajero.servicio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoConductor;
import tapp.pasajero.InformacionDelServicioDetallada;
import tapp.pasajero.R;
import tapp.pasajero.Splash;
import tapp.pasajero.sistema.Utility;

public class UbicacionConductor extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady runs; repintarMapStuff does nothing while it is null.
     */
    public GoogleMap mMap;
    Modelo modelo = Modelo.getInstance();
    /**
     * The order on screen. Each listener event replaces it with a fresh lookup by idServicio, and
     * it can be a placeholder made in onCreate.
     */
    Servicio serv;
    String idServicio;
    TextView conductor;
    TextView dirOrigen;
    TextView dirDestino;
    TextView titulo, recoger;
    TextView estado, origen, destino;
    FrameLayout apagar, textoIniciar, btnCancelar;


    ImageView imgEstado;
    Marker mDestino;
    /**
     * The driver marker. It is set only when a route or a failed route request is drawn.
     */
    Marker mOrigen=null;
    BitmapDescriptor bitmapConductor;
    BitmapDescriptor bitmapRecogida;
    /**
     * The last driver position from the position listener. It stays null until a position arrives
     * while the order is "En Camino", and that case is the only one that draws a route.
     */
    LatLng ubiConductor=null;
    GeoApiContext geoContext;
    /**
     * The context is built on the first call and the same one is given after, limited to 3
     * queries per second with 30 second connect, read and write timeouts.
     */
    private GeoApiContext getGeoContext() {
        if (geoContext != null) {
            return geoContext;
        }
        return geoContext = new GeoApiContext()
                .setQueryRateLimit(3)
                .setApiKey("YOUR_GOOGLE_MAPS_API_KEY")
                .setConnectTimeout(30, TimeUnit.SECONDS)
                .setReadTimeout(30, TimeUnit.SECONDS)
                .setWriteTimeout(30, TimeUnit.SECONDS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getMapAsync calls onMapReady later, after onCreate and onStart have run, so the first
        // repintar from onStart skips the map and onMapReady repaints it.
        setContentView(R.layout.activity_ubicacion_conductor);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map2);
        mapFragment.getMapAsync(this);


        //region Elementos

        origen = (TextView) findViewById(R.id.origen);
        destino = (TextView) findViewById(R.id.destino);

        dirOrigen = (TextView) findViewById(R.id.dirOrigen);
        dirDestino = (TextView) findViewById(R.id.dirDestino);
        titulo = (TextView) findViewById(R.id.titulo);
        estado = (TextView) findViewById(R.id.estado);


        recoger = (TextView) findViewById(R.id.recoger);
        conductor = (TextView) findViewById(R.id.chofer);
        apagar = (FrameLayout) findViewById(R.id.apagar);
        textoIniciar = (FrameLayout) findViewById(R.id.textoIniciar);
        btnCancelar = (FrameLayout) findViewById(R.id.btnCancelar);
        imgEstado = (ImageView) findViewById(R.id.img_estados);
        //endregion

        if (savedInstanceState != null) {
            Intent i = new Intent(getApplicationContext(), Splash.class);
            startActivity(i);
            finish();
            return;
        }
        BitmapDrawable bitmapdraw1 = (BitmapDrawable) getResources().getDrawable(R.drawable.img_pin_conductor);
        Bitmap b1 = bitmapdraw1.getBitmap();
        // Scales the driver pin to 62 by 88 pixels without filtering, the same size as the pickup
        // pin below.
        Bitmap smallMarker1 = Bitmap.createScaledBitmap(b1, 62, 88, false);
        bitmapConductor = BitmapDescriptorFactory.fromBitmap(smallMarker1);


        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.img_pin_destino);
        Bitmap b = bitmapdraw.getBitmap();
        Bitmap smallMarker = Bitmap.createScaledBitmap(b, 62, 88, false);
        bitmapRecogida = BitmapDescriptorFactory.fromBitmap(smallMarker);


        // obtenemos el id del servicio
        idServicio = getIntent().getStringExtra("IDSERVICIO");
        // If the model has no order with that id, a new Servicio is used so that serv itself is
        // not null for the click handlers.
        serv = modelo.getOrdenById(idServicio);

        if (serv == null) {
            serv = new Servicio();
        }
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling is refused when now plus the company's cancel minutes is past the
                // service time. For example, with 30 minutes at 10:00 the limit is 10:30, so a
                // 10:20 pickup is refused and a 10:45 pickup gets the confirmation dialog.
                Date limiteCancelacion = Utility.addMinutosAFechaActual(modelo.empresa.tiempoParaCancelar);

                // The service moment is the pickup date and hour joined by one space and parsed by
                // Utility.
                Date fechaServicio = Utility.convertStringConHoraToDate(serv.fechaEnOrigen + " " + serv.horaEnOrigen);
                if (limiteCancelacion.after(fechaServicio)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UbicacionConductor.this);
                    builder.setTitle("Lo sentimos");
                    builder.setMessage("Ya no puedes Cancelar éste servicio")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    AlertDialog d = builder.create();
                    d.show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UbicacionConductor.this);
                    builder.setTitle("Confirmación")
                            .setMessage("¿Estás seguro(a) de cancelar el servicio?")
                            .setCancelable(false)
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The toast and finish run right after the cancel call, with
                                    // no check of its result.
                                    CmdOrden.cancelarOrden(idServicio, true);
                                    Toast.makeText(getApplicationContext(), "Se canceló el servicio", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog d = builder.create();
                    d.show();
                }


            }
        });

    }
    /**
     * Fills the texts from serv, then picks the icon, state label and visibility of apagar,
     * textoIniciar and btnCancelar by exact state string. A state not listed leaves the icon and
     * visibility as they were. It ends with repintarMapStuff, so every repaint also redraws the
     * map.
     */
    public void repintar(){
        if (serv==null ){return;}
        origen.setText(serv.origen);
        destino.setText(serv.destino);

        dirOrigen.setText(serv.direccionOrigen);
        recoger.setText("Recoger " + serv.fechaEnOrigen + " - " + serv.horaEnOrigen);
        conductor.setText(serv.conductor.nombre + " " + serv.conductor.apellido + " | " + serv.matricula);
        // When the order has a duration text, it replaces the destination address.
        if (serv.getDuracionCadena().equals("")){
            dirDestino.setText(serv.direccionDestino);
        }
        else {
            dirDestino.setText(serv.getDuracionCadena());
        }


        // The three unconfirmed states share one look and replace the driver line with "Sin
        // Asignar". The cancel button stays visible through "Asignado" and "En Camino" and is
        // hidden from "Transportando" on.
        if (serv.estado.equals("SinConfirmar") || serv.estado.equals("NoAsignado") || serv.estado.equals("Cotizar")) {
            imgEstado.setImageResource(R.drawable.estado_sin_confirmar_blanco);
            conductor.setText("Sin Asignar");
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.VISIBLE);
            estado.setText("No Asignado");

            btnCancelar.setVisibility(View.VISIBLE);
        }

        if (serv.estado.equals("Asignado")) {
            imgEstado.setImageResource(R.drawable.estado_confirmado_i5);
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.VISIBLE);
            btnCancelar.setVisibility(View.VISIBLE);
            estado.setText("Asignado");
        }

        // This is the only state that hides apagar, leaving the map in view while the driver
        // approaches.
        if (serv.estado.equals("En Camino")) {
            imgEstado.setImageResource(R.drawable.estado_en_camino_i5);
            apagar.setVisibility(View.GONE);
            textoIniciar.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.VISIBLE);
            estado.setText("En Camino");
        }

        if (serv.estado.equals("Transportando")) {
            imgEstado.setImageResource(R.drawable.estado_transportando_i5);
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            estado.setText("Transportando");
        }

        if (serv.estado.equals("Finalizado")) {
            imgEstado.setImageResource(R.drawable.estado_finalizado_i5);
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            estado.setText("Finalizado");

        }


        // "Anulado" and "Cancelado" both show as "Cancelado".
        if (serv.estado.equals("Anulado") || serv.estado.equals("Cancelado")) {
            imgEstado.setImageResource(R.drawable.estado_cancelado_i5);
            apagar.setVisibility(View.VISIBLE);
            textoIniciar.setVisibility(View.GONE);
            btnCancelar.setVisibility(View.GONE);
            estado.setText("Cancelado");
        }


        titulo.setText("Servicio " + serv.cosecutivoOrden);
        repintarMapStuff();
    }
    /**
     * The "OPT" entry makes the saved bundle non-null, which onCreate uses to detect a rebuild.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("OPT", "RECARGAR");

    }
    /**
     * Puts a placeholder marker and camera at a fixed point until the order is known. repintar
     * then clears and redraws them only if the order has an origin location.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Marcador inicial y camara antes de conocer el servicio
        LatLng punto = new LatLng(4.597014, -74.0728759);
        mDestino = mMap.addMarker(new MarkerOptions().position(punto).title("Destino"));
        mDestino.setIcon(bitmapRecogida);
        CameraPosition camera = new CameraPosition.Builder()
                .target(punto)
                .zoom(15)
                .bearing(0)
                .tilt(45f)
                .build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));

        repintar();
    }
    /**
     * Needs the order, the map and the origin location. In "En Camino" with a known driver
     * position, it frames both points and asks for a driving route. Otherwise it draws one pickup
     * marker with the camera at zoom 15 and tilt 45.
     */
    private void repintarMapStuff(){
        if (serv==null ||mMap==null ||serv.ubiOrigen==null) {return;}

        // Removes every marker and line.
        mMap.clear();
        LatLng puntoRecogida = new LatLng(serv.ubiOrigen.latitud, serv.ubiOrigen.longitud);

        if (serv.estado.equals("En Camino") && ubiConductor!=null) {

            // The camera goes to the midpoint of driver and pickup at a zoom from their distance,
            // flat with tilt 0, and moves with an animation rather than a jump.
            LatLng centro = getCentroMapa();
            int zoom = getZoomMapa();

            CameraPosition cameraPosition =new CameraPosition.Builder().target(centro).zoom(zoom).bearing(0).tilt(0).build();
            CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.animateCamera(camUpd);

            // The route is asked for with a departure time of now.
            DateTime now = new DateTime();
            // The request runs off the main thread until the response arrives or a timeout is
            // hit, and its answer is drawn on the main thread. On an error, printed, the driver
            // and pickup markers are drawn without a route.
            final LatLng conductor = ubiConductor;
            // Every new driver position clears the map and starts another request; until a
            // response arrives the map stays empty.
            DirectionsApi.newRequest(getGeoContext())
                    .mode(TravelMode.DRIVING)
                    .origin(new com.google.maps.model.LatLng(ubiConductor.latitude, ubiConductor.longitude))
                    .destination(new com.google.maps.model.LatLng(puntoRecogida.latitude, puntoRecogida.longitude))
                    .departureTime(now)
                    .setCallback(new PendingResult.Callback<DirectionsResult>() {
                        @Override
                        public void onResult(final DirectionsResult result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // addPolyline clears the map again and draws the route with
                                    // both markers.
                                    addPolyline(result, mMap);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the position captured when the request started, so a
                                    // newer ubiConductor does not move this marker.
                                    mOrigen = mMap.addMarker(new MarkerOptions().position(conductor).title(""));
                                    mOrigen.setIcon(bitmapConductor);
                                    mDestino = mMap.addMarker(new MarkerOptions().position(puntoRecogida).title("Punto de recogida"));
                                    mDestino.setIcon(bitmapRecogida);
                                }
                            });
                        }
                    });

        }
        else {


            mDestino = mMap.addMarker(new MarkerOptions().position(puntoRecogida).title("Destino"));
            mDestino.setIcon(bitmapRecogida);
            CameraPosition camera = new CameraPosition.Builder()
                    .target(puntoRecogida)
                    .zoom(15)
                    .bearing(0)
                    .tilt(45f)
                    .build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }

    /**
     * Takes the plain average of the latitudes and of the longitudes. For example, origin (4.60,
     * -74.08) and driver (4.62, -74.06) give (4.61, -74.07). Both points must be set, which
     * repintarMapStuff checks first.
     */
    public LatLng getCentroMapa() {
        Double lat = (serv.ubiOrigen.latitud + ubiConductor.latitude) / 2;
        Double lon = (serv.ubiOrigen.longitud + ubiConductor.longitude) / 2;
        return new LatLng(lat, lon);
    }
    /**
     * The zoom is 16 minus log2 of half the distance times 1.35 over 500, cut toward zero. A
     * distance of 1000 gives a scale of 1.35, and 16 − 0.43 = 15.57 becomes 15. A distance of 4000
     * gives 5.4, so 13.57 becomes 13, and each doubling of distance takes one level off. A
     * distance of 0 gives log of 0 as negative infinity, so the cast yields Integer.MAX_VALUE.
     */
    public int getZoomMapa() {

        Float distacia = Utility.getDistancia(serv.ubiOrigen, ubiConductor);
        double scale = (distacia / 2.0f) * 1.35 / 500.0;
        int zo =  (int)(16 - Math.log(scale) / Math.log(2));

        return zo;
    }

    /**
     * Uses only the first route's overview polyline and puts the markers on its first and last
     * decoded points, so they sit on the route's ends rather than on the raw positions. With no
     * routes it returns before clearing, keeping the map as it was.
     */
    private void addPolyline(DirectionsResult results, GoogleMap mMap) {

        if (results.routes.length==0){return;}

        mMap.clear();
        List<LatLng> decodedPath = PolyUtil.decode(results.routes[0].overviewPolyline.getEncodedPath());

        LatLng inicio = decodedPath.get(0);
        LatLng finall = decodedPath.get(decodedPath.size() - 1);

        mOrigen = mMap.addMarker(new MarkerOptions().position(inicio).title(""));
        mOrigen.setIcon(bitmapConductor);

        mDestino  = mMap.addMarker(new MarkerOptions().position(finall).title("Punto de recogida"));
        mDestino.setIcon(bitmapRecogida);

        // Draws the route 5 pixels wide in the app's verdeLima color.
        mMap.addPolyline(new PolylineOptions().addAll(decodedPath).width(5).color(getResources().getColor(R.color.verdeLima)));
    }

    @Override
    protected void onStart() {
        // Paints from the cached model first; onResume then subscribes for order changes.
        super.onStart();

        repintar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each callback re-reads the order by idServicio, not by the id it receives, and ignores
        // the event while the order or its mensajes list is missing.
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String id) {
                serv = modelo.getOrdenById(idServicio);
                if (serv == null || serv.mensajes==null) {
                    return;
                }
                // Stops the model's current driver tracking before subscribing again for this
                // order.
                modelo.pararUbicacionConductor();
                CmdOrden.escucharPosConductor(serv, new CmdOrden.OnNuevaPosListener() {
                    @Override
                    public void nuevaPos(LatLng ubi) {
                        // Positions are dropped unless the order is "En Camino", and ubiConductor
                        // keeps its last value in other states.
                        if (!serv.estado.equals("En Camino")){return;}
                        ubiConductor = ubi;
                        repintarMapStuff();
                    }
                });


                // Loads the driver's data and repaints when it arrives. repintar also runs right
                // away with what the model already has.
                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();

                    }
                });
                repintar();

                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();
                    }
                });
            }

            @Override
            public void modificada(final String id, boolean avisar) {
                serv = modelo.getOrdenById(idServicio);
                if (serv == null || serv.mensajes==null) {
                    return;
                }

                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();

                    }
                });
                repintar();
                if (avisar) {

                    final Servicio currentServ = modelo.getOrdenById(id);

                    if (currentServ ==null) {return;}

                    if (currentServ.estado.equals("Finalizado")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UbicacionConductor.this);
                        builder.setTitle("Servicio Finalizado");
                        builder.setMessage("El servicio " + currentServ.cosecutivoOrden + " ha terminado, por favor dale una calificación para poder mejorar el servicio")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // OK opens the detail screen of the finished order, where
                                        // it can be rated, and closes this screen.
                                        Intent intent = new Intent(UbicacionConductor.this, InformacionDelServicioDetallada.class);
                                        intent.putExtra("id", id);
                                        startActivity(intent);
                                        finish();

                                    }

                                });
                        AlertDialog d = builder.create();
                        // Any exception from show is swallowed, leaving the screen without the
                        // dialog.
                        try {
                            d.show();
                        } catch (Exception e) {

                        }

                    }
                }
            }

            @Override
            public void eliminada() {

                // After a removal it repaints from whatever the model now holds for this id.
                serv = modelo.getOrdenById(idServicio);
                if (serv == null || serv.mensajes==null) {
                    return;
                }

                repintar();
            }
            });


    }
    @Override
    protected void onPause() {
        super.onPause();
        // Driver positions and the order listener stop while the screen is hidden. onResume
        // subscribes again.
        modelo.pararUbicacionConductor();
        modelo.pararListeners();
    }

    /**
     * Opens ConfirmarServicio for the order on screen, using the same "IDSERVICIO" extra key.
     */
    public void didTapVerDetalles(View view) {
        Intent intent = new Intent(getApplicationContext(), ConfirmarServicio.class);
        intent.putExtra("IDSERVICIO", serv.id);
        startActivity(intent);
    }




    /**
     * Opens the dialer with the driver's number filled in without placing the call. It does
     * nothing when there is no order, driver or number.
     */
    public void didTapLlamar(View view) {
        if (serv == null || serv.conductor == null || serv.conductor.celular == null || serv.conductor.celular.equals("")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + serv.conductor.celular));
        startActivity(intent);
    }


}
