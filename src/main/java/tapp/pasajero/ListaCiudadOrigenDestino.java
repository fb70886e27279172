/*
 * Makes a tapped city name the origin or the destination of the service being built, then saves
 * the service and closes. While the screen is visible, the order listeners run; they start in
 * onResume and stop in onPause.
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
 * Lists modelo.ciudades. The extra "CIUDAD" says whether the city picked becomes the origin
 * ("ORIGEN") or the destination ("DESTINO") of modelo.currentService; modelo.lastCiudad keeps
 * which one was set. The service is saved and the screen closes.
 */
public class ListaCiudadOrigenDestino extends Activity {
    private Modelo modelo = Modelo.getInstance();
    String tipoCiudad;
    ListView lista;
    TextView titulo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_ciudad_origen_destino);

        // The caller must pass this extra. Any value other than "ORIGEN", including "DESTINO",
        // selects the destination in both the title and the click handler.
        tipoCiudad = getIntent().getStringExtra("CIUDAD");
        titulo = (TextView) findViewById(R.id.titulo);
        lista = (ListView) findViewById(R.id.lista);

        if (tipoCiudad.equals("ORIGEN")) {
            titulo.setText("Ciudad de origen");
        } else {
            titulo.setText("Ciudad de destino");
        }

        // Names are copied in the same order as modelo.ciudades, so a row's position is also its
        // index here. The list is final because the click listener reads it.
        final ArrayList<String> nombres = new ArrayList<>();
        for (Ciudad c : modelo.ciudades) {
            nombres.add(c.nombre);
        }
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nombres));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from nombres, so the clicked position picks the same name
                // the row shows.
                String ciudad = nombres.get(position);
                if (tipoCiudad.equals("ORIGEN")) {
                    modelo.currentService.setOrigen(ciudad);
                } else {
                    modelo.currentService.setDestino(ciudad);
                }
                // Records which end changed before the save, so lastCiudad always matches the
                // field just set.
                modelo.lastCiudad = tipoCiudad;
                CmdOrden.saveCurrentService(false);
                finish();
            }
        });
    }

    public void atras(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new AvisoEstado bound to this activity is passed on every resume. It pairs with
        // pararListeners in onPause, so listeners exist only while the screen shows.
        CmdOrden.getOrdenesPasajero(new AvisoEstado(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the order listeners while hidden. onResume registers them again.
        modelo.pararListeners();
    }
}
