/*
 * Lets the passenger pick a vehicle type for the order being built, from the company's types shown
 * in a grid. Tapping a cell stores the position in the shared Modelo, sets the type on
 * modelo.currentService, saves it with CmdOrden.saveCurrentService(false) and closes the screen.
 * aceptar does the same with the held choice and refuses when none is held. While resumed, order
 * changes that ask for a notice show a state dialog, and onPause stops the listeners.
 */
package tapp.pasajero.servicio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import tapp.pasajero.Adapter.VehiculosAdapter;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;
import tapp.pasajero.Splash;

public class VehiculosActivity extends Activity implements VehiculosAdapter.AdapterCallback {
    private Modelo modelo = Modelo.getInstance();
    /**
     * The chosen type's getIdNombre value; it stays empty until a cell is tapped, which aceptar
     * checks.
     */
    String vehiculo = "";
    GridView gridView;
    VehiculosGrillaAdapter adapter;

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_vehiculos);
        gridView= (GridView) findViewById(R.id.grilla);
        // The grid is bound before the restore check, so it is built even when the screen then
        // hands off to Splash.
        adapter=new VehiculosGrillaAdapter(this, modelo.empresa.tiposVehiculo);
        gridView.setAdapter(adapter);
        // A non-null bundle comes from onSaveInstanceState's "OPT" entry and marks a rebuilt
        // screen.
        if(savedInstanceState != null){
            Intent i = new Intent(getApplicationContext(),Splash.class);
            startActivity(i);
            finish();
            return;
        }

        displayVehiculos();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped index is stored as both the current and the previous selection.
                modelo.selectPosition = position;
                vehiculo=modelo.empresa.tiposVehiculo.get(position).getIdNombre();
                modelo.selectPositionAnterior = position;
                modelo.currentService.setTipoVehiculo(vehiculo);
                CmdOrden.saveCurrentService(false);
                atras();
            }
        });


    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("OPT", "RECARGAR");

    }
    private void displayVehiculos(){

    }
    public void atras(){finish();}
    public void atras(View view){atras();}
    /**
     * Requires a chosen type; otherwise it shows a toast and stays open.
     */
    public void aceptar(View view){

        if (vehiculo.equals("")) {
            Toast.makeText(getApplicationContext(), "Selecione un vehiculo", Toast.LENGTH_LONG).show();
            return;
        }
        modelo.currentService.setTipoVehiculo(vehiculo);
        CmdOrden.saveCurrentService(false);
        atras();

    }
    /*ESTE COMANDO SE EJECUTA CADA VEZ QUE EL ACTIVITY SE MUESTRA EN PANTALLA*/
    @Override
    protected void onResume() {
        super.onResume();

        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String id) {

            }

            @Override
            public void modificada(String id, boolean avisar) {
                // Only changes with avisar set produce a dialog, naming the order's number and
                // readable state. New and removed orders are ignored here.
                if (avisar) {
                    final Servicio currentServ = modelo.getOrdenById(id);

                    if (currentServ ==null) {return;}

                    AlertDialog.Builder builder = new AlertDialog.Builder(VehiculosActivity.this);
                    builder.setTitle("Estado de servicio");
                    builder.setMessage("El servicio " + currentServ.cosecutivoOrden + " cambió de estado, se encuentra " + currentServ.getEstadoLeible())
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                    AlertDialog d = builder.create();
                    d.show();
                }
                }

            @Override
            public void eliminada() {

            }
            });

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the order listeners while hidden. onResume registers them again.
        modelo.pararListeners();
    }

}
