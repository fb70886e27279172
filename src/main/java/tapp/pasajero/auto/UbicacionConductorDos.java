/*
 * Shows a passenger the live state of one ride order: the order's status, the driver, the vehicle,
 * the fare and a map. The order id comes from the launching intent, and the order is read from the
 * shared Modelo or fetched through CmdOrden when it is not cached. repintar refreshes the text and
 * then calls repintarMapStuff, and each map, order and driver-position callback funnels into it.
 * Once the order is "En Camino" and a driver position has arrived, a driving route from the driver
 * to the pickup point is requested from the Directions API and drawn. The listeners that onResume
 * starts are stopped in onPause, and the cancel dialogs update the order and may apply
 * cancellation sanctions to the passenger.
 */
package tapp.pasajero.auto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdCancel;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoConductor;
import tapp.pasajero.InformacionDelServicioDetallada;
import tapp.pasajero.R;
import tapp.pasajero.Splash;
import tapp.pasajero.servicio.ConfirmarServicio;
import tapp.pasajero.sistema.Utility;

/**
 * Activity that tracks one ride order; serv stays null until the order is found in Modelo or
 * loaded, and every painting method returns early while it is null.
 */
public class UbicacionConductorDos extends FragmentActivity implements OnMapReadyCallback {
    public GoogleMap mMap; // Might be null if Google Play services APK is not available.
    /**
     * mOrigen marks the driver and mDestino marks the pickup point; both are replaced on each
     * redraw because mMap.clear() removes all markers.
     */
    Marker mDestino,mOrigen;
    TextView tarifa, titulo, nombre, marca, placa, recargo, recuerda, rellenoTarifa;
    ImageView imgEstado, foto;
    /**
     * Pin icons built once in onCreate, scaled to 72 by 94 pixels without filtering, and reused
     * for every marker added.
     */
    BitmapDescriptor bitmapConductor, bitmapRecogida;
    String idServicio;
    Modelo modelo;
    Servicio serv;
    /**
     * Latest driver position from the position listener; it stays null until the first update,
     * which is only stored while the order is "En Camino".
     */
    LatLng ubiConductor;

    /**
     * Created lazily by getGeoContext and shared by every route request, so the 3 queries per
     * second limit applies to all of them together.
     */
    GeoApiContext geoContext;

    /**
     * Builds the Directions context on the first call and gives the same one after, limited to 3
     * queries per second, with 30 second connect, read and write timeouts.
     */
    private GeoApiContext getGeoContext() {
        if(geoContext!=null) return geoContext;
        return geoContext=new GeoApiContext()
                .setQueryRateLimit(3)
                .setApiKey("YOUR_GOOGLE_MAPS_API_KEY")
                .setConnectTimeout(30, TimeUnit.SECONDS)
                .setReadTimeout(30, TimeUnit.SECONDS)
                .setWriteTimeout(30, TimeUnit.SECONDS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modelo = Modelo.getInstance();
        mOrigen = null;
        ubiConductor = null;
        setContentView(R.layout.activity_ubicacion_conductor_dos);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is requested before the restore check, so onMapReady can run even when this
        // instance is about to finish.
        mapFragment.getMapAsync(this);
        Log.i("KKK","Ubicar Conductor Dos");
        // A non-null bundle means the activity is being recreated from saved state;
        // onSaveInstanceState always writes an entry, so a recreated screen goes back to Splash
        // and closes before any view is bound.
        if(savedInstanceState!=null){
            startActivity(new Intent(getApplicationContext(), Splash.class));
            finish();
            return;
        }
        titulo=findViewById(R.id.titulo);
        nombre=findViewById(R.id.nombre);
        marca=findViewById(R.id.marca);
        placa=findViewById(R.id.placa);
        tarifa=findViewById(R.id.tarifa);
        recargo=findViewById(R.id.recargos);
        recuerda = findViewById(R.id.recuerda);
        rellenoTarifa = findViewById(R.id.rellenoTarifa);
        imgEstado=findViewById(R.id.img_estado);
        foto=findViewById(R.id.foto);
        // Fare views start hidden; pintarTarifa shows them again only when the parameters allow
        // it.
        tarifa.setVisibility(View.GONE);
        recargo.setVisibility(View.GONE);
        recuerda.setVisibility(View.GONE);
        bitmapConductor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
                ((BitmapDrawable)getResources().getDrawable(R.drawable.img_pin_conductor)).getBitmap(),
                72, 94, false));
        bitmapRecogida = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
                ((BitmapDrawable)getResources().getDrawable(R.drawable.img_pin_destino)).getBitmap(),
                72, 94, false));
        // The order id must arrive as the IDSERVICIO extra, and every later lookup uses this
        // value.
        idServicio = getIntent().getStringExtra("IDSERVICIO");
        serv = modelo.getOrdenById(idServicio);
        // Cache miss: the order is fetched asynchronously, and the callback repaints the screen
        // and loads the photo once serv exists.
        if(serv==null){
            CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden() {
                @Override
                public void cargo(Servicio orden) {
                    serv = orden;
                    repintar();
                    pintarFoto();
                }
            });
        }
        // Runs for a cached order; when the order is still loading, serv is null and this returns
        // at once, leaving the fetch callback to load the photo.
        pintarFoto();
    }

    /**
     * Loads the driver's profile photo in two steps. It asks Firebase Storage for the download URL
     * of conductores/propios/<idConductor>/fotoperfil, then Glide loads that URL, circle-cropped,
     * into the foto view. Errors from either step are only printed.
     */
    public void pintarFoto(){
        if(serv==null) return;
        FirebaseStorage.getInstance()
                .getReference()
                .child("conductores/propios/"+serv.idConductor+"/fotoperfil")
                .getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        String imageURL = uri.toString();
                        try{
                            Glide.with(getBaseContext())
                                    .load(imageURL)
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(foto);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Rebuilds every text and the status icon from serv and then redraws the map. It reads
     * serv.conductor and serv.vehiculo without checks, so both must be present. It is called from
     * onMapReady, onStart and every order or driver callback, so it must stay cheap and
     * repeatable.
     */
    public void repintar(){
        if(serv==null) return;
        pintarTarifa();
        nombre.setText(serv.conductor.nombre+" "+serv.conductor.apellido);
        placa.setText("Placa: "+serv.vehiculo.placa);
        // The make line is written only when a make exists; otherwise marca keeps its earlier
        // text.
        if(serv.vehiculo.marca!=null && !serv.vehiculo.marca.equals("")){
            marca.setText(serv.vehiculo.marca+" "+serv.vehiculo.referencia+"  |  "+serv.vehiculo.color);
        }
        // Reset first so the reminder shows only while the driver has reached the pickup point.
        recuerda.setVisibility(View.GONE);
        // The status checks are separate ifs, and each one matches a different estado value, so at
        // most one block runs. Unassigned states replace the driver name that was set above with
        // "Sin Asignar".
        if(serv.estado.equals("SinConfirmar")||serv.estado.equals("NoAsignado") || serv.estado.equals("Cotizar")){
            imgEstado.setImageResource(R.drawable.estado_sin_confirmar_blanco);
            nombre.setText("Sin Asignar");
            titulo.setText("No Asignado");
        }
        if(serv.estado.equals("Asignado")){
            imgEstado.setImageResource(R.drawable.estado_confirmado_i5);
            titulo.setText("Asignado");
        }
        if(serv.estado.equals("En Camino")){
            imgEstado.setImageResource(R.drawable.estado_en_camino_i5);
            titulo.setText("¡Tu servicio ya está en camino!");
            // When the pickup point has been reported, the arrival title overwrites the "on the
            // way" title set just before.
            if(serv.envioPuntoRecogida) {
                titulo.setText("¡Tu conductor ha llegado!");
                recuerda.setVisibility(View.VISIBLE);
            }
        }
        if(serv.estado.equals("Transportando")){
            imgEstado.setImageResource(R.drawable.estado_transportando_i5);
            titulo.setText("¡Ya vamos a tu destino!");
        }
        if(serv.estado.equals("Finalizado")){
            imgEstado.setImageResource(R.drawable.estado_finalizado_i5);
            titulo.setText("Has llegado a tu destino");
        }
        // Both the void and the driver-cancelled states show the cancelled icon and put
        // "Buscando..." in the plate line.
        if(serv.estado.equals("Anulado") || serv.estado.equals("CanceladoPorConductor")){
            imgEstado.setImageResource(R.drawable.estado_cancelado_i5);
            titulo.setText("Conductor canceló servicio");
            placa.setText("Buscando...");
        }
        repintarMapStuff();
    }

    /**
     * Decides fare visibility from the global parameters and from modelo.currentService rather
     * than from serv. The branches are checked in order. Estimates switched off hides everything.
     * Immediate registration with a non-empty estimate shows the fare and the taximeter text.
     * Otherwise the fare alone is shown when the estimate is non-empty and the company type is not
     * "juridica", and in every remaining case the fare and surcharge are hidden.
     */
    public void pintarTarifa(){
        if(modelo.params.mostrarTarifaEstimada==false){
            tarifa.setVisibility(View.GONE);
            recargo.setVisibility(View.GONE);
            rellenoTarifa.setVisibility(View.GONE);
            return;
        }
        String valorAproximado=modelo.currentService.getValorAproximado();
        if(modelo.params.hasRegistroInmediato==true && !valorAproximado.equals("")){
            tarifa.setVisibility(View.VISIBLE);
            tarifa.setText(valorAproximado);
            recargo.setVisibility(View.VISIBLE);
            recargo.setText(modelo.currentService.getValorTextoTaximetro(modelo.currentService.origen));
            return;
        }
        if(valorAproximado.equals("")==false && !modelo.empresa.tipoPersona.equals("juridica") ){//Si es vacio o la empresa es juridica no se muestra
            tarifa.setVisibility(View.VISIBLE);
            tarifa.setText(valorAproximado);
        }else{
            tarifa.setVisibility(View.GONE);
            recargo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes an entry so the bundle handed back to onCreate on recreation is non-null, which
        // routes the user through Splash.
        outState.putString("OPT", "RECARGAR");
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Adds a destination marker at a fixed default position, moves the camera there
     * and repaints the service data.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng posicion=new LatLng(4.597014,-74.0728759);
        mDestino=mMap.addMarker(new MarkerOptions().position(posicion).title("Destino"));
        mDestino.setIcon(bitmapRecogida);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(posicion)
                .zoom(15)
                .bearing(0)
                .tilt(45)
                .build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // Repainting here lets an order that loaded before the map appeared get its markers;
        // repintarMapStuff clears this default marker when serv has an origin.
        repintar();
    }

    /**
     * Clears the map and redraws it from serv. Nothing happens until serv, the map and the order's
     * origin all exist. While the order is "En Camino" and a driver position is known, it frames
     * both points and requests a driving route; in every other state it shows a single pin at the
     * origin with a tilted close-up camera.
     */
    private void repintarMapStuff(){
        if(serv==null || mMap==null || serv.ubiOrigen==null){
            return;
        }
        mMap.clear();
        LatLng posicion=new LatLng(serv.ubiOrigen.latitud,serv.ubiOrigen.longitud);
        //Traza del conductor
        if(serv.estado.equals("En Camino") && ubiConductor!=null){
            // The camera targets the midpoint between the pickup and the driver and is zoomed out
            // as their separation grows, with no tilt so both ends stay visible.
            LatLng centroMapa=getCentroMapa();
            int zoom = getZoomMapa();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(centroMapa)
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0f)
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // The current time is sent as the departure time for the route request.
            DateTime now = new DateTime();
            // The request runs off the main thread and its answer is drawn on it. If it fails, the
            // error is logged and the driver and pickup markers are drawn without a route.
            final LatLng conductor = ubiConductor;
            DirectionsApi.newRequest(getGeoContext())
                    .mode(TravelMode.DRIVING)
                    .origin(new com.google.maps.model.LatLng(ubiConductor.latitude, ubiConductor.longitude))
                    .destination(new com.google.maps.model.LatLng(posicion.latitude, posicion.longitude)).departureTime(now)
                    .setCallback(new PendingResult.Callback<DirectionsResult>() {
                        @Override
                        public void onResult(final DirectionsResult result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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
                                    mOrigen=mMap.addMarker(new MarkerOptions().position(conductor).title(""));
                                    mOrigen.setIcon(bitmapConductor);
                                    mDestino=mMap.addMarker(new MarkerOptions().position(posicion).title("Punto de recogida"));
                                    mDestino.setIcon(bitmapRecogida);
                                }
                            });
                        }
                    });
            // The route or fallback markers are drawn later by the callbacks, so the single-pin
            // layout below must not run in this case.
            return;
        }
        mDestino=mMap.addMarker(new MarkerOptions().position(posicion).title("Destino"));
        mDestino.setIcon(bitmapRecogida);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(posicion)
                .zoom(15)
                .bearing(0)
                .tilt(45)
                .build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
    /**
     * Plain average of the two latitudes and of the two longitudes. For example, a pickup at
     * (4.60, -74.08) and a driver at (4.62, -74.06) give a center of (4.61, -74.07). It requires
     * both serv.ubiOrigen and ubiConductor to be set.
     */
    public LatLng getCentroMapa(){
        Double latMap=(serv.ubiOrigen.latitud + ubiConductor.latitude)/2;
        Double lonMap=(serv.ubiOrigen.longitud + ubiConductor.longitude)/2;
        return new LatLng(latMap,lonMap);
    }
    /**
     * Halves the distance between pickup and driver, then lowers zoom 16 by log2(1.35 * half /
     * 500) and truncates the result. For example, a distance of 4000 gives a half of 2000, and
     * 1.35*2000/500 = 5.4; log2(5.4) is about 2.43, so 16 - 2.43 = 13.57, which casts to 13. Each
     * doubling of the distance lowers the zoom by one.
     */
    public int getZoomMapa(){
        float distancia=Utility.getDistancia(serv.ubiOrigen,ubiConductor)/2;
        return (int)(16-Math.log((1.35*distancia)/500)/Math.log(2));
    }
    /**
     * Runs on the UI thread with a Directions answer. With no routes it returns before touching
     * the map. Otherwise it clears the map again, because another repaint may have drawn since the
     * request, and draws the first route's overview polyline, 5 pixels wide.
     */
    private void addPolyline(DirectionsResult results, GoogleMap mMap) {
        if(results.routes.length==0) return;
        mMap.clear();
        List<LatLng> decodedPath = PolyUtil.decode(results.routes[0].overviewPolyline.getEncodedPath());
        // The markers go on the first and last decoded route points, which can differ slightly
        // from the raw driver and pickup coordinates.
        LatLng origen = decodedPath.get(0);
        LatLng destino=decodedPath.get(decodedPath.size()-1);
        mOrigen=mMap.addMarker(new MarkerOptions().position(origen).title(""));
        mOrigen.setIcon(bitmapConductor);
        mDestino=mMap.addMarker(new MarkerOptions().position(destino).title("Punto de recogida"));
        mDestino.setIcon(bitmapRecogida);
        mMap.addPolyline(new PolylineOptions().addAll(decodedPath)
                .width(5)
                .color(getResources().getColor(R.color.polyline)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("KKK","Ubicar Conductor Dos en start");
        // Paints whatever is already cached, then watches this order in the passenger's history so
        // a finished ride can be caught.
        repintar();
        CmdOrden.getOrdenenPasajeroByIdEnHistorial(idServicio, new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idSer) {
                // The callback ignores the id it is given and looks up this screen's order by its
                // own id.
                Servicio servicio=modelo.getOrdenById(idServicio);
                if(servicio==null) return;
                // A finished order gets a dialog whose OK button opens the detailed service screen
                // with the order id as the "id" extra and closes this one.
                if(servicio.estado.equals("Finalizado")){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UbicacionConductorDos.this);
                    alertDialogBuilder.setTitle("Servicio Finalizado");
                    alertDialogBuilder
                            .setMessage("El servicio "+servicio.cosecutivoOrden+" ha terminado, por favor dale una calificación para poder mejorar el servicio")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(UbicacionConductorDos.this, InformacionDelServicioDetallada.class);
                                    i.putExtra("id",idServicio);
                                    startActivity(i);
                                    finish();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    try {
                        alertDialog.show();
                    }catch (Exception e){

                    }

                }
            }

            @Override
            public void modificada(String idServicio, boolean cambioEstado) {

            }

            @Override
            public void eliminada() {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribes to the passenger's orders each time the screen resumes, and onPause stops
        // these listeners. Each callback re-reads this screen's order from Modelo and does nothing
        // while it or its mensajes field is missing.
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idServ) {
                serv=modelo.getOrdenById(idServicio);
                if(serv==null || serv.mensajes==null)return;
                // Any earlier driver-position listener is stopped before a new one is started, so
                // repeated callbacks keep only one subscription.
                modelo.pararUbicacionConductor();
                CmdOrden.escucharPosConductor(serv, new CmdOrden.OnNuevaPosListener() {
                    @Override
                    public void nuevaPos(LatLng ubi) {
                        // Positions are ignored unless the order is "En Camino", so the route is
                        // drawn only in that state.
                        if(serv.estado.equals("En Camino")==false)return;
                        ubiConductor=ubi;
                        repintarMapStuff();
                    }
                });
                repintar();
                // Driver details are reloaded and the screen is repainted once they arrive,
                // because the first repintar may run before the driver data is available.
                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();
                    }
                });
                // A driver cancellation found while resuming asks the passenger whether to search
                // for another driver.
                if(serv.estado.equals("CanceladoPorConductor")){
                    reaccionarACancelacionConductor();
                }
            }

            @Override
            public void modificada(String idServ, boolean cambioDeEstado) {
                // Changes to other orders are ignored.
                if(idServicio.equals(idServ)==false) return;
                serv=modelo.getOrdenById(idServicio);
                if(serv==null || serv.mensajes==null)return;
                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        repintar();
                    }
                });
                repintar();
            }

            @Override
            public void eliminada() {
                serv=modelo.getOrdenById(idServicio);
                if(serv==null || serv.mensajes==null)return;
                repintar();
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: stops the driver-position and order listeners.
        modelo.pararUbicacionConductor();
        modelo.pararListeners();
    }

    /**
     * Opens the service confirmation screen for the same order id.
     */
    public void didTapVerDetalles(View v){
        // Does nothing until the order has loaded.
        if(serv==null) return;
        Intent intent = new Intent(getApplicationContext(), ConfirmarServicio.class);
        intent.putExtra("IDSERVICIO", serv.id);
        startActivity(intent);
    }
    /**
     * Opens the dialer with the driver's number already filled in, without placing the call. It
     * does nothing unless a non-empty number is known.
     */
    public void didTapLlamar(View v){
        if(serv==null || serv.conductor==null || serv.conductor.celular==null || serv.conductor.celular.equals(""))return;
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + serv.conductor.celular));
        startActivity(callIntent);
    }
    /**
     * Offers a new search after the driver cancelled. Yes sets the order, its state-change record
     * and modelo.currentService to "NoAsignado", saves the current service, and opens
     * EsperarConfirmacion with the order id. No moves the order to history as
     * "CanceladoPorConductor", removes it from Modelo, records its id in lastIdCancelado, and
     * closes the screen.
     */
    public void reaccionarACancelacionConductor(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("¡Lo sentimos!")
                .setMessage("Por razones ajenas al conductor debió cancelar su asignación ¿Deseas buscar un nuevo conductor?")
                .setPositiveButton("Si, por favor", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Le cambio el estado a NoAsignado
                        serv.estado="NoAsignado";
                        CmdOrden.setEstado(serv);
                        CmdOrden.setEstadoFechaCambioEstado(serv.id, false, "NoAsignado");
                        //Actualizo el servicio actual para que EsperarConfirmacion salga en el estado apropiado
                        modelo.currentService.estado = "NoAsignado";
                        CmdOrden.saveCurrentService(true);
                        //Enviar al pasajero a la pantalla de Esperar Confirmacion con el id del servicio
                        Intent i = new Intent(getApplicationContext(), EsperarConfirmacion.class);
                        Log.i("KKK","En Ubi2 al reaccionarACancelacion va con: "+idServicio);
                        i.putExtra("IDSERVICIO", serv.id);
                        startActivity(i);
                        finish();
                    }
                })
                .setNegativeButton("No, gracias", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CmdOrden.moverServicioAHistorico(serv.id, "CanceladoPorConductor");
                        modelo.deleteServicioEnModelo(serv);
                        modelo.lastIdCancelado=serv.id;
                        finish();
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }
    /**
     * Lets the passenger cancel the order. Once the pickup point has been reported, cancelling is
     * refused with a notice. Otherwise a confirmation dialog appears that cannot be dismissed by
     * tapping outside it, and its wording depends on whether sanctions are applied.
     */
    public void didTapCancelarYaAsignado(View v){
        // Does nothing until the order has loaded.
        if(serv==null) return;
        if(serv.envioPuntoRecogida==true){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Lo sentimos");
            builder.setMessage("Ya no puedes Cancelar éste servicio")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String titulo = "";
            String cuerpo = "";
            if(modelo.params.aplicarSancionAPasajero == true){
                titulo	="Confirmación";
                cuerpo	="¿Estás seguro(a) de cancelar el servicio? Recuerda no exceder la cantidad de cancelaciones porque  puedes ser sancionado y no podrás solicitar servicios por un tiempo. Q mínima 2 - Sanción:30 minutos. Q máxima 4 - Sanción: Hasta el día siguiente.";
            }else{
                titulo	="Confirmación";
                cuerpo	="¿Estás seguro(a) de cancelar el servicio?";
            }
            builder.setTitle(titulo)
                    .setMessage(cuerpo)
                    .setCancelable(false)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The boolean passed to cancelarOrden is true only when no driver is
                            // attached to the order.
                            if (serv.conductor == null) {
                                CmdOrden.cancelarOrden(idServicio, true);
                            }else{
                                CmdOrden.cancelarOrden(idServicio, false);
                            }
                            Toast.makeText(getApplicationContext(),"Se canceló el servicio",Toast.LENGTH_LONG).show();
                            // Without sanctions the screen closes at once; otherwise the
                            // cancellation counter is incremented first.
                            if(modelo.params.aplicarSancionAPasajero == false){
                                finish();
                                return;
                            }
                            // Sanctions follow the returned count. For example, with a minimum of
                            // 2 and a maximum of 4, a count of 1 or 3 clears both sanctions, 2
                            // sets the minimum sanction, and 4 or more sets the maximum. The first
                            // two cases also record the cancellation in history with the flag set
                            // to true.
                            CmdCancel.incremetarServiciosAsignadosCancelados(new CmdCancel.OnCancel() {
                                @Override
                                public void cancelo(int numero) {
                                    if(numero>=modelo.params.parametroCancelacionCantidadMaximaParaCancelarEnServicioAsignado){
                                        CmdCancel.addCancelacionToHistorico(idServicio,"ServicioAsignado", true);
                                        CmdCancel.setSancion("sancionMaximaPorCancelarEnServicioAsignado", true);
                                    }else if(numero==modelo.params.parametroCancelacionCantidadMinimaParaCancelarEnServicioAsignado){
                                        CmdCancel.addCancelacionToHistorico(idServicio,"ServicioAsignado", true);
                                        CmdCancel.setSancion("sancionMinimaPorCancelarEnServicioAsignado", true);
                                    }else{
                                        CmdCancel.addCancelacionToHistorico(idServicio,"ServicioAsignado", false);
                                        CmdCancel.setSancion("sancionMaximaPorCancelarEnServicioAsignado", false);
                                        CmdCancel.setSancion("sancionMinimaPorCancelarEnServicioAsignado", false);
                                    }
                                }
                            });
                            // finish() does not wait for the counter callback, which may run after
                            // the screen has closed.
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }
}
