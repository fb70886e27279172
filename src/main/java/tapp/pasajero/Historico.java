/*
 * Fragment for choosing which past services to browse. One row opens the last-ten list, while a
 * month picker plus a search button opens the list filtered to one month. The picker writes
 * "MM/yyyy" into fechaHistorial. buscar reads that text back, rejects an empty value or a month
 * after the current one, asks the shared Modelo to filter by that month, then starts
 * HistorialUltimosServicios with FILTRO "MES" and FECHA "01/MM/yyyy". A second picker path runs
 * through onCreateDialog, customDatePicker and updateDate; it keeps its own year, month and day
 * fields and hides the day column by reflection.
 */
package tapp.pasajero;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.ComandoOrdenesPasajeroUltimosDiez;

/**
 * Clase que contiene la vista de historico
 */

public class Historico extends Fragment implements  ComandoOrdenesPasajeroUltimosDiez.OnOrdenesPasajeroHistorialChangeListener{

    public LinearLayout layer10;
    public TextView fechaHistorial;

    public LinearLayout fecha;

      private  Modelo modelo = Modelo.getInstance();

    /**
     * Year and zero-based month of the reflective picker. They are filled from the current date in
     * onViewCreated and from mDateSetListner.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    String datos;
    Date date_1,date_2;






    /**
     * Id that onCreateDialog maps to the month-and-year picker.
     */
    static final int DATE_DIALOG_ID = 1;

    public Button btnBuscar;
    ComandoOrdenesPasajeroUltimosDiez comandoHistorial;





    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_historico, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

      fechaHistorial =   (TextView)view.findViewById(R.id.fechaHistorial);
      layer10 = (LinearLayout)view.findViewById(R.id.linear10);
      fecha = (LinearLayout)view.findViewById(R.id.fecha);

        btnBuscar = (Button)view.findViewById(R.id.btnBuscar);

        // Read once when the view is created, so the picker below starts at this moment rather
        // than at the time it is opened.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);


        // Marks the app as open in the shared model, as HistorialUltimosServicios.onStart also
        // does.
        modelo.appcerradaAbierta = false;



        layer10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(),HistorialUltimosServicios.class);
                // An empty FECHA makes the list screen hide its month heading.
                i.putExtra("FILTRO","DIEZ");
                i.putExtra("FECHA","");
                startActivity(i);

            }
        });

        fecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {




                final int mesActual = c.get(Calendar.MONTH);
                final int diaActual = c.get(Calendar.DATE);
                final int anyoActual= c.get(Calendar.YEAR);



                // DatePicker months run 0 to 11, hence the +1 below: month 2 becomes "03", and the
                // label reads "03/" plus the year. buscar later puts "01/" in front of this form.
                DatePickerDialog recogerFecha = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                       //Formateo el día obtenido: antepone el 0 si son menores de 10
                        final int mes = month + 1;
                        String diaFormateado = (dayOfMonth < 10)? "0" + String.valueOf(dayOfMonth) :String.valueOf(dayOfMonth);
                        //Formateo el mes obtenido: antepone el 0 si son menores de 10
                        String mesFormateado = (mes < 10)? "0" + String.valueOf(mes):String.valueOf(mes);
                        //Muestro la fecha con el formato deseado
                        fechaHistorial.setText(  mesFormateado +"/" +year  );


                    }
                    //Estos valores deben ir en ese orden, de lo contrario no mostrara la fecha actual
                },anyoActual, mesActual, diaActual);
                //Muestro el widget
                recogerFecha.show();


            }
        });


        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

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
    public void afterTextChanged(Editable s) {






    }

});


    }


    public void buscar(){

        // Nothing has been picked yet, so only an information dialog appears and no search runs.
        if (fechaHistorial.getText().toString().equals("")){

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Fecha");
                    builder.setMessage("Selecione una Fecha");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    final AlertDialog alert = builder.show();

                }else{

                     final Calendar c = Calendar.getInstance();

                     final   int year = c.get(Calendar.YEAR);
                     final   int   month = 1 + c.get(Calendar.MONTH);
                     final   int day = c.get(Calendar.DAY_OF_MONTH);


                    // Today's date without zero padding. It is parsed by the same modelo.dfsimple
                    // formatter as the chosen month, so the two dates can be compared.
                    String fecha_i= day+"/"+month+"/"+year;
                    try {
                        date_1 = modelo.dfsimple.parse(fecha_i);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    // The chosen "MM/yyyy" becomes the 1st of that month, so the current month
                    // is never later than today.
                    String fecha_2 ="01"+"/"+fechaHistorial.getText().toString();
                    try {
                        date_2 =modelo.dfsimple.parse(fecha_2);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }



                    // java.util.Date.compareTo returns -1 only when today is before the 1st of the
                    // chosen month, which means a future month. The current month and earlier
                    // months fall through to the search.
                    if (date_1.compareTo(date_2) == -1){
                        System.out.println("mayor");

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Fecha Superior");
                        builder.setMessage("La fecha ingresada es mayor a la  fecha actual");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Resets the label to the current month without padding, for
                                // example "3/" plus the year for the third month.
                                fechaHistorial.setText(month+"/"+year);

                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();


                    }else {

                        String fechaIngresar = fechaHistorial.getText().toString();

                        // Strips whitespace, such as the trailing space updateDate appends, so
                        // FECHA becomes "01/MM/yyyy" with no gaps.
                        fechaIngresar = fechaIngresar.replaceAll("\\s", "");

                        // The shared model is filtered before the list screen opens; that screen
                        // then uses the same FECHA for its month heading through mostrarMes.
                        modelo.filtrarPorFechaYCliente("01/"+fechaIngresar);

                        Intent i = new Intent(getActivity(),HistorialUltimosServicios.class);
                        i.putExtra("FILTRO","MES");
                        i.putExtra("FECHA","01/"+fechaIngresar);
                        startActivity(i);




                    }

                }



    }




    @Override
    public void cargoUnaOrdenesPasajeroHistorial() {

    }

    /**
     * Only DATE_DIALOG_ID yields a dialog; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_DIALOG_ID:
                return customDatePicker();
        }
        return null;
    }

    /**
     * Stores the picked values and rewrites the label through updateDate.
     */
    DatePickerDialog.OnDateSetListener mDateSetListner = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDate();

        }
    };



    protected void updateDate() {
        // Zero-pads the one-based month, so mMonth 2 gives "03". The label then gets a trailing
        // space.
        String month = (mMonth + 1) < 10 ? "0" + (mMonth + 1) : Integer
                .toString(mMonth + 1);
        String year = Integer.toString(mYear).substring(0);
        fechaHistorial.setText(new StringBuilder()
                .append(month).append("/").append(year).append(" "));
        // Asks the hosting activity to show the dialog registered under DATE_DIALOG_ID.
        getActivity().showDialog(DATE_DIALOG_ID);
    }


    // Selector de mes y año: oculta el selector de día por reflexión
    private DatePickerDialog customDatePicker() {

        // Starts at mYear, mMonth + 1 and mDay. The day column is hidden below so that only month
        // and year can be chosen.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(), mDateSetListner, mYear, mMonth + 1, mDay);

        try {
            // getDeclaredFields covers only fields declared by the dialog's runtime class. A field
            // there named "mDatePicker" is read to reach the DatePicker, whose own declared fields
            // are then searched for "mDayPicker" or "mDaySpinner".
            Field[] datePickerDialogFields = datePickerDialog.getClass()
                    .getDeclaredFields();
            for (Field datePickerDialogField : datePickerDialogFields) {
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField
                            .get(datePickerDialog);
                    Field datePickerFields[] = datePickerDialogField.getType()
                            .getDeclaredFields();
                    for (Field datePickerField : datePickerFields) {
                        if ("mDayPicker".equals(datePickerField.getName())
                                || "mDaySpinner".equals(datePickerField
                                .getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = new Object();
                            dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        catch (Exception ex) {
        }

        // If any reflective step fails, the exception is swallowed and the dialog is returned with
        // its day column still shown.
        return datePickerDialog;
    }

    @Override
    public void cargoHisTorialP() {

    }
}
