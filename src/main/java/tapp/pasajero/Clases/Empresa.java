package tapp.pasajero.Clases;

import java.util.ArrayList;

/**
 * A client company (clientes/<id>): its contact data, order numbering, rules and prices, its
 * passengers, vehicle types and cost centres.
 */
public class Empresa {

    public String id;
    public boolean activo;
    public String celular;
    public String consecutivoOrden;
    public String correo;
    public String direccion;
    public String inicialesConsecutivo;
    public String nit;
    public String nombreContacto;
    public String razonSocial;
    public String tipoPersona;

    public boolean exclusivoMujer = false;
    public boolean permitirAutoRegistro = false;
    /** Hours in advance a service must be asked for; 0 when the company answers at once. */
    public int horasRespuesta = 0;
    /** Minutes before the pickup time after which an order can no longer be cancelled. */
    public int tiempoParaCancelar = 0;

    public int precioHora = 0;
    public int precioKm = 0;
    public int tarifaMinima = 0;

    public ArrayList<String> empresarialesIds = new ArrayList<>();
    public ArrayList<Pasajero> empresariales = new ArrayList<>();
    public ArrayList<Vehiculos> tiposVehiculo = new ArrayList<>();
    public ArrayList<CentroCostos> centrosCostos = new ArrayList<>();

    public Empresa() {
    }

    /**
     * An active company takes requests for right now only when it answers at once: with response
     * hours, a service has to be scheduled at least that far ahead.
     */
    public boolean puedePedirYa() {
        return activo && horasRespuesta <= 0;
    }

    /**
     * The company passenger with this uid among those loaded, or null.
     */
    public Pasajero getPasajeroEmpresarialById(String id) {
        for (Pasajero pasajero : empresariales) {
            if (pasajero.uid.equals(id)) {
                return pasajero;
            }
        }
        return null;
    }

    /**
     * The cost centre with this id, or null (also for a null id).
     */
    public CentroCostos getCentroCostosById(String id) {
        for (CentroCostos centro : centrosCostos) {
            if (centro.id.equals(id)) {
                return centro;
            }
        }
        return null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public void setConsecutivoOrden(String consecutivoOrden) {
        this.consecutivoOrden = consecutivoOrden;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public void setInicialesConsecutivo(String inicialesConsecutivo) {
        this.inicialesConsecutivo = inicialesConsecutivo;
    }

    public String getNit() {
        return nit;
    }

    public void setNit(String nit) {
        this.nit = nit;
    }

    public void setNombreContacto(String nombreContacto) {
        this.nombreContacto = nombreContacto;
    }

    public void setRazonSocial(String razonSocial) {
        this.razonSocial = razonSocial;
    }
}
