package tapp.pasajero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import tapp.pasajero.Clases.Calificacion;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoCalificaion;
import tapp.pasajero.Comandos.ComandoConductor;

/**
 * Detail of a finished service (extra "id"): places, date, driver, fare and state. The passenger
 * rates it once, with stars and a remark; a rated service shows the passenger's rating instead.
 * "Ver paradas" opens Rutas with the same id.
 */
public class InformacionDelServicioDetallada extends Activity {

    Modelo modelo = Modelo.getInstance();
    String idServicio;
    Servicio serv;

    TextView titulo, estado, origen, dirOrigen, destino, dirDestino, fecha, conductor, tarifa, txtCalificacion;
    RatingBar estrellas;
    EditText observacion;
    Button btnCalificar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacion_del_servicio_detallada);
        titulo = findViewById(R.id.titulo);
        estado = findViewById(R.id.estado);
        origen = findViewById(R.id.origen);
        dirOrigen = findViewById(R.id.dirOrigen);
        destino = findViewById(R.id.destino);
        dirDestino = findViewById(R.id.dirDestino);
        fecha = findViewById(R.id.fecha);
        conductor = findViewById(R.id.conductor);
        tarifa = findViewById(R.id.tarifa);
        txtCalificacion = findViewById(R.id.txtCalificacion);
        estrellas = findViewById(R.id.estrellas);
        observacion = findViewById(R.id.observacion);
        btnCalificar = findViewById(R.id.btnCalificar);

        // A restored instance restarts from Splash, as the other screens do.
        if (savedInstanceState != null) {
            startActivity(new Intent(getApplicationContext(), Splash.class));
            finish();
            return;
        }

        idServicio = getIntent().getStringExtra("id");

        // The history list's copy is painted first. The full order is then read from
        // ordenes/historial: only that one carries the stops and tells which rating is this
        // passenger's. It is kept in the model, where Rutas finds it.
        serv = modelo.getOrdenHistorial(idServicio);
        if (serv != null) {
            pintar();
        }
        CmdOrden.getOrdenenPasajeroByIdEnHistorial(idServicio, new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String srvId) {
                serv = modelo.getOrdenById(idServicio);
                pintar();
                ComandoConductor.getConductorNew(serv, serv.idConductor, new ComandoConductor.OnCmdConductorNewListener() {
                    @Override
                    public void cargoConductor() {
                        pintar();
                    }
                });
            }

            @Override
            public void modificada(String srvId, boolean seAgrego) {

            }

            @Override
            public void eliminada() {

            }
        });
    }

    public void pintar() {
        titulo.setText("Servicio " + serv.cosecutivoOrden);
        estado.setText("Estado: " + serv.getEstadoLeible());
        origen.setText("Origen: " + serv.origen);
        dirOrigen.setText(serv.direccionOrigen);
        destino.setText("Destino: " + serv.destino);
        // An open service shows its duration where a closed one shows its address.
        if (serv.getDuracionCadena().equals("")) {
            dirDestino.setText(serv.direccionDestino);
        } else {
            dirDestino.setText(serv.getDuracionCadena());
        }
        fecha.setText("Fecha: " + serv.fechaEnOrigen + " " + serv.horaEnOrigen);
        conductor.setText("Conductor: " + serv.conductor.nombre + " " + serv.conductor.apellido);
        if (serv.tarifa == null || serv.tarifa.equals("")) {
            tarifa.setText("Tarifa: Sin tarifa");
        } else {
            tarifa.setText("Tarifa: " + serv.tarifa);
        }
        pintarCalificacion();
    }

    /**
     * A rated service shows the passenger's stars and remark, read only, and no rating button.
     */
    public void pintarCalificacion() {
        if (serv.contarMisCalificaciones() == 0) {
            return;
        }
        Calificacion calificacion = serv.getMiCalificacion();
        txtCalificacion.setText("Tu calificación");
        estrellas.setRating(calificacion.valor);
        estrellas.setIsIndicator(true);
        observacion.setText(calificacion.obervacion);
        observacion.setEnabled(false);
        btnCalificar.setVisibility(View.GONE);
    }

    public void didTapCalificar(View v) {
        final float valor = estrellas.getRating();
        final String texto = observacion.getText().toString();
        ComandoCalificaion comandoCalificaion = new ComandoCalificaion(new ComandoCalificaion.OnCalificaionChangeListener() {
            @Override
            public void cargoCalificaion() {
                Calificacion calificacion = new Calificacion();
                calificacion.valor = valor;
                calificacion.obervacion = texto;
                calificacion.pasajero = modelo.uid;
                serv.calificaciones.add(calificacion);
                serv.yaCalificado = true;
                pintarCalificacion();
                Toast.makeText(getApplicationContext(), "Gracias por tu calificación", Toast.LENGTH_LONG).show();
            }
        });
        comandoCalificaion.enviarCalificaion(idServicio, texto, valor);
    }

    public void didTapRutas(View v) {
        Intent intent = new Intent(getApplicationContext(), Rutas.class);
        intent.putExtra("id", idServicio);
        startActivity(intent);
    }

    public void atras(View v) {
        finish();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("OPT", "RECARGAR");
    }
}
