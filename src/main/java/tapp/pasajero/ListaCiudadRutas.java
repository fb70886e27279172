/*
 * Edits the stops of the service being built. Each row mirrors whether its city is in trayectos. A
 * tap updates the model, refreshes the route text and saves the service at once, with no confirm
 * step. Order listeners run only between onResume and onPause.
 */
package tapp.pasajero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tapp.pasajero.Clases.Ciudad;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.servicio.AvisoEstado;

/**
 * Stops of modelo.currentService: each tap on a city of modelo.ciudades adds it as a stop or
 * removes it (addEliminarTrayecto), and the service is saved. Checked rows are the stops.
 */
public class ListaCiudadRutas extends Activity {
    private Modelo modelo = Modelo.getInstance();
    ListView lista;
    TextView txtRuta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_ciudad_rutas);

        lista = (ListView) findViewById(R.id.lista);
        txtRuta = (TextView) findViewById(R.id.txtRuta);

        // Names follow modelo.ciudades order, so a row position maps straight to its city.
        final ArrayList<String> nombres = new ArrayList<>();
        for (Ciudad c : modelo.ciudades) {
            nombres.add(c.nombre);
        }
        // In multiple-choice mode the ListView toggles a row's check on each click by itself,
        // which keeps step with addEliminarTrayecto adding or removing that same name.
        lista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, nombres));
        // Rows start checked by name match against trayectos. A stop whose name is not among
        // ciudades has no row and shows only in the route text.
        for (int i = 0; i < nombres.size(); i++) {
            lista.setItemChecked(i, modelo.currentService.trayectos.contains(nombres.get(i)));
        }
        // Shows the route before any tap, so an opened service shows its existing stops.
        txtRuta.setText(modelo.currentService.getRuta());

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The model changes first, so both getRuta and the save see the new stop list.
                modelo.currentService.addEliminarTrayecto(nombres.get(position));
                txtRuta.setText(modelo.currentService.getRuta());
                CmdOrden.saveCurrentService(false);
            }
        });
    }

    public void atras(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CmdOrden.getOrdenesPasajero(new AvisoEstado(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        modelo.pararListeners();
    }
}
