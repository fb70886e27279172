/*
 * Runs the passenger's order-entry screen. It is a map where the origin and destination are typed,
 * dragged or taken from the device location, then geocoded, drawn with a driving route and stored
 * in the shared modelo.currentService before the passenger asks for a ride now or schedules one.
 * Location comes through a permission check, a location-settings check and a single high-accuracy
 * fused update, which feeds onLocationChanged. Edits, pin drags, switch changes and new locations
 * mostly funnel into ponerMarcas, which clears the map and rebuilds markers, camera, fare and
 * route from the text fields. CmdOrden.saveCurrentService persists the order after changes. The
 * map must be ready (mapaYa, set in mapa) before ponerMarcas or putMarcaOrigenEnActualPosicion
 * draw anything.
 */
package tapp.pasajero;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.android.PolyUtil;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.TravelMode;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import tapp.pasajero.Clases.GlideApp;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Ubicacion;
import tapp.pasajero.Comandos.CmdCancel;
import tapp.pasajero.Comandos.CmdEmpresa;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoCiudades;
import tapp.pasajero.Comandos.ComandoPasajero;
import tapp.pasajero.auto.EsperarConfirmacion;
import tapp.pasajero.auto.UbicacionConductorDos;
import tapp.pasajero.menu.Menu;
import tapp.pasajero.pasajeros.AddPasajeros;
import tapp.pasajero.servicio.ConfirmarServicio;
import tapp.pasajero.servicio.Duracion;
import tapp.pasajero.servicio.ProgramarServicio;
import tapp.pasajero.servicio.SetObservaciones;
import tapp.pasajero.servicio.VehiculosActivity;
import tapp.pasajero.servicio.listados.ListaServicios;
import tapp.pasajero.sistema.Utility;
import tapp.pasajero.views.EditTextBackEvent;

/**
 * Implements three callbacks: onMapReady from the map fragment, the city and vehicle callbacks of
 * ComandoCiudades, and the fused LocationListener's onLocationChanged. The location callback built
 * in onViewCreated and esperarUltimaUbicacion also call onLocationChanged directly.
 */
public class Servicios extends Fragment implements OnMapReadyCallback, ComandoCiudades.OnCiudadesChangeListener, LocationListener {

    /**
     * Set in onAttach, which runs before onViewCreated in the fragment lifecycle. The location
     * client, settings client, geocoders, info window adapter and several intents all depend on it
     * being non-null.
     */
    private Context mContext;
    TextView titulo, numeroNoti, txt_ciudad_Inicio, txt_ciudad_llegada, txtVehiculo, duracion, tarifa, tarifa2;
    Button permisos, pideYa, programar;
    LinearLayout linMasOpciones, btnMenu, rel_destino_abierto;
    FrameLayout layDuracion;
    ImageView loop;
    SwitchCompat swich_servicio_domcilio;
    RelativeLayout rel_dirdestino;
    EditTextBackEvent dirOrigen, dirdestino;
    /**
     * fClient is created in onViewCreated and serves both the last-known-location lookups and the
     * single-update requests. mLocationCallback is built at the end of onViewCreated and is the
     * callback passed to every requestLocationUpdates call in this class.
     */
    FusedLocationProviderClient fClient;
    private LocationCallback mLocationCallback;
    ImageView btnReloj, gps1, imgVehiculos, imgObservaciones, imgPasaajeros, imgParadas;
    FrameLayout layerRojo;
    LinearLayout opcVehiculos, opcObservaciones, opcPasaajeros, opcParadas, cabeza;
    Space espVehiculos, espObservaciones, espPasaajeros, espParadas;
    Button btnOpcionesPeq;
    /**
     * Built fresh in startLocationUpdates. onActivityResult reuses it when the location-settings
     * dialog comes back with OK, so startLocationUpdates must have run before that dialog could
     * appear.
     */
    LocationRequest mLocationRequest;
    TextView txtAbierto;

    /**
     * Singleton state read and written throughout this fragment. It holds the order being built
     * (currentService), the passenger, the company, the parameters that switch features on and
     * off, the allowed cities and the last device position.
     */
    Modelo modelo = Modelo.getInstance();
    /**
     * Pin images scaled to 82 by 100 pixels in onViewCreated. Every origin marker gets
     * bitmapOrigen and every destination marker gets bitmapDestino.
     */
    BitmapDescriptor bitmapOrigen, bitmapDestino;
    /**
     * The latest origin and destination markers. Each redraw replaces them. Their tags, "Origen"
     * and "Destino", are what the drag listener in mapa compares to tell which pin was moved.
     */
    Marker mOrigen = null, mDestino;
    /**
     * googleMap is stored by onMapReady. mMap refers to the same map but is assigned only in
     * mapa(), so code that uses mMap relies on mapa() having run, which mapaYa records.
     */
    GoogleMap googleMap, mMap;
    /**
     * When false, the switch listener skips its save for one change and then sets this back to
     * true. Code that flips the switch programmatically sets it first, so restoring state does not
     * write the order again.
     */
    public boolean salvarAlCheck = true;
    /**
     * Set to true in mapa(). ponerMarcas and putMarcaOrigenEnActualPosicion return at once while
     * it is false, and onResume and onActivityResult only remove the destination marker once it is
     * true.
     */
    public boolean mapaYa = false;

    /**
     * Title of the origin marker. New origin markers open their info window only while this
     * differs from "Origen"; the run task below switches it to "Origen" 30 seconds after the view
     * is created.
     */
    String leyendaOrigen = "Origen Servicio";

    final Handler handler = new Handler();
    /**
     * Posted once from onViewCreated with a 30000 ms delay. After it runs, origin markers keep the
     * short title and stop opening their info window.
     */
    final Runnable run = new Runnable() {
        @Override
        public void run() {
            leyendaOrigen = "Origen";
            try {
                // Any exception here is swallowed, for example a null mOrigen when no origin
                // marker has been drawn yet.
                mOrigen.hideInfoWindow();
            } catch (Exception e) {

            }

        }
    };

    /**
     * Built lazily by getGeoContext and then shared by all route requests from ponerMarcas.
     */
    private GeoApiContext geoApiContext;

    /**
     * Builds the context on the first call and gives the same one after: 30 queries per second
     * and 30-second connect, read and write timeouts.
     */
    private GeoApiContext getGeoContext() {
        if (geoApiContext != null) {
            return geoApiContext;
        }
        geoApiContext = new GeoApiContext();

        return geoApiContext.setQueryRateLimit(30)
                .setApiKey("YOUR_API_KEY")
                .setConnectTimeout(30, TimeUnit.SECONDS)
                .setReadTimeout(30, TimeUnit.SECONDS)
                .setWriteTimeout(30, TimeUnit.SECONDS);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent view, so the root's layout parameters are not resolved against
        // the container. All wiring of the map and controls happens in onViewCreated.
        View rootView = inflater.inflate(R.layout.activity_servicios_new, null);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map2);
        // The map arrives later through onMapReady. Until then mapaYa stays false and the drawing
        // methods do nothing.
        mapFragment.getMapAsync(this);

        dirOrigen = view.findViewById(R.id.direcion);
        dirdestino = view.findViewById(R.id.dirdestino);
        txtAbierto = view.findViewById(R.id.txtAbierto);
        swich_servicio_domcilio = view.findViewById(R.id.swich_servicio_domcilio);
        rel_dirdestino = view.findViewById(R.id.rel_dirdestino);
        txt_ciudad_Inicio = view.findViewById(R.id.txt_ciudad_Inicio);
        txt_ciudad_llegada = view.findViewById(R.id.txt_ciudad_llegada);
        duracion = view.findViewById(R.id.duracion);
        btnReloj = view.findViewById(R.id.btnreloj);
        permisos = view.findViewById(R.id.permisos);
        gps1 = view.findViewById(R.id.gps1);
        numeroNoti = view.findViewById(R.id.numeroNoti);
        layerRojo = view.findViewById(R.id.layerrojo);
        layDuracion = view.findViewById(R.id.layDuracion);
        tarifa = view.findViewById(R.id.tarifa);
        tarifa2 = view.findViewById(R.id.tarifa2);
        loop = view.findViewById(R.id.loop);
        cabeza = view.findViewById(R.id.cabeza);

        titulo = view.findViewById(R.id.numero_orden);

        opcVehiculos = view.findViewById(R.id.opcVehiculo);
        opcObservaciones = view.findViewById(R.id.opcObservaciones);
        opcPasaajeros = view.findViewById(R.id.opcPasajeros);
        opcParadas = view.findViewById(R.id.opcParadas);

        espVehiculos = view.findViewById(R.id.espacioVehiculo);
        espObservaciones = view.findViewById(R.id.espacioObservaciones);
        espPasaajeros = view.findViewById(R.id.espacioPasajeros);
        espParadas = view.findViewById(R.id.espacioParadas);

        imgVehiculos = view.findViewById(R.id.imgVehiculo);
        imgObservaciones = view.findViewById(R.id.imgObservaciones);
        imgPasaajeros = view.findViewById(R.id.imgPasajeros);
        imgParadas = view.findViewById(R.id.imgParadas);

        btnMenu = view.findViewById(R.id.btn_menu);
        txtVehiculo = view.findViewById(R.id.txtVehiculo);
        pideYa = view.findViewById(R.id.pideYa);
        programar = view.findViewById(R.id.programar);

        // An animated loading image shown in loop while geocoding or a route request is in
        // progress. ponerMarcas, pintarUbicacionEnMapa and several dialog OK buttons hide it
        // again.
        GlideApp
                .with(this)
                .load(R.drawable.loading)
                .into(loop);

        // Uses mContext, so it depends on onAttach having already run.
        fClient = LocationServices.getFusedLocationProviderClient(mContext);

        // Both fare lines start hidden; pintarTarifa decides later from the parameters and the
        // current estimate whether to show them.
        tarifa.setVisibility(View.GONE);
        tarifa2.setVisibility(View.GONE);
        // Both pin resources are cast to BitmapDrawable, so they have to be bitmap drawables. The
        // unscaled bitmap is only used to make the scaled copy.
        Bitmap img = ((BitmapDrawable) getResources().getDrawable(R.drawable.img_pin)).getBitmap();
        bitmapOrigen = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(img, 82, 100, false));
        img = ((BitmapDrawable) getResources().getDrawable(R.drawable.img_pin_destino)).getBitmap();
        bitmapDestino = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(img, 82, 100, false));
        // Starts the 30-second timer that changes leyendaOrigen and closes the origin info window.
        handler.postDelayed(run, 30000);

        // Open (ABIERTO) services are offered only when the company parameters allow them;
        // otherwise the label and the switch are hidden.
        if (!modelo.params.hasServiciosAbiertos) {
            txtAbierto.setVisibility(View.GONE);
            swich_servicio_domcilio.setVisibility(View.GONE);
        }

        // Only the hint changes here. Whether an empty destination is accepted is decided later,
        // by hasDestinoDefinido in the request and schedule paths.
        if (modelo.params.esDestinoOpcional) {
            dirdestino.setHint("¿Cuál es tu destino? (Opcional)");
        }

        // Shown while location permission or location settings are missing. Tapping it repeats the
        // permission request, which starts location updates once permission is granted.
        permisos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocationPermission();
            }
        });

        // Opens the city list in origin mode. The chosen city is read back from modelo when this
        // fragment resumes.
        txt_ciudad_Inicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ListaCiudadOrigenDestino.class);

                i.putExtra("CIUDAD", "ORIGEN");
                startActivity(i);
            }
        });

        // The arrival city picker ignores taps while the label reads "Abierto" in any letter case,
        // for example the "ABIERTO" that the switch writes for an open service.
        txt_ciudad_llegada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txt_ciudad_llegada.getText().toString().equalsIgnoreCase("Abierto")) {
                    return;
                }
                Intent i = new Intent(getActivity(), ListaCiudadOrigenDestino.class);

                i.putExtra("CIUDAD", "DESTINO");
                startActivity(i);
            }
        });

        // Checking the switch turns the order into an open service: the destination address is
        // emptied, the duration field is shown instead, the destination city becomes "ABIERTO" and
        // the old destination marker is removed. Unchecking copies the origin city back to the
        // arrival label and to the order. Either way the map is redrawn, and the order is saved
        // unless salvarAlCheck was cleared just for this change.
        swich_servicio_domcilio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    dirdestino.setVisibility(View.GONE);
                    layDuracion.setVisibility(View.VISIBLE);
                    modelo.currentService.abierto = true;
                    txt_ciudad_llegada.setText("ABIERTO");
                    modelo.currentService.direccionDestino = "";
                    modelo.currentService.destino = "ABIERTO";
                    if (mDestino != null) {
                        mDestino.remove();
                    }

                    ponerMarcas();
                } else {
                    txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText().toString());
                    dirdestino.setVisibility(View.VISIBLE);
                    layDuracion.setVisibility(View.GONE);
                    modelo.currentService.abierto = false;
                    modelo.currentService.origen = txt_ciudad_Inicio.getText().toString();
                    modelo.currentService.destino = txt_ciudad_llegada.getText().toString();
                    ponerMarcas();
                }
                if (salvarAlCheck) {
                    CmdOrden.saveCurrentService(false);
                }

                // Reset after every change, so a false value suppresses exactly one save.
                salvarAlCheck = true;
            }
        });

        // Repaints the history button icon and the request buttons when the passenger's approval
        // state changes. pideYa is visible only for an approved passenger whose company allows
        // immediate requests, and pintarBotonProgramar handles the schedule button.
        ComandoPasajero.escucharEstado(new ComandoPasajero.OnCambioEstado() {
            @Override
            public void aprobado() {
                btnReloj.setImageResource(R.drawable.btn_servicios_blanco_60_i5);
                // Reloads the passenger into modelo and then the company. The company callback
                // does nothing further, so any later use of the new data depends on what reads
                // modelo afterwards.
                ComandoPasajero.getPasajero(modelo.uid, new ComandoPasajero.OnPasajeroChangeListener() {
                    @Override
                    public void cargoPasajero(Pasajero pasajero) {
                        modelo.pasajero = pasajero;
                        CmdEmpresa.getEmpresa(new CmdEmpresa.OnEmpresaListener() {
                            @Override
                            public void cargoEmpresa() {

                            }
                        });
                    }
                });
                // Reads modelo.pasajero.estado as it is stored in modelo at the moment this line
                // runs.
                if (modelo.pasajero.estado.equals("aprobado")) {
                    if (modelo.empresa.puedePedirYa()) {
                        pideYa.setVisibility(View.VISIBLE);
                    } else {
                        pideYa.setVisibility(View.GONE);
                    }
                } else {
                    pideYa.setVisibility(View.GONE);
                }

                pintarBotonProgramar();
            }

            @Override
            public void pendiente() {
                btnReloj.setImageResource(R.drawable.btn_pendiente);
                if (modelo.pasajero.estado.equals("aprobado")) {
                    if (modelo.empresa.puedePedirYa()) {
                        pideYa.setVisibility(View.VISIBLE);
                    } else {
                        pideYa.setVisibility(View.GONE);
                    }
                } else {
                    pideYa.setVisibility(View.GONE);
                }

                pintarBotonProgramar();
            }
        });

        // Confirming the origin address discards its stored point, so ponerMarcas geocodes the new
        // text instead of reusing the old coordinates. The save passes true, the same flag this
        // class uses after origin-only changes.
        dirOrigen.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                modelo.currentService.origen = txt_ciudad_Inicio.getText().toString();
                modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                modelo.currentService.ubiOrigen = null;
                loop.setVisibility(View.VISIBLE);
                hideKeyboard(getActivity());
                ponerMarcas();
                CmdOrden.saveCurrentService(true);
                return true;
            }
        });

        // Confirming the destination copies the origin city into an empty arrival label and stores
        // all four text fields. It then makes sure the origin has a point, redraws the map (which
        // geocodes the destination and asks for a route) and saves.
        dirdestino.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                loop.setVisibility(View.VISIBLE);

                if (txt_ciudad_llegada.getText().equals("")) {
                    txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText().toString());
                }

                modelo.currentService.origen = txt_ciudad_Inicio.getText().toString();
                modelo.currentService.destino = txt_ciudad_llegada.getText().toString();
                modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                modelo.currentService.direccionDestino = dirdestino.getText().toString();

                arreglarUbicacionOrigen();
                hideKeyboard(getActivity());
                ponerMarcas();
                CmdOrden.saveCurrentService(false);

                return true;
            }
        });

        // Losing focus repeats the same steps as the editor action, so leaving the field by
        // tapping elsewhere also commits the origin.
        dirOrigen.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    modelo.currentService.origen = txt_ciudad_Inicio.getText().toString();
                    modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                    modelo.currentService.ubiOrigen = null;
                    loop.setVisibility(View.VISIBLE);
                    hideKeyboard(getActivity());
                    ponerMarcas();
                    CmdOrden.saveCurrentService(true);
                }
            }
        });

        // Losing focus commits the destination with the same steps as its editor action.
        dirdestino.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    if (txt_ciudad_llegada.getText().equals("")) {
                        txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText().toString());
                    }

                    modelo.currentService.origen = txt_ciudad_Inicio.getText().toString();
                    modelo.currentService.destino = txt_ciudad_llegada.getText().toString();
                    modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                    modelo.currentService.direccionDestino = dirdestino.getText().toString();

                    arreglarUbicacionOrigen();
                    loop.setVisibility(View.VISIBLE);
                    hideKeyboard(getActivity());
                    ponerMarcas();
                    CmdOrden.saveCurrentService(false);
                }
            }
        });

        // The keyboard's back key commits the origin as well, so closing the keyboard does not
        // lose the typed address.
        dirOrigen.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                modelo.currentService.origen = txt_ciudad_Inicio.getText().toString();
                modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                modelo.currentService.ubiOrigen = null;
                loop.setVisibility(View.VISIBLE);
                ponerMarcas();
                CmdOrden.saveCurrentService(true);
            }
        });

        // The keyboard's back key commits the destination with the same steps as its editor
        // action.
        dirdestino.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                if (txt_ciudad_llegada.getText().equals("")) {
                    txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText().toString());
                }

                modelo.currentService.origen = txt_ciudad_Inicio.getText().toString();
                modelo.currentService.destino = txt_ciudad_llegada.getText().toString();
                modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                modelo.currentService.direccionDestino = dirdestino.getText().toString();

                arreglarUbicacionOrigen();

                loop.setVisibility(View.VISIBLE);
                hideKeyboard(getActivity());
                ponerMarcas();
                CmdOrden.saveCurrentService(false);
            }
        });

        // Ask-now button. The sanction check runs only when the parameters enable it. A sanctioned
        // passenger sees the reason returned by CmdCancel and the request stops there.
        pideYa.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!modelo.params.aplicarSancionAPasajero) {
                            continuarPedir();
                            return;
                        }

                        // The answer arrives through this callback; only an unsanctioned result
                        // continues to continuarPedir.
                        CmdCancel.estoySancionado(new CmdCancel.OnSancion() {
                            @Override
                            public void tengoSancion(boolean sancionado, String motivo) {
                                if (!sancionado) {
                                    continuarPedir();
                                    return;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Lo sentimos");
                                builder.setMessage(motivo)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                }
        );

        // Schedule button. It checks, in turn, the duration of an open service, the presence of a
        // destination, the origin point and the destination point, each failure with its own
        // dialog. When all pass, it opens ProgramarServicio, which finds the order in modelo.
        programar.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (modelo.currentService.faltaConfigurarAbierto()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Falta Información");
                            builder.setMessage("Debes especificar la duración")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            return;
                        }

                        if (!modelo.currentService.abierto && !modelo.currentService.hasDestinoDefinido()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Falta Información");
                            builder.setMessage("Ingresa la dirección del destino")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            return;
                        }

                        // Geocodes only when ubiOrigen is missing. A failed lookup shows its own
                        // dialog and leaves the point null, which the next check reports with a
                        // second dialog.
                        arreglarUbicacionOrigen();

                        if (modelo.currentService.ubiOrigen == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Error");
                            builder.setMessage("Hay algún problema con la dirección origen, verifiquela por favor.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            return;
                        }

                        modelo.currentService.origen = txt_ciudad_Inicio.getText().toString();
                        modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                        CmdOrden.saveCurrentService(false);

                        // Clears the markers and route before the destination lookup. The map
                        // stays empty on both outcomes below until another redraw.
                        mMap.clear();

                        arreglarUbicacionDestino();

                        // Stops scheduling for a non-open order without a destination point,
                        // whether or not arreglarUbicacionDestino actually tried a lookup.
                        if (modelo.currentService.ubiDestino == null && !modelo.currentService.abierto) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Error");
                            builder.setMessage("Hay algún problema con la dirección destino, verifiquela por favor.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            return;
                        }

                        Intent intent = new Intent(getActivity(), ProgramarServicio.class);
                        startActivity(intent);
                    }
                });
        // Initial visibility, using the same approval and company rule as the state listener
        // above.
        if (modelo.pasajero.estado.equals("aprobado")) {

            if (modelo.empresa.puedePedirYa()) {
                pideYa.setVisibility(View.VISIBLE);
            } else {
                pideYa.setVisibility(View.GONE);
            }
        } else {
            pideYa.setVisibility(View.GONE);
        }

        pintarBotonProgramar();

        // History button. Approved passengers open the list of services; anyone else gets a dialog
        // saying their registration is still being validated.
        btnReloj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (modelo.pasajero.estado.equals("aprobado")) {
                    Intent intent = new Intent(getActivity(), ListaServicios.class);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Registro en validación");
                    builder.setMessage("Sus datos están siendo validados por el responsable de la empresa. Si tiene dudas, se puede comunicar con ellos para más información")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // The header opens the same list for approved passengers and does nothing for others, with
        // no dialog.
        cabeza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (modelo.pasajero.estado.equals("aprobado")) {
                    Intent intent = new Intent(getActivity(), ListaServicios.class);
                    startActivity(intent);
                }

            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Menu.class);
                startActivity(intent);
            }
        });

        // Moves the origin to the device's last known location. That lookup is asynchronous, so
        // the save right after it stores the order as it stood before; the lookup's own callback
        // saves again once it succeeds.
        gps1.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {
                putMarcaOrigenEnActualPosicion();
                CmdOrden.saveCurrentService(true);
            }
        });

        // The option rows open their editors; each editor works on modelo.currentService, and
        // pintarOpciones recolours the icons on resume.
        opcVehiculos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VehiculosActivity.class);
                startActivity(intent);
            }
        });

        opcObservaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetObservaciones.class);
                startActivity(intent);
            }
        });

        opcPasaajeros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddPasajeros.class);
                startActivity(intent);
            }
        });

        opcParadas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ListaCiudadRutas.class);
                startActivity(intent);
            }
        });

        // Opens the duration editor for an open service; onResume writes the chosen duration into
        // the duracion label.
        layDuracion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Duracion.class);
                startActivity(intent);
            }
        });

        // Accepts the first location in the batch that is non-null, has a latitude other than 0
        // and reports an accuracy below 50 metres. That location is stored in modelo and handed to
        // onLocationChanged, and the permission button is hidden. Each rejected entry restarts the
        // single-update request; for example, a fix with accuracy 80 triggers another
        // startLocationUpdates call.
        mLocationCallback = new LocationCallback() {
            public void onLocationResult(LocationResult locationResult) {

                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    if (location != null && location.getLatitude() != 0 && location.getAccuracy() < 50.0) {
                        permisos.setVisibility(View.GONE);
                        modelo.latitud = location.getLatitude();
                        modelo.longitud = location.getLongitude();
                        modelo.cLoc = location;
                        modelo.posActaul = location;
                        onLocationChanged(location);
                        return;
                    } else {
                        // Without an activity the restart is skipped and only logged.
                        if (getActivity() != null) {
                            startLocationUpdates();
                        } else {
                            Crashlytics.log("StarLocationUpdates ");
                        }
                    }
                }
            }
        };
    }

    /**
     * Runs after the sanction check. It validates the order, fixes its points, stamps the date and
     * time, saves, and then either creates the order right away (hasRegistroInmediato) or opens
     * ConfirmarServicio. yaEstaPidiendoServicio blocks a second run while one is in progress; each
     * dialog's OK button and each CmdOrden outcome set it back to false.
     */
    private void continuarPedir() {
        // Dropping the origin point forces arreglarUbicacionOrigen below to geocode the current
        // origin text again, so the order uses the address the fields show.
        modelo.currentService.ubiOrigen = null;
        if (modelo.yaEstaPidiendoServicio) {
            return;
        }
        modelo.yaEstaPidiendoServicio = true;

        // An open service needs a duration before it can be requested.
        if (modelo.currentService.faltaConfigurarAbierto()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Falta Información");
            builder.setMessage("Debes especificar la duración")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            modelo.yaEstaPidiendoServicio = false;
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        if (!modelo.currentService.abierto && !modelo.currentService.hasDestinoDefinido()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Falta Información");
            builder.setMessage("Ingresa la dirección del destino")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            modelo.yaEstaPidiendoServicio = false;
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        arreglarUbicacionOrigen();

        if (modelo.currentService.ubiOrigen == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error");
            builder.setMessage("Hay algún problema con la dirección origen, verifiquela por favor.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            modelo.yaEstaPidiendoServicio = false;
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }


        modelo.currentService.origen = txt_ciudad_Inicio.getText().toString();
        modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
        // The request is stamped with the current date and time as its time at the origin, and
        // pedirYa marks it as an ask-now order.
        modelo.currentService.fechaEnOrigen = Utility.convertDateToString(new Date());
        modelo.currentService.horaEnOrigen = Utility.getHora();
        modelo.currentService.pedirYa = true;

        CmdOrden.saveCurrentService(false);

        // Clears the map before the destination lookup. The screen then leaves for another
        // activity or shows a dialog.
        mMap.clear();

        arreglarUbicacionDestino();

        // A typed destination that could not be located stops the request after its dialog.
        if (modelo.currentService.ubiDestino == null && !modelo.currentService.abierto && !dirdestino.getText().toString().equals("")) {
            modelo.yaEstaPidiendoServicio = false;
            return;
        }

        // With immediate registration the order is created now. Its new id is stored in the order,
        // and EsperarConfirmacion is told to use the current order through the "CURRENT" marker.
        if (modelo.params.hasRegistroInmediato) {

            CmdOrden.crearOrden(true, getContext(), new CmdOrden.OnCrearOrden() {
                @Override
                public void creada(String IDServicioNuevo) {

                    modelo.yaEstaPidiendoServicio = false;
                    modelo.currentService.id = IDServicioNuevo;
                    Intent i = new Intent(getActivity(), EsperarConfirmacion.class);
                    i.putExtra("IDSERVICIO", "CURRENT");
                    startActivity(i);
                }

                @Override
                public void fallo() {
                    modelo.yaEstaPidiendoServicio = false;
                }
            });
        } else {
            // Without immediate registration, ConfirmarServicio shows the order first, again using
            // the "CURRENT" marker.
            Intent intent = new Intent(getActivity(), ConfirmarServicio.class);
            intent.putExtra("IDSERVICIO", "CURRENT");
            startActivity(intent);
        }

    }

    /**
     * The schedule button appears only for an approved passenger when the parameters enable
     * scheduled services.
     */
    private void pintarBotonProgramar() {
        if (modelo.pasajero.estado.equals("aprobado") && modelo.params.mostrarServiciosProgramados) {
            programar.setVisibility(View.VISIBLE);
        } else {
            programar.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the last known location in modelo without drawing anything. A null location or a
     * latitude of 0 leaves modelo unchanged, and without an activity no request is made.
     */
    @SuppressLint("MissingPermission")
    private void getUltimaUbicacion() {

        if (getActivity() == null) {
            return;
        }

        fClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Obtenemos la última ubicación en la variable location
                if (location != null) {
                    if (location != null && location.getLatitude() != 0) {
                        modelo.latitud = location.getLatitude();
                        modelo.longitud = location.getLongitude();
                        modelo.cLoc = location;
                        modelo.posActaul = location;
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override

    public void onPause() {
        super.onPause();
        modelo.servicios.clear();
        modelo.pararListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The spinner is shown on every resume and hidden again by whichever drawing path
        // finishes.
        loop.setVisibility(View.VISIBLE);

        // The destination marker is removed only once the map is ready; before that no marker
        // exists to remove.
        if (mDestino != null && mapaYa) {
            mDestino.remove();
        }

        if (modelo.currentService.direccionDestino == null) {
            dirdestino.setText("");
        }

        // An order without a complete origin is reset: the destination text is cleared, open mode
        // is switched off and the origin moves to the device location.
        if (modelo.currentService.origen == null || !modelo.currentService.origenEstaFull()) {

            // Makes the switch listener skip its save for the setChecked below, when that changes it.
            salvarAlCheck = !swich_servicio_domcilio.isChecked();
            dirdestino.setText("");
            swich_servicio_domcilio.setChecked(false);

            putMarcaOrigenEnActualPosicion();
        }

        // The labels come from the order. The arrival city falls back to the origin city, then to
        // the current start label; for example, with destino null and origen "X", it reads "X".
        if (modelo.currentService.origen != null) {
            txt_ciudad_Inicio.setText(modelo.currentService.origen);
        }

        if (modelo.currentService.destino != null) {
            txt_ciudad_llegada.setText(modelo.currentService.destino);
        } else {
            if (modelo.currentService.origen != null) {
                txt_ciudad_llegada.setText(modelo.currentService.origen);
            } else {
                txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText());
            }
        }

        if (modelo.lastCiudad.equals("ORIGEN")) {
            ponerMarcas();
        } else {
            ponerMarcas();
        }

        // For an open service, the arrival label shows "ABIERTO" and the stored duration text.
        // Otherwise the switch is turned off, without a save when it was on.
        if (modelo.currentService.abierto) {
            txt_ciudad_llegada.setText("ABIERTO");
            duracion.setText(modelo.currentService.getDuracionCadena());
        } else {
            salvarAlCheck = !swich_servicio_domcilio.isChecked();
            swich_servicio_domcilio.setChecked(false);
        }

        // A positive count of active orders shows the red badge and an orange header, while zero
        // shows the green header. The same block repeats in the order listener below and in
        // onActivityResult.
        if (numeroNoti != null) {
            if (modelo.getNumeroServicios() > 0) {
                layerRojo.setVisibility(View.VISIBLE);
                cabeza.setBackgroundColor(getResources().getColor(R.color.naranja));
            } else {
                layerRojo.setVisibility(View.GONE);
                cabeza.setBackgroundColor(getResources().getColor(R.color.verdeLima));
            }
            numeroNoti.setText(modelo.getNumeroServicios() + "");

            pintarTitulo();
        }

        pintarTarifa();
        pintarOpciones();

        modelo.currentService.estado.equals("NoAtendido");

        // Each callback repaints the badge, the header and the title. With immediate registration,
        // nueva also opens the driver tracking screen for an ask-now order that is assigned, on
        // its way, transporting, cancelled by the driver or finished.
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String IDServicio) {
                if (modelo.getNumeroServicios() > 0) {
                    layerRojo.setVisibility(View.VISIBLE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.naranja));
                } else {
                    layerRojo.setVisibility(View.GONE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.verdeLima));
                }

                numeroNoti.setText(modelo.getNumeroServicios() + "");

                pintarTitulo();

                if (modelo.params.hasRegistroInmediato) {
                    // Skips a driver-cancelled order whose id equals modelo.lastIdCancelado, so
                    // the same cancellation does not reopen the tracking screen.
                    Servicio s = modelo.getOrdenById(IDServicio);
                    // Verificando si no canceló el servicio
                    if (s.pedirYa && s.estado.equals("CanceladoPorConductor") && s.id.equals(modelo.lastIdCancelado)) {
                        return;
                    }

                    if (s.pedirYa && (s.estado.equals("Asignado") || s.estado.equals("En Camino") || s.estado.equals("Transportando") || s.estado.equals("CanceladoPorConductor") || s.estado.equals("Finalizado"))) {
                        Intent i = new Intent(mContext, UbicacionConductorDos.class);
                        Log.i("KKK", "Desde Servicios iniciamos en " + s.id);
                        i.putExtra("IDSERVICIO", s.id);
                        startActivity(i);
                    }

                }
            }

            @Override
            public void modificada(String IDServicio, boolean esNuevoActivo) {
                if (modelo.getNumeroServicios() > 0) {
                    layerRojo.setVisibility(View.VISIBLE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.naranja));
                } else {
                    layerRojo.setVisibility(View.GONE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.verdeLima));
                }

                numeroNoti.setText(modelo.getNumeroServicios() + "");

                pintarTitulo();
            }

            @Override
            public void eliminada() {
                modificada(null, false);
            }
        });
    }

    /**
     * Option icons are green when set in the order and grey otherwise. Each option and its spacer
     * are hidden when its flag in modelo.params is off; the stops also for an open service.
     */
    public void pintarOpciones() {
        if (modelo.currentService.abierto) {
            opcParadas.setVisibility(View.GONE);
        } else {
            opcParadas.setVisibility(View.VISIBLE);
        }

        if (modelo.currentService.hasSetParadasAdicionales()) {
            imgParadas.setImageResource(R.drawable.img_paradas_verde);
        } else {
            imgParadas.setImageResource(R.drawable.img_paradas_gris);
        }

        if (modelo.currentService.hasSetVehiculo()) {
            txtVehiculo.setText(modelo.currentService.getTipoVehiculo());
            imgVehiculos.setImageResource(R.drawable.img_vehiculo_verde);
        } else {
            txtVehiculo.setText("Seleccionar vehículo");
            imgVehiculos.setImageResource(R.drawable.img_vehiculo_gris);
        }

        if (modelo.currentService.hasPasajeros()) {
            imgPasaajeros.setImageResource(R.drawable.img_pasajeros_verde);
        } else {
            imgPasaajeros.setImageResource(R.drawable.img_pasajeros_gris);
        }

        if (modelo.currentService.hasObservaciones()) {
            imgObservaciones.setImageResource(R.drawable.img_comentarios_verde);
        } else {
            imgObservaciones.setImageResource(R.drawable.img_comentarios_gris);
        }

        if (modelo.params.hasTiposVehiculos) {
            opcVehiculos.setVisibility(View.VISIBLE);
            espVehiculos.setVisibility(View.VISIBLE);
        } else {
            opcVehiculos.setVisibility(View.GONE);
            espVehiculos.setVisibility(View.GONE);
        }

        if (modelo.params.hasObservaciones) {
            opcObservaciones.setVisibility(View.VISIBLE);
            espObservaciones.setVisibility(View.VISIBLE);
        } else {
            opcObservaciones.setVisibility(View.GONE);
            espObservaciones.setVisibility(View.GONE);
        }

        if (modelo.params.hasPasajerosAdicionales) {
            opcPasaajeros.setVisibility(View.VISIBLE);
            espPasaajeros.setVisibility(View.VISIBLE);
        } else {
            opcPasaajeros.setVisibility(View.GONE);
            espPasaajeros.setVisibility(View.GONE);
        }

        if (modelo.params.hasParadasServicio && !modelo.currentService.abierto) {
            opcParadas.setVisibility(View.VISIBLE);
            espParadas.setVisibility(View.VISIBLE);
        } else {
            opcParadas.setVisibility(View.GONE);
            espParadas.setVisibility(View.GONE);
        }
    }

    /**
     * Hides both fare lines. pintarUbicacionEnMapa calls it right after clearing the destination.
     */
    public void quitarTarifa() {
        tarifa.setVisibility(View.GONE);
        tarifa2.setVisibility(View.GONE);
    }

    /**
     * Decides how the fare is shown. When the parameters turn the estimate off, both lines are
     * hidden. With immediate registration and a non-empty estimate, both lines are shown, the
     * second from getValorTextoTaximetro for the origin city. Otherwise only the first line is
     * shown, and only for a company whose tipoPersona is not "juridica".
     */
    public void pintarTarifa() {

        if (!modelo.params.mostrarTarifaEstimada) {
            tarifa.setVisibility(View.GONE);
            tarifa2.setVisibility(View.GONE);
            return;
        }

        // An empty string from getValorAproximado means there is no estimate yet; the route
        // callback in ponerMarcas calls this method again once distance and time are stored.
        String cadenaTaximetro = modelo.currentService.getValorAproximado();
        if (modelo.params.hasRegistroInmediato && !cadenaTaximetro.equals("")) {
            tarifa.setVisibility(View.VISIBLE);
            tarifa.setText(cadenaTaximetro);
            tarifa2.setVisibility(View.VISIBLE);
            tarifa2.setText(modelo.currentService.getValorTextoTaximetro(modelo.currentService.origen));
            return;
        }

        // In this branch tarifa2 is not touched when tarifa is shown, so it keeps whatever
        // visibility it had before.
        if (!cadenaTaximetro.equals("") && !modelo.empresa.tipoPersona.equals("juridica")) {
            tarifa.setVisibility(View.VISIBLE);
            tarifa.setText(cadenaTaximetro);
        } else {
            tarifa.setVisibility(View.GONE);
            tarifa2.setVisibility(View.GONE);
        }

    }

    /**
     * With no active orders, the title depends on immediate registration. One active order uses
     * the singular message, and any other count uses the plural; for example, 3 reads "¡ Tienes 3
     * servicios activos!".
     */
    public void pintarTitulo() {
        if (modelo.getNumeroServicios() == 0) {
            if (modelo.params.hasRegistroInmediato) {
                titulo.setText("¡Empecemos!");
            } else {
                titulo.setText("Solicitar Servicio");
            }
        } else if (modelo.getNumeroServicios() == 1) {
            titulo.setText("¡ Tienes 1 servicio activo!");
        } else {
            titulo.setText("¡ Tienes " + modelo.getNumeroServicios() + " servicios activos!");
        }
    }

    /**
     * Asks for location permission first so updates can start. It then places the camera on a
     * fixed starting point at zoom 16 until a location arrives, installs the drag handler through
     * mapa() and sets the custom info window.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        getLocationPermission();

        this.googleMap = googleMap;
        // Fixed initial camera target, used only until a real location is drawn.
        LatLng pos = new LatLng(4.597014, -74.0728759);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(pos) // Our point position coordinate
                .zoom(16)
                .bearing(0)
                .tilt(0)
                .build();

        CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(cameraPosition);
        this.googleMap.moveCamera(camUpd);

        mapa();

        this.googleMap.setInfoWindowAdapter(new MyInfoVentana(mContext));
    }

    /**
     * Info window adapter. Returning null from getInfoWindow keeps the default window frame and
     * lets getInfoContents fill it with a small layout that shows only the marker title.
     */
    class MyInfoVentana implements GoogleMap.InfoWindowAdapter {
        Context context;
        LayoutInflater inflater;

        public MyInfoVentana(Context con) {
            context = con;
        }

        public View getInfoContents(Marker marker) {

            // The inflater is fetched and the layout inflated anew each time a window opens.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.info_pin, null);

            ((TextView) v.findViewById(R.id.titulo))
                    .setText(marker.getTitle());

            return v;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Called from onMapReady and does nothing without a map. Besides marking the map ready, it
     * installs the drag handler that turns a dropped origin or destination pin into new order
     * data.
     */
    public void mapa() {

        if (googleMap == null) {
            return;
        }

        mMap = googleMap;
        mapaYa = true;

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The origin pin, recognised by its tag, is reverse-geocoded at its new position.
                // The first of up to two results is used if isGoodAddress accepts it, otherwise
                // the second. With no acceptable result, the origin text is cleared and the
                // passenger is asked to type it. An empty result list changes nothing.
                if (mOrigen != null && marker.getTag() == mOrigen.getTag()) {
                    Ubicacion ubiNueva = new Ubicacion();
                    ubiNueva.latitud = marker.getPosition().latitude;
                    ubiNueva.longitud = marker.getPosition().longitude;

                    try {
                        Geocoder geo = new Geocoder(mContext, Locale.getDefault());
                        List<Address> addresses = geo.getFromLocation(ubiNueva.latitud, ubiNueva.longitud, 2);
                        if (addresses.isEmpty()) {

                        } else {
                            Address d = addresses.get(0);

                            if (!isGoodAddress(d)) {

                                if (addresses.size() <= 1) {
                                    dirOrigen.setText("");
                                    alertarDirInvalidad();
                                    return;
                                }

                                d = addresses.get(1);

                                if (!isGoodAddress(d)) {
                                    dirOrigen.setText("");
                                    alertarDirInvalidad();
                                    return;
                                }
                            }

                            String ciudad = adressToCiudad(d);
                            if (modelo.ciudadEsValida(ciudad)) {

                                // The stored origin point is the position where the pin was
                                // dropped, not the geocoded address point, so the redrawn marker
                                // stays where the passenger left it.
                                modelo.currentService.ubiOrigen = ubiNueva;

                                CmdOrden.saveCurrentService(false);

                                dirOrigen.setText(adressToString(d));
                                txt_ciudad_Inicio.setText(adressToCiudad(d));
                                modelo.currentService.origen = adressToCiudad(d);
                                modelo.currentService.direccionOrigen = adressToString(d);
                                modelo.currentService.dragOrigen = false;
                                modelo.pais = adressToPais(d);

                                // An empty city string is stored as null, which onResume and
                                // onActivityResult treat as a missing origin.
                                if (modelo.currentService.origen.equals("")) {
                                    modelo.currentService.origen = null;
                                }

                                ponerMarcas();
                                CmdOrden.saveCurrentService(true);
                            } else {
                                // A city outside modelo's allowed list resets both city labels and
                                // the origin text to fixed values, clears the origin point and
                                // explains the limit. The dialog's OK then redraws and empties the
                                // origin text.
                                txt_ciudad_Inicio.setText("Ibagué");
                                txt_ciudad_llegada.setText("Ibagué");
                                dirOrigen.setText("Centro");
                                modelo.currentService.origen = "Ibagué";
                                modelo.currentService.direccionOrigen = "Centro";
                                modelo.currentService.ubiOrigen = null;
                                alertarCiudadInvalidad();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (marker.getTag() == mDestino.getTag()) {
                    Ubicacion ubiNueva = new Ubicacion();
                    ubiNueva.latitud = marker.getPosition().latitude;
                    ubiNueva.longitud = marker.getPosition().longitude;

                    modelo.currentService.ubiDestino = ubiNueva;

                    CmdOrden.saveCurrentService(false);

                    try {
                        Geocoder geo = new Geocoder(mContext, Locale.getDefault());
                        List<Address> addresses = geo.getFromLocation(ubiNueva.latitud, ubiNueva.longitud, 2);
                        if (addresses.isEmpty()) {

                        } else {
                            Address d = addresses.get(0);
                            if (!isGoodAddress(d)) {
                                if (addresses.size() > 1) {
                                    d = addresses.get(1);
                                    if (!isGoodAddress(d)) {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            }
                            dirdestino.setText(adressToString(d));
                            txt_ciudad_llegada.setText(adressToCiudad(d));
                            modelo.currentService.destino = adressToCiudad(d);
                            modelo.currentService.direccionDestino = adressToString(d);
                            modelo.pais = adressToPais(d);
                            if (modelo.currentService.destino.equals("")) {
                                modelo.currentService.destino = null;
                            }

                            // ponerMarcas geocodes the destination text again, and when the origin
                            // is filled as well, it replaces the dropped point with that result.
                            ponerMarcas();
                            CmdOrden.saveCurrentService(false);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Needs a known position in modelo and a ready map. The old origin marker is removed at once;
     * a new one appears only if the last known location resolves to an acceptable address in an
     * allowed city.
     */
    @SuppressLint("MissingPermission")
    private void putMarcaOrigenEnActualPosicion() {
        if (modelo.posActaul == null) {
            return;
        }

        if (!mapaYa) {
            return;
        }

        if (mOrigen != null) {
            mOrigen.remove();
        }

        fClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Obtenemos la última ubicación en la variable location
                if (location == null) {
                    return;
                }

                LatLng origen = new LatLng(location.getLatitude(), location.getLongitude());

                try {
                    Geocoder geo = new Geocoder(mContext, Locale.getDefault());
                    List<Address> addresses = geo.getFromLocation(origen.latitude, origen.longitude, 2);
                    if (addresses.isEmpty()) {

                    } else {
                        Address d = addresses.get(0);
                        if (!isGoodAddress(d)) {
                            if (addresses.size() <= 1) {
                                dirOrigen.setText("");
                                alertarDirInvalidad();
                                return;
                            }

                            d = addresses.get(1);
                            if (!isGoodAddress(d)) {
                                dirOrigen.setText("");
                                alertarDirInvalidad();
                                return;
                            }
                        }

                        String ciudad = adressToCiudad(d);
                        // The same first-or-second address choice as the drag handler, followed by
                        // the allowed-city check.
                        if (modelo.ciudadEsValida(ciudad)) {

                            modelo.posActaul = location;

                            // Drawing clears the destination text and the stored destination
                            // address, so a new device-based origin starts the trip over.
                            pintarUbicacionEnMapa(location);

                            dirOrigen.setText(adressToString(d));
                            txt_ciudad_Inicio.setText(ciudad);
                            txt_ciudad_llegada.setText(adressToCiudad(d));
                            modelo.currentService.origen = adressToCiudad(d);
                            modelo.pais = adressToPais(d);
                            modelo.currentService.direccionOrigen = dirOrigen.getText().toString();

                            // Unlike a dragged pin, the stored origin point is the geocoded
                            // address's coordinates, which can differ from the device position the
                            // marker shows.
                            Ubicacion ubiNueva = new Ubicacion();
                            ubiNueva.latitud = d.getLatitude();
                            ubiNueva.longitud = d.getLongitude();
                            modelo.currentService.ubiOrigen = ubiNueva;

                            CmdOrden.saveCurrentService(true);

                            // The null conversion happens after the save, so the saved order still
                            // holds the empty string.
                            if (modelo.currentService.origen.equals("")) {
                                modelo.currentService.origen = null;
                            }
                        } else {
                            // Same fixed fallback values and dialog as the drag handler uses for a
                            // city outside the allowed list.
                            txt_ciudad_Inicio.setText("Ibagué");
                            txt_ciudad_llegada.setText("Ibagué");
                            dirOrigen.setText("Centro");
                            modelo.currentService.origen = "Ibagué";
                            modelo.currentService.direccionOrigen = "Centro";
                            modelo.currentService.ubiOrigen = null;

                            alertarCiudadInvalidad();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Redraws the map around one location. It clears the map, centres at zoom 16 and adds the
     * origin pin. It also empties the destination text, the stored destination address and the
     * fare.
     */
    private void pintarUbicacionEnMapa(Location loc) {


        loop.setVisibility(View.GONE);
        mMap.clear();

        LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(pos) // Our point position coordinate
                .zoom(16)
                .bearing(0)
                .tilt(0)
                .build();

        CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mMap.moveCamera(camUpd);

        mOrigen = mMap.addMarker(new MarkerOptions()
                .position(pos)
                .title(leyendaOrigen)
                .draggable(true));
        mOrigen.setIcon(bitmapOrigen);
        mOrigen.setTag("Origen");
        dirdestino.setText("");
        if (!leyendaOrigen.equals("Origen")) {
            mOrigen.showInfoWindow();
        }
        modelo.currentService.direccionDestino = "";
        quitarTarifa();
    }

    /**
     * Rebuilds the map from the text fields. With both addresses on a non-open order, it geocodes
     * the destination, places it and asks for a driving route. With only the origin, it geocodes
     * the origin if no point is stored and places its pin. With only the destination, it geocodes
     * and places it. A side counts as present when its city label and address text are non-empty,
     * and "Sin definir" counts as no destination.
     */
    private void ponerMarcas() {
        if (!mapaYa) {
            return;
        }

        mMap.clear();

        boolean inicioOk = false, llegadaOk = false;
        String destinoRuta = "", origenRuta = "", ciudadDestino = "", ciudadOrigen = "";

        if (!txt_ciudad_Inicio.getText().toString().equals("") && !this.dirOrigen.getText().toString().equals("")) {
            inicioOk = true;
        } else {
            inicioOk = false;
        }

        if (!txt_ciudad_llegada.getText().toString().equals("") && !this.dirdestino.getText().toString().equals("") && !this.dirdestino.getText().toString().equals("Sin definir")) {
            llegadaOk = true;
        } else {
            llegadaOk = false;
        }

        ciudadDestino = txt_ciudad_llegada.getText().toString();
        ciudadOrigen = txt_ciudad_Inicio.getText().toString();
        // The fare is repainted before any branch; the route branch repaints it again once
        // distance and time arrive.
        pintarTarifa();

        if ((inicioOk && llegadaOk) && !modelo.currentService.abierto) {

            Address addres = getLocationFromAddress(dirdestino.getText().toString(), ciudadDestino, modelo.pais, 0);

            // A failed destination lookup shows a dialog whose OK hides the spinner; the map stays
            // cleared.
            if (addres == null) {
                // The point of an earlier destination does not belong to this text.
                modelo.currentService.ubiDestino = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Geolocalización Invalida");
                builder.setMessage("La dirección: " + dirdestino.getText().toString() + ", en " + ciudadDestino + " parece no ser valida")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                loop.setVisibility(View.GONE);

                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }

            modelo.currentService.destino = ciudadDestino;
            modelo.currentService.direccionDestino = dirdestino.getText().toString();
            // Also copies the origin text into origenRuta, which is replaced a few lines below by
            // coordinates.
            modelo.currentService.direccionOrigen = origenRuta = this.dirOrigen.getText().toString();
            Ubicacion ubiDestino = new Ubicacion();
            ubiDestino.latitud = addres.getLatitude();
            ubiDestino.longitud = addres.getLongitude();
            modelo.currentService.ubiDestino = ubiDestino;

            // The destination is sent as coordinate text; for example, latitude 4.6 and longitude
            // -74.1 become "4.6,-74.1".
            destinoRuta = addres.getLatitude() + "," + addres.getLongitude();

            LatLng destinoTem = new LatLng(addres.getLatitude(), addres.getLongitude());
            // getCentroMapa gives the midpoint only when both points and a destination text exist;
            // otherwise the camera centres on the destination itself.
            LatLng centro = getCentroMapa();
            if (centro == null) {
                centro = new LatLng(addres.getLatitude(), addres.getLongitude());
            }

            int zoom = getZoomMapa();

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(centro) // Our point position coordinate
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0)
                    .build();

            CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(cameraPosition);

            mMap.animateCamera(camUpd);

            mDestino = mMap.addMarker(new MarkerOptions()
                    .position(destinoTem)
                    .title("Destino")
                    .draggable(true));
            mDestino.setIcon(bitmapDestino);
            mDestino.setTag("Destino");

            DateTime now = new DateTime();

            // The origin is geocoded again from its text for every route. A failure shows its own
            // dialog and skips the route, leaving only the destination pin; that dialog's OK hides
            // the spinner.
            origenRuta = convertToLocaText(this.dirOrigen.getText().toString(), txt_ciudad_Inicio.getText().toString(), modelo.pais);
            if (origenRuta == null) {
                return;
            }

            // The request runs off the main thread, for up to the 30-second timeouts set in
            // getGeoContext; its answer is used on the main thread, which then hides the spinner.
            // On a failure results is null, no route is drawn, and distance and time are stored
            // as -1.
            final Activity actividad = getActivity();
            // Driving directions with the current time as departure. On success, addPolyline
            // clears the map again and places both pins on the route ends.
            DirectionsApi.newRequest(getGeoContext()).mode(TravelMode.DRIVING)
                    .origin(origenRuta)
                    .destination(destinoRuta).departureTime(now)
                    .setCallback(new PendingResult.Callback<DirectionsResult>() {
                        @Override
                        public void onResult(DirectionsResult result) {
                            ponerRuta(result);
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            e.printStackTrace();
                            ponerRuta(null);
                        }

                        private void ponerRuta(final DirectionsResult results) {
                            actividad.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An answer that arrives after the fragment is detached is
                                    // ignored.
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (results != null) {
                                        addPolyline(results, mMap);
                                    }
                                    // Both values are -1 when the Directions call failed or
                                    // returned no route.
                                    modelo.currentService.distanciaConduciendo = getDistanciaConduciendo(results);
                                    modelo.currentService.tiempoConduciendoEnSegudos = getTiempoConduciendoEnSegundos(results);
                                    pintarTarifa();
                                    pintarOpciones();
                                    loop.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
            return;
        } else if (inicioOk) {

            // A stored origin point is reused, so a dragged or device-based origin keeps its exact
            // position; only a missing point is geocoded from the text.
            if (modelo.currentService.ubiOrigen == null) {
                Address addres = getLocationFromAddress(this.dirOrigen.getText().toString(), ciudadOrigen, modelo.pais, 0);

                // A failed origin lookup here only hides the spinner, with no dialog and no pin.
                if (addres == null) {
                    loop.setVisibility(View.GONE);
                    return;
                }

                Ubicacion ubiOrig = new Ubicacion();
                ubiOrig.latitud = addres.getLatitude();
                ubiOrig.longitud = addres.getLongitude();
                modelo.currentService.ubiOrigen = ubiOrig;
            }

            // Only the origin pin is drawn on this path, and the camera uses the midpoint only if
            // a destination point and text are also stored.
            LatLng origenTem = new LatLng(modelo.currentService.ubiOrigen.latitud, modelo.currentService.ubiOrigen.longitud);

            LatLng centro = getCentroMapa();
            if (centro == null) {
                centro = origenTem;
            }

            int zoom = this.getZoomMapa();

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(centro) // Our point position coordinate
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0)
                    .build();

            CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.animateCamera(camUpd);

            mOrigen = mMap.addMarker(new MarkerOptions()
                    .position(origenTem)
                    .title(leyendaOrigen)
                    .draggable(true));
            mOrigen.setIcon(bitmapOrigen);
            mOrigen.setTag("Origen");

            if (!leyendaOrigen.equals("Origen")) {
                mOrigen.showInfoWindow();
            }

        } else if (llegadaOk && !modelo.currentService.abierto) {

            // Destination only: the same lookup, dialog and stored fields as the first branch,
            // without a route or origin pin.
            Address addres = getLocationFromAddress(dirdestino.getText().toString(), ciudadDestino, modelo.pais, 0);

            if (addres == null) {
                modelo.currentService.ubiDestino = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Geolocalización Invalida");
                builder.setMessage("La dirección: " + dirdestino.getText().toString() + ", en " + ciudadDestino + " parece no ser valida")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                loop.setVisibility(View.GONE);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }

            modelo.currentService.destino = ciudadDestino;
            modelo.currentService.direccionDestino = dirdestino.getText().toString();
            modelo.currentService.direccionOrigen = this.dirOrigen.getText().toString();
            Ubicacion ubiDestino = new Ubicacion();
            ubiDestino.latitud = addres.getLatitude();
            ubiDestino.longitud = addres.getLongitude();
            modelo.currentService.ubiDestino = ubiDestino;

            LatLng destinoTem = new LatLng(addres.getLatitude(), addres.getLongitude());

            LatLng centro = getCentroMapa();
            if (centro == null) {
                centro = new LatLng(addres.getLatitude(), addres.getLongitude());
            }

            int zoom = getZoomMapa();

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(centro) // Our point position coordinate
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0)
                    .build();

            CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.animateCamera(camUpd);

            mDestino = mMap.addMarker(new MarkerOptions()
                    .position(destinoTem)
                    .title("Destino")
                    .draggable(true));
            mDestino.setIcon(bitmapDestino);
            mDestino.setTag("Destino");

        }

        // The spinner is hidden here only on paths that reach the end; the early returns leave
        // that to their dialog's OK button or to the route's answer.
        loop.setVisibility(View.GONE);
    }

    /**
     * Geocodes an address into "lat,lng" text for the Directions request. On failure it shows a
     * dialog whose OK hides the spinner, and returns null.
     */
    private String convertToLocaText(String direccionOrigen, String ciudad, String pais) {
        String origenFinal = "";
        Address addres = getLocationFromAddress(direccionOrigen, ciudad, pais, 0);

        if (addres == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Geolocalización Invalida");
            builder.setMessage("La dirección: " + direccionOrigen + ", en " + ciudad + " parece no ser valida")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            loop.setVisibility(View.GONE);

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return null;
        }

        origenFinal = addres.getLatitude() + "," + addres.getLongitude();
        return origenFinal;
    }

    /**
     * Distance of the first leg of the first route, in metres. A null result, no routes or no legs
     * give -1.
     */
    private long getDistanciaConduciendo(DirectionsResult results) {
        long resp = -1;

        if (results != null) {
            if (results.routes == null) {
                return -1;
            }

            if (results.routes.length == 0) {
                return -1;
            }

            if (results.routes[0].legs.length == 0) {
                return -1;
            }

            resp = results.routes[0].legs[0].distance.inMeters;
        }
        return resp;
    }

    /**
     * Duration of the first leg of the first route, in seconds, with the same -1 cases as the
     * distance.
     */
    private long getTiempoConduciendoEnSegundos(DirectionsResult results) {
        long resp = -1;

        if (results != null) {
            if (results.routes == null) {
                return -1;
            }

            if (results.routes.length == 0) {
                return -1;
            }

            if (results.routes[0].legs.length == 0) {
                return -1;
            }

            resp = results.routes[0].legs[0].duration.inSeconds;
        }
        return resp;
    }

    private void addPolyline(DirectionsResult results, GoogleMap mMap) {

        if (results.routes.length == 0) {
            return;
        }

        List<LatLng> decodedPath = PolyUtil.decode(results.routes[0].overviewPolyline.getEncodedPath());

        if (decodedPath.size() < 2) {
            return;
        }

        mMap.clear();

        LatLng origen = decodedPath.get(0);
        LatLng destino = decodedPath.get(decodedPath.size() - 1);

        mOrigen = mMap.addMarker(new MarkerOptions()
                .position(origen)
                .title(leyendaOrigen)
                .draggable(true));
        mOrigen.setIcon(bitmapOrigen);
        mOrigen.setTag("Origen");

        if (!leyendaOrigen.equals("Origen")) {
            mOrigen.showInfoWindow();
        }

        mDestino = mMap.addMarker(new MarkerOptions()
                .position(destino)
                .title("Destino")
                .draggable(true));
        mDestino.setIcon(bitmapDestino);
        mDestino.setTag("Destino");

        mMap.addPolyline(new PolylineOptions().addAll(decodedPath).width(5).color(getResources().getColor(R.color.polyline)));
    }

    /**
     * True when either the GPS or the network provider is enabled. An exception from either check
     * counts as that provider being disabled.
     */
    public boolean checkLocationOn() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gps_enabled || network_enabled;
    }

    /**
     * With fine location already granted, it starts updates and hides the button. Otherwise it
     * shows the button and asks for permission; the answer arrives in onRequestPermissionsResult
     * under PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION.
     */
    private void getLocationPermission() {
        if (ContextCompat.checkSelfPermission(mContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Crashlytics.log("StarLocationUpdates llamado desde getLocationPermission");
            startLocationUpdates();
            permisos.setVisibility(View.GONE);
        } else {
            permisos.setVisibility(View.VISIBLE);
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void cargoCiudades() {
        int ciud = modelo.ciudades.size();
    }

    @Override
    public void cargoVehiculos() {
        int carg = modelo.getVehiculos().size();
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    public static final int REQUEST_LOCATION = 199;

    /**
     * Asks for one high-accuracy fix (interval 4000 ms, fastest 500 ms, a single update) after
     * checking the device's location settings against that request. Results go to
     * mLocationCallback, which calls this method again for fixes it rejects.
     */
    protected void startLocationUpdates() {

        // Without an activity it only logs the state of both references; the settings check still
        // goes ahead using mContext.
        if (getActivity() == null) {
            Crashlytics.log("La actividad en startlocations llego");

            if (mContext == null) {
                Crashlytics.log("El mContext tambien esta en nullo");
            } else {
                Crashlytics.log("El mContext no esta en nulo");
            }
        }

        // Create the location request to start receiving updates
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(4000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setNumUpdates(1);

        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        // Check whether location settings are satisfied
        SettingsClient settingsClient = LocationServices.getSettingsClient(mContext);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);

        // onComplete runs on success and failure alike. Updates are therefore requested whatever
        // the settings check says, and the permission button is shown until a good fix hides it.
        // On success, the listener below requests updates again with the same request and
        // callback.
        task.addOnCompleteListener(new OnCompleteListener() {
            @Override
            @SuppressLint("MissingPermission")
            public void onComplete(@NonNull Task task) {
                try {
                    permisos.setVisibility(View.VISIBLE);
                    fClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        task.addOnSuccessListener(getActivity(), new OnSuccessListener() {

            @Override
            @SuppressLint("MissingPermission")
            public void onSuccess(Object o) {

                try {
                    fClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                // A resolvable failure opens the system dialog to turn location on, and its answer
                // arrives in onActivityResult with REQUEST_LOCATION. A failure of any other kind
                // is left to the onComplete request above.
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    permisos.setVisibility(View.VISIBLE);
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(getActivity(),
                                REQUEST_LOCATION);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }

            }
        });
    }

    /**
     * Polls the last known location until one exists, calling itself from each null answer, and
     * then hands the location to onLocationChanged. It needs fine or coarse permission; with
     * neither it returns at once.
     */
    protected void esperarUltimaUbicacion() {

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        fClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Obtenemos la última ubicación en la variable location
                // Si no es nula entonces mostramos los datos
                if (location != null) {
                    onLocationChanged(location);
                } else {
                    esperarUltimaUbicacion();
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Servicios.REQUEST_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                fClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                permisos.setVisibility(View.GONE);
            } else {
                Crashlytics.log("StarLocationUpdates llamando desde : 1883");
                startLocationUpdates();
                permisos.setVisibility(View.VISIBLE);
            }

        } else {

            if (mDestino != null && mapaYa) {
                mDestino.remove();
            }

            if (modelo.currentService.direccionDestino == null) {
                dirdestino.setText("");
            }

            // Here only a null origin triggers the reset, and the markers are redrawn from the
            // fields instead of moving to the device location.
            if (modelo.currentService.origen == null) {

                salvarAlCheck = !swich_servicio_domcilio.isChecked();
                dirdestino.setText("");
                swich_servicio_domcilio.setChecked(false);

                ponerMarcas();
            }

            if (modelo.currentService.origen != null) {
                txt_ciudad_Inicio.setText(modelo.currentService.origen);
            }

            if (modelo.currentService.destino != null) {
                txt_ciudad_llegada.setText(modelo.currentService.destino);
            } else {
                if (modelo.currentService.origen != null) {
                    txt_ciudad_llegada.setText(modelo.currentService.origen);
                } else {
                    txt_ciudad_llegada.setText(txt_ciudad_Inicio.getText());
                }
            }

            // ponerMarcas runs here after the labels are restored; the switch and counters are
            // then set as in onResume.
            if (modelo.lastCiudad.equals("ORIGEN")) {
                ponerMarcas();
            } else {
                ponerMarcas();
            }

            if (modelo.currentService.abierto) {
                txt_ciudad_llegada.setText("ABIERTO");
                duracion.setText(modelo.currentService.getDuracionCadena());
            } else {
                salvarAlCheck = !swich_servicio_domcilio.isChecked();
                swich_servicio_domcilio.setChecked(false);
            }

            if (numeroNoti != null) {
                if (modelo.getNumeroServicios() > 0) {
                    layerRojo.setVisibility(View.VISIBLE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.naranja));
                } else {
                    layerRojo.setVisibility(View.GONE);
                    cabeza.setBackgroundColor(getResources().getColor(R.color.verdeLima));
                }
                numeroNoti.setText(modelo.getNumeroServicios() + "");

                pintarTitulo();
            }

            pintarTarifa();
            pintarOpciones();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array counts as denied and keeps the permission button visible.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Crashlytics.log("StarLocationUpdates llamado desde : 1976");
                startLocationUpdates();
                permisos.setVisibility(View.GONE);
            } else {
                permisos.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives a new location from mLocationCallback or esperarUltimaUbicacion. If the order
     * already has a full origin, that saved origin is shown again. Otherwise the location becomes
     * the origin, and its reverse-geocoded address fills the origin fields. The final ponerMarcas
     * clears the map and redraws from those fields, so the markers added here last only until
     * then.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i("LOCATION ACUR:", " " + location.getAccuracy());

        // Locations that arrive after the fragment has left its activity are ignored before modelo
        // is touched.
        if (getActivity() == null) {
            return;
        }
        modelo.latitud = location.getLatitude();
        modelo.longitud = location.getLongitude();
        modelo.posActaul = location;

        // A complete saved origin takes precedence over the new location, which then only updates
        // modelo's position. The saved point and texts are put back, and the arrival label is set
        // to the origin city.
        if (modelo.currentService.origenEstaFull()) {

            LatLng pos = new LatLng(modelo.currentService.ubiOrigen.latitud, modelo.currentService.ubiOrigen.longitud);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(pos) // Our point position coordinate
                    .zoom(16)
                    .bearing(0)
                    .tilt(0)
                    .build();

            CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.moveCamera(camUpd);

            mOrigen = mMap.addMarker(new MarkerOptions()
                    .position(pos)
                    .title(leyendaOrigen)
                    .draggable(true));
            mOrigen.setIcon(bitmapOrigen);
            mOrigen.setTag("Origen");

            if (!leyendaOrigen.equals("Origen")) {
                mOrigen.showInfoWindow();
            }

            this.dirOrigen.setText(modelo.currentService.direccionOrigen);
            txt_ciudad_Inicio.setText(modelo.currentService.origen);
            txt_ciudad_llegada.setText(modelo.currentService.origen);

        } else {

            // Without a full origin, the raw device coordinates become the origin point before the
            // address lookup. The point is kept when no acceptable address is found or the lookup
            // throws, and cleared only for a city outside the allowed list.
            Ubicacion ubi = new Ubicacion();
            ubi.longitud = modelo.longitud;
            ubi.latitud = modelo.latitud;
            modelo.currentService.ubiOrigen = ubi;

            LatLng pos = new LatLng(modelo.latitud, modelo.longitud);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(pos) // Our point position coordinate
                    .zoom(16)
                    .bearing(0)
                    .tilt(0)
                    .build();

            CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.moveCamera(camUpd);

            mOrigen = mMap.addMarker(new MarkerOptions()
                    .position(pos)
                    .title(leyendaOrigen)
                    .draggable(true));
            mOrigen.setIcon(bitmapOrigen);
            mOrigen.setTag("Origen");

            if (!leyendaOrigen.equals("Origen")) {
                mOrigen.showInfoWindow();
            }

            try {
                Geocoder geo = new Geocoder(requireContext());
                List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
                if (!addresses.isEmpty()) {
                    Address d = addresses.get(0);

                    // Same first-or-second address choice as the drag handler. A rejection returns
                    // before ponerMarcas, so the map keeps the pin added above.
                    if (!isGoodAddress(d)) {
                        if (addresses.size() <= 1) {
                            dirOrigen.setText("");
                            alertarDirInvalidad();
                            return;
                        }

                        d = addresses.get(1);
                        if (!isGoodAddress(d)) {
                            dirOrigen.setText("");
                            alertarDirInvalidad();
                            return;
                        }
                    }

                    String ciudad = adressToCiudad(d);
                    if (modelo.ciudadEsValida(ciudad)) {
                        dirOrigen.setText(adressToString(d));
                        modelo.currentService.direccionOrigen = dirOrigen.getText().toString();
                        txt_ciudad_Inicio.setText(ciudad);
                        txt_ciudad_llegada.setText(adressToCiudad(d));
                        modelo.currentService.origen = adressToCiudad(d);
                        modelo.pais = adressToPais(d);

                        if (modelo.currentService.origen.equals("")) {
                            modelo.currentService.origen = null;
                        }
                    } else {
                        txt_ciudad_Inicio.setText("Ibagué");
                        txt_ciudad_llegada.setText("Ibagué");
                        dirOrigen.setText("Centro");
                        modelo.currentService.origen = "Ibagué";
                        modelo.currentService.direccionOrigen = "Centro";
                        modelo.currentService.ubiOrigen = null;
                        alertarCiudadInvalidad();
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A full destination on a non-open order is restored too. Its camera move replaces the
        // origin's, and ponerMarcas at the end redraws both from the text fields.
        if (modelo.currentService.destinoEstaFull() && !modelo.currentService.abierto) {
            LatLng pos = new LatLng(modelo.currentService.ubiDestino.latitud, modelo.currentService.ubiDestino.longitud);

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(pos) // Our point position coordinate
                    .zoom(16)
                    .bearing(0)
                    .tilt(0)
                    .build();

            CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mMap.moveCamera(camUpd);

            mDestino = mMap.addMarker(new MarkerOptions()
                    .position(pos)
                    .title("Destino")
                    .draggable(true));
            mDestino.setIcon(bitmapDestino);
            mDestino.setTag("Destino");

            dirdestino.setText(modelo.currentService.direccionDestino);
            txt_ciudad_llegada.setText(modelo.currentService.destino);
        }

        // Restores the switch for an open service without saving: salvarAlCheck is off when that
        // changes it.
        if (modelo.currentService.abierto) {
            salvarAlCheck = swich_servicio_domcilio.isChecked();
            swich_servicio_domcilio.setChecked(true);
            duracion.setText(modelo.currentService.getDuracionCadena());
            txt_ciudad_llegada.setText("ABIERTO");
        }

        // Clears the markers added above and rebuilds the map from the fields that were just
        // filled.
        ponerMarcas();
    }

    /**
     * Asks for manual entry after reverse geocoding found no acceptable address; OK does nothing
     * more.
     */
    public void alertarDirInvalidad() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Problema con tu ubicación");
        builder.setMessage("Por favor ingresa tu dirección manualmente")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The message includes the number of allowed cities in modelo.ciudades; for example, 12 cities
     * read "en 12 ciudades". OK redraws the map and then empties the origin text that the caller
     * had set to its fixed fallback.
     */
    public void alertarCiudadInvalidad() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Lo sentimos");
        builder.setMessage("Tu ubicación no se encuentra dentro del rango para realizar la solicitud de servicio. La app sólo está habilitada para ser usada en " + modelo.ciudades.size() + " ciudades. Toca el nombre de la ciudad en la parte superior para ver el listado.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ponerMarcas();
                        dirOrigen.setText("");
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Picks the most specific text: street plus number, else the street alone, else the first full
     * address line, else "Desconocida". For example, street "Calle 8" and number "12" give "Calle
     * 8 12". With a number but no street, string concatenation turns the null into the text "null"
     * before the number.
     */
    public String adressToString(Address d) {
        String calle = d.getThoroughfare();
        String numero = d.getSubThoroughfare();
        String direccion = d.getAddressLine(0);

        if (numero != null) {
            return calle + " " + numero;
        } else if (calle != null) {
            return calle;
        } else if (direccion != null) {
            return direccion;
        } else {
            return "Desconocida";
        }
    }

    /**
     * Returns the locality, else the feature name, else the administrative area, else
     * "Desconocida", so the result is not null.
     */
    public String adressToCiudad(Address d) {

        if (d.getLocality() == null) {
            if (d.getFeatureName() != null) {
                return d.getFeatureName();
            } else {
                if (d.getAdminArea() != null) {
                    return d.getAdminArea();
                } else {
                    return "Desconocida";
                }

            }
        } else {
            return d.getLocality();
        }
    }

    /**
     * Country name, or "Desconocida" when the address has none.
     */
    public String adressToPais(Address d) {
        String pais = d.getCountryName();
        if (pais != null) {
            return d.getCountryName();
        } else {
            return "Desconocida";
        }
    }

    /**
     * Forward-geocodes "address, city, country" and returns the first match, or null. For example,
     * "Calle 8", "A" and "B" become the query "Calle 8, A, B". Any exception, including get(0) on
     * an empty match list or a network IOException, triggers one retry: intentos goes 0, then 1,
     * then 2, which returns null, so there are at most two geocoder calls. A null list returns
     * null without a retry.
     */
    public Address getLocationFromAddress(String strAddress, String ciudad, String pais, int intentos) {

        if (intentos > 1) {
            return null;
        }

        Geocoder coder = new Geocoder(mContext);
        List<Address> address;

        try {

            address = coder.getFromLocationName(strAddress + ", " + ciudad + ", " + pais, 1);
            if (address == null) {
                return null;
            }

            return address.get(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            intentos++;
            return getLocationFromAddress(strAddress, ciudad, pais, intentos);
        }
    }


    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Midpoint of the origin and destination points, or null when either point is missing or the
     * stored destination address is null or empty. For example, latitudes 4.0 and 5.0 give 4.5.
     */
    public LatLng getCentroMapa() {
        if ((modelo.currentService.ubiDestino == null || modelo.currentService.ubiOrigen == null) || (modelo.currentService.direccionDestino == null || modelo.currentService.direccionDestino.equals(""))) {
            return null;
        } else {
            Double lat = (modelo.currentService.ubiOrigen.latitud + modelo.currentService.ubiDestino.latitud) / 2;
            Double lon = (modelo.currentService.ubiOrigen.longitud + modelo.currentService.ubiDestino.longitud) / 2;
            return new LatLng(lat, lon);
        }
    }

    /**
     * Zoom 17 when a point is missing or the destination text is empty. Otherwise, half the
     * distance from Utility.getDistancia is scaled by 1.35 and divided by 500, and the zoom is 16
     * minus its base-2 logarithm, truncated. For example, 4000 gives 2000, then 2700, then 5.4;
     * log2 of 5.4 is about 2.43, so the zoom is 13. Equal points make the logarithm negative
     * infinity, and the int cast turns the infinite result into Integer.MAX_VALUE.
     */
    public int getZoomMapa() {
        int zoom = 17;
        if (modelo.currentService.ubiDestino == null || modelo.currentService.ubiOrigen == null) {
            zoom = 17;
        } else if (dirdestino.getText().toString().equals("")) {
            zoom = 17;
        } else {
            float distancia = Utility.getDistancia(modelo.currentService.ubiDestino, modelo.currentService.ubiOrigen);
            distancia = distancia / 2;
            Double distKm = distancia * 1.35;
            distKm /= 500;
            zoom = (int) (16 - Math.log(distKm) / Math.log(2));
        }
        return zoom;
    }

    /**
     * Checks a reverse-geocoded address by geocoding its own street, city and country text again.
     * It accepts the address when the two points are less than 200 apart as measured by
     * Utility.getDistancia. A failed second lookup rejects it, and each call costs up to two more
     * geocoder requests.
     */
    public boolean isGoodAddress(Address d) {
        String direccion = adressToString(d);
        String ciudad = adressToCiudad(d);
        String pais = adressToPais(d);
        Address direc2 = getLocationFromAddress(direccion, ciudad, pais, 0);

        if (direccion == null || ciudad == null || direc2 == null) {
            return false;
        }

        Ubicacion ubi = new Ubicacion();
        ubi.latitud = d.getLatitude();
        ubi.longitud = d.getLongitude();

        Ubicacion ubiDos = new Ubicacion();
        ubiDos.latitud = direc2.getLatitude();
        ubiDos.longitud = direc2.getLongitude();

        float distancia = Utility.getDistancia(ubi, ubiDos);
        if (distancia < 200) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills a missing origin point by geocoding the origin text in the start city. It does nothing
     * when a point exists or either text is empty. A failed lookup shows a dialog and leaves the
     * point null, which the request and schedule paths check next.
     */
    public void arreglarUbicacionOrigen() {

        if (modelo.currentService.ubiOrigen != null) {
            return;
        }

        if (txt_ciudad_Inicio.getText().toString().equals("")) {
            return;
        }

        if (dirOrigen.getText().toString().equals("")) {
            return;
        }

        Address addres = getLocationFromAddress(dirOrigen.getText().toString(), txt_ciudad_Inicio.getText().toString(), modelo.pais, 0);

        if (addres == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Geolocalización Invalida");
            builder.setMessage("La dirección: " + dirOrigen.getText().toString() + ", en " + txt_ciudad_Inicio.getText().toString() + " parece no ser valida")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        Ubicacion ubi = new Ubicacion();
        ubi.latitud = addres.getLatitude();
        ubi.longitud = addres.getLongitude();
        modelo.currentService.ubiOrigen = ubi;

    }

     /**
      * Fills a missing destination point the same way. It skips open services, orders where the
      * parameters turn scheduled services off, an existing point or empty text. A failed lookup
      * shows a dialog and leaves the point null.
      */
     public void arreglarUbicacionDestino() {

        if (modelo.currentService.abierto) {
            return;
        }

        if (!modelo.params.mostrarServiciosProgramados) {
            return;
        }

        if (modelo.currentService.ubiDestino != null) {
            return;
        }

        if (txt_ciudad_llegada.getText().toString().equals("")) {
            return;
        }

        if (dirdestino.getText().toString().equals("")) {
            return;
        }

        Address addres = getLocationFromAddress(dirdestino.getText().toString(), txt_ciudad_llegada.getText().toString(), modelo.pais, 0);

        if (addres == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Geolocalización Invalida");
            builder.setMessage("La dirección: " + dirdestino.getText().toString() + ", en " + txt_ciudad_llegada.getText().toString() + " parece no ser valida")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        Ubicacion ubi = new Ubicacion();
        ubi.latitud = addres.getLatitude();
        ubi.longitud = addres.getLongitude();
        modelo.currentService.ubiDestino = ubi;
    }

    private void callEsperarAsignacion() {
    }

}
