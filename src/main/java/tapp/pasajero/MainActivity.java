/*
 * Signs a passenger in, or creates an account and then the user record. Registration checks every
 * field before any network call. In the modes that need approval, the NIT must match a company the
 * model already holds. Once the account exists, the auth uid and the device token go to
 * ComandoRegistrarte. Its cargoRegistro callback, like a successful sign-in, returns to Splash.
 */
package tapp.pasajero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Comandos.CmdEmpresa;
import tapp.pasajero.Comandos.ComandoRegistrarte;

/**
 * Login screen. A passenger signs in with email and password, or registers: the auth account
 * first, then the user record through ComandoRegistrarte. Either way the screen goes back to
 * Splash, which routes the signed-in user.
 */
public class MainActivity extends Activity implements ComandoRegistrarte.OnRegistroChangeListener {

    /**
     * The same auth instance signs in and creates accounts; after creation its current user
     * supplies the uid.
     */
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    Modelo modelo = Modelo.getInstance();
    EditText correo, clave, nombre, apellido, celular, nit;
    Button btnIngresar, btnNuevo, btnRegistrar;
    LinearLayout layRegistro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        correo = (EditText) findViewById(R.id.correo);
        clave = (EditText) findViewById(R.id.clave);
        nombre = (EditText) findViewById(R.id.nombre);
        apellido = (EditText) findViewById(R.id.apellido);
        celular = (EditText) findViewById(R.id.celular);
        nit = (EditText) findViewById(R.id.nit);
        btnIngresar = (Button) findViewById(R.id.btnIngresar);
        btnNuevo = (Button) findViewById(R.id.btnNuevo);
        btnRegistrar = (Button) findViewById(R.id.btnRegistrar);
        layRegistro = (LinearLayout) findViewById(R.id.layRegistro);

        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ingresar();
            }
        });

        // Shows the registration fields. Only the modes with approval ask for the company NIT,
        // and only they need the list of approved companies.
        btnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layRegistro.setVisibility(View.VISIBLE);
                btnNuevo.setVisibility(View.GONE);
                if (modelo.params.tipoRegitroDeUna()) {
                    nit.setVisibility(View.GONE);
                } else {
                    nit.setVisibility(View.VISIBLE);
                    CmdEmpresa.listadoClienteEmpresa();
                }
            }
        });

        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrar();
            }
        });
    }

    private void ingresar() {
        // Sign-in only needs a non-empty password, against six characters at registration. Because
        // of short-circuiting, an invalid email skips the password check, so only one error shows.
        if (!correoValido() || !claveValida(1)) {
            return;
        }
        // The email is trimmed but the password is not, so spaces count as part of the password.
        mAuth.signInWithEmailAndPassword(correo.getText().toString().trim(), clave.getText().toString())
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            volverASplash();
                        } else {
                            // The error goes under the password field for any failure and does not
                            // say which value was wrong.
                            clave.setError("Correo o contraseña incorrectos");
                            clave.requestFocus();
                        }
                    }
                });
    }

    /**
     * Every field is checked before the account is created, so a wrong NIT leaves no account
     * behind. Only the first failing field gets the error.
     */
    private void registrar() {
        // Lengths are measured after trimming, so "  Al " becomes "Al", two characters, and is
        // rejected.
        if (nombre.getText().toString().trim().length() < 3) {
            nombre.setError("Debes incluir el nombre");
            nombre.requestFocus();
            return;
        }
        if (apellido.getText().toString().trim().length() < 3) {
            apellido.setError("Debes incluir el apellido");
            apellido.requestFocus();
            return;
        }
        // Only the length is checked, at least seven characters; digits are not required.
        if (celular.getText().toString().trim().length() < 7) {
            celular.setError("Debes incluir el celular");
            celular.requestFocus();
            return;
        }
        if (!correoValido() || !claveValida(6)) {
            return;
        }

        // Final so the completion listener below can capture it. "general" is used in
        // direct-registration mode; otherwise it is the id of the company that owns the NIT.
        final String idCliente;
        if (modelo.params.tipoRegitroDeUna()) {
            idCliente = "general";
        } else {
            String nitEmpresa = nit.getText().toString().trim();
            if (!modelo.existeNit(nitEmpresa)) {
                nit.setError("El NIT no corresponde a ninguna empresa");
                nit.requestFocus();
                return;
            }
            idCliente = modelo.getIdEmpresa(nitEmpresa);
        }

        mAuth.createUserWithEmailAndPassword(correo.getText().toString().trim(), clave.getText().toString())
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // When creation fails, for example because the email already has an
                        // account, the method stops here and no user record is sent.
                        if (!task.isSuccessful()) {
                            correo.setError("No se pudo crear la cuenta con este correo");
                            correo.requestFocus();
                            return;
                        }
                        // A successful creation leaves the new user signed in, so the current user
                        // is set here.
                        String uid = mAuth.getCurrentUser().getUid();
                        String token = FirebaseInstanceId.getInstance().getToken();
                        ComandoRegistrarte comandoRegistrarte = new ComandoRegistrarte(MainActivity.this);
                        comandoRegistrarte.enviarRegistro(nombre.getText().toString().trim(),
                                apellido.getText().toString().trim(),
                                celular.getText().toString().trim(),
                                correo.getText().toString().trim(),
                                "", idCliente, token, uid);
                    }
                });
    }

    private boolean correoValido() {
        if (!Patterns.EMAIL_ADDRESS.matcher(correo.getText().toString().trim()).matches()) {
            correo.setError("Ingresa un correo válido");
            correo.requestFocus();
            return false;
        }
        return true;
    }

    private boolean claveValida(int minimo) {
        if (clave.getText().toString().length() < minimo) {
            // With minimo 6 the message reads "La contraseña debe tener al menos 6 caracteres";
            // with minimo 1 it just asks for the password.
            clave.setError(minimo > 1 ? "La contraseña debe tener al menos " + minimo + " caracteres" : "Ingresa tu contraseña");
            clave.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public void cargoRegistro() {
        volverASplash();
    }

    /**
     * The account is signed in at this point; Splash checks it and opens the home screen.
     */
    private void volverASplash() {
        Intent intent = new Intent(MainActivity.this, Splash.class);
        startActivity(intent);
        // Sets the animation for this switch; finish removes the login screen from the back stack.
        overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
        finish();
    }
}
