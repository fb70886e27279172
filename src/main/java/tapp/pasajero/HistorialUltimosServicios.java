/*
 * Full-screen list of a passenger's past services. It is opened with a FILTRO and a FECHA extra,
 * which are handed to HistorialAdapter to choose what it loads. The activity registers itself for
 * adapter and order callbacks, and when an order arrives cargoUnaOrdenesPasajeroHistorial
 * refreshes the list and re-checks the empty-state label. Two short background threads wait, then
 * on the UI thread show or hide that label according to the size of the shared Modelo history.
 * Tapping a row opens InformacionDelServicioDetallada for that service's id, and onStart rebuilds
 * the adapter each time the screen becomes visible.
 */
package tapp.pasajero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import tapp.pasajero.Adapter.HistorialAdapter;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.ComandoOrdenesPasajeroUltimosDiez;

public class HistorialUltimosServicios extends Activity implements HistorialAdapter.AdapterCallback,ComandoOrdenesPasajeroUltimosDiez.OnOrdenesPasajeroHistorialChangeListener {



    ListView lv;
    String filtro;
    String fecha;

    TextView sindatos;
    TextView fecha_filtro;

    /**
     * Shared singleton: the size of its history list decides the empty-state label, and the
     * lifecycle and service methods set its appcerradaAbierta flag.
     */
    Modelo modelo = Modelo.getInstance();

    private HistorialAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_historial_ultimos_servicios);
        lv=(ListView)findViewById(R.id.lv);
        sindatos=(TextView)findViewById(R.id.sindatos);
        fecha_filtro=(TextView)findViewById(R.id.fecha_historico);

        filtro = getIntent().getStringExtra("FILTRO");
        fecha = getIntent().getStringExtra("FECHA");

        // An empty FECHA, as Historico sends for the last-ten view, hides the month heading.
        // Otherwise FECHA is day/month/year separated by "/" and is shown as a month name.
        if(fecha.equals("")){

            fecha_filtro.setVisibility(View.GONE);
        }else{

            fecha_filtro.setVisibility(View.VISIBLE);
            fecha_filtro.setText(mostrarMes(fecha));

        }


        displayHistorial();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The service of the tapped row, from the adapter's own list (the last ten or the
                // month).
                Servicio servicio= (Servicio) mAdapter.getItem(position);

                Intent i = new Intent(getApplicationContext(), InformacionDelServicioDetallada.class);
                // The id travels as a String, and fecha is sent empty.
                i.putExtra("id",""+servicio.getId()+"");
                i.putExtra("fecha","");

                startActivity(i);
            }
        });

        // Gives the first load two seconds before the "no data" label is shown if the shared
        // history is still empty.
        timerload();


    }

    private void displayHistorial() {

        // Each call replaces the adapter, so mAdapter always refers to the list currently shown
        // and clicked.
        mAdapter = new HistorialAdapter(this, this,filtro,fecha);

        lv.setAdapter(mAdapter);







    }

    @Override
    public void cargoHisTorialP() {

    }

    @Override
    public void cargoUnaOrdenesPasajeroHistorial() {

        // Redraws the rows from the adapter, then re-checks the label after a short delay.
        mAdapter.notifyDataSetChanged();

        ocultartexto();

    }


    public void timerload() {
        Thread timer = new Thread() {

            @Override
            public void run() {
                try {
                    synchronized(this) {
                        // Waiting on the thread's own monitor acts as a plain two-second sleep; an
                        // interrupt skips the check altogether.
                        wait(2000);

                        // Views may only be touched on the UI thread. This path only ever makes
                        // sindatos visible; ocultartexto hides it once orders arrive.
                        runOnUiThread(new Runnable() {
                            public void run()
                            {

                                if (modelo.getHistorial().size() < 1){

                                    sindatos.setVisibility(View.VISIBLE);
                                }


                            }
                        });
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        };
        timer.start();
    }


    public void ocultartexto() {
        Thread timer = new Thread() {

            @Override
            public void run() {
                try {
                    synchronized(this) {
                        // A half-second delay lets the label follow the history size shortly after
                        // new orders come in. Unlike timerload, this path can also hide the label.
                        wait(500);

                        runOnUiThread(new Runnable() {
                            public void run()
                            {

                                if (modelo.getHistorial().size() < 1){

                                    sindatos.setVisibility(View.VISIBLE);
                                }else{
                                    sindatos.setVisibility(View.GONE);
                                }


                            }
                        });
                    }
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        };
        timer.start();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Marks the app as open in the shared model; Start_Service sets the same flag to true and
        // Stop_Service back to false.
        modelo.appcerradaAbierta = false;




        // Runs after onCreate and again on every return to this screen, for example from the
        // detail screen, so the list is rebuilt from the same FILTRO and FECHA.
        displayHistorial();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.wtf("Ciclo de vida", "onStop");
    }


    public void Start_Service(){


        modelo.appcerradaAbierta = true;

        //Indicamos que queremos ejecutar el servicio MiService
        Intent intent = new Intent(getApplicationContext(), MiService.class);
        intent.putExtra("primerplano",false);

        startService(intent);




    }

    private void MiServiceBoot() {
        Intent miIntent = new Intent(getApplicationContext(),ServiceBoot.class);
        miIntent.putExtra("primerplano",false);
        startService(miIntent);
    }


    public void Stop_Service(){

        modelo.appcerradaAbierta = false;

        //deja de ejecutarse el servicio con stopService
        Intent intent = new Intent(getApplicationContext(), MiService.class);

        stopService(intent);

    }


    public String mostrarMes(String fechaHistorco){

        String meMostrar="";

        // Expects day/month/year separated by "/": index 1 is the month and index 2 the year. For
        // example, a month part of "03" gives "Marzo de " plus the year part. A month outside "01"
        // to "12", such as an unpadded "3", returns the empty string. Fewer than two "/" throws
        // ArrayIndexOutOfBoundsException.
        String[] partes =fechaHistorco.split("/");

        if (partes[1].equals("01")){

            meMostrar="Enero de "+partes[2];
        }else if (partes[1].equals("02")){

            meMostrar="Febrero de "+partes[2];
        }else if (partes[1].equals("03")){

            meMostrar="Marzo de "+partes[2];
        }else if (partes[1].equals("04")){

            meMostrar="Abril de "+partes[2];
        }else if (partes[1].equals("05")){

            meMostrar="Mayo de "+partes[2];
        }else if (partes[1].equals("06")){

            meMostrar="Junio de "+partes[2];
        }else if (partes[1].equals("07")){

            meMostrar="Julio de "+partes[2];
        }else if (partes[1].equals("08")){

            meMostrar="Agosto de "+partes[2];
        }else if (partes[1].equals("09")){

            meMostrar="Septiembre de "+partes[2];
        }else if (partes[1].equals("10")){

            meMostrar="Octubre de "+partes[2];
        }else if (partes[1].equals("11")){

            meMostrar="Noviembre de "+partes[2];
        }else if (partes[1].equals("12")){

            meMostrar="Diciembre de "+partes[2];
        }

        return meMostrar;

    }


}
