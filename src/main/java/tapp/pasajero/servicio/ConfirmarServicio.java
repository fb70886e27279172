/*
 * Shows one transport order and lets the passenger submit it when it is the service still being
 * requested. That service uses the id "CURRENT" and comes from the shared model's currentService;
 * any other id is a stored order, looked up in the model or fetched. onCreate resolves the order,
 * continuar builds the message list, and repintar and continuarRepintar fill every view from serv,
 * sometimes again after an asynchronous fetch. onStart and onResume register order listeners that
 * repaint on changes and raise popups; onPause stops the model's listeners. didTapAceptar
 * validates the locations, creates the order, then resets the current service and returns home.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoConductor;
import tapp.pasajero.InformacionDelServicioDetallada;
import tapp.pasajero.R;
import tapp.pasajero.Splash;
import tapp.pasajero.home.NewHomeNav;

public class ConfirmarServicio extends Activity {

    /**
     * Shared singleton; currentService, the order lookup by id, and the company and passenger data
     * shown or checked here all come from it.
     */
    Modelo modelo = Modelo.getInstance();
    TextView origen;
    TextView destino;
    TextView dirOrigen;
    TextView dirDestino;
    TextView paradas;
    TextView fecha;
    TextView pasajeros;
    TextView vehiculo;
    TextView chofer;
    TextView valor;
    ImageView estado;
    TextView titulo;

    LinearLayout panelConductor;
    LinearLayout layerValor;


    Button btnContinuar;
    /**
     * Read from the "IDSERVICIO" extra. The literal "CURRENT" means the unsubmitted service; only
     * then is the continue button left visible and no re-fetch done.
     */
    String idServicio;

    /**
     * The order being painted. Fetch callbacks replace it at any time, so each paint uses
     * whichever copy arrived last.
     */
    Servicio serv;

   private ListView lisView;
    private ListaMensajesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmar_servicio);
        origen = findViewById(R.id.origen);
        destino = findViewById(R.id.destino);
        dirOrigen = findViewById(R.id.dirOrigen);
        dirDestino = findViewById(R.id.dirDestino);
        paradas = findViewById(R.id.paradas);
        fecha = findViewById(R.id.fecha);
        pasajeros = findViewById(R.id.pasajeros);
        vehiculo = findViewById(R.id.vehiculo);
        btnContinuar = findViewById(R.id.btnContinuar);
        chofer = findViewById(R.id.chofer);
        panelConductor = findViewById(R.id.panelConductor);
        layerValor = findViewById(R.id.layerValor);
        valor = findViewById(R.id.valor);
        estado = findViewById(R.id.imgEstado);
        titulo = findViewById(R.id.titulo);
        // si hay savedInstanceState es por que el sistema se murio, entonces volvemos al splash
        if (savedInstanceState != null) {
            Intent i = new Intent(getApplicationContext(), Splash.class);
            startActivity(i);
            finish();
            return;
        }


        // The id is required: without it there is nothing to show, so the screen goes back to
        // Splash.
        idServicio = getIntent().getStringExtra("IDSERVICIO");
        if (idServicio == null) {
            Intent i = new Intent(getApplicationContext(), Splash.class);
            startActivity(i);
            finish();
            return;
        }


        if (idServicio.equals("CURRENT")) {
            serv = modelo.currentService;
        } else {
            serv = modelo.getOrdenById(idServicio);
        }
        // When the order is in neither place, nothing is painted until the fetch returns. The
        // early return keeps continuar from reading the messages of a null serv.
        if (serv == null) {
            CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden() {
                @Override
                public void cargo(Servicio servicio) {
                    serv = servicio;
                    continuar();
                }
            });
            return;
        }

        continuar();
    }

    /**
     * Must run only once serv is set. The adapter gets serv.mensajes as is, and the height pass
     * below counts its items, so a null list would throw there.
     */
    public void continuar(){
        mAdapter = new ListaMensajesAdapter(ConfirmarServicio.this, serv.mensajes);
        lisView = (ListView)findViewById(R.id.listaMensajes);
        lisView.setAdapter (mAdapter);
        // Sizes the list to the summed height of its rows, so every message is laid out at once.
        setListViewHeightBasedOnChildren(lisView);

        repintar();

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Live listener for the passenger's orders. nueva and modificada react only to this
        // order; only a change of its state is told.
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idOrden) {
                // Events for other orders are ignored. A newly seen matching order is handled as a
                // change without a state change, so it only refreshes the screen.
                if (!idOrden.equals(idServicio)) {
                    return;
                }
                procesarCambio(idServicio, false);
            }

            @Override
            public void modificada(String idOrden, boolean cambioDeEstado) {
                if (!idOrden.equals(idServicio)) {
                    return;
                }
                procesarCambio(idOrden, cambioDeEstado);

            }

            @Override
            public void eliminada() {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Watches this order in the history. When it shows up already "Finalizado", a dialog asks
        // for a rating; OK opens the detailed view with the same id and closes this screen.
        CmdOrden.getOrdenenPasajeroByIdEnHistorial(idServicio, new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idOrden) {
                if (!idOrden.equals(idServicio)) {
                    return;
                }

                // The state is read from the model's copy, not from serv, so a stale serv cannot
                // hide the finish.
                Servicio s = modelo.getOrdenById(idServicio);
                if (s == null) {
                    return;
                }
                if (!s.estado.equals("Finalizado")) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmarServicio.this);
                builder.setTitle("Servicio Finalizado");
                String mensaje = "El servicio " + s.cosecutivoOrden + " ha terminado, por favor dale una calificación para poder mejorar el servicio";
                builder.setMessage(mensaje).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent i = new Intent(ConfirmarServicio.this, InformacionDelServicioDetallada.class);
                        i.putExtra("id", idServicio);
                        startActivity(i);
                        finish();
                    }});


                final AlertDialog alert = builder.create();
                // If show throws, the exception is caught and no dialog appears.
                try {
                    alert.show();
                } catch(Exception e) {

                }



            }



            @Override
            public void eliminada() {

            }

            @Override
            public void modificada(String idOrden, boolean esHistorial) {

            }
        });
    }

    /**
     * Refreshes the screen from the model's copy of the order. It returns without effect when that
     * copy, serv or its message list is missing. Otherwise it replaces the adapter's data,
     * re-measures the list, repaints, loads the driver and repaints again when the driver arrives,
     * and may then show a state popup.
     */
    public void procesarCambio(String idOrden, boolean cambioDeEstado) {


        Servicio s = modelo.getOrdenById(idOrden);
        if (s == null) {
            return;
        }
        // A non-null serv means continuar has already run, so mAdapter and lisView exist for the
        // steps below.
        if (serv == null) {
            return;
        }
        if (s.mensajes == null) {
            return;
        }
        // The adapter does not notice the swap by itself; notifyDataSetChanged and the height pass
        // must follow it.
        mAdapter.setDatos(s.mensajes);
        mAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(lisView);
        repintar();

        // cargar el conductor
        ComandoConductor.getConductorNew(s, s.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
            @Override
            public void cargoConductor() {
                repintar();
            }
        });

        // Only a change into another state shows a popup, for example "Transportando" or
        // "Cancelado". Assigned, en-route and finished changes repaint silently.
        if (!cambioDeEstado || s.estado.equals("Finalizado") || s.estado.equals("Asignado") || s.estado.equals("En Camino")) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Estado de servicio");
        // getEstadoLeible gives the state in readable form for the message.
        String mensaje = "El servicio " +  s.cosecutivoOrden + " cambió de estado, se encuentra " + s.getEstadoLeible();
        alertDialogBuilder.setMessage(mensaje).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are stopped on every pause, and onResume registers them again.
        modelo.pararListeners();
    }

    public void repintar(){

        // When pedirYa is false, a stored order is re-fetched and painted again in the callback.
        // Otherwise, and always for the "CURRENT" id (no stored order), it comes from the model,
        // falling back to currentService.
        if (!modelo.currentService.pedirYa && !idServicio.equals("CURRENT")) {
            CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden() {
                @Override
                public void cargo(Servicio servicio) {
                    serv = servicio;
                    continuarRepintar();
                    // The fetched copy gets its driver later: paint again when it arrives.
                    ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                        @Override
                        public void cargoConductor() {
                            continuarRepintar();
                        }
                    });
                }
            });
        } else {
            // A missing stored order falls back to currentService, so serv is never left null here
            // when the model holds a current service.
            serv = modelo.getOrdenById(idServicio);
            if (serv == null) {
                serv = modelo.currentService;
            }
        }

        // Runs in both branches. In the fetch branch the current serv is painted at once and
        // painted again when the callback delivers the new copy.
        continuarRepintar();

    }

    /**
     * Writes every view from serv. serv and serv.conductor must be non-null, because the driver's
     * names are read directly.
     */
    public void continuarRepintar(){

        origen.setText(serv.origen);
        destino.setText(serv.destino);
        dirOrigen.setText(serv.direccionOrigen);
        // Pickup text is "Recoger " followed by the date and the time, separated by a space.
        String f = "Recoger " + serv.fechaEnOrigen + " " + serv.horaEnOrigen;
        fecha.setText(f);
        String nom = serv.conductor.nombre + " " + serv.conductor.apellido;
        chofer.setText(nom + " | " + serv.matricula);

        vehiculo.setText("Vehículo: " + serv.getTipoVehiculo());

        String listaPas = serv.getListaPasajerosCompleta();
        // An empty passenger list shows "Ninguno"; otherwise the list goes on a new, indented
        // line.
        if (listaPas.equals("")) {
            pasajeros.setText("Pasajeros adicionales: Ninguno");
        } else {
            pasajeros.setText("Pasajeros adicionales: " + "\n    " + serv.getListaPasajerosCompleta());
        }

        String r = serv.getRuta();
        // With no route the stops line reads "Ninguna"; otherwise the route goes on the line below
        // "Paradas:".
        if (r.equals("")) {
            paradas.setText("Paradas: Ninguna");
        } else {
            paradas.setText("Paradas:" + "\n" + serv.getRuta());
        }
        // When a duration string exists, it replaces the destination address in dirDestino.
        if (serv.getDuracionCadena().equals("")) {
            dirDestino.setText(serv.direccionDestino);
        } else {
            dirDestino.setText(serv.getDuracionCadena());

        }

        // esconder el boton de continuar si no estamos viendo un servicio nuevo
        if (!idServicio.equals("CURRENT")) {
            btnContinuar.setVisibility(View.GONE);
        }

        // The driver panel, including the name and the plate, is hidden until the order has a
        // driver.
        if (!serv.hasConductor()) {
            panelConductor.setVisibility(View.GONE);
        } else {
            panelConductor.setVisibility(View.VISIBLE);
        }

        pintarTarifa();

        // With no state the order has not been created yet. The title asks for confirmation and
        // the status icon stays as the layout set it.
        if (serv.estado == null) {
            titulo.setText("Confirmar servicio");
            return;
        }

        // Each known state string picks one icon. A state not listed here leaves the previous icon
        // in place.
        if (serv.estado.equals("SinConfirmar") ||
                serv.estado.equals("NoAsignado") ||
                serv.estado.equals("Cotizar") ) {
            estado.setImageResource(R.drawable.estado_sin_confirmar_blanco);
        }
        if (serv.estado.equals("Asignado")) {
            estado.setImageResource(R.drawable.estado_confirmado_i5);
        }
        if (serv.estado.equals("En Camino")) {
            estado.setImageResource(R.drawable.estado_en_camino_i5);
        }
        if (serv.estado.equals("Transportando")) {
            estado.setImageResource(R.drawable.estado_transportando_i5);
        }
        if (serv.estado.equals("Finalizado")) {
            estado.setImageResource(R.drawable.estado_finalizado_i5);
        }
        if (serv.estado.equals("Anulado") || serv.estado.equals("Cancelado")) {
            estado.setImageResource(R.drawable.estado_cancelado_i5);
        }
        // The title switches to the order's number only once it has one.
        if (serv.cosecutivoOrden != null) {
            titulo.setText("Servicio " + serv.cosecutivoOrden);
        }


    }

    public void pintarTarifa() {
        // The unsubmitted service shows its estimate, an order its own stored fare. It is hidden
        // when the value is missing or empty or the company is "juridica".
        String svalor = serv == modelo.currentService ? serv.getValorAproximadoSinEtiqueta() : serv.tarifa;
        // For example, a current service whose estimate is empty, or a stored order with a null
        // tarifa, hides the fare row. A company whose tipoPersona is "juridica" never sees it.
        if (svalor == null || svalor.equals("") || modelo.empresa.tipoPersona.equals("juridica")) {
            layerValor.setVisibility(View.GONE);
        } else {
            layerValor.setVisibility(View.VISIBLE);
            valor.setText(svalor);
        }
    }

    /**
     * Handler for the accept button. Each failed location check shows a dialog whose OK returns to
     * NewHomeNav with vistaPosicion "dos" and closes this screen. The order is created only after
     * the checks pass.
     */
    public void didTapAceptar(View v) {

        if (modelo.currentService.ubiOrigen == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Error con tu ubicación");
            String mensaje = "Error con tu ubicación de origen, regresa a la vista del mapa y reingresa tu dirección de recogida. Si el problema continua contacta al Administrador";
            alertDialogBuilder.setMessage(mensaje).setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    Intent intent = new Intent(getApplicationContext(), NewHomeNav.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("vistaPosicion", "dos");
                    startActivity(intent);
                    finish();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return;
        }

        // When abierto is true the destination check is skipped and only the origin is required.
        if (!modelo.currentService.abierto) {
            if (modelo.currentService.ubiDestino == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Error con tu ubicación");
                String mensaje = "Error con tu ubicación destino, regresa a la vista del mapa y reingresa tu dirección destino. Si el problema continua contacta al Administrador";
                alertDialogBuilder.setMessage(mensaje).setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Intent intent = new Intent(getApplicationContext(), NewHomeNav.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("vistaPosicion", "dos");
                        startActivity(intent);
                        finish();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return;
            }
        }

        // The outcome arrives in a callback: success goes to continuarCrearOrden and failure to
        // avisarNoCreacion.
        CmdOrden.crearOrden(false, getApplicationContext(), new CmdOrden.OnCrearOrden() {
            @Override
            public void creada(String idOrden) {
                continuarCrearOrden();
            }

            @Override
            public void fallo() {
                avisarNoCreacion();
            }
        });

    }

    private void continuarCrearOrden() {

        // The stored current service is deleted right away, but the in-memory currentService is
        // only reset when the user taps OK below.
        CmdOrden.deleteCurrenteService();


        // permitir hacer un segundo servicio al usuario borrando todos los datos del servicio que acaba de ser enviado
        if (modelo.pasajero.categoria.equals("B")) {
            // Category "B" requests wait for a coordinator's validation. Their OK also sets
            // lastCiudad back to "ORIGEN" before going home.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Solicitud recibida");
            String mensaje = "El coordinador de transporte de su empresa validará la información enviada. Te llegará una notificación con la confirmación de tu servicio";
            alertDialogBuilder.setMessage(mensaje).setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    modelo.currentService.reset();
                    modelo.lastCiudad = "ORIGEN";
                    Intent intent = new Intent(getApplicationContext(), NewHomeNav.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("vistaPosicion", "dos");
                    startActivity(intent);
                    finish();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();


        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Solicitud enviada");
            String mensaje = "El servicio que has requerido será confirmado en unos instantes";
            alertDialogBuilder.setMessage(mensaje).setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    modelo.currentService.reset();
                    Intent intent = new Intent(getApplicationContext(), NewHomeNav.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("vistaPosicion", "dos");
                    startActivity(intent);
                    finish();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Unlike the success path, this does not reset currentService, so the entered data is still
     * there when the user goes back.
     */
    private void avisarNoCreacion() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Error");
        String mensaje = "No se pudo crear tu Servicio, por favor, vuelve a intentarlo";
        alertDialogBuilder.setMessage(mensaje).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                Intent intent = new Intent(getApplicationContext(), NewHomeNav.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("vistaPosicion", "dos");
                startActivity(intent);
                finish();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Handler for the call button. ACTION_DIAL only opens the dialer with the driver's number
     * filled in. A missing order, driver or number, or an empty number, does nothing.
     */
    public void didTapLlamar(View v) {
        if (serv == null) {
            return;
        }
        if (serv.conductor == null) {
            return;
        }
        if (serv.conductor.celular == null) {
            return;
        }
        if (serv.conductor.celular.equals("")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + serv.conductor.celular));
        startActivity(intent);
    }

    /****
     * Method for Setting the Height of the ListView dynamically.
     ****/
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Without an adapter there is nothing to measure and the height is left unchanged.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // The current width is packed into an UNSPECIFIED spec. Before the first layout getWidth
        // can be 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed in as the view to reuse; this adapter inflates a new view
            // anyway.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus the dividers between them. For example, 3 rows of 40 px with a 2 px divider
        // give 120 + 2 × 2 = 124 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Any saved state makes a recreated activity receive a non-null bundle, which sends
        // onCreate back to Splash instead of restoring this screen.
        outState.putString("OPT", "RECARGAR");


    }
}
