/*
 * Lists the route of one service. It reads the "id" extra, finds the Servicio in the shared
 * Modelo, splits its route on hyphens and shows each part as a list row. Its back action reopens
 * the detail screen for the same id.
 */
package tapp.pasajero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;

public class Rutas  extends Activity{
    String idServicio;
    Modelo modelo = Modelo.getInstance();
    ListView lista_rutas;
    Servicio servicio;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rutas);
        // Requires an "id" extra: with no extras, getExtras returns null and the next line throws.
        Bundle datos =  getIntent().getExtras();
        idServicio = datos.getString("id");
        servicio = modelo.getOrdenById(idServicio);
        lista_rutas = (ListView) findViewById(R.id.lista_rutas);

        String ruta = servicio.getRuta();
        String delims = "-";
        // split takes a regex, and a bare hyphen matches itself. "A-B-C" gives three rows, and
        // trailing empty parts are dropped, so "A-B-" gives two.
        ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(ruta.split(delims)));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, tokens);

        lista_rutas.setAdapter(arrayAdapter);

    }

    public void atras(View view){
        volverAlDetalle();
    }

    /**
     * Goes back to InformacionDelServicioDetallada with the same id extra and finishes, so Back
     * does not reopen this screen.
     */
    public void volverAlDetalle(){

        Intent intent = new Intent(getApplicationContext(), InformacionDelServicioDetallada.class);
        intent.putExtra("id",""+idServicio);

        startActivity(intent);
        finish();
    }

}
