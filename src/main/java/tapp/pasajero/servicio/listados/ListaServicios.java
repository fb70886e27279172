/*
 * Lists the passenger's active orders and opens the driver-tracking screen for the one tapped. The
 * adapter keeps no copy of the data and reads modelo.getServiciosOrdenados() on each call, so
 * repintar only has to notify it and toggle the empty-list text. onResume registers a subclass of
 * the alert listener that repaints on new, modified and removed orders, and onPause stops it. A
 * restored instance goes back to Splash, driven by the OPT marker saved in onSaveInstanceState.
 */
package tapp.pasajero.servicio.listados;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.servicio.AvisoEstado;
import tapp.pasajero.R;
import tapp.pasajero.Splash;
import tapp.pasajero.servicio.UbicacionConductor;

/**
 * The passenger's active orders, those in ordenes/pendientes, oldest pickup first. A row opens
 * UbicacionConductor for its order.
 */
public class ListaServicios extends Activity {

    Modelo modelo = Modelo.getInstance();
    ListView lista;
    TextView sindatos;
    ServiciosAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_servicios);
        lista = findViewById(R.id.lista);
        sindatos = findViewById(R.id.sindatos);

        // A restored instance restarts from Splash, as the other screens do.
        if (savedInstanceState != null) {
            startActivity(new Intent(getApplicationContext(), Splash.class));
            finish();
            return;
        }

        // The adapter must exist before repintar, which notifies it.
        mAdapter = new ServiciosAdapter(this);
        lista.setAdapter(mAdapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the model's list at tap time, matching what the row
                // showed after the last repaint.
                Servicio servicio = (Servicio) mAdapter.getItem(position);
                Intent i = new Intent(getApplicationContext(), UbicacionConductor.class);
                // UbicacionConductor receives the order id under the same extra name that
                // EsperarConfirmacion reads.
                i.putExtra("IDSERVICIO", servicio.id);
                startActivity(i);
            }
        });
        repintar();
    }

    public void repintar() {
        mAdapter.notifyDataSetChanged();
        // The empty-list text follows modelo.servicios.
        if (modelo.servicios.isEmpty()) {
            sindatos.setVisibility(View.VISIBLE);
        } else {
            sindatos.setVisibility(View.GONE);
        }
    }

    public void atras(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every change repaints the list; a change of state of a known order is also told.
        CmdOrden.getOrdenesPasajero(new AvisoEstado(this) {
            @Override
            public void nueva(String idServ) {
                repintar();
            }

            @Override
            public void modificada(String idServ, boolean cambioDeEstado) {
                repintar();
                // The list is repainted first, then the inherited handling shows the state alert
                // when the state changed.
                super.modificada(idServ, cambioDeEstado);
            }

            @Override
            public void eliminada() {
                repintar();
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Makes savedInstanceState non-null on recreation, which onCreate turns into a restart
        // from Splash.
        outState.putString("OPT", "RECARGAR");
    }

    /**
     * One row per order of modelo.getServiciosOrdenados(): number, cities, pickup date and
     * readable state.
     */
    static class ServiciosAdapter extends BaseAdapter {
        /**
         * Built from the activity's context in the constructor.
         */
        private LayoutInflater mInflater;
        Modelo modelo = Modelo.getInstance();

        ServiciosAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Count and items are read from the model on every call, so they reflect what it holds
            // at that moment.
            return modelo.getServiciosOrdenados().size();
        }

        @Override
        public Object getItem(int i) {
            return modelo.getServiciosOrdenados().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on each call; the recycled view passed in is not reused.
            view = mInflater.inflate(R.layout.item_historial, viewGroup, false);
            Servicio s = modelo.getServiciosOrdenados().get(i);
            ((TextView) view.findViewById(R.id.numero)).setText("Servicio " + s.cosecutivoOrden);
            ((TextView) view.findViewById(R.id.ciudades)).setText(s.origen + " - " + s.destino);
            ((TextView) view.findViewById(R.id.fecha)).setText(s.fechaEnOrigen + " " + s.horaEnOrigen);
            ((TextView) view.findViewById(R.id.estado)).setText(s.getEstadoLeible());
            return view;
        }
    }
}
