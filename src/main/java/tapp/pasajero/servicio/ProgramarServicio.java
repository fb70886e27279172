/*
 * Lets a passenger schedule a service by picking a date and a time in dialogs, then checks the
 * choice against the company's response time before opening ConfirmarServicio. Both fields refuse
 * typing, so their text comes only from the picker callbacks, which fill it in display formats
 * that didTapAceptar later stores on the shared model's currentService and parses back into a
 * Date. While the screen is in the foreground it subscribes to the passenger's orders and alerts
 * on state changes; onPause stops that subscription. When Android recreates the activity from
 * saved state, it goes back to Splash instead of restoring.
 */
package tapp.pasajero.servicio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.R;
import tapp.pasajero.Splash;
import tapp.pasajero.sistema.Utility;

public class ProgramarServicio extends Activity {
    /**
     * Shared singleton. Its empresa supplies horasRespuesta, and its currentService receives the
     * chosen date and time text.
     */
    Modelo modelo = Modelo.getInstance();

    TextView duracion;
    EditText fechaServcio;
    EditText horaServicio;
    /**
     * Set to the chosen day when the date dialog confirms, with the time of day taken from the
     * moment of selection.
     */
    Date fecha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programar_servicio);
        fechaServcio = (EditText)findViewById(R.id.fecha);
        horaServicio = (EditText)findViewById(R.id.hora);
        // TYPE_NULL keeps the soft keyboard from opening, so the text is only what the picker
        // dialogs write.
        fechaServcio.setInputType(InputType.TYPE_NULL);
        horaServicio.setInputType(InputType.TYPE_NULL);
        duracion = (TextView)findViewById(R.id.duracion);
        duracion.setText("El tiempo de respuesta del servicio es de:  "+ modelo.empresa.horasRespuesta+ " horas");
        //si la actividad se recrea con estado guardado, se vuelve al splash y se cierra
        if (savedInstanceState != null) {
            startActivity(new Intent(getApplicationContext(), Splash.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This subscription is made on every resume and is paired with pararListeners in onPause,
        // so alerts only appear while this screen is visible.
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void modificada(String idServicio, boolean cambioDeEstado) {
                if (cambioDeEstado){
                    Servicio servicio = modelo.getOrdenById(idServicio);
                    // An id the model no longer holds produces no dialog.
                    if (servicio==null){
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProgramarServicio.this);
                    builder.setTitle("Estado de servicio");
                    builder.setMessage("El servicio "+servicio.cosecutivoOrden+" cambió de estado, se encuentra "+servicio.getEstadoLeible())
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
            @Override
            public void nueva(String idServicio) {

            }
            @Override
            public void eliminada() {

            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Ends the order subscription from onResume so that no alert is built for a paused
        // activity.
        modelo.pararListeners();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate only tests whether the bundle is non-null, so this key is a marker rather than
        // restored data.
        outState.putString("OPT","RECARGAR");
    }

    public void didTapFecha(View view){
        // Clears an error left by a failed didTapAceptar before a new date is chosen.
        fechaServcio.setError(null);
        // The picker's month is zero-based and so is Calendar.set, while MM prints one-based.
        // Month 2, day 5 shows as 05/03/ followed by the year.
        final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, month, dayOfMonth);
                fecha = newDate.getTime();
                fechaServcio.setText(dateFormat.format(newDate.getTime()));
                horaServicio.requestFocus();
            }
        },calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),  calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle("Fecha del servicio");
        //calculo fecha minima
        datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
        datePickerDialog.show();
    }

    private int mHour;
    private int mMinute;
    public void didTapHora(View view){
        horaServicio.setError(null);
        final Calendar newTime = Calendar.getInstance();

        // The picker opens preset to now plus the company's response hours and one minute. For
        // example, 14:30 with 3 hours gives 17:31, and 22:59 gives 2:00.
        newTime.add(Calendar.HOUR_OF_DAY, modelo.empresa.horasRespuesta);
        newTime.add(Calendar.MINUTE, 1);
        mHour = newTime.get(Calendar.HOUR_OF_DAY);
        mMinute = newTime.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String hor = "12";
                // Converts the 24-hour pick to 12-hour text. 0 gives 12, 13–23 drop by twelve, and
                // 1–12 pass through the default unchanged. For example, 15:05 becomes "3:05 PM"
                // and 0:07 becomes "12:07 AM".
                switch(selectedHour){
                    case 0:
                        hor = "12";break;
                    case 13:
                        hor = "1";break;
                    case 14:
                        hor = "2";break;
                    case 15:
                        hor = "3";break;
                    case 16:
                        hor = "4";break;
                    case 17:
                        hor = "5";break;
                    case 18:
                        hor = "6";break;
                    case 19:
                        hor = "7";break;
                    case 20:
                        hor = "8";break;
                    case 21:
                        hor = "9";break;
                    case 22:
                        hor = "10";break;
                    case 23:
                        hor = "11";break;
                    case 24:
                        hor = "12";break;
                    default:
                        hor = ""+selectedHour;
                }
                String minuts;
                // Pads single-digit minutes, so 9:5 is written 9:05.
                if (selectedMinute < 10) {
                    minuts = "0" + selectedMinute;
                }else{
                    minuts =""+selectedMinute;
                }

                // Noon and later are PM, so 12:30 reads "12:30 PM".
                if (selectedHour > 11){
                    horaServicio.setText(hor + ":" + minuts+" PM");
                }else {
                    horaServicio.setText(hor + ":" + minuts+" AM");
                }
            }
        }, mHour, mMinute, false);
        mTimePicker.show();
    }

    public void didTapAceptar(View view){
        // The text is stored before validation, so a rejected attempt still overwrites the
        // previous values on currentService.
        modelo.currentService.fechaEnOrigen = fechaServcio.getText().toString();
        modelo.currentService.horaEnOrigen = horaServicio.getText().toString();
        // An empty field fails these length checks. A picked date is ten characters and a picked
        // time is at least seven, such as "1:00 AM".
        if (modelo.currentService.fechaEnOrigen.length() < 5){
            fechaServcio.setError("Debes ingresar una fecha");
            return;
        }
        if (modelo.currentService.horaEnOrigen.length() < 3){
            horaServicio.setError("Debes ingresar la hora");
            return;
        }
        // The chosen moment is compared with now plus horasRespuesta. Only a strictly earlier time
        // is rejected, and the preset's extra minute keeps the default pick above this minimum.
        Date fechaUsuario = Utility.convetirToDate(fechaServcio.getText().toString(), horaServicio.getText().toString());
        Date fechaMin = Utility.addHorasAFechaActual(modelo.empresa.horasRespuesta);
        if (fechaUsuario.before(fechaMin)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Lo sentimos");
            builder.setMessage("La fecha y hora no puede ser menor a la fecha y hora  actual más "+modelo.empresa.horasRespuesta +" horas.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }
        Intent intent = new Intent(getApplicationContext(),ConfirmarServicio.class);
        // "CURRENT" tells ConfirmarServicio to use modelo.currentService rather than a stored
        // order.
        intent.putExtra("IDSERVICIO","CURRENT");
        startActivity(intent);
    }

}
