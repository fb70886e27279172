/*
 * Form screen that adds a new companion passenger. Name, surname and mobile are checked for
 * minimum length; then a Pasajero with a fresh id is sent through ComandoPasajero.crearAmigo,
 * appended to modelo.pasajero.amigos and attached to the current service under "PARTICULAR". While
 * the screen is resumed it listens for order changes through CmdOrden and alerts on a state
 * change, and onPause calls the model's pararListeners. A recreated instance does not restore the
 * form and sends the user to MainActivity instead.
 */
package tapp.pasajero.pasajeros;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.ComandoPasajero;
import tapp.pasajero.MainActivity;
import tapp.pasajero.R;

public class CrearPasajero extends Activity {
    EditText nombre ;
    EditText apellido;
    EditText celular;
    Button btnAceptar;
    Modelo modelo = Modelo.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_crear_pasajero);

        nombre = (EditText)findViewById(R.id.nombre);
        celular =(EditText)findViewById(R.id.celular);
        apellido=(EditText)findViewById(R.id.apellido);
        btnAceptar =(Button)findViewById(R.id.btnCrearPasajero);

        // A non-null bundle means the activity was recreated. The form is abandoned and
        // MainActivity starts instead, and the return skips the button setup.
        if(savedInstanceState != null){
            Intent intentRefresh = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intentRefresh);
            finish();
            return;
        }

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in the order name, mobile, surname, and the first failure marks its
                // field and stops; a two-letter name fails first even when the mobile is also
                // short. The mobile needs at least 7 characters and each name at least 3.
                if(nombre.getText().toString().length() < 3){
                    nombre.setError("Debes incluir el nombre");
                    nombre.requestFocus();
                    return;
                }if(celular.getText().toString().length() < 7){
                    celular.setError("Debes incluir el celular");
                    celular.requestFocus();
                    return;
                }if(apellido.getText().toString().length() < 3){
                    apellido.setError("Debes incluir el apellido");
                    apellido.requestFocus();
                    return;
                }
                Pasajero pasajero = new Pasajero();
                // The uid is set before crearAmigo receives the object, and the same instance then
                // goes into amigos and into the current service.
                pasajero.uid = ComandoPasajero.getNewFirebaseId();
                pasajero.nombre =nombre.getText().toString();
                pasajero.setApellido(apellido.getText().toString());
                pasajero.setCelular(celular.getText().toString());

                ComandoPasajero.crearAmigo(pasajero);
                modelo.pasajero.amigos.add(pasajero);

                modelo.currentService.addEliminarPasajero("PARTICULAR", pasajero);

                // The screen closes only after all three updates, and no result is returned to the
                // caller.
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate tests only whether a bundle exists; the OPT value is not read in this class.
        savedInstanceState.putString("OPT", "RECARGAR");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and paired with pararListeners in onPause, so alerts appear
        // only while this screen is in front.
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void modificada(String idServ, boolean cambioDeEstado) {
                // Only changes flagged as a state change go on; an id the model cannot resolve is
                // then ignored.
                if(cambioDeEstado){
                }else{
                    return;
                }
                Servicio servicio = modelo.getOrdenById(idServ);
                if(servicio==null){
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CrearPasajero.this);
                builder.setTitle("Estado de servicio");
                builder.setMessage("El servicio " + servicio.cosecutivoOrden + " cambió de estado, se encuentra "+ servicio.getEstadoLeible())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder.create().show();
            }

            // New and removed orders raise no alert on this screen.
            @Override
            public void nueva(String idServ) {



            }

            @Override
            public void eliminada() {



            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the listeners registered in onResume.
        modelo.pararListeners();
    }


}
