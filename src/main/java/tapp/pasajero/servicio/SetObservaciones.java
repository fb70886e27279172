/*
 * Edits the remarks text of the current service and starts from the stored text when there is one.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;

/**
 * Remarks of modelo.currentService. Aceptar stores the text (an empty text clears them), saves the
 * service and closes.
 */
public class SetObservaciones extends Activity {
    private Modelo modelo = Modelo.getInstance();
    EditText observaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_observaciones);

        observaciones = (EditText) findViewById(R.id.observaciones);
        // Without stored remarks the field starts empty.
        if (modelo.currentService.hasObservaciones()) {
            observaciones.setText(modelo.currentService.observaciones);
        }
    }

    public void atras(View view) {
        finish();
    }

    public void aceptar(View view) {
        String texto = observaciones.getText().toString().trim();
        // hasObservaciones only checks for null, so no text means no remarks.
        if (texto.equals("")) {
            modelo.currentService.observaciones = null;
        } else {
            modelo.currentService.observaciones = texto;
        }
        // The service is saved with the new text before the screen closes; atras closes without
        // saving anything.
        CmdOrden.saveCurrentService(false);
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
        modelo.pararListeners();
    }
}
