/*
 * Lets the passenger add or remove companions on the service being prepared. pintarListas copies
 * the model's friends and company passengers into amigos and empresariales, builds a
 * multiple-choice list for each and checks the rows already on the service. A tap changes the
 * service through the row index and saves it right away, so the two arrays must keep the order the
 * adapters show. Coming back from CrearPasajero rebuilds both lists, and the order-state alert
 * listener is active only between onResume and onPause.
 */
package tapp.pasajero.pasajeros;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.servicio.AvisoEstado;
import tapp.pasajero.R;

/**
 * Additional passengers of modelo.currentService: the passenger's friends (modelo.pasajero.amigos,
 * "PARTICULAR") and the company's passengers (modelo.empresa.empresariales, "EMPRESARIAL"). A tap
 * adds or removes one (addEliminarPasajero) and saves the service; checked rows are in it.
 * "Nuevo pasajero" opens CrearPasajero, which adds the new friend to the service.
 */
public class AddPasajeros extends Activity {
    /**
     * Request code for CrearPasajero; onActivityResult reacts only to it.
     */
    private static final int CREAR_PASAJERO = 1;
    private Modelo modelo = Modelo.getInstance();
    ListView listaAmigos, listaEmpresariales;
    Button btnNuevoPasajero;
    final ArrayList<Pasajero> amigos = new ArrayList<>();
    final ArrayList<Pasajero> empresariales = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pasajeros);

        listaAmigos = (ListView) findViewById(R.id.listaAmigos);
        listaEmpresariales = (ListView) findViewById(R.id.listaEmpresariales);
        btnNuevoPasajero = (Button) findViewById(R.id.btnNuevoPasajero);
        // In multiple-choice mode the ListView toggles the check mark on a tap by itself; the
        // listeners only carry that toggle into the service.
        listaAmigos.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listaEmpresariales.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listaAmigos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                modelo.currentService.addEliminarPasajero("PARTICULAR", amigos.get(position));
                // Saved after every tap, so the stored service keeps in step with the check marks.
                CmdOrden.saveCurrentService(false);
            }
        });
        listaEmpresariales.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                modelo.currentService.addEliminarPasajero("EMPRESARIAL", empresariales.get(position));
                CmdOrden.saveCurrentService(false);
            }
        });
        btnNuevoPasajero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AddPasajeros.this, CrearPasajero.class), CREAR_PASAJERO);
            }
        });

        pintarListas();
    }

    /**
     * CrearPasajero adds the new friend to modelo.pasajero.amigos and to the service without
     * saving it: the list is drawn again and the service saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not read: the lists are redrawn and the service saved even when
        // CrearPasajero is left without a new passenger.
        if (requestCode == CREAR_PASAJERO) {
            pintarListas();
            CmdOrden.saveCurrentService(false);
        }
    }

    private void pintarListas() {
        // Cleared first, so repeated calls rebuild the list instead of appending to it.
        amigos.clear();
        amigos.addAll(modelo.pasajero.amigos);
        empresariales.clear();
        for (Pasajero p : modelo.empresa.empresariales) {
            // The passenger always travels on the service; only the others are offered.
            if (!modelo.uid.equals(p.uid)) {
                empresariales.add(p);
            }
        }
        llenar(listaAmigos, amigos, modelo.currentService.pasajerosPart);
        llenar(listaEmpresariales, empresariales, modelo.currentService.pasajerosEmp);
    }

    private void llenar(ListView lista, List<Pasajero> pasajeros, List<Pasajero> enServicio) {
        ArrayList<String> nombres = new ArrayList<>();
        for (Pasajero p : pasajeros) {
            nombres.add(p.getNombre() + " " + p.getApellido());
        }
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, nombres));
        // Rows are checked by uid. For example, with amigos A, B and C and only B in
        // pasajerosPart, row 1 is checked and rows 0 and 2 are not; a passenger on the service who
        // is missing from the list checks nothing.
        for (int i = 0; i < pasajeros.size(); i++) {
            boolean esta = false;
            for (Pasajero p : enServicio) {
                if (p.uid.equals(pasajeros.get(i).uid)) {
                    esta = true;
                }
            }
            lista.setItemChecked(i, esta);
        }
    }

    public void atras(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered on every onResume; onPause stops it through pararListeners.
        CmdOrden.getOrdenesPasajero(new AvisoEstado(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        modelo.pararListeners();
    }
}
