/*
 * Holds the app's configurable parameters with defaults that apply until they are overwritten:
 * price per kilometre, response times, feature switches, registration mode, cancellation limits
 * and sanctions, and taximeter tables. The three registration helpers test tipoRegistro against
 * fixed strings. Taximeter tables are kept one per id and looked up by city.
 */
package tapp.pasajero.Clases;

import java.util.ArrayList;
import java.util.Iterator;

public class Params {

    public int precioKilometro = 1500;

    public String tiempoRespuestaMinutos = "50";

    public int horasRespuestaGenerico = 1;

    public boolean hasObservaciones = true;

    public boolean hasParadasServicio = true;

    public boolean hasPasajerosAdicionales = true;

    public boolean hasRegistroInmediato = true;

    public boolean hasServiciosAbiertos = true;

    public boolean hasSubastas = true;

    public boolean hasTiposVehiculos = true;

    public String tipoRegistro = "registroInmediato";

    public String terminos;
    public boolean mostrarTarifaEstimada = true;
    public boolean esDestinoOpcional = false;
    public boolean mostrarServiciosProgramados = true;

    public boolean aplicarTaximetro = false;

    public boolean aplicarSancionAPasajero = false;

    /**
     * True only when tipoRegistro is exactly "registroInmediato", its default; the three helpers
     * cannot be true together, and all are false for any other value.
     */
    public boolean tipoRegitroDeUna() {

        if (tipoRegistro.equals("registroInmediato"))
            return true;

        return false;
    }

    public boolean tipoRegitroConNitYAprobacion() {

        if (tipoRegistro.equals("conNitConValidacionDeDatos"))
            return true;

        return false;
    }

    public boolean tipoRegitroSinNitYAprobacion() {

        if (tipoRegistro.equals("conNitSinValidacionDeDatos"))
            return true;

        return false;
    }



    public int parametroCancelacionCantidadMaximaParaCancelarEnBusqueda = 50;
    public int parametroCancelacionCantidadMaximaParaCancelarEnServicioAsignado = 50;

    public int parametroCancelacionCantidadMinimaParaCancelarEnBusqueda = 0;
    public int parametroCancelacionCantidadMinimaParaCancelarEnServicioAsignado = 0;

    public int parametroCancelacionMinutosSancionPorCancelarEnBusqueda = 30;
    public int parametroCancelacionMinutosSancionPorCancelarEnServicioAsignado = 60;

    public Taximetro taximetro = new Taximetro();

    public ArrayList<Taximetro> tablas = new ArrayList<>();

    /**
     * Removes every table with dato's id, then appends dato, so each id appears at most once, and
     * a replaced table moves to the end.
     */
    public void adicionarTablaTax(Taximetro dato) {

        Iterator<Taximetro> iterator = tablas.iterator();
        while (iterator.hasNext()) {
            Taximetro tabla = iterator.next();


            if (tabla.id.equals(dato.id)) {

                iterator.remove();
            }
        }
        tablas.add(dato);

    }

    /**
     * Returns the first table whose ciudad equals the argument, or null; when two tables with
     * different ids share a city, the earlier one in the list wins.
     */
    public Taximetro getTablaTax(String ciudad) {
        for (Taximetro tabla : tablas) {
            if (tabla.ciudad.equals(ciudad)) {

                return tabla;
            }
        }

        return null;


    }

}
