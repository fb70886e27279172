/*
 * Shows two buttons, each starting its own activity on top of this one: MiHistorial for the
 * passenger's history and AyudaServicios for help, with Back from either returning here because
 * the menu stays open.
 */
package tapp.pasajero.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import tapp.pasajero.R;
import tapp.pasajero.servicio.AyudaServicios;

/**
 * Menu opened from the map: the passenger's history and the help about services.
 */
public class Menu extends Activity {

    Button btnHistorial, btnAyuda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        btnHistorial = (Button) findViewById(R.id.btnMiHistorial);
        btnAyuda = (Button) findViewById(R.id.btnAyuda);

        // Both listeners use explicit intents with Menu.this as the context, so the new screens go
        // onto this task's back stack.
        btnHistorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Menu.this, MiHistorial.class);
                startActivity(intent);
            }
        });

        btnAyuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Menu.this, AyudaServicios.class);
                startActivity(intent);
            }
        });
    }
}
