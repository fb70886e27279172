/*
 * Runs the launch screen. When Wi-Fi or mobile data is up, it starts loading remote params, cities
 * and vehicles, then waits on Firebase sign-in state. A signed-out user goes to MainActivity. A
 * signed-in user first passes the version check in validarUsuario, then ComandoValidarUsuario,
 * whose callbacks into this activity load the passenger, company and current service in a chain
 * that ends in NewHomeNav. The auth listener is built only when online; it is attached in onStart
 * and detached in onStop. Dialogs cover no connection, a rejected user and available updates.
 */
package tapp.pasajero;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Pasajero;
import tapp.pasajero.Comandos.CmdEmpresa;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.CmdParams;
import tapp.pasajero.Comandos.ComandoCiudades;
import tapp.pasajero.Comandos.ComandoPasajero;
import tapp.pasajero.Comandos.ComandoValidarUsuario;
import tapp.pasajero.home.NewHomeNav;

public class Splash extends Activity  implements ComandoValidarUsuario.OnOValidarUsuarioChangeListener, ComandoCiudades.OnCiudadesChangeListener {
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    Modelo modelo = Modelo.getInstance();
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Built at field initialisation with this activity as listener, so its results arrive in
     * validandoPasajeroOK, pasajeroPendiente or validandoPasajeroError.
     */
    ComandoValidarUsuario comandoValidarUsuario = new ComandoValidarUsuario(this);
    /**
     * Kept so the anonymous callbacks below can pass the activity, because this inside them refers
     * to the listener object.
     */
    Context context = this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        // When offline, mAuthListener stays null, so onStart attaches nothing and the screen stays
        // on the no-internet dialog.
        if(estaConectado()) {
            CmdParams.getParams(new CmdParams.OnCargoParams() {
                @Override
                public void cargoNormal(){

                    // The general company is fetched only when the params enable immediate
                    // registration. Its callback is empty, so nothing later waits for it.
                    if(modelo.params.hasRegistroInmediato){

                        CmdEmpresa.getEmpresaGeneral(new CmdEmpresa.OnEmpresaListener() {
                            @Override
                            public void cargoEmpresa() {

                            }
                        });
                    }
                }


            });

            // cargoCiudades and cargoVehiculos are empty, so navigation never waits for these
            // loads.
            ComandoCiudades comandoCiudades= new ComandoCiudades(this);
            comandoCiudades.getCiudades();
            comandoCiudades.getVehiculos();
            // Check auth on Activity start
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();

                    if (user != null) {
                        // uid is stored before validarUsuario because the passenger lookups that
                        // follow read modelo.uid.
                        modelo.uid = user.getUid();
                        Crashlytics.setUserIdentifier(modelo.uid);

                        validarUsuario();

                    } else {
                        Intent intent = new Intent(Splash.this,MainActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
                        finish();

                    }

                }
            };
        }
        else{
            showAlertSinInternet();
        }


    }

    /**
     * Checks the installed version first. Up to date goes straight to validation; an optional
     * update shows a skippable dialog. A required update shows a dialog whose only button opens
     * the store, so validation does not continue.
     */
    private void validarUsuario(){
        CmdParams.getSytem(this, new CmdParams.OnSystemListener() {
            @Override
            public void estaActualizado(){
                comandoValidarUsuario.validarUsuario();
            }

            @Override
            public void puedeActualizar(){
                hacerDialogo("Disfruta de  nuestra última versión, por favor descárgala.",true);
            }

            @Override
            public void debeActualizar(){
                hacerDialogo("Disfruta de  nuestra última versión , por favor descárgala.",false);
            }
        });
    }


    @Override
    public void cargoCiudades() {

    }

    @Override
    public void cargoVehiculos() {

    }

    /**
     * Loads the passenger and records the login, then loads the company, then the current service.
     * Each step starts from the previous callback, so NewHomeNav opens only after all of them
     * report back.
     */
    @Override
    public void validandoPasajeroOK() {

        ComandoPasajero.getPasajero(modelo.uid, new ComandoPasajero.OnPasajeroChangeListener() {
            @Override
            public void cargoPasajero(Pasajero pasajero) {

                modelo.context= getApplicationContext();
                // When the loaded passenger's uid differs, modelo.pasajero and the Crashlytics
                // fields stay unset, yet the chain still continues to NewHomeNav.
                if(modelo.uid.equals(pasajero.uid)){
                    modelo.pasajero= pasajero;
                    Crashlytics.setUserName(pasajero.nombre + " " + pasajero.getApellido());
                    Crashlytics.setUserEmail(pasajero.getCorreo());
                    Crashlytics.setString("Celular",pasajero.getCelular());

                }

                ComandoPasajero.actualizarInicioSesion(modelo.uid,context);

                CmdEmpresa.getEmpresa(new CmdEmpresa.OnEmpresaListener() {
                    @Override
                    public void cargoEmpresa() {
                        CmdOrden.getCurrentService(new CmdOrden.OnCurrentService() {
                            @Override
                            public void cargoCurrent() {

                                Intent intent = new Intent(Splash.this, NewHomeNav.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
                                finish();

                            }

                        });
                    }
                });

            }
        });




    }


    /**
     * Follows the same chain as validandoPasajeroOK, but stores the passenger without comparing
     * uid and neither tags Crashlytics nor calls actualizarInicioSesion.
     */
    @Override
    public void pasajeroPendiente() {

        ComandoPasajero.getPasajero(modelo.uid, new ComandoPasajero.OnPasajeroChangeListener() {
            @Override
            public void cargoPasajero(Pasajero pasajero) {

                modelo.context= getApplicationContext();
                modelo.pasajero = pasajero;

                CmdEmpresa.getEmpresa(new CmdEmpresa.OnEmpresaListener() {
                    @Override
                    public void cargoEmpresa() {
                        CmdOrden.getCurrentService(new CmdOrden.OnCurrentService() {
                            @Override
                            public void cargoCurrent() {
                                Intent intent = new Intent(Splash.this, NewHomeNav.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
                                finish();
                            }

                        });
                    }
                });
            }
        });





    }



    /**
     * Wi-Fi is tried first, then mobile; any other network type counts as offline. The no-internet
     * dialog is shown here whenever the result is false.
     */
    protected Boolean estaConectado(){
        if(conectadoWifi()){
            return true;
        }else{
            if(conectadoRedMovil()){
                return true;
            }else{
                showAlertSinInternet();
                return false;
            }
        }
    }

    /**
     * A missing ConnectivityManager, or no NetworkInfo for the Wi-Fi type, counts as not
     * connected.
     */
    protected Boolean conectadoWifi(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);
            if(networkInfo != null){
                if(networkInfo.isConnected()){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void validandoPasajeroError(){
        showAlertNoEsPasajero();
    }

    protected Boolean conectadoRedMovil(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE);
            if(networkInfo != null){
                if(networkInfo.isConnected()){
                    return true;
                }
            }
        }
        return false;
    }

    public void showAlertNoEsPasajero(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error de Usuario");

        builder.setMessage("El usuario no es válido para aplicación móvil.")
                .setCancelable(false)

                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Signing out before restarting Splash means the new instance sees no user
                        // and routes to MainActivity.
                        mAuth.signOut();
                        Intent intent = new Intent( Splash.this.getBaseContext(), Splash.class);
                        startActivity(intent);
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void showAlertSinInternet(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sin Internet");

        builder.setMessage("Sin conexión a Internet")
                .setCancelable(false)

                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Relaunching Splash and finishing this instance reruns every check from
                        // onCreate.
                        Intent intent = new Intent(Splash.this.getBaseContext(), Splash.class);
                        startActivity(intent);
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check covers the offline path, where no listener was built. Removing the
        // listener in onStop keeps auth callbacks from starting navigation while the screen is
        // stopped.
        if((mAuth != null) && (mAuthListener != null)){
            mAuth.addAuthStateListener(mAuthListener);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if((mAuth != null) && (mAuthListener != null)){
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Ok always opens the store. Whether the dialog can be dismissed depends on cancelable, which
     * is true for optional updates and false for required ones.
     */
    private void hacerDialogo(String mensaje, boolean cancelable){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Nueva Actualización");


        builder.setMessage(mensaje)
                .setCancelable(cancelable)

                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        irAAppStore();
                    }
                });
        // Only the optional update can be skipped. Cancel, Back or a tap outside resumes user
        // validation.
        if(cancelable){
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    comandoValidarUsuario.validarUsuario();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    comandoValidarUsuario.validarUsuario();
                }
            });
        }
        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Tries the store app's market link first. If no app handles it, startActivity throws
     * ActivityNotFoundException and the store web page opens instead; either way, Splash finishes.
     */
    private void irAAppStore(){
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            finish();
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            finish();
        }
    }

}
