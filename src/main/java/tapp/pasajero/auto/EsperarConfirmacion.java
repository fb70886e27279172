/*
 * Keeps the passenger on a waiting screen until the pending order is taken by a driver, cancelled,
 * ended or timed out. onCreate resolves the order, draws it and posts the sinRespuesta timeout on
 * handler. onResume registers two listeners: one passes each change of the passenger's orders to
 * revisar, which opens the tracking screen once a driver has this order, and the other closes the
 * screen when the order stops being pending. revisar, the order listener, a successful cancel and
 * onDestroy each remove that same posted runnable, and onPause stops the listeners, so they run
 * only while the screen is in front.
 */
package tapp.pasajero.auto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdCancel;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;
import tapp.pasajero.Splash;

/**
 * Waits for a driver to take a request-now order. IDSERVICIO is the order id, or "CURRENT" for
 * modelo.currentService, whose id Servicios sets once the order is created. When a driver takes
 * the order, UbicacionConductorDos is opened for it. The passenger can cancel the search, and a
 * search that no driver answers within params.tiempoRespuestaMinutos ends as "NoAtendido".
 */
public class EsperarConfirmacion extends Activity {

    /**
     * Shared singleton: currentService, the cached orders and the params read for the timeout and
     * the sanctions all come from it.
     */
    Modelo modelo = Modelo.getInstance();
    TextView numero, direccion;
    /**
     * After onCreate it holds the real order id, not the "CURRENT" marker; revisar and the order
     * listener compare against it.
     */
    String idServicio;
    /**
     * Latest known copy of the order, replaced by the remote load and by each update that reaches
     * revisar.
     */
    Servicio serv;

    /**
     * Built with the activity on the main thread, so sinRespuesta runs there and can show a
     * dialog. It is posted once in onCreate with a delay of tiempoRespuestaMinutos minutes, e.g.
     * "3" gives 3 × 60 000 = 180 000 ms.
     */
    final Handler handler = new Handler();

    /**
     * Runs when the response time is over: the order becomes "NoAtendido" only if it is still
     * waiting ("PreAsignado" or "NoAsignado"); if a driver took it meanwhile, nothing happens.
     */
    final Runnable sinRespuesta = new Runnable() {
        @Override
        public void run() {
            CmdOrden.trySetEstadoNoAtendido(serv, new CmdOrden.OnCambiarEstado() {
                @Override
                public void cambioExistoso() {
                    // The dialog cannot be dismissed with Back; OK is the only way out, and it
                    // closes the screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(EsperarConfirmacion.this);
                    builder.setTitle("Lo sentimos");
                    builder.setMessage("En este momento no hay conductores disponibles, por favor intenta de nuevo más tarde")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    builder.create().show();
                }

                @Override
                public void cambioFallido(String estado) {

                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esperar_confirmacion);
        numero = findViewById(R.id.numero);
        direccion = findViewById(R.id.direccion);

        // A restored instance restarts from Splash, as the other screens do.
        if (savedInstanceState != null) {
            startActivity(new Intent(getApplicationContext(), Splash.class));
            finish();
            return;
        }

        // The extra is either a real order id or the "CURRENT" marker.
        idServicio = getIntent().getStringExtra("IDSERVICIO");
        if (idServicio.equals("CURRENT")) {
            serv = modelo.currentService;
            // The marker is replaced at once, so the listeners, revisar and the tracking screen
            // all get the real id.
            idServicio = serv.id;
        } else {
            serv = modelo.getOrdenById(idServicio);
        }
        if (serv == null) {
            // The order is not in the model, so it is fetched once; a null answer leaves the texts
            // as the layout has them.
            CmdOrden.getUnaOrden(idServicio, new CmdOrden.OnCargoUnaOrden() {
                @Override
                public void cargo(Servicio servicio) {
                    if (servicio == null) {
                        return;
                    }
                    serv = servicio;
                    pintar();
                }
            });
        } else {
            pintar();
        }

        // The response time counts from the moment the passenger starts waiting.
        handler.postDelayed(sinRespuesta, Integer.parseInt(modelo.params.tiempoRespuestaMinutos) * DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Draws the number and pickup address from serv. It is called once the order is resolved in
     * onCreate, after the remote load and on each update in revisar. A missing cosecutivoOrden
     * leaves numero showing its previous text.
     */
    public void pintar() {
        if (serv.cosecutivoOrden != null) {
            numero.setText("Servicio " + serv.cosecutivoOrden);
        }
        direccion.setText(serv.direccionOrigen);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // New and modified orders both go to revisar, which drops every order that is not this
        // screen's.
        CmdOrden.escucharMisServicios(new CmdOrden.OnCambioMiEspera() {
            @Override
            public void modificada(Servicio servicio, boolean seAgrego) {
                revisar(servicio);
            }

            @Override
            public void nuevo(Servicio servicio, boolean seAgrego) {
                revisar(servicio);
            }

            @Override
            public void eliminadoOFinalizadoOBorrado() {

            }
        });

        // An order that is no longer pending (finished, cancelled or removed) has nothing to wait
        // for.
        CmdOrden.escuharElServicio(idServicio, new CmdOrden.OnCambioMiEspera() {
            @Override
            public void modificada(Servicio servicio, boolean seAgrego) {

            }

            @Override
            public void nuevo(Servicio servicio, boolean seAgrego) {

            }

            @Override
            public void eliminadoOFinalizadoOBorrado() {
                // The timeout is removed first, so the "no drivers" dialog cannot appear for an
                // order that has already ended.
                handler.removeCallbacks(sinRespuesta);
                finish();
            }
        });
    }

    /**
     * Only this screen's order counts. Once a driver has it (Asignado or a later state), the
     * tracking screen takes over.
     */
    private void revisar(Servicio servicio) {
        // The listener of onResume reports every order of the passenger, not only this one.
        if (!servicio.id.equals(idServicio)) {
            return;
        }
        serv = servicio;
        pintar();
        // Any of these four states means a driver has the order; any other state, such as the
        // waiting ones, leaves the screen as it is.
        if (serv.estado.equals("Asignado") || serv.estado.equals("En Camino") || serv.estado.equals("Transportando") || serv.estado.equals("Finalizado")) {
            handler.removeCallbacks(sinRespuesta);
            Intent i = new Intent(getApplicationContext(), UbicacionConductorDos.class);
            // The tracking screen gets the resolved id.
            i.putExtra("IDSERVICIO", serv.id);
            startActivity(i);
            finish();
        }
    }

    /**
     * Asks first, then cancels the search only while the order is still waiting for a driver. With
     * sanctions on, the search cancellations are counted against the params' minimum and maximum,
     * as UbicacionConductorDos does for assigned services.
     */
    public void didTapCancelar(View v) {
        String cuerpo;
        // With sanctions on, the question lists both thresholds and their penalties so the
        // passenger sees them before confirming.
        if (modelo.params.aplicarSancionAPasajero) {
            cuerpo = "¿Estás seguro(a) de cancelar la búsqueda? Recuerda no exceder la cantidad de cancelaciones porque puedes ser sancionado y no podrás solicitar servicios por un tiempo. Q mínima "
                    + modelo.params.parametroCancelacionCantidadMinimaParaCancelarEnBusqueda + " - Sanción: "
                    + modelo.params.parametroCancelacionMinutosSancionPorCancelarEnBusqueda + " minutos. Q máxima "
                    + modelo.params.parametroCancelacionCantidadMaximaParaCancelarEnBusqueda + " - Sanción: Hasta el día siguiente.";
        } else {
            cuerpo = "¿Estás seguro(a) de cancelar la búsqueda?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmación")
                .setMessage(cuerpo)
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelarBusqueda();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // "No" only closes the dialog; the search goes on and the timeout stays
                        // posted.
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    private void cancelarBusqueda() {
        CmdOrden.trySetEstadoCanceladoPorUsuario(serv, new CmdOrden.OnCambiarEstado() {
            @Override
            public void cambioExistoso() {
                // On success the steps run in this order: the timeout is removed, the order is
                // moved to the history as "CanceladoPorUsuario", and then it is dropped from the
                // model.
                handler.removeCallbacks(sinRespuesta);
                CmdOrden.moverServicioAHistorico(serv.id, "CanceladoPorUsuario");
                modelo.deleteServicioEnModelo(serv);
                Toast.makeText(getApplicationContext(), "Se canceló la búsqueda", Toast.LENGTH_LONG).show();
                // Without sanctions the cancellation is not counted.
                if (!modelo.params.aplicarSancionAPasajero) {
                    finish();
                    return;
                }
                // Kept in a final local so that the callback records the order cancelled here.
                final String idCancelado = serv.id;
                CmdCancel.incremetarBusquedasCanceladas(new CmdCancel.OnCancel() {
                    @Override
                    public void cancelo(int numero) {
                        // The new count picks the sanction. With a minimum of 3 and a maximum of
                        // 5, a count of 5 or more sets the maximal sanction, exactly 3 sets the
                        // minimal one, and 1, 2 or 4 record the cancellation as unsanctioned and
                        // clear both flags.
                        if (numero >= modelo.params.parametroCancelacionCantidadMaximaParaCancelarEnBusqueda) {
                            CmdCancel.addCancelacionToHistorico(idCancelado, "BusquedaConductor", true);
                            CmdCancel.setSancion("sancionMaximaPorCancelarEnBusqueda", true);
                        } else if (numero == modelo.params.parametroCancelacionCantidadMinimaParaCancelarEnBusqueda) {
                            CmdCancel.addCancelacionToHistorico(idCancelado, "BusquedaConductor", true);
                            CmdCancel.setSancion("sancionMinimaPorCancelarEnBusqueda", true);
                        } else {
                            CmdCancel.addCancelacionToHistorico(idCancelado, "BusquedaConductor", false);
                            CmdCancel.setSancion("sancionMaximaPorCancelarEnBusqueda", false);
                            CmdCancel.setSancion("sancionMinimaPorCancelarEnBusqueda", false);
                        }
                    }
                });
                // The screen closes without waiting for the count; the callback touches no view of
                // this activity.
                finish();
            }

            @Override
            public void cambioFallido(String estado) {
                // The state from the server replaces the local one, so the message says why
                // cancelling failed; the screen stays open and keeps waiting.
                serv.estado = estado;
                AlertDialog.Builder builder = new AlertDialog.Builder(EsperarConfirmacion.this);
                builder.setTitle("Lo sentimos");
                builder.setMessage("No se pudo cancelar la búsqueda, el servicio se encuentra " + serv.getEstadoLeible())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the listeners registered in onResume.
        modelo.pararListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the closing paths that do not remove the timeout themselves, such as Back or the
        // OK of the "no drivers" dialog.
        handler.removeCallbacks(sinRespuesta);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guarantees a bundle on recreation; onCreate only checks that it is non-null and then
        // restarts from Splash.
        outState.putString("OPT", "RECARGAR");
    }
}
