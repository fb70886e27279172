/*
 * Drives the app's background pieces under Robolectric and checks their visible effects through
 * shadows. It covers the intents Classservice sends to start and stop MiService, the notifications
 * ServiceBoot posts for the orders held in the Modelo singleton, and the log line
 * MyFirebaseMessagingService writes for a message carrying only data.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;


import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Notificacion.MyFirebaseMessagingService;

/** The background services: MiService started and stopped through Classservice, ServiceBoot's notifications, push messages. */
public class ServiciosSegundoPlanoTest extends AppTest {

    @Test
    public void classserviceIniciaYDetieneMiService() {
        // setup() takes the activity through create, start and resume, so Start_Service and
        // Stop_Service are called on a running activity.
        Classservice control = Robolectric.buildActivity(Classservice.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        control.Start_Service();
        Intent inicio = app.getNextStartedService();
        assertEquals(MiService.class.getName(), inicio.getComponent().getClassName());
        // The default of true makes this fail when the extra is absent, so it proves primerplano
        // is sent explicitly as false.
        assertFalse(inicio.getBooleanExtra("primerplano", true));
        MiService servicio = Robolectric.buildService(MiService.class, inicio).create().get();
        // Building the service with create() does not run onStartCommand, so it is called by hand
        // here, and the Modelo flag is checked only after that call.
        assertEquals(Service.START_STICKY, servicio.onStartCommand(inicio, 0, 1));
        assertTrue(Modelo.getInstance().appcerradaAbierta);

        control.Stop_Service();
        assertEquals(MiService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceBootAvisaCadaOrden() {
        Modelo.getInstance().getOrdenes().add(orden("orden1", "GEN001001", "Medellín"));
        Modelo.getInstance().getOrdenes().add(orden("orden2", "GEN001002", "Cali"));

        Robolectric.setupService(ServiceBoot.class).notifi();

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager avisos = shadowOf(nm);
        // getNotification(i) looks a notification up by its id, so the loop needs the order at
        // list position i to be posted under id i. The notificationID extra checked below carries
        // the same index.
        assertEquals(2, avisos.size());
        for (int i = 0; i < 2; i++) {
            Notification aviso = avisos.getNotification(i);
            Servicio s = Modelo.getInstance().getOrdenes().get(i);
            assertEquals(s.getCosecutivoOrden(), shadowOf(aviso).getContentTitle().toString());
            assertEquals(s.getDestino(), shadowOf(aviso).getContentText().toString());
            Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
            assertEquals(i, abre.getIntExtra("notificationID", -1));
            assertEquals("dos", abre.getStringExtra("vistaPosicion"));
        }
    }

    @Test
    public void mensajeSoloConDatosSeRecibe() {
        // Carries a sender and one data pair, estado, with no notification fields.
        Intent mensaje = new Intent().putExtra("from", "servidor").putExtra("estado", "Asignado");
        Robolectric.buildService(MyFirebaseMessagingService.class, mensaje).create().startCommand(0, 1);
        List<String> lineas = new ArrayList<>();
        for (ShadowLog.LogItem linea : ShadowLog.getLogsForTag("FCM Service")) {
            lineas.add(linea.msg);
        }
        // Only the presence of this exact line is checked, so other lines under the same tag may
        // be logged as well.
        assertTrue(lineas.contains("Notification Message Body4{estado=Asignado}"));
    }

    private static Servicio orden(String id, String numero, String destino) {
        Servicio s = new Servicio();
        s.id = id;
        s.setCosecutivoOrden(numero);
        s.setDestino(destino);
        return s;
    }
}
