/*
 * Lets the passenger choose a month and year, then opens HistorialUltimosServicios filtered to
 * that month, while a separate row opens it with the "DIEZ" filter. A stock date picker writes the
 * choice into the fechaHistorial label as MM/yyyy. buscar reads that label, compares day 1 of the
 * month with today through the Modelo singleton's date format, and either rejects a future month
 * or calls Modelo.filtrarPorFechaYCliente and starts the list screen with the FILTRO and FECHA
 * extras. A second path (mDateSetListner, updateDate, onCreateDialog, customDatePicker) builds a
 * month-only picker by hiding the day column through reflection, and its results land in the same
 * label.
 */
package tapp.pasajero.menu;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.ComandoOrdenesPasajeroUltimosDiez;
import tapp.pasajero.HistorialUltimosServicios;
import tapp.pasajero.R;

public class MiHistorial extends AppCompatActivity implements ComandoOrdenesPasajeroUltimosDiez.OnOrdenesPasajeroHistorialChangeListener {
    private Modelo modelo = Modelo.getInstance();
    public TextView fechaHistorial;
    public LinearLayout fecha;
    public LinearLayout layer10;
    public Button btnBuscar;
    String datos;
    ComandoOrdenesPasajeroUltimosDiez comandoHistorial;
    /**
     * Year, 0-based month and day that customDatePicker opens on and mDateSetListner rewrites;
     * onCreate seeds the year and month from the current calendar.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Id passed to showDialog in updateDate and matched in onCreateDialog to build the month
     * picker.
     */
    static final int DATE_DIALOG_ID = 1;
    /**
     * In buscar, date_1 holds today and date_2 holds day 1 of the chosen month, both parsed with
     * modelo.dfsimple and then compared.
     */
    Date date_1;
    Date date_2;
    /**
     * Receives results from the picker built in customDatePicker, stores them in the fields and
     * lets updateDate rewrite the label.
     */
    DatePickerDialog.OnDateSetListener mDateSetListner = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mYear = year;
            mMonth = month;
            mDay = day;
            updateDate();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_historial);
        fechaHistorial =(TextView)findViewById(R.id.fechaHistorial);

        layer10 = (LinearLayout) findViewById(R.id.linear10);
        fecha = (LinearLayout)findViewById(R.id.fecha);
        btnBuscar = (Button)findViewById(R.id.btnBuscar);

        // This Calendar is read once at creation, so the picker in the fecha listener always opens
        // on this moment's day, month and year rather than on the last choice.
        final Calendar calendar = Calendar.getInstance();
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);

        // Clears the shared Modelo flag appcerradaAbierta each time this screen is created.
        modelo.appcerradaAbierta =false;

        // Opens the list with FILTRO "DIEZ" and an empty FECHA, so neither a month filter nor a
        // date is passed.
        layer10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent historial = new Intent(getApplicationContext(), HistorialUltimosServicios.class);
                historial.putExtra("FILTRO","DIEZ");
                historial.putExtra("FECHA", "");
                startActivity(historial);
            }
        });

        fecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int mes = calendar.get(Calendar.MONTH);
                int dia = calendar.get(Calendar.DAY_OF_MONTH);
                int ano = calendar.get(Calendar.YEAR);

                // Standard full date picker; only the month and year it returns reach the label,
                // and the chosen day is dropped.
                DatePickerDialog dialogo = new DatePickerDialog(MiHistorial.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        String diaGral= "";
                        // monthOfYear is 0-based, so adding 1 and a leading zero gives two digits:
                        // monthOfYear 2 becomes "03".
                        int mes= monthOfYear +1;
                        if(dayOfMonth < 10) diaGral= "0"+String.valueOf(dayOfMonth);
                        else diaGral = String.valueOf(dayOfMonth);

                        String mesGral = "";
                        if(mes < 10) mesGral= "0"+String.valueOf(mes);
                        else mesGral = String.valueOf(mes);

                        // The label becomes MM/yyyy, for example "03/" followed by the year;
                        // buscar later puts "01/" in front of it.
                        fechaHistorial.setText(mesGral + "/"+ year );

                    }
                },ano,mes, dia);
                dialogo.show();

            }
        });

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buscar();
            }
        });

        fechaHistorial.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Needs a month in the label. If the label is empty, only an alert is shown. Otherwise day 1
     * of the chosen month is checked against today: a later date is rejected, anything else
     * filters by that month and opens the list.
     */
    public void buscar (){
        // An empty label means no month was picked yet. The alert's button only closes it, so the
        // user must pick a month and press again.
        if(fechaHistorial.getText().toString().equals("")){
            AlertDialog.Builder builder = new AlertDialog.Builder( MiHistorial.this );
            builder.setTitle("Fecha");
            builder.setMessage("Selecione una Fecha");
            builder.setCancelable(false);

            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }else {

            // Today is rebuilt as day/month/year text with a 1-based month, so both values go
            // through modelo.dfsimple and are compared as parsed dates.
            Calendar calendar =Calendar.getInstance();
            int anyoActual=calendar.get(Calendar.YEAR);
            int mesActual=calendar.get(Calendar.MONTH)+1;
            int dia =calendar.get(Calendar.DAY_OF_MONTH);

            // No padding here: the 7th day of the third month gives "7/3/" followed by the year.
            String fechaActual= dia +"/" + mesActual +"/"+ anyoActual;

            try {
                date_1=modelo.dfsimple.parse(fechaActual);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Day 01 of the chosen month is used, so the current month passes on any day of it,
            // the first included.
            String parte01= "01/"+fechaHistorial.getText().toString();
            try {
                date_2=modelo.dfsimple.parse(parte01);
            } catch (ParseException e) {
                e.printStackTrace();
            }



            // Date.compareTo returns exactly -1 when date_1 is earlier, so this branch means day 1
            // of the chosen month is after today.
            if (date_1.compareTo(date_2)==-1){
                System.out.println("mayor");
                AlertDialog.Builder builder=new AlertDialog.Builder(MiHistorial.this);
                builder.setTitle("Fecha Superior");
                builder.setMessage("La fecha ingresada es mayor a la  fecha actual");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // mesActual is already 1-based. The label is reset to the current month
                        // without padding, e.g. "3/yyyy".
                        fechaHistorial.setText(mesActual + "/"+ anyoActual );
                    }
                });
                builder.create().show();
            }else{
                // Strips all whitespace, including the trailing space updateDate appends, so
                // "03/yyyy " becomes "03/yyyy" before "01/" is added.
                String fechaIngresar = fechaHistorial.getText().toString().replaceAll( "\\s","");
                String fechaPegada= "01/"+fechaIngresar;
                // The shared model is filtered first, then the list screen opens with FILTRO "MES"
                // and the same "01/MM/yyyy" string as FECHA.
                modelo.filtrarPorFechaYCliente(fechaPegada);
                Intent intent = new Intent(getApplicationContext(), HistorialUltimosServicios.class);
                intent.putExtra("FILTRO", "MES");
                intent.putExtra("FECHA","01/"+fechaIngresar);
                startActivity(intent);
            }
        }

    }

    /**
     * Called by the Activity through showDialog; only DATE_DIALOG_ID yields a dialog and any other
     * id gives null. The framework keeps the dialog it creates for each id, so customDatePicker
     * runs only on the first showDialog for that id.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DATE_DIALOG_ID:
                return customDatePicker();
        }
        return null;
    }

    /**
     * Callbacks of the history listener interface; this screen takes no action on either.
     */
    @Override
    public void cargoHisTorialP() {

    }

    @Override
    public void cargoUnaOrdenesPasajeroHistorial() {

    }

    /**
     * Writes the picker result to the label as zero-padded month, slash, year and a trailing space
     * (mMonth 2 gives "03/" then the year and a space), then shows the managed month picker again.
     */
    protected void updateDate()
    {
        int mes=mMonth+1;
        String mesGral = "";
        if(mes < 10) mesGral= "0"+String.valueOf(mes);
        else mesGral = String.valueOf(mes);
        fechaHistorial.setText(new StringBuilder()
                // Month is 0 based so add 1
                .append(mesGral).append("/")
                .append(Integer.toString(mYear).substring(0))
                .append(" "));
        showDialog(DATE_DIALOG_ID);
    }

    // Builds a month/year picker by hiding the day spinner through reflection
    private DatePickerDialog customDatePicker()
    {
        // Opens on the stored fields and sends confirmed choices to mDateSetListner.
        DatePickerDialog dp=new DatePickerDialog(getApplicationContext(),mDateSetListner,mYear, mMonth+1,mDay);
        try
        {
            // Scans only the fields declared directly on the dialog's runtime class, looking for
            // the picker stored under the name mDatePicker.
            java.lang.reflect.Field[] datePickerDialogFields = dp.getClass().getDeclaredFields();
            for (java.lang.reflect.Field datePickerDialogField : datePickerDialogFields)
            {

                if (datePickerDialogField.getName().equals("mDatePicker"))
                {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dp);
                    java.lang.reflect.Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
                    for (java.lang.reflect.Field datePickerField : datePickerFields)
                    {
                        // Either field name on the picker's declared type holds the day column;
                        // setting it to GONE leaves only month and year visible.
                        if ("mDayPicker".equals(datePickerField.getName()) ||"mDaySpinner".equals(datePickerField.getName()) )
                        {
                            datePickerField.setAccessible(true);
                            Object dayPicker = new Object();
                            dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }

            }
        }
        catch(Exception ex)
        {
        }
        // If no field matches, or any reflective step throws and the exception is swallowed, the
        // dialog is returned with its day column still shown.
        return dp;
    }
}
