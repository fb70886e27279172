/*
 * Help screen that closes on a tap and, while resumed, alerts the user when one of the passenger's
 * orders changes state. onResume registers a CmdOrden listener that looks the order up in the
 * Modelo singleton and shows its consecutive number and readable state, and onPause calls
 * modelo.pararListeners. A recreated instance sends the user to Splash instead of showing the help
 * again.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;
import tapp.pasajero.Splash;

public class AyudaServicios extends Activity {
    Modelo modelo = Modelo.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_ayuda_servicios);

        // Non-null saved state means recreation, so Splash starts and this instance finishes
        // before anything else runs.
        if(savedInstanceState != null){
            Intent home = new Intent(getApplicationContext(), Splash.class);
            startActivity(home);
            finish();
            return;
        }
    }

    /**
     * Takes a View so it fits a layout click handler, and only closes the screen.
     */
    public void didTapCerrar(View v){
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void modificada(String idServ, boolean cambioDeEstado) {
                // Changes that are not state changes return early, and a null lookup means the
                // order is not in the model, so no alert is shown.
                if(cambioDeEstado){
                }else{
                    return;
                }
                Servicio servicio = modelo.getOrdenById(idServ);
                if(servicio==null){
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(AyudaServicios.this);
                builder.setTitle("Estado de servicio");
                builder.setMessage("El servicio " + servicio.cosecutivoOrden + " cambió de estado, se encuentra "+ servicio.getEstadoLeible())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder.create().show();
            }

            // Only modifications raise alerts here; new and removed orders are ignored.
            @Override
            public void nueva(String idServ) {



            }

            @Override
            public void eliminada() {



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
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate checks only that a bundle exists; the OPT entry is not read in this class.
        savedInstanceState.putString("OPT", "RECARGAR");
    }
}
