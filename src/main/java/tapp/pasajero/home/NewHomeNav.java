package tapp.pasajero.home;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import tapp.pasajero.Historico;
import tapp.pasajero.R;
import tapp.pasajero.Servicios;

/**
 * Home screen. It holds the map (Servicios, view "dos", the default) or the history (Historico,
 * view "uno"), as the extra vistaPosicion says and as the passenger picks with the two buttons.
 */
public class NewHomeNav extends FragmentActivity {

    Button btnMapa, btnHistorial;
    Fragment actual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_home_nav);

        btnMapa = (Button) findViewById(R.id.btnMapa);
        btnHistorial = (Button) findViewById(R.id.btnHistorial);

        btnMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrar("dos");
            }
        });

        btnHistorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrar("uno");
            }
        });

        Bundle datos = getIntent().getExtras();
        // A notification that opened this screen is taken down.
        if (datos != null && datos.containsKey("notificationID")) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(datos.getInt("notificationID"));
        }

        if (savedInstanceState == null) {
            String vista = datos != null ? datos.getString("vistaPosicion", "dos") : "dos";
            mostrar(vista);
        } else {
            actual = getSupportFragmentManager().findFragmentById(R.id.contenedor);
        }
    }

    private void mostrar(String vista) {
        if (vista.equals("uno")) {
            actual = new Historico();
        } else {
            actual = new Servicios();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, actual).commit();
    }

    /**
     * The map asks for location settings through the activity (REQUEST_LOCATION), so that answer
     * arrives here and is handed on to the fragment that asked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Servicios.REQUEST_LOCATION && actual instanceof Servicios) {
            actual.onActivityResult(requestCode, resultCode, data);
        }
    }
}
