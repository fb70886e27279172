/*
 * Pins the fare text that Servicio.getValorAproximado builds for each pricing mode, chosen through
 * flags on the shared Modelo.params. With registro inmediato on, the fare is the company's per-km
 * price; with it off, the per-km price comes from params; with aplicarTaximetro on, it comes from
 * the taximeter table of the trip's origin city. Each mode has its own label, and amounts print
 * with a dot between thousands.
 */
package tapp.pasajero;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import tapp.pasajero.Clases.Empresa;
import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Taximetro;
import tapp.pasajero.Clases.Ubicacion;

/** The fare rules of Servicio.getValorAproximado, one test per branch. */
public class TarifaTest extends AppTest {

    private Modelo modelo;
    private Servicio viaje;

    /**
     * Each test starts from a fresh Bogotá trip with both addresses and both points set, so only
     * the fields a test changes decide the branch.
     */
    @Before
    public void viaje() {
        modelo = Modelo.getInstance();
        viaje = new Servicio();
        viaje.origen = "Bogotá";
        viaje.direccionOrigen = "Calle 26 # 68-35";
        viaje.direccionDestino = "Carrera 7 # 32-16";
        viaje.ubiOrigen = punto(4.65, -74.09);
        viaje.ubiDestino = punto(4.62, -74.07);
    }

    private static Ubicacion punto(double lat, double lon) {
        Ubicacion u = new Ubicacion();
        u.latitud = lat;
        u.longitud = lon;
        return u;
    }

    @Test
    public void registroInmediatoCobraElKmDeLaEmpresaConSuMinimo() {
        modelo.params.hasRegistroInmediato = true;
        modelo.params.aplicarTaximetro = false;
        modelo.empresa = new Empresa();
        modelo.empresa.precioKm = 2000;
        modelo.empresa.tarifaMinima = 6000;

        viaje.distanciaConduciendo = 3500;
        // 3500 m at 2000 per km gives 7000, which is above the 6000 minimum.
        assertEquals("Tarifa aprox.  $7.000", viaje.getValorAproximado());
        viaje.distanciaConduciendo = 2000;
        // 2000 m gives 4000, so the 6000 minimum is charged instead.
        assertEquals("Tarifa aprox.  $6.000", viaje.getValorAproximado());

        // A destination point with no longitude yet gives no fare.
        viaje.ubiDestino = new Ubicacion();
        assertEquals("", viaje.getValorAproximado());
        assertEquals("", viaje.getValorAproximadoSinEtiqueta());
    }

    @Test
    public void sinRegistroInmediatoCobraElKmDeParams() {
        modelo.params.hasRegistroInmediato = false;
        modelo.params.aplicarTaximetro = false;
        modelo.params.precioKilometro = 1500;

        viaje.distanciaConduciendo = 4250;
        // 4250 m at 1500 per km gives 4.25 × 1500 = 6375.
        assertEquals("Tarifa estimada: $6.375", viaje.getValorAproximado());
    }

    @Test
    public void elTaximetroUsaLaTablaDeLaCiudadDeOrigenConRecargosYRedondeo() {
        modelo.params.aplicarTaximetro = true;
        modelo.params.adicionarTablaTax(tabla("t1", "Medellín", 9000));
        // The Medellín table is added first with a 9000 start fare. The 3000 start in the expected
        // total therefore shows the table is picked by the trip's origin city, not by the order of
        // adding.
        modelo.params.adicionarTablaTax(tabla("t2", "Bogotá", 3000));

        // 50 drops by distance and 20 by time: 3000 + 4500 + 1800 = 9300, plus night 2000,
        // airport 4500 and door to door 650 = 16450, rounded down to 16400.
        viaje.direccionDestino = "Aeropuerto El Dorado";
        viaje.distanciaConduciendo = 5050;
        viaje.tiempoConduciendoEnSegudos = 610;
        assertEquals("Tarifa servicio: $16.400", viaje.getValorAproximado());
        // The taximeter result is also stored on the trip as its service cost.
        assertEquals(16400, viaje.costoServicio);

        // The meter gives 3450, below the minimum 5000, which then takes night and door to door:
        // 7650, rounded down to 7600.
        viaje.direccionDestino = "Carrera 7 # 32-16";
        viaje.distanciaConduciendo = 500;
        viaje.tiempoConduciendoEnSegudos = 0;
        assertEquals("Tarifa servicio: $7.600", viaje.getValorAproximado());
    }

    @Test
    public void sinDestinoODistanciaNoHayTarifa() {
        // Preset to 9000 so that the assert below shows an undefined destination resets the
        // current service's cost to 0.
        modelo.currentService.costoServicio = 9000;
        viaje.direccionDestino = "Sin definir";
        viaje.distanciaConduciendo = 3500;
        assertEquals("", viaje.getValorAproximado());
        assertEquals(0, modelo.currentService.costoServicio);

        viaje.direccionDestino = "Carrera 7 # 32-16";
        viaje.distanciaConduciendo = 0;
        assertEquals("", viaje.getValorAproximado());
    }

    /**
     * Both tables share these values apart from id, city and start fare: one drop costs 90 and
     * comes every 100 m or every 30 s, and the minimum fare is 5000.
     */
    private static Taximetro tabla(String id, String ciudad, int banderazo) {
        Taximetro t = new Taximetro();
        t.id = id;
        t.ciudad = ciudad;
        t.banderazo = banderazo;
        t.carreraMinima = 5000;
        t.caidaPorMetro = 100;
        t.costoCaidaPorMetro = 90;
        t.caidaPorSegundo = 30;
        t.costoCaidaPorSegundo = 90;
        t.recargoNocturno = 2000;
        t.recargoNocturnoActivado = true;
        t.recargoDominicalFestivo = 2000;
        // The Sunday and holiday surcharge is off, so its 2000 appears in neither expected
        // taximeter fare.
        t.recargoDominicalFestivoActivado = false;
        t.recargoAeropuerto = 4500;
        t.recargoPuertaAPuerta = 650;
        return t;
    }
}
