/*
 * Order listener that reacts only when an order changes state: it looks the order up in the model
 * and shows a dialog with its number and readable state on the given activity. Screens subclass it
 * to add their own handling, as ListaServicios does.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;

/**
 * The "Estado de servicio" alert: an order of the passenger that the model knows changed state.
 * New and deleted orders are not told.
 */
public class AvisoEstado implements CmdOrden.OnOrdenesListener {

    /**
     * Owner of the dialogs; AlertDialog.Builder needs an activity context.
     */
    private final Activity activity;

    public AvisoEstado(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void nueva(String id) {
    }

    @Override
    public void modificada(String id, boolean cambioDeEstado) {
        if (!cambioDeEstado) {
            return;
        }
        Servicio servicio = Modelo.getInstance().getOrdenById(id);
        // An order that is missing from the model is skipped without a message.
        if (servicio == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Estado de servicio");
        builder.setMessage("El servicio " + servicio.cosecutivoOrden + " cambió de estado, se encuentra " + servicio.getEstadoLeible())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.create().show();
    }

    @Override
    public void eliminada() {
    }
}
