package tapp.pasajero;

import android.app.Activity;
import android.content.Intent;

/*Clase Donde se soporta los metodos de iniciar servicio y parar servicio*/

public class Classservice extends Activity{





    /**
     * Starts MiService with the extra "primerplano" set to false; Stop_Service stops it through an
     * Intent for the same class.
     */
    public void Start_Service(){

        //Indicamos que queremos ejecutar el servicio MiService
        Intent intent = new Intent(this, MiService.class);
        intent.putExtra("primerplano",false);

        startService(intent);




    }

    private void MiServiceForeground() {
    }


    public void Stop_Service(){

        //deja de ejecutarse el servicio con stopService
        Intent intent = new Intent(this, MiService.class);

        stopService(intent);

    }
}
