/*
 * Edits how long the current service lasts. onCreate checks the radio button that matches the
 * stored duration, testing indefinido first, then hours, then days. aceptar writes the choice back
 * and clears the other two fields, then saves the service and closes; if the chosen option has no
 * value, it shows a toast and stays.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;

/**
 * Duration of an open service: indefinite, a number of hours or a number of days. Only one of
 * indefinido, horasServicio and diasServicio is kept set; Aceptar saves the service and closes,
 * and the map shows it back through getDuracionCadena.
 */
public class Duracion extends Activity {
    private Modelo modelo = Modelo.getInstance();
    RadioButton rbIndefinida, rbHoras, rbDias;
    EditText horas, dias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duracion);

        rbIndefinida = (RadioButton) findViewById(R.id.rbIndefinida);
        rbHoras = (RadioButton) findViewById(R.id.rbHoras);
        rbDias = (RadioButton) findViewById(R.id.rbDias);
        horas = (EditText) findViewById(R.id.horas);
        dias = (EditText) findViewById(R.id.dias);

        // When none of the three is set, no button is checked and both fields stay empty.
        Servicio s = modelo.currentService;
        if (s.indefinido) {
            rbIndefinida.setChecked(true);
        } else if (!s.horasServicio.equals("")) {
            rbHoras.setChecked(true);
            horas.setText(s.horasServicio);
        } else if (!s.diasServicio.equals("")) {
            rbDias.setChecked(true);
            dias.setText(s.diasServicio);
        }
    }

    public void atras(View view) {
        finish();
    }

    public void aceptar(View view) {
        // Both fields are read, but only the one belonging to the checked button is stored.
        String h = horas.getText().toString().trim();
        String d = dias.getText().toString().trim();
        Servicio s = modelo.currentService;
        if (rbIndefinida.isChecked()) {
            s.indefinido = true;
            s.horasServicio = "";
            s.diasServicio = "";
        } else if (rbHoras.isChecked() && !h.equals("")) {
            s.indefinido = false;
            s.horasServicio = h;
            s.diasServicio = "";
        } else if (rbDias.isChecked() && !d.equals("")) {
            s.indefinido = false;
            s.horasServicio = "";
            s.diasServicio = d;
        } else {
            Toast.makeText(getApplicationContext(), "Indique la duración", Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after a valid choice, so an invalid one never saves or closes.
        CmdOrden.saveCurrentService(false);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The alert listener is registered on each onResume and stopped in onPause.
        CmdOrden.getOrdenesPasajero(new AvisoEstado(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        modelo.pararListeners();
    }
}
